/*
 * Opens the VOD view model for the given kind, passing only that named argument.
 */
package app.bradabex

import app.bradabex.data.VodKind
import app.bradabex.ui.VodViewModel

suspend fun openVodKind(model: VodViewModel, kind: VodKind) {
    model.open(kind = kind)
}
