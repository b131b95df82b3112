/*
 * Passes the current group names, name and dir to FolderOrder.step, then hands the result to
 * setGroupOrder.
 */
package app.bradabex

import androidx.compose.runtime.State

import app.bradabex.data.FolderOrder
import app.bradabex.ui.HomeState
import app.bradabex.ui.HomeViewModel

suspend fun reorderGroupStep(model: HomeViewModel, name: String, dir: Int, state: State<HomeState>) {
    val order = FolderOrder.step(state.value.groups.map { it.name }, name, dir)
    model.setGroupOrder(order)
}
