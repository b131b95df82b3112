package app.bradabex.sync

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

const val GESTUR = "Gestur"

/**
 * Tracks the other viewers in one room and how far ahead or behind
 * them this viewer is.
 */
class SyncRoom {
    var room: String = ""
        private set
    private val peers = LinkedHashMap<String, Entry>()
    var auto = true
    var myKey = ""
    var chAt = 0L
    var followAt = 0L
    var bankUntil = 0L
    var bankMark = 0
    var cooldownUntil = 0L

    fun clear() {
        room = ""; peers.clear()
        myKey = ""; chAt = 0; followAt = 0; bankUntil = 0; bankMark = 0; cooldownUntil = 0
    }

    fun enter(code: String) {
        clear()
        // " ab-12c " becomes "AB12C".
        room = code.uppercase().filter { it.isLetterOrDigit() }
    }

    val peerCount: Int get() = peers.size

    /** Drop peers who have gone quiet. */
    fun prune(now: Long) {
        peers.entries.removeAll { now - it.value.rx > PEER_TIMEOUT }
    }

    /**
     * Handle a message from another phone in the same room.
     * Returns follow/bank events this viewer should act on.
     */
    fun onMessage(s: Status, now: Long): List<SyncEvent> {
        if (s.bye) { peers.remove(s.id); return emptyList() }
        peers[s.id] = Entry(s, now)
        val out = ArrayList<SyncEvent>(2)
        // Follow only a channel change more than 300 ms newer than both this viewer's own change
        // and the last one followed, so two phones don't keep re-following each other.
        if (s.key.isNotEmpty() && s.key != myKey && s.cat > max(chAt, followAt) + 300) {
            followAt = s.cat
            out += SyncEvent.FollowChannel(s.key, s.channel, s.name, s.cat, s.variant)
        }
        // A bank must end more than 400 ms from now and later than the one already taken.
        if (s.bank > now + 400 && s.bank > bankUntil) {
            bankUntil = s.bank; bankMark = s.bm
            // Seconds are rounded up: 1001 ms left gives 2.
            out += SyncEvent.PeerBank(((s.bank - now + 999) / 1000).toInt(), s.bm, s.name, s.bank)
        }
        return out
    }

    /** Summaries for the UI, including how far off each peer is. */
    fun views(me: Status, now: Long): List<PeerView> = peers.values.map { e ->
        val s = e.status
        val sameChan = sameChannel(me, s)
        val diffMix = s.kind != null && me.kind != null && s.kind != me.kind
        val d = if (sameChan && !diffMix) diff(me, s, now) else null
        PeerView(
            id = s.id, name = s.name, channel = s.channel,
            sameChannel = sameChan,
            diff = d?.takeIf { abs(it) <= MISMATCH_SEC },
            mismatch = d != null && abs(d) > MISMATCH_SEC,
            otherKind = diffMix, playing = s.playing
        )
    }

    /** What this viewer should do with its playback speed, given the whole room. */
    fun decision(me: Status, now: Long): Decision {
        if (!auto) return Decision(Command.Free)
        var worst: Double? = null
        if (me.playing && me.t != null) {
            for (e in peers.values) {
                val p = e.status
                if (!p.playing) continue
                if (!sameChannel(me, p)) continue
                if (p.kind != null && me.kind != null && p.kind != me.kind) continue
                val d = diff(me, p, now) ?: continue
                if (abs(d) > MISMATCH_SEC) continue
                // Keeps the largest d, the peer this viewer is furthest ahead of.
                if (worst == null || d > worst) worst = d
            }
        }
        val behind = worst ?: return Decision(Command.Free)
        // During a cooldown, rate stays at 1 even if peers differ.
        if (now < cooldownUntil) return Decision(Command.Rate(1f))
        return when {
            // Hold by behind less 0.05, so behind = 2.3 holds 2.25 s. Between 0.15 and 1 s the rate
            // drops to 0.92.
            behind > 1.0 -> Decision(Command.Hold(behind - 0.05), "Seinkaði um ${oneDecimal(behind)} sek")
            behind > 0.15 -> Decision(Command.Rate(0.92f))
            else -> Decision(Command.Rate(1f))
        }
    }

    /** How far ahead (+) or behind (-) I am vs a peer, in seconds. */
    private fun diff(me: Status, p: Status, now: Long): Double? {
        val mine = me.t ?: return null
        val theirsBase = p.t ?: return null
        // A playing peer's position is moved forward by the milliseconds since p.w.
        val theirs = theirsBase + if (p.playing) (now - p.w) / 1000.0 else 0.0
        return wrapDiff(mine - theirs, me.kind)
    }

    private fun wrapDiff(d: Double, kind: String?): Double {
        if (kind != "pts") return d
        var x = d
        // Differences are folded into plus or minus half that span, so 95440 s becomes about -3.7
        // s when one clock has just wrapped.
        val span = TsSniffer.PTS_WRAP
        if (x > span / 2) x -= span
        if (x < -span / 2) x += span
        return x
    }

    private fun sameChannel(a: Status, b: Status): Boolean {
        val ka = a.key.ifEmpty { a.channel }
        val kb = b.key.ifEmpty { b.channel }
        // An empty key with an empty channel never matches anything, not even itself.
        return ka.isNotEmpty() && ka == kb
    }

    private class Entry(val status: Status, val rx: Long)

    companion object {
        const val MISMATCH_SEC = 60.0 // beyond this, positions count as a mismatch
        const val PEER_TIMEOUT = 6000L

        // Strip trailing quality/codec tags so differently-branded duplicates
        // of one channel (" FHD", "(H265)", "1080p"...) still match up.
        private val QUAL_RE = Regex(
            """(?:\s+|^)(?:F?HD|UHD|SD|4K|8K|HDR|HEVC|H\.?265|RAW|B|BACKUP|ALT|P\d{2}|\d{3,4}[PI]|\d{2}FPS|ᴴᴰ|ᶠᴴᴰ|ᵁᴴᴰ|[\(\[][^\)\]]{1,14}[\)\]])$""",
            RegexOption.IGNORE_CASE
        )

        fun newCode(random: Random = Random.Default): String {
            // This set of 32 has no I, O, 0 or 1.
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            return (1..5).map { chars[random.nextInt(chars.length)] }.joinToString("")
        }

        /**
         * Channel identity for matching. Country prefixes like "IS| "
         * (or "NO: ") do not count, so a channel matches itself across
         * regions; "FHD"/"(H265)" tags do not count either.
         */
        fun channelKey(name: String): String {
            if (name.isEmpty()) return ""
            // "IS| RÚV HD" loses " HD", then "IS| ", then the accent, giving "ruv".
            return mergeKey(sortKey(baseName(name)))
        }

        /**
         * Only uppercase prefixes of 2 to 4 letters before ":" or "|" count.
         */
        private val COUNTRY_RE = Regex("""^[A-Z]{2,4}\s*[:|]\s*""")
        private val MARKS_RE = Regex("[\\u0300-\\u036f]")
        private val OTHER_RE = Regex("[^a-z0-9: ]+")
        private val SPACE_RE = Regex("\\s+")

        private fun baseName(name: String): String {
            var s = name.trim()
            repeat(6) { // peel stacked tags like "… FHD (H265)" but never down to nothing
                val m = QUAL_RE.find(s)
                // A tag that is the whole name is never cut.
                if (m != null && m.range.first > 0) {
                    val cut = s.substring(0, m.range.first).trim()
                    val core = cut.replace(COUNTRY_RE, "")
                    if (core.length >= 2) s = cut // a country prefix alone is not a name
                }
            }
            return s
        }

        private fun sortKey(base: String): String = base.replace(COUNTRY_RE, "")

        private fun normWords(base: String): List<String> {
            var s = base.lowercase()
            s = Normalizer.normalize(s, Normalizer.Form.NFKD)
                .replace(MARKS_RE, "")
            s = s.replace(OTHER_RE, " ")
            return s.split(SPACE_RE).filter { it.isNotEmpty() }
                .map { w -> if (w.length > 3 && w.endsWith("s")) w.dropLast(1) else w }
        }

        // Word-level key: lowercased, accents and punctuation stripped,
        // and a trailing plural "s" dropped from longer words.
        private fun mergeKey(base: String): String = normWords(base).joinToString(" ")

        /**
         * Uses a decimal comma, so 2.34 gives "2,3".
         */
        fun oneDecimal(v: Double): String = String.format(Locale.US, "%.1f", v).replace('.', ',')

        fun diffText(d: Double): String = when {
            // Under a quarter second counts as in sync.
            abs(d) < 0.25 -> "✅ Í takt"
            d > 0 -> "Þú ert ${oneDecimal(d)} sek á undan"
            else -> "Þú ert ${oneDecimal(-d)} sek á eftir"
        }
    }
}
