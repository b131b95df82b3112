package app.bradabex

import app.bradabex.ui.HomeViewModel

/** Reload the home data, then the EPG, passing `true` to both loads. */
suspend fun refreshHome(vm: HomeViewModel) {
    // Same order as loadHomeAndEpg, but both calls receive true.
    vm.load(true)
    vm.loadEpg(true)
}
