/*
 * Keeps the whole resume map as one encoded string under a single preference key. Every call
 * decodes the stored text afresh, and save and clear re-encode and rewrite the full string.
 */
package app.bradabex.data

import android.content.Context

/** Persists resume positions per url in shared preferences. */
class ResumeStore(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("bradabex-resume", Context.MODE_PRIVATE)

    /**
     * An unknown url resumes from 0.
     */
    fun position(url: String): Long = all()[url]?.pos ?: 0L

    fun save(url: String, pos: Long, dur: Long) {
        // Positions under five seconds are ignored, and any earlier saved position stays in place.
        if (url.isEmpty() || pos < MIN_MS) return
        val next = Resume.put(all(), url, Resume.Entry(pos, dur, System.currentTimeMillis()))
        sp.edit().putString(KEY, Resume.encode(next)).apply()
    }

    /** Forgets the position for [url]; writes only when there was something to remove. */
    fun clear(url: String) {
        val cur = all().toMutableMap()
        if (cur.remove(url) != null) sp.edit().putString(KEY, Resume.encode(cur)).apply()
    }

    private fun all(): Map<String, Resume.Entry> = Resume.decode(sp.getString(KEY, "").orEmpty())

    companion object {
        private const val KEY = "resume"

        /** Positions under this are not worth returning to. */
        private const val MIN_MS = 5_000L
    }
}
