/*
 * Forwards to HomeViewModel.load; callable only from a coroutine or another suspend function.
 */
package app.bradabex

import app.bradabex.ui.HomeViewModel

suspend fun loadHome(vm: HomeViewModel) {
    vm.load()
}
