/*
 * Streams an XMLTV guide, gzip or plain, through a SAX handler that keeps only programmes for
 * wanted channels that overlap a time window around `now`. Inside `<channel>` elements,
 * display-names are normalised and looked up in the wanted name sets, and each hit records the
 * channel id in `matched`. Every `<programme>` is accepted or rejected when its start tag is read,
 * so a programme whose channel is matched only by name is kept only if that channel element came
 * earlier in the document. Accepted programmes are grouped per channel id, then filtered, sorted
 * and de-duplicated in `result()`.
 */
package app.bradabex.data

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.text.Normalizer
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Streaming XMLTV parser: picks out only the programmes we care about inside a time
 * window, without ever materialising the whole guide. SAX ([XmltvParser.parse]) over a
 * stream, or over a string converted to UTF-8 bytes.
 */
object XmltvParser {
    /**
     * The default window is 6 hours back and 48 hours ahead of `now`.
     */
    const val PAST_MS: Long = 6L * 3_600_000
    const val FUTURE_MS: Long = 48L * 3_600_000
    private const val HOUR_MS = 3_600_000L
    private const val DESC_MAX = 400

    // "YYYYMMDDHHMMSS" optionally followed by " ±HHMM".
    private val TIME_RE = Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})?\s*([+-]\d{4})?""")

    /** Parse an XMLTV timestamp ("20241231201000 -0500") to epoch millis. */
    fun parseXmltvTime(s: String?): Long {
        // Null, empty or non-matching text gives 0 instead of throwing, so a programme with a bad
        // start lands at epoch 0 and falls outside any recent window.
        if (s.isNullOrEmpty()) return 0L
        val m = TIME_RE.find(s.trim()) ?: return 0L
        val g = m.groupValues // 0 full, 1 Y, 2 mo, 3 d, 4 h, 5 mi, 6 s, 7 off
        // The fields are set in UTC and then shifted by the offset; because the calendar is
        // lenient, out-of-range fields roll over instead of failing.
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            isLenient = true
            clear()
            set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(),
                g[4].toInt(), g[5].toInt(), if (g[6].isEmpty()) 0 else g[6].toInt())
        }
        // The seconds group is optional, so "202412312010" parses with 0 seconds.
        var t = cal.timeInMillis
        val off = g[7]
        if (off.isNotEmpty()) {
            val sign = if (off[0] == '-') -1 else 1
            val offMin = off.substring(1, 3).toInt() * 60 + off.substring(3, 5).toInt()
            // The offset is subtracted from wall time. For "-0500", sign is -1 and offMin is 300,
            // so 5 hours are added and 20:10 local becomes 01:10 UTC the next day.
            t -= sign * offMin * 60_000L
        }
        return t
    }

    // Lowercase, strip combining marks, quality tags and anything not a-z/0-9.
    private val MARK_RE = Regex("\\p{M}+")
    private val NON_ALNUM_RE = Regex("[^a-z0-9]")
    /**
     * Example: "Café HD" is lowercased to "café hd". NFKD then splits é into e plus a combining
     * mark, and the mark is removed. QUALITY_RE drops "hd", and the remaining space goes with the
     * non-alphanumerics, giving "cafe".
     */
    fun norm(s: String?): String {
        val lowered = (s ?: "").lowercase(Locale.ROOT)
        val decomposed = Normalizer.normalize(lowered, Normalizer.Form.NFKD)
        val noMarks = MARK_RE.replace(decomposed, "")
        val noQuality = noMarks.replace(QUALITY_RE, "")
        return noQuality.replace(NON_ALNUM_RE, "")
    }

    // Looser guide fuzz: strip country prefixes ("US: "/"UK| ") and common
    // quality/variant markers before normalising.
    private val QUALITY_RE = Regex("""\b(hd|fhd|uhd|4k|sd|hevc|h265|\+1)\b""")
    /**
     * There is no ignore-case flag, so only uppercase prefixes such as "US: " are stripped. This
     * runs before `norm` lowercases the text.
     */
    private val PREFIX_RE = Regex("""^[A-Z]{2,4}\s*[:|]\s*""")
    private val LOOSE_TOKEN_RE = Regex(
        """\b(backup|alt|raw|b|8k|hdr|4k|uhd|fhd|hd|sd|hevc|h265|\d{3,4}p)\b""",
        RegexOption.IGNORE_CASE,
    )

    fun looseNorm(s: String?): String {
        // Tokens are replaced with spaces so that word boundaries around neighbouring tokens still
        // hold. For example, "UK| BBC One HD backup" becomes "bbcone".
        val stripped = (s ?: "").replace(PREFIX_RE, " ").replace(LOOSE_TOKEN_RE, " ")
        return norm(stripped)
    }

    /** Stable ordering by start + drop exact (start,stop,title) duplicates, keeping the first. */
    fun sortUniq(list: List<Programme>): List<Programme> {
        // `sortedBy` is stable, so programmes with equal starts keep input order and the first of
        // any duplicates survives.
        val out = ArrayList<Programme>()
        val seen = HashSet<String>()
        for (p in list.sortedBy { it.start }) {
            // The description is not part of the key, so entries that differ only in `desc`
            // collapse into the first one.
            val k = "${p.start}|${p.stop}|${p.title}"
            if (seen.add(k)) out.add(p)
        }
        return out
    }

    /**
     * Parse `input` as XMLTV, keeping programmes for channels whose id is in [wantIds] or
     * whose display-name matches [wantNames]. [wantLoose], when non-null,
     * is an additional loose-normalized fallback. Only programmes overlapping
     * `[now - pastMs, now + futureMs]` are collected. Auto-detects gzip from the leading
     * magic bytes, so an explicit decompress step is unnecessary.
     */
    @Suppress("LongParameterList")
    fun parse(
        input: InputStream,
        wantIds: Set<String>,
        wantNames: Set<String>,
        wantLoose: Set<String>? = null,
        now: Long = System.currentTimeMillis(),
        pastMs: Long = PAST_MS,
        futureMs: Long = FUTURE_MS,
    ): XmltvResult {
        // `mark`/`reset` needs a buffered stream, and the mark limit of 2 covers the two bytes
        // peeked.
        val src: InputStream = input.let { if (it is BufferedInputStream) it else BufferedInputStream(it) }
        src.mark(2)
        val b0 = src.read()
        val b1 = src.read()
        src.reset()
        // 0x1f 0x8b is the gzip magic. A stream shorter than two bytes reads -1 and is treated as
        // plain.
        val stream: InputStream = if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(src) else src

        // The handler is created outside the `try`, so everything it collected is still returned
        // when parsing aborts.
        val handler = Handler(now, pastMs, futureMs, wantIds, wantNames, wantLoose)
        try {
            val factory = SAXParserFactory.newInstance()
            // Without namespace awareness, `localName` may arrive empty, which is why `tag()`
            // falls back to `qName`.
            factory.isNamespaceAware = false // local names == qNames
            // Never resolve external entities or DTDs; parsers lacking a feature just skip it.
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
            factory.newSAXParser().parse(InputSource(stream), handler)
        } catch (_: IOException) {
            // truncated/corrupt XML: keep whatever was parsed so far
        } catch (_: ParserConfigurationException) {
        } catch (_: SAXException) {
        }
        return handler.result()
    }

    /** Parse XMLTV held in a string, using the default time window. */
    fun parse(
        text: String,
        wantIds: Set<String>,
        wantNames: Set<String>,
        wantLoose: Set<String>? = null,
        now: Long = System.currentTimeMillis(),
    ): XmltvResult =
        parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)), wantIds, wantNames, wantLoose, now)

    // ─── SAX handler ────────────────────────────────────────────────────────

    private class Prog(val id: String, val start: Long, val stop: Long) {
        // Holds the accepted programme currently open, and receives the first title and
        // description captured inside it.
        var title = ""
        var desc = ""
    }

    private class Handler(
        now: Long,
        pastMs: Long,
        futureMs: Long,
        private val wantIds: Set<String>,
        private val wantNames: Set<String>,
        private val wantLoose: Set<String>?,
    ) : DefaultHandler() {
        /**
         * Both bounds are inclusive in the overlap test in `startElement`.
         */
        private val from = now - pastMs
        private val to = now + futureMs

        /**
         * Insertion order keeps channels in the order their first kept programme appeared.
         */
        private val programmes = LinkedHashMap<String, MutableList<Programme>>()
        private val nameToId = HashMap<String, String>()
        private val nameToIdLoose = HashMap<String, String>()
        /**
         * Ids of channels whose display-name hit a wanted name set; it lets their later programmes
         * pass the check in `startElement`.
         */
        private val matched = HashSet<String>()

        private var chanId: String? = null
        /**
         * Non-null only between the start and end tags of a captured element, and `characters`
         * appends only while it is set.
         */
        private var field: String? = null // "display-name" | "title" | "desc" inside a text capture
        private val text = StringBuilder()
        private var prog: Prog? = null

        private fun tag(localName: String?, qName: String?): String {
            val t = if (localName.isNullOrEmpty()) (qName ?: "") else localName
            return t.lowercase(Locale.ROOT)
        }

        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: Attributes?) {
            val name = tag(localName, qName)
            when (name) {
                "channel" -> chanId = attrs?.getValue("id") ?: ""
                "programme" -> {
                    val start = parseXmltvTime(attrs?.getValue("start"))
                    // A missing or unparseable stop defaults to one hour after start.
                    val stop = parseXmltvTime(attrs?.getValue("stop")).let { if (it != 0L) it else start + HOUR_MS }
                    val id = attrs?.getValue("channel") ?: ""
                    // The lowercase check lets lowercase `wantIds` entries match mixed-case
                    // channel ids. `matched` only holds channels already seen earlier in the
                    // stream.
                    val ok = id in wantIds || id.lowercase(Locale.ROOT) in wantIds || id in matched
                    // Overlap test: a programme ending exactly at `from`, or starting exactly at
                    // `to`, is kept. A rejected programme sets `prog` to null, so its title and
                    // description are never captured.
                    prog = if (stop >= from && start <= to && ok) Prog(id, start, stop) else null
                }
                "display-name" -> if (chanId != null) begin(name)
                "title", "desc" -> if (prog != null) begin(name)
            }
        }

        private fun begin(name: String) {
            field = name
            text.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may split one text node across several calls, so the chunks are accumulated.
            if (field != null) text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val name = tag(localName, qName)
            // Capture ends only on the end tag with the same name; other end tags fall through to
            // the channel and programme handling.
            if (field != null && name == field) {
                val t = text.toString()
                when (field) {
                    "display-name" -> {
                        val cid = chanId
                        if (cid != null) {
                            val k = norm(t)
                            // For strict names, the first channel claiming a normalised name wins,
                            // and later channels with the same name are neither mapped nor
                            // matched.
                            if (k.isNotEmpty() && k in wantNames && k !in nameToId) {
                                nameToId[k] = cid
                                matched.add(cid)
                            }
                            wantLoose?.let { loose ->
                                val lk = looseNorm(t)
                                if (lk.isNotEmpty() && lk in loose) {
                                    // For loose names, the map also keeps the first channel, but
                                    // every channel with a matching loose name joins `matched`.
                                    nameToIdLoose.putIfAbsent(lk, cid)
                                    matched.add(cid)
                                }
                            }
                        }
                    }
                    "title" -> { val p = prog; if (p != null && p.title.isEmpty()) p.title = t.trim() }
                    "desc" -> { val p = prog; if (p != null && p.desc.isEmpty()) p.desc = t.trim().take(DESC_MAX) }
                }
                field = null
            } else {
                when (name) {
                    "channel" -> chanId = null
                    "programme" -> {
                        val p = prog
                        if (p != null) {
                            // The programme is stored only when its end tag closes, holding just
                            // the captured title and description.
                            programmes.getOrPut(p.id) { ArrayList() }.add(Programme(p.start, p.stop, p.title, p.desc))
                            prog = null
                        }
                    }
                }
            }
        }

        fun result(): XmltvResult {
            // Allowed ids are the wanted ids plus the values of both name maps. A channel that
            // joined `matched` but lost the first-come loose map entry is therefore dropped here,
            // even though its programmes were collected.
            val keep = HashSet<String>(wantIds)
            keep.addAll(nameToId.values)
            keep.addAll(nameToIdLoose.values)
            val out = LinkedHashMap<String, List<Programme>>()
            for ((id, list) in programmes) {
                // Mirrors the lowercase id check in `startElement`.
                if (id !in keep && id.lowercase(Locale.ROOT) !in wantIds) continue
                out[id] = sortUniq(list)
            }
            return XmltvResult(out, nameToId, nameToIdLoose)
        }
    }
}
