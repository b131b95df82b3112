/*
 * Opens a series in the VOD view model by the item's id; other item fields are not used.
 */
package app.bradabex

import app.bradabex.data.VodItem
import app.bradabex.ui.VodViewModel

suspend fun openVodSeries(model: VodViewModel, item: VodItem) {
    model.openSeries(item.id)
}
