package app.bradabex.ui

import android.os.SystemClock

import app.bradabex.sync.SyncManager
import app.bradabex.sync.TsSniffer

// Playback position snapshot shared between the main thread and the sync
// manager's threads through volatile fields.
internal class SyncClock {
    @Volatile
    var playing: Boolean = false

    @Volatile
    var behindSec: Double = 0.0

    @Volatile
    var posSec: Double = 0.0

    @Volatile
    var posAt: Long = 0L

    @Volatile
    var speed: Float = 1f

    // Base PTS in seconds; null when stream time falls back to the wall clock.
    @Volatile
    var ptsBase: Double? = null

    // False until the player is ready; streamTime() returns null until then.
    @Volatile
    var prepared: Boolean = false

    fun streamTime(): SyncManager.StreamTime? {
        if (!prepared) return null
        // ptsBase is read once, so the null check and the sum use the same value.
        val base = ptsBase
        return if (base != null) {
            // Interpolate from the last reported position at the current
            // playback speed.
            val now = SystemClock.elapsedRealtime()
            // For example, posSec 100 reported 2000 ms ago at speed 1.5 gives 100 + 1.5 × 2 = 103
            // s.
            val dt = (now - posAt) / 1000.0
            // While paused, the last reported position is used unchanged.
            val live = posSec + (if (playing) speed * dt else 0.0)
            // Wrap at the 33-bit, 90 kHz PTS range (2^33 / 90000 seconds).
            SyncManager.StreamTime("pts", (base + live) % TsSniffer.PTS_WRAP)
        } else {
            // Wall-clock time minus how far behind the player runs.
            SyncManager.StreamTime(
                "clock",
                System.currentTimeMillis() / 1000.0 - behindSec,
            )
        }
    }
}
