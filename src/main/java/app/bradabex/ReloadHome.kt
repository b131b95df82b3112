package app.bradabex

import app.bradabex.ui.HomeViewModel

/**
 * Passes isInitial = true, so this makes the same call as loadHome.
 */
suspend fun reloadHome(vm: HomeViewModel) {
    vm.load(isInitial = true)
}
