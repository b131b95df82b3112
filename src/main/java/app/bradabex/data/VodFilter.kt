package app.bradabex.data

/**
 * Title search for the VOD tabs — a folding, word-AND match over the
 * catalog's item names.
 *
 * Both the query and the name are normalized: lowercased, with the
 * letters in FOLD mapped to plain ASCII ("þ"→"th", "æ"→"ae", "ö"→"o",
 * "ð"→"d", ...). The query is split into words that must ALL occur in
 * the name (substring) — no fuzziness.
 */
object VodFilter {
    private val FOLD = mapOf(
        'á' to "a", 'é' to "e", 'í' to "i", 'ó' to "o", 'ú' to "u", 'ý' to "y",
        'þ' to "th", 'æ' to "ae", 'ö' to "o", 'ð' to "d", 'å' to "a", 'ø' to "o",
    )

    /** Lowercased form of [s] with the letters in FOLD replaced. */
    fun fold(s: String): String {
        val sb = StringBuilder(s.lowercase().length)
        // Lowercasing first means FOLD needs only lowercase keys: "Þ" becomes "þ", then "th".
        for (ch in s.lowercase()) {
            val repl = FOLD[ch]
            if (repl != null) sb.append(repl) else sb.append(ch)
        }
        return sb.toString()
    }

    /** True when [name] (folded) contains every one of [words]. An
     * empty word list matches everything. */
    fun matches(name: String, words: List<String>): Boolean {
        if (words.isEmpty()) return true
        val folded = fold(name)
        // Words are not folded here, so callers pass them already folded, as search does.
        return words.all { folded.contains(it) }
    }

    /** Filter [items] by the space-separated words of [query] (folded),
     * optionally restricted to one category (null = all), keeping item order. */
    fun search(items: List<VodItem>, query: String, categoryId: String? = null): List<VodItem> {
        // Only spaces split words, and the empty pieces from repeated spaces are dropped. A blank
        // query therefore yields no words and matches every item in the category.
        val words = fold(query).split(' ').filter { it.isNotEmpty() }
        return items.filter {
            (categoryId == null || it.categoryId == categoryId) && matches(it.name, words)
        }
    }
}
