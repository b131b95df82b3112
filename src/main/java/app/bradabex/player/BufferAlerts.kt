package app.bradabex.player

/**
 * Warns when the buffer of a live stream runs low: [update] gives the alert level (seconds) the
 * cushion has fallen to, when it is lower than the last one given; smaller is more urgent. Once
 * the cushion has recovered above every level (with [REARM_SEC] to spare) the levels sound again.
 */
class BufferAlerts(private val levels: List<Int> = listOf(30, 20, 10, 5)) {
    private var last: Int? = null

    /** The new level for a [cushion] of seconds under a fill [mark], or null when nothing new. */
    fun update(cushion: Int, mark: Int): Int? {
        val under = levels.filter { it < mark }
        val hit = under.filter { cushion <= it }.minOrNull()
        if (hit == null) {
            if (cushion >= (under.maxOrNull() ?: 0) + REARM_SEC) last = null
            return null
        }
        val prev = last
        if (prev != null && hit >= prev) return null
        last = hit
        return hit
    }

    fun reset() {
        last = null
    }

    companion object {
        const val REARM_SEC = 5
    }
}
