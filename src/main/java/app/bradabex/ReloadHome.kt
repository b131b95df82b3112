package app.bradabex

import app.bradabex.ui.HomeViewModel

/**
 * Makes the same call as loadHome.
 */
suspend fun reloadHome(vm: HomeViewModel) {
    vm.load()
}
