/*
 * Opens the VOD view model with autoPlay on, leaving other open arguments at their defaults.
 */
package app.bradabex

import app.bradabex.ui.VodViewModel

suspend fun openVodAutoPlay(model: VodViewModel) {
    model.open(autoPlay = true)
}
