/*
 * Turns JSON text into plain Kotlin values and reads those values back loosely. parse runs a
 * recursive-descent Parser that moves one shared index i through the text. value looks at the
 * first character and hands off to obj, arr, str, word or number, and each of these leaves i just
 * past what it read. Only whitespace may follow the top value, or parse throws. The accessors obj,
 * list, str, num, long and bool never throw: a value of the wrong type gives an empty map or list,
 * "", null, 0 or false.
 */
package app.bradabex.data

import app.bradabex.tr
import java.io.IOException

/** Malformed JSON text. */
class JsonException(message: String) : IOException(message)

/**
 * A small JSON reader. [parse] gives Map<String, Any?> for objects, List<Any?> for arrays,
 * String, Double, Boolean or null; the accessors read such values leniently, the way providers
 * send them (numbers as strings and strings as numbers), and fall back to empty values.
 */
object Json {
    /**
     * Text left over after one whole value fails, so "1 2" throws. Whitespace and a byte-order
     * mark before or after the value are allowed, because skipWs steps over them.
     */
    @Throws(JsonException::class)
    fun parse(text: String): Any? {
        val p = Parser(text)
        val value = p.value()
        p.skipWs()
        if (p.i < text.length) p.fail()
        return value
    }

    /**
     * This is a cast, so any Map that parse built passes as it is; anything else, null included,
     * gives an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    fun obj(v: Any?): Map<String, Any?> = v as? Map<String, Any?> ?: emptyMap()

    fun list(v: Any?): List<Any?> = v as? List<Any?> ?: emptyList()

    /** Text of a value: numbers without a needless ".0", null as "". */
    fun str(v: Any?): String = when (v) {
        null -> ""
        is String -> v
        is Double -> numText(v)
        else -> v.toString()
    }

    /**
     * Strings are trimmed before parsing, so " 12 " gives 12.0. Booleans and other types give
     * null, not 1 or 0.
     */
    fun num(v: Any?): Double? = when (v) {
        is Double -> v
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    fun long(v: Any?): Long = num(v)?.takeIf { !it.isNaN() }?.toLong() ?: 0L

    /**
     * A number is true when it is not zero. A string is true only for "true" in any case or for
     * "1", so "yes" is false.
     */
    fun bool(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Double -> v != 0.0
        is String -> v.equals("true", ignoreCase = true) || v == "1"
        else -> false
    }

    /** 7.0 as "7", 7.1 as "7.1". */
    fun numText(d: Double): String =
        if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()

    /**
     * A new Parser is made for each parse call. i is the read position for all of its methods and
     * is also the offset that fail reports.
     */
    private class Parser(val s: String) {
        var i = 0

        // Reports the character at i. Callers that have already stepped past a bad character move
        // i back first, as obj, arr and number do, so the message points at it.
        fun fail(): Nothing = throw JsonException(
            if (i >= s.length) tr("JSON: unexpected end of text", "JSON: textinn endar óvænt")
            else tr("JSON: unexpected '${s[i]}' at $i", "JSON: óvænt '${s[i]}' í stað $i"))

        fun skipWs() {
            // U+FEFF is skipped like whitespace anywhere between tokens, not only at the start.
            while (i < s.length && (s[i].isWhitespace() || s[i] == '\uFEFF')) i++
        }

        fun value(): Any? {
            skipWs()
            if (i >= s.length) fail()
            // The first character picks the kind of value. Any other character goes to number,
            // which fails if it cannot start a number.
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun word(w: String, v: Any?): Any? {
            // Only the letters of the literal are checked, so "trueX" reads as true here and then
            // fails in the caller at X.
            if (!s.startsWith(w, i)) fail()
            i += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            // LinkedHashMap keeps the keys in text order. A repeated key keeps the place it first
            // had but takes the last value.
            val out = LinkedHashMap<String, Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == '}') { i++; return out }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') fail()
                val key = str()
                skipWs()
                if (i >= s.length || s[i] != ':') fail()
                i++
                out[key] = value()
                skipWs()
                if (i >= s.length) fail()
                // Reads the separator and steps past it. A trailing comma, as in {"a":1,}, fails
                // at the quote check on the next pass of the loop.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return out
                    else -> { i--; fail() }
                }
            }
        }

        private fun arr(): List<Any?> {
            val out = ArrayList<Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == ']') { i++; return out }
            while (true) {
                out.add(value())
                skipWs()
                if (i >= s.length) fail()
                // A trailing comma, as in [1,], sends ']' to value(), which passes it to number,
                // and number fails.
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return out
                    else -> { i--; fail() }
                }
            }
        }

        private fun str(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= s.length) fail()
                        // Escapes other than n, t, r, b, f and u add the escaped character itself,
                        // which covers \", \\ and \/.
                        when (val e = s[i++]) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            'r' -> sb.append('\r')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                val hex = s.substring(i, minOf(i + 4, s.length))
                                sb.append(hex.toIntOrNull(16)?.takeIf { hex.length == 4 }?.toChar() ?: fail())
                                i += 4
                            }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun number(): Double {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return s.substring(start, i).toDoubleOrNull() ?: run { i = start; fail() }
        }
    }
}
