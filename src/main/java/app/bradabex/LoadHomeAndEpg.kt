package app.bradabex

import app.bradabex.ui.HomeViewModel

/**
 * Calls load before loadEpg, in that order, both with true.
 */
suspend fun loadHomeAndEpg(model: HomeViewModel) { model.load(true); model.loadEpg(true) }
