package app.bradabex.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * A compact copy of a parsed guide: the programmes in a time window and the name maps, so a
 * fresh cache can be shown without parsing the XMLTV again. It is read back only for the same
 * cache time and channel list, while the time is inside its window.
 */
object Snapshots {
    private const val MAGIC = 0x42585331 // "BXS1"

    class Epg(
        val at: Long,
        val from: Long,
        val to: Long,
        val sig: Long,
        val programmes: Map<String, List<Programme>>,
        val nameToId: Map<String, String>,
        val nameToIdLoose: Map<String, String>,
    )

    /** A hash of what guide matching reads of each channel (FNV-1a over tvg-id, tvg-name, name). */
    fun signature(channels: List<Channel>): Long {
        var h = -0x340d631b7bdddcdbL
        for (c in channels) for (s in arrayOf(c.tvgId, c.tvgName, c.name)) {
            for (ch in s) h = (h xor ch.code.toLong()) * 0x100000001b3L
            h = (h xor 0x1F) * 0x100000001b3L
        }
        return h
    }

    /** Writes [epg], keeping only programmes that touch its window; a failed write leaves none. */
    fun writeEpg(file: File, epg: Epg) {
        val tmp = File(file.path + ".tmp")
        try {
            file.parentFile?.mkdirs()
            DataOutputStream(BufferedOutputStream(GZIPOutputStream(tmp.outputStream()))).use { out ->
                out.writeInt(MAGIC)
                for (v in longArrayOf(epg.at, epg.from, epg.to, epg.sig)) out.writeLong(v)
                for (map in listOf(epg.nameToId, epg.nameToIdLoose)) {
                    out.writeInt(map.size)
                    for ((k, v) in map) { out.writeUTF(k); out.writeUTF(v) }
                }
                val kept = epg.programmes.mapValues { (_, list) -> list.filter { it.stop >= epg.from && it.start <= epg.to } }
                out.writeInt(kept.size)
                for ((id, list) in kept) {
                    out.writeUTF(id)
                    out.writeInt(list.size)
                    for (p in list) {
                        out.writeLong(p.start); out.writeLong(p.stop); out.writeUTF(p.title); out.writeUTF(p.desc)
                    }
                }
            }
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        } catch (_: Exception) {
            tmp.delete()
            file.delete()
        }
    }

    /** The snapshot in [file] if it was made at [at] for channels of signature [sig] and [now] is in its window. */
    fun readEpg(file: File, at: Long, sig: Long, now: Long): Epg? = try {
        DataInputStream(BufferedInputStream(GZIPInputStream(file.inputStream()))).use { inp ->
            if (inp.readInt() != MAGIC) return null
            val head = LongArray(4) { inp.readLong() }
            if (head[0] != at || head[3] != sig || now < head[1] || now > head[2]) return null
            val maps = List(2) { HashMap<String, String>().apply { repeat(inp.readInt()) { put(inp.readUTF(), inp.readUTF()) } } }
            val programmes = LinkedHashMap<String, List<Programme>>()
            repeat(inp.readInt()) {
                val id = inp.readUTF()
                programmes[id] = List(inp.readInt()) { Programme(inp.readLong(), inp.readLong(), inp.readUTF(), inp.readUTF()) }
            }
            Epg(head[0], head[1], head[2], head[3], programmes, maps[0], maps[1])
        }
    } catch (_: Exception) {
        null
    }
}
