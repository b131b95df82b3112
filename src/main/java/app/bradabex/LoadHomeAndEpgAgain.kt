/*
 * Reloads home data, then the EPG, passing true to each call.
 */
package app.bradabex

import app.bradabex.ui.HomeViewModel

suspend fun loadHomeAndEpgAgain(model: HomeViewModel) { model.load(true); model.loadEpg(true) }
