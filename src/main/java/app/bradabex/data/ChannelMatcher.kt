package app.bradabex.data

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

// Pure matching/now-next logic between playlist channels and XMLTV data.
object ChannelMatcher {

    data class Wanted(
        val ids: Set<String>,
        val names: Set<String>,
        val loose: Set<String>,
    )

    fun wanted(channels: List<Channel>): Wanted {
        val ids = LinkedHashSet<String>()
        val names = LinkedHashSet<String>()
        val loose = LinkedHashSet<String>()
        for (c in channels) {
            // Both spellings are collected so either exact or lowercased ids match.
            if (c.tvgId.isNotEmpty()) { ids.add(c.tvgId); ids.add(c.tvgId.lowercase()) }
            names.add(XmltvParser.norm(c.tvgName)); names.add(XmltvParser.norm(c.name))
            loose.add(XmltvParser.looseNorm(c.tvgName)); loose.add(XmltvParser.looseNorm(c.name))
        }
        /**
         * Blank normalized keys are dropped so nameless channels don't share one key.
         */
        names.remove(""); loose.remove("")
        return Wanted(ids, names, loose)
    }

    /** Resolve each channel to an XMLTV channel id, parallel to `channels`
     *  (null if unmapped). */
    fun buildChanMap(channels: List<Channel>, epg: XmltvResult): List<String?> {
        val have = epg.programmes.keys
        val haveLc = LinkedHashMap<String, String>()
        // When ids differ only by case, the first in key order wins lowercase lookups.
        for (id in have) haveLc.putIfAbsent(id.lowercase(), id)
        val out = ArrayList<String?>(channels.size)
        for (c in channels) {
            // Exact tvgId wins, then case-insensitive tvgId, then tvgName before name, strict
            // before loose.
            var m: String? = if (c.tvgId.isNotEmpty() && c.tvgId in have) c.tvgId
                else if (c.tvgId.isNotEmpty()) haveLc[c.tvgId.lowercase()] else null
            if (m == null) {
                m = epg.nameToId[XmltvParser.norm(c.tvgName)]
                    ?: epg.nameToId[XmltvParser.norm(c.name)]
                    ?: epg.nameToIdLoose[XmltvParser.looseNorm(c.tvgName)]
                    ?: epg.nameToIdLoose[XmltvParser.looseNorm(c.name)]
            }
            out.add(m)
        }
        return out
    }

    /** Programme list for channel [idx] (empty if unmapped). */
    fun programmesFor(chanMap: List<String?>, programmes: Map<String, List<Programme>>,
                      idx: Int): List<Programme> {
        // An out-of-range index and an unmapped channel both give an empty list.
        val cid = chanMap.getOrNull(idx) ?: return emptyList()
        return programmes[cid] ?: emptyList()
    }

    data class NowNext(val now: Programme?, val next: Programme?)

    /** Find now/next in one binary search over a start-sorted list. Given
     *  index i (last programme with start <= t), now = that one if still
     *  airing (stop > t) else null, next = item i+1. */
    fun nowNext(list: List<Programme>, nowMs: Long, offsetMs: Long = 0L): NowNext {
        if (list.isEmpty()) return NowNext(null, null)
        /**
         * The offset moves the query time, not every programme; shift applies it for display.
         */
        val t = nowMs - offsetMs
        var lo = 0; var hi = list.size - 1; var i = -1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val m = (lo + hi) ushr 1
            if (list[m].start <= t) { i = m; lo = m + 1 } else hi = m - 1
        }
        /**
         * i = -1 means t precedes every start, so now is null and next is list[0].
         */
        val now = if (i >= 0 && list[i].stop > t) list[i] else null
        return NowNext(now, list.getOrNull(i + 1))
    }

    /** Programme list lookup and now/next search for channel [idx] in one call. */
    fun channelNowNext(chanMap: List<String?>, programmes: Map<String, List<Programme>>,
                       idx: Int, nowMs: Long, offsetMs: Long = 0L): NowNext =
        nowNext(programmesFor(chanMap, programmes, idx), nowMs, offsetMs)

    fun shift(p: Programme?, offsetMs: Long): Programme? =
        p?.let { it.copy(start = it.start + offsetMs, stop = it.stop + offsetMs) }
}
