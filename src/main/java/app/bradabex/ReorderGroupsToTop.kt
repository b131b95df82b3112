/*
 * Passes the current group names and the given names to FolderOrder.toTop, then hands the result
 * to setGroupOrder.
 */
package app.bradabex

import androidx.compose.runtime.State

import app.bradabex.data.FolderOrder
import app.bradabex.ui.HomeState
import app.bradabex.ui.HomeViewModel

suspend fun reorderGroupsToTop(model: HomeViewModel, names: Set<String>, state: State<HomeState>) {
    val order = FolderOrder.toTop(state.value.groups.map { it.name }, names)
    model.setGroupOrder(order)
}
