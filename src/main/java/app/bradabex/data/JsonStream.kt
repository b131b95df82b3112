package app.bradabex.data

import app.bradabex.tr

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * Reads large JSON documents element by element, without ever holding the whole
 * document as a String. Gzip-compressed files are unpacked on the fly.
 */
internal object JsonStream {

    /**
     * Buffer size for file reads, the gzip stream, the copy loop and the character reader.
     */
    private const val CHUNK = 64 * 1024
    /**
     * Default cap for readText: 4 MiB (4,194,304 bytes).
     */
    private const val MAX_SMALL = 4 * 1024 * 1024

    /**
     * Calls [onItem] for every element of a top-level JSON array.
     * Returns `true` if the document is an array and `false` if it isn't (object/string/empty).
     * Invalid documents throw [JsonException] with a readable message.
     */
    fun eachItem(f: File, onItem: (Any?) -> Unit): Boolean =
        open(f).use { input -> eachItem(input, onItem) }

    /**
     * Only the first non-whitespace character decides whether this is an array. This overload
     * leaves the stream open; the File overload closes it.
     */
    fun eachItem(inp: InputStream, onItem: (Any?) -> Unit): Boolean {
        val r = Reader(inp)
        val first = r.nextNonWs() ?: return false
        if (first != '['.code) return false
        while (true) {
            val c = r.nextNonWs()
                ?: throw JsonException(tr("JSON: unexpected end of text", "JSON: textinn endar óvænt"))
            if (c == ','.code) continue
            if (c == ']'.code) return true
            // Each element is parsed on its own, so memory stays near the size of the largest
            // single element.
            onItem(Json.parse(readElement(r, c)))
        }
    }

    /**
     * Reads a whole document (plain or gzip) into a String, at most [max] bytes.
     * A leading BOM is dropped.
     */
    fun readText(f: File, max: Int = MAX_SMALL): String {
        val buf = open(f).use { input ->
            val out = ByteArrayOutputStream(minOf(max, CHUNK))
            val tmp = ByteArray(CHUNK)
            while (true) {
                val n = input.read(tmp)
                if (n < 0) break
                // Checked before writing, so the buffer never exceeds max. A file of exactly max
                // bytes is accepted; one more byte throws.
                if (out.size() + n > max) throw PlaylistException(TOO_BIG)
                out.write(tmp, 0, n)
            }
            out.toByteArray()
        }
        // The BOM is removed after decoding, as the single character U+FEFF.
        return String(buf, Charsets.UTF_8).removePrefix("\uFEFF")
    }

    val TOO_BIG: String get() = tr(
        "The response from the provider is too large",
        "Svarið frá þjónustunni er of stórt"
    )

    // ---- internal ---------------------------------------------------------

    private fun open(f: File): InputStream {
        val buffered = BufferedInputStream(f.inputStream(), CHUNK)
        // Marking before the two-byte peek lets reset() hand both bytes back to whichever stream
        // reads next. A file shorter than two bytes reads -1 and is treated as plain.
        buffered.mark(2)
        val b0 = buffered.read()
        val b1 = buffered.read()
        buffered.reset()
        return if (b0 == 0x1F && b1 == 0x8B) GZIPInputStream(buffered, CHUNK) else buffered
    }

    /**
     * Gathers one element as raw text, starting with [first]: objects and arrays up to
     * their closing bracket, strings up to the closing quote, other values up to the next
     * `,`, `]`, whitespace or end of stream. Quotes and escapes inside strings are respected.
     */
    private fun readElement(r: Reader, first: Int): String {
        val sb = StringBuilder()
        var depth = 0
        var inStr = false
        var esc = false
        var c = first
        while (c >= 0) {
            // read() yields UTF-16 units, so a surrogate pair is appended as two chars and the
            // builder rejoins it.
            sb.append(c.toChar())
            when {
                inStr -> when {
                    esc -> esc = false
                    c == 0x5C -> esc = true      // '\'
                    c == 0x22 -> {
                        // A top-level string ends at its closing quote. Inside an object or array,
                        // it only leaves string mode.
                        if (depth == 0) return sb.toString()
                        inStr = false
                    }
                }
                c == 0x22 -> inStr = true        // '"'
                // Brackets inside strings never reach here, so they do not change depth.
                c == 0x7B || c == 0x5B -> depth++ // '{' '['
                (c == 0x7D || c == 0x5D) -> {     // '}' ']'
                    depth--
                    if (depth < 0) throw JsonException(tr("JSON: unexpected '}'", "JSON: óvænt '}'"))
                    if (depth == 0) return sb.toString()
                }
            }
            // At depth 0 outside a string, the element ends before `,` or `]`. We don't
            // consume them here — the caller's next `nextNonWs` reads them as such.
            if (depth == 0 && !inStr) {
                // peek does not consume, so the separator stays for the caller.
                val nx = r.peek()
                if (nx < 0 || nx == ','.code || nx == ']'.code) return sb.toString()
                // Whitespace right after a scalar also ends the element.
                if (Character.isWhitespace(nx.toChar())) return sb.toString()
            }
            c = r.next()
        }
        // End of stream inside an open string, object or array.
        throw JsonException(tr("JSON: unexpected end of text", "JSON: textinn endar óvænt"))
    }

    private class Reader(inp: InputStream) {
        private val r = BufferedReader(InputStreamReader(inp, Charsets.UTF_8), CHUNK)
        /**
         * read() returns -1 or 0..65535, so Int.MIN_VALUE can mean only "nothing peeked".
         */
        private var peeked = Int.MIN_VALUE

        fun peek(): Int {
            if (peeked == Int.MIN_VALUE) peeked = read()
            return peeked
        }

        fun next(): Int {
            val p = peeked
            if (p != Int.MIN_VALUE) {
                peeked = Int.MIN_VALUE
                return p
            }
            return read()
        }

        /** Skips BOM and whitespace. `null` at end of stream. */
        fun nextNonWs(): Int? {
            while (true) {
                val c = next()
                if (c < 0) return null
                // U+FEFF is skipped anywhere between elements, not only at the start.
                if (c == 0xFEFF || Character.isWhitespace(c.toChar())) continue
                return c
            }
        }

        // Read errors surface as a PlaylistException with a readable message.
        private fun read(): Int = try {
            r.read()
        } catch (e: IOException) {
            throw PlaylistException(tr(
                "Couldn't read the response: " + (e.message ?: tr("unknown error", "óþekkt villa")),
                "Gat ekki lesið svarið: " + (e.message ?: tr("unknown error", "óþekkt villa"))
            ))
        }
    }
}
