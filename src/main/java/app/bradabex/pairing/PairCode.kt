package app.bradabex.pairing

/** Pairing-code helpers. The alphabet drops 0/O and 1/I so a code read off a
 *  screen isn't misread, and typed codes are forgiving: case, spaces and
 *  dashes are ignored. */
object PairCode {
    /**
     * 32 symbols. An 8-symbol code gives 32^8 possibilities.
     */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    const val LENGTH = 8
    const val GROUP = 4

    /** Uppercase and strip grouping, or null if anything isn't in the alphabet
     *  (or it's empty) — a cheap client-side check so obvious mistakes surface
     *  early. */
    fun normalize(input: String): String? {
        val sb = StringBuilder()
        for (ch in input.uppercase()) {
            if (ch == ' ' || ch == '-' || ch == '\t') continue
            // A character outside the alphabet, such as O or 0, rejects the whole input rather
            // than being skipped.
            if (ALPHABET.indexOf(ch) < 0) return null
            sb.append(ch)
        }
        return if (sb.isEmpty()) null else sb.toString()
    }

    fun isComplete(code: String): Boolean {
        val n = normalize(code)
        // Length counts after normalizing, so "8anw-2k7f" is complete.
        return n != null && n.length == LENGTH
    }

    /** Display form: `8ANW-2K7F`. */
    fun format(code: String): String = code.uppercase().filter { it in ALPHABET }
        .chunked(GROUP).joinToString("-")
}
