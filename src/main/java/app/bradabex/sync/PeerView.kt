package app.bradabex.sync

import kotlin.math.abs

/** What this device currently knows about one peer. */
data class PeerView(
    val id: String,
    val name: String,
    val channel: String,
    val sameChannel: Boolean,
    /** Playback offset against this peer; null = nothing to compare. */
    val diff: Double?,
    val mismatch: Boolean,
    val otherKind: Boolean,
    val playing: Boolean,
) {
    /**
     * The bound is strict: an offset of exactly ±0.25 is out of sync, and a null diff never counts
     * as in sync.
     */
    val inSync: Boolean get() = diff != null && abs(diff) < 0.25
}
