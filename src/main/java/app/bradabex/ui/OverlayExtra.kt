package app.bradabex.ui

import app.bradabex.sync.SyncUi

// Extra state the overlay reads, gathered into one object so the surface
// signature stays short.
internal data class OverlayExtra(
    val bank: Bank? = null,
    val bankSec: Int = 0,
    val cushion: Int = 0,
    val bufferMark: Int = 60,
    val pos: Long = 0L,
    val dur: Long = 0L,
    val notice: String? = null,
    val sync: SyncUi? = null,
)
