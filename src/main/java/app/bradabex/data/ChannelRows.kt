package app.bradabex.data

import java.text.Normalizer

/**
 * Groups the playlist channels into logical rows.
 * One row = one logical channel; its variant list holds the raw indices backing it.
 */
object ChannelRows {

    data class Split(val base: String, val tag: String)

    data class ChannelRow(
        val variants: List<Int>,   // raw indices, best variant first
        val primary: Int,          // index of the best (default) variant
        val base: String,          // display name
        val group: String
    )

    private class Row(val group: String, val first: Int, var base: String) {
        val variants = ArrayList<Int>()
    }

    // Trailing quality / bitrate tokens to strip off the end of a name.
    // Bracketed tags of 1-14 characters (no other bracket inside) are stripped too.
    private val QUAL_RE = Regex(
        "(?:\\s+|^)(?:F?HD|UHD|SD|4K|8K|HDR|HEVC|H\\.?265|RAW|B|BACKUP|ALT|P\\d{2}|\\d{3,4}[PI]" +
            "|\\d{2}FPS|ᴴᴰ|ᶠᴴᴰ|ᵁᴴᴰ" +
            "|[\\(\\[](?:[^\\)\\]]{1,14})[\\)\\]])$",
        RegexOption.IGNORE_CASE)
    private val COUNTRY_RE = Regex("^[A-Z]{2,4}\\s*[:|]\\s*")

    /** Splits the name just BEFORE each trailing quality marker (and removes
     *  that marker itself from [base]).
     *  Quality tokens are collected in left-to-right order. */
    fun splitName(name: String): Split {
        var base = name.trim()
        val tags = ArrayList<String>()
        // guard: stop if we'd strip into the channel name itself
        repeat(6) {
            // return@repeat only ends this pass, but base is unchanged, so every later pass fails
            // the same check; it acts as a stop, with at most 6 tokens peeled.
            val m = QUAL_RE.find(base) ?: return@repeat
            // A match at 0 means the whole remaining name is a token, such as "HD" alone, so it is
            // kept as the name.
            if (m.range.first == 0) return@repeat
            val cand = base.substring(0, m.range.first).trim()
            // Example: "DE: HD" keeps its tag, because "DE:" minus the country prefix is empty.
            if (cand.replace(COUNTRY_RE, "").length < 2) return@repeat
            // Tags are prepended because they are peeled from the end. Example: "ARD HD (Backup)"
            // gives base "ARD" and tag "HD Backup".
            tags.add(0, m.value.trim().replace(Regex("[\\(\\)\\[\\]]"), ""))
            base = cand
        }
        return Split(base, tags.joinToString(" "))
    }

    /** The short label of a variant chip: its quality tag ("FHD"), or the name when it has none. */
    fun chipLabel(name: String): String = splitName(name).tag.ifEmpty { name }

    /** Lower = better variant. FHD < HD < UHD < SD, B/BACKUP/ALT and Sky GO lose. */
    fun variantRank(tag: String): Int {
        val t = tag.uppercase()
        var r = 2
        // Word boundaries keep "UHD" and "FHD" from counting as HD, as the look-behind does for
        // the superscript "ᵁᴴᴰ". An untagged name stays at 2, between HD and UHD.
        if (t.contains("\\bFHD\\b".toRegex()) || t.contains("ᶠᴴᴰ") || t.contains("1080")) r = 0
        else if (t.contains("\\bHD\\b".toRegex()) || t.contains("(?<!ᵁ)ᴴᴰ".toRegex()) || t.contains("720")) r = 1
        else if (t.contains("UHD") || t.contains("ᵁᴴᴰ") || t.contains("4K") || t.contains("8K") || t.contains("2160")) r = 3
        else if (t.contains("\\bSD\\b".toRegex())) r = 4
        // Example: "HD BACKUP" ranks 11, below a plain SD at 4.
        if (t.contains("\\bB\\b".toRegex()) || t.contains("BACKUP") || t.contains("ALT")) r += 10
        if (t.contains("SKY ?GO".toRegex())) r += 5
        return r
    }

    // Playlist sort keys should ignore a "DE:"/"FR |" style country prefix.
    fun sortKey(base: String): String = base.replace(COUNTRY_RE, "")

    // Per-language accent order for Icelandic/Nordic channel names
    private const val IS_ORDER = "aáb" + "cdðeé" + "fghi" + "íjklmno" + "óp" + "qrs" + "t" +
        "uúvwxy" + "ýz" + "þæø"
    /**
     * ö sorts right after ø, ä ties with æ, and å falls between a and á.
     */
    private val IS_RANK = IS_ORDER.withIndex().associate { (i, c) -> c to i.toDouble() }.toMutableMap().apply {
        put('ö', getValue('ø') + 1); put('ä', getValue('æ')); put('å', getValue('a') + 0.5)
    }

    private fun tokens(s: String): List<String> {
        val str = s.lowercase()
        val out = ArrayList<String>(str.length)
        var i = 0
        while (i < str.length) {
            val c = str[i]
            // runs of digits compare as numbers ("ESPN 2" < "ESPN 10")
            if (c in '0'..'9') {
                var j = i; while (j < str.length && str[j] in '0'..'9') j++
                out.add(str.substring(i, j)); i = j
            } else { out.add(c.toString()); i++ }
        }
        return out
    }

    /**
     * Unlisted chars below 'a', such as a space or punctuation, sort before every letter. Unlisted
     * letters above it sort after þæø.
     */
    private fun rank(c: Char): Double =
        IS_RANK[c] ?: ((c.code.toDouble().let { if (c < 'a') -100 + it / 1000 else it + 1000 }))

    /** <0 if a sorts first. Accent-aware, using the Icelandic letter order. */
    fun compare(a: String, b: String): Int {
        val x = tokens(a); val y = tokens(b)
        for (k in 0 until minOf(x.size, y.size)) {
            val p = x[k]; val q = y[k]
            if (p != q) {
                val pNum = p[0] in '0'..'9'; val qNum = q[0] in '0'..'9'
                // Digit runs compare by value, so "2" < "10". Equal values, as with "01" and "1",
                // don't decide; the next token is compared.
                if (pNum && qNum) {
                    val c = p.toDouble().compareTo(q.toDouble())
                    if (c != 0) return c
                    continue
                }
                // A digit run sorts before any other char.
                if (pNum != qNum) return if (pNum) -1 else 1
                val pr = rank(p[0]); val qr = rank(q[0])
                // Equal ranks, as with ä and æ, don't decide; the next token is compared.
                if (pr != qr) return if (pr < qr) -1 else 1
            }
        }
        // On a shared prefix the shorter string comes first. Different names can still return 0
        // here.
        return x.size.compareTo(y.size)
    }

    fun normWords(base: String): List<String> {
        var w = base.lowercase()
        w = Normalizer.normalize(w, Normalizer.Form.NFKD)
            .replace(Regex("[\\u0300-\\u036f]"), "")
        // Accents are already stripped, so "é" survives as "e". Colons are kept, so "de:" stays a
        // word.
        w = w.replace(Regex("[^a-z0-9: ]+"), " ")
        return w.split(Regex("\\s+")).filter { it.isNotEmpty() }
            .map { if (it.length > 3 && it.endsWith("s")) it.dropLast(1) else it }
    }

    fun mergeKey(base: String): String = normWords(base).joinToString(" ")

    // --- conservative cross-name aliasing: an abbreviated name joins its spelled-out form ---

    data class NameInfo(val idx: Int, val name: String, val words: List<String>, val group: String, val key: String)
    data class NameIndex(val names: Map<String, NameInfo>, val alias: Map<String, String>)

    private val INITIAL_RE = Regex("^[a-z]{2,}$")
    private val ABBR_RE = Regex("^[a-z]{2,4}$")

    private fun nameInfo(channels: List<Channel>, idx: Int): NameInfo {
        val c = channels[idx]
        val sp = splitName(c.name)
        val words = normWords(sp.base)
        // This key must be built exactly like key0 in makeRows, or alias lookups miss.
        return NameInfo(idx, sp.base, words, c.group, "${c.group}$KEY_SEP" + words.joinToString(" "))
    }

    /** Separates the group from the name in keys. */
    private const val KEY_SEP = "\u0000"

    fun buildNameIndex(channels: List<Channel>, idxs: List<Int>): NameIndex {
        val names = LinkedHashMap<String, NameInfo>()
        // group + name with its last words collapsed to initials -> keys of the full names
        val collapsed = HashMap<String, MutableSet<String>>()
        for (i in idxs) {
            val n = nameInfo(channels, i)
            // The first index with a key supplies its display name.
            names.putIfAbsent(n.key, n)
            for (k in 2 until 5) {               // collapse the last k words into their initials
                // At least one leading word always stays uncollapsed.
                if (n.words.size <= k) break
                val tail = n.words.subList(n.words.size - k, n.words.size)
                if (tail.all { it.matches(INITIAL_RE) }) {
                    val ck = n.group + KEY_SEP + n.words.subList(0, n.words.size - k).joinToString(" ") +
                        " " + tail.joinToString("") { it[0].toString() }
                    collapsed.getOrPut(ck) { HashSet() }.add(n.key)
                }
            }
        }
        val alias = HashMap<String, String>()
        for ((key, n) in names) {
            val w = n.words
            if (w.isEmpty() || !w.last().matches(ABBR_RE)) continue
            // A one-word abbreviation gets a leading space here and never matches a collapsed key.
            val ck = n.group + KEY_SEP + w.dropLast(1).joinToString(" ") + " " + w.last()
            val longs = collapsed[ck] ?: continue
            if (longs.size != 1) continue        // ambiguous abbreviation
            val long = names[longs.first()] ?: continue
            // The spelled-out form must have more words than the abbreviation.
            if (long.key == key || long.words.size <= w.size) continue
            alias[key] = long.key                 // abbreviated key -> spelled-out key
        }
        return NameIndex(names, alias)
    }

    /** Group variants of the same channel into rows.
     *  [merge] dedupes FHD/HD/UHD/SD duplicates under one primary line.
     *  [sort] orders rows by the channel's native group order, then by name. */
    fun makeRows(
        channels: List<Channel>,
        idxs: List<Int> = channels.indices.toList(),
        merge: Boolean = true,
        sort: Boolean = true,
    ): List<ChannelRow> {
        val rows = ArrayList<Row>()
        val byKey = HashMap<String, Row>()
        val index = if (merge) buildNameIndex(channels, idxs) else null
        for (i in idxs) {
            val c = channels[i]
            val sp = splitName(c.name)
            val key0 = "${c.group}$KEY_SEP" + mergeKey(sp.base)
            // Without merging, each index gets its own row.
            val key = if (index != null) index.alias[key0] ?: key0 else "x$i"
            val r = byKey.getOrPut(key) {
                // An aliased row shows the spelled-out name.
                Row(c.group, rows.size, index?.names?.get(key)?.name ?: sp.base).also { rows.add(it) }
            }
            r.variants.add(i)
        }
        for (r in rows) {
            if (r.variants.size > 1) {
                // best variant first, ties keep playlist order
                r.variants.sortWith(compareBy({ variantRank(splitName(channels[it].name).tag) }, { it }))
            } else {
                // single variant: show the channel's own name, not the de-qualified base
                r.base = channels[r.variants[0]].name
            }
        }
        if (sort) {
            val gRank = LinkedHashMap<String, Int>()
            for (r in rows) gRank.putIfAbsent(r.group, gRank.size)   // first-seen = native order
            rows.sortWith(Comparator { a, b ->
                val g = gRank.getValue(a.group).compareTo(gRank.getValue(b.group))
                if (g != 0) g else {
                    val c = compare(sortKey(a.base), sortKey(b.base))
                    // first is creation order, so ties keep playlist order.
                    if (c != 0) c else a.first.compareTo(b.first)
                }
            })
        }
        // Every row has at least one variant, and the sorted first one is the primary.
        return rows.map { ChannelRow(it.variants.toList(), it.variants[0], it.base, it.group) }
    }
}
