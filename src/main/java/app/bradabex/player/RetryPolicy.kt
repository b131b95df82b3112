package app.bradabex.player

/** Exponential backoff (1 s, 2 s, 4 s …, capped) with a reset once playback is stable. */
class RetryPolicy(
    private val baseMs: Long = 1_000,
    private val maxMs: Long = 30_000,
    private val resetAfterMs: Long = 20_000,
) {
    var attempt: Int = 0
        private set

    /** Delay before the next retry, then increments the attempt counter. */
    fun nextDelayMs(): Long {
        // Shift is capped at 5 (32× base), so delays run 1, 2, 4, 8, 16, then 30 s after the max
        // cap.
        val exp = baseMs shl attempt.coerceAtMost(5)
        attempt++
        return exp.coerceAtMost(maxMs)
    }

    /** Resets the attempt counter once playback has run for at least [resetAfterMs]. */
    fun onStablePlayback(playedMs: Long) {
        if (playedMs >= resetAfterMs) attempt = 0
    }

    fun reset() { attempt = 0 }
}
