/*
 * Keeps a map from url to playback position, duration and save time, ordered most-recent-first,
 * and turns it to and from a JSON array text. put builds the new map with the updated url at the
 * head and applies the cap as it copies. encode writes one object per entry with u, p, d and a
 * keys, and decode reads them back in the same order. clock formats milliseconds for display.
 */
package app.bradabex.data

import java.util.LinkedHashMap
import java.util.Locale

/** Where playback left off in each entry, kept as plain text. */
object Resume {

    /** Upper bound on remembered entries; keeps the stored text from growing without bound. */
    const val MAX = 200

    data class Entry(val pos: Long, val dur: Long, val at: Long)

    /** [url] to the head, everything else behind it most-recent-first. */
    fun put(map: Map<String, Entry>, url: String, entry: Entry, max: Int = MAX): Map<String, Entry> {
        /**
         * An empty url returns the input map unchanged, even if it already exceeds max.
         */
        if (url.isEmpty()) return map
        // Build rather than .filter(), so the cap is applied while copying.
        val out = LinkedHashMap<String, Entry>(map.size + 1)
        out[url] = entry
        for ((k, v) in map) {
            if (k == url) continue
            // The check runs before each insert and counts the head, so with max 3 at most two
            // older entries follow; the new url is always kept, even when max is 0.
            if (out.size >= max) break
            out[k] = v
        }
        return out
    }

    fun encode(map: Map<String, Entry>): String {
        // An empty map is stored as empty text rather than as [].
        if (map.isEmpty()) return ""
        return map.entries.joinToString(",", "[", "]") { (u, e) ->
            "{\"u\":${quote(u)},\"p\":${e.pos},\"d\":${e.dur},\"a\":${e.at}}"
        }
    }

    fun decode(text: String): Map<String, Entry> {
        // Parse failures or a top level that is not an array yield an empty map instead of an
        // exception.
        val list = runCatching { Json.parse(text) }.getOrNull() as? List<*> ?: return emptyMap()
        val out = LinkedHashMap<String, Entry>(list.size)
        for (raw in list) {
            val o = raw as? Map<String, Any?> ?: continue
            val u = Json.str(o["u"])
            // Items without a url are dropped; a repeated url keeps its first slot in the order
            // but takes the later item's values.
            if (u.isNotEmpty()) out[u] = Entry(Json.long(o["p"]), Json.long(o["d"]), Json.long(o["a"]))
        }
        return out
    }

    /** `2:03` / `1:02:03` — hours only when there are any. */
    fun clock(ms: Long): String {
        // Negative input clamps to 0; 3723000 ms gives s=3723, h=1, m=2, sec=3, so "1:02:03".
        val s = (ms.coerceAtLeast(0) / 1000).toInt()
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec) else "%d:%02d".format(Locale.US, m, sec)
    }

    /** JSON string literal for [s], escaping quotes, backslashes and control characters. */
    private fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                // Any other character below space becomes a four-digit hex escape.
                c < ' ' -> sb.append("\\u%04x".format(Locale.US, c.code))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }
}
