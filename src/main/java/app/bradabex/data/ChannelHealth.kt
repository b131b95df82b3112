package app.bradabex.data

/**
 * How well each channel has played, kept by channel name as one text (SettingsStore.chanHealth):
 * playback trouble marks a channel, a long stretch of clean playback clears it, and the rows
 * show the worst [level] of their streams as a badge.
 */
object ChannelHealth {
    /** Counts of failures ([hard]) and stalls ([soft]), the time and reason of the last one. */
    data class Entry(val hard: Int, val soft: Int, val at: Long, val reason: String)

    /** Stalls or a stuck stream. */
    const val SHAKY = 1

    /** The stream failed. */
    const val FAILING = 2

    /** Trouble this soon after the last is the same episode (a retry loop) and is not counted again. */
    const val REPEAT_MS = 60_000L

    /** Seconds of clean playback, with no trouble for as long, that clear a channel. */
    const val CLEAN_SEC = 600

    /** One line per channel: name, hard, soft, at and reason, split by tabs. Bad lines are skipped. */
    fun decode(text: String): Map<String, Entry> = text.lineSequence().mapNotNull { line ->
        val f = line.split('\t')
        if (f.size < 5 || f[0].isEmpty()) return@mapNotNull null
        val hard = f[1].toIntOrNull() ?: return@mapNotNull null
        val soft = f[2].toIntOrNull() ?: return@mapNotNull null
        val at = f[3].toLongOrNull() ?: return@mapNotNull null
        f[0] to Entry(hard, soft, at, f[4])
    }.toMap()

    fun encode(map: Map<String, Entry>): String = map.entries.joinToString("\n") { (name, e) ->
        listOf(flat(name), e.hard, e.soft, e.at, flat(e.reason)).joinToString("\t")
    }

    /** 0 for no record, [SHAKY] or [FAILING]. */
    fun level(e: Entry?): Int = when {
        e == null -> 0
        e.hard > 0 -> FAILING
        e.soft > 0 -> SHAKY
        else -> 0
    }

    fun worst(levels: List<Int>): Int = levels.maxOrNull() ?: 0

    /**
     * Records trouble on [name]; null when it is a repeat of the last within [REPEAT_MS] (a
     * failure after stalls still counts).
     */
    fun trouble(map: Map<String, Entry>, name: String, reason: String, hard: Boolean, now: Long): Map<String, Entry>? {
        val old = map[name]
        if (old != null && now - old.at < REPEAT_MS && (old.hard > 0 || !hard)) return null
        val hardCount = (old?.hard ?: 0) + if (hard) 1 else 0
        val softCount = (old?.soft ?: 0) + if (hard) 0 else 1
        return map + (name to Entry(hardCount, softCount, now, reason))
    }

    /**
     * After [secs] of clean playback on [name], clears its record when that covers [CLEAN_SEC] and
     * its last trouble is at least as long ago; null when nothing changes.
     */
    fun clean(map: Map<String, Entry>, name: String, secs: Int, now: Long): Map<String, Entry>? {
        val e = map[name] ?: return null
        return if (secs >= CLEAN_SEC && now - e.at >= CLEAN_SEC * 1000L) map - name else null
    }

    private fun flat(s: String) = s.replace('\t', ' ').replace('\n', ' ')
}
