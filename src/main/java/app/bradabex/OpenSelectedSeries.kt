/*
 * Suspends while the view model opens the series with the item's id.
 */
package app.bradabex

import app.bradabex.data.VodItem
import app.bradabex.ui.VodViewModel

suspend fun openSelectedSeries(vodVm: VodViewModel, item: VodItem) {
    vodVm.openSeries(item.id)
}
