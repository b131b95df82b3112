package app.bradabex

import app.bradabex.ui.HomeViewModel

/** Load the home data, then the EPG, both with their default arguments. */
suspend fun loadHomeAndEpg(vm: HomeViewModel) {
    // Runs in order: the EPG load starts only after load() returns.
    vm.load()
    vm.loadEpg()
}
