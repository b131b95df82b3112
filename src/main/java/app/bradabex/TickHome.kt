/*
 * Suspends until the home view model's tick call has finished.
 */
package app.bradabex

import app.bradabex.ui.HomeViewModel

suspend fun tickHome(model: HomeViewModel) { model.tick() }
