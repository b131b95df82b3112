package app.bradabex.player

import androidx.media3.common.Tracks

/** One audio track to choose: its [key] (as remembered), [label], and where it sits in the tracks. */
data class AudioOption(val key: String, val label: String, val group: Tracks.Group, val index: Int)
