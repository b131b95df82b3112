package app.bradabex.sync

/**
 * Small MPEG-TS timestamp sniffer. It scans a byte stream for its first video
 * and first audio PES headers and decodes their 33-bit PTS/DTS, taking the
 * EARLIER of the two as the stream's time origin.
 *
 * Only PES headers are examined: each packet's adaptation field is skipped via
 * its length instead of being walked byte by byte.
 */
class TsSniffer {
    /**
     * Holds the bytes from the first unconsumed position, so a packet split across two chunks is
     * parsed once the chunks are joined.
     */
    private var left: ByteArray? = null      // trailing bytes of the previous chunk (packet-boundary carry)
    private var videoDts: Long? = null
    private var audioPts: Long? = null
    private var bytes = 0L
    var done = false
        private set

    fun push(chunk: ByteArray, len: Int = chunk.size) {
        if (done || len <= 0) return
        // Stitch any packet bytes left over from the last chunk onto this one.
        val l = left
        // Both branches build a fresh array, so the caller may reuse chunk after push returns.
        val b = if (l != null && l.isNotEmpty()) ByteArray(l.size + len).also {
            l.copyInto(it); chunk.copyInto(it, l.size, 0, len)
        } else chunk.copyOf(len)

        var i = 0
        while (i < b.size && b[i] != SYNC) i++          // resync to the 0x47 sync byte
        while (i + PACKET <= b.size) {
            if (b[i] != SYNC) {                         // lost sync → scan forward again
                i++
                while (i < b.size && b[i] != SYNC) i++
                continue
            }
            // Whatever packet() finds, the scan advances exactly one packet, so a found header never
            // stops the scan within a chunk.
            packet(b, i)
            i += PACKET
        }
        // keep a partial trailing packet for the next chunk
        val from = if (i < b.size) i else (b.size - PACKET).coerceAtLeast(0)
        left = b.copyOfRange(from.coerceAtMost(b.size), b.size)

        // Counts only new input, not carried bytes, so stitched leftovers never count toward the
        // 4,000,000-byte cap.
        bytes += len
        if ((videoDts != null && audioPts != null) || bytes > MAX_BYTES) done = true
    }

    /** Origin = the earlier of the first video DTS and first audio PTS, or null
     *  if neither was found. */
    fun base(): Double? {
        val v = videoDts ?: Long.MAX_VALUE
        val a = audioPts ?: Long.MAX_VALUE
        val t = minOf(v, a)
        // 90 kHz clock: a timestamp of 900000 gives 10.0 seconds. Long.MAX_VALUE works as the "not
        // found" mark because 33-bit values never reach it.
        return if (t == Long.MAX_VALUE) null else t / 90000.0
    }

    private fun packet(b: ByteArray, i: Int): Boolean {
        if (b[i + 1].toInt() and 0x40 == 0) return false   // payload_unit_start must be set
        val afc = (b[i + 3].toInt() shr 4) and 3
        if (afc == 2) return false                          // adaptation-only: no PES payload
        var p = i + 4
        if (afc == 3) p += (b[i + 4].toInt() and 0xFF) + 1   // adaptation-field-length+1, skips the AF wholesale
        // The PES fields read below reach p+18 (the last DTS byte), so 19 bytes must fit inside
        // this packet.
        if (p + 19 > i + PACKET) return false
        // PES start code 0x000001 <stream_id> at the payload top
        if (b[p].toInt() != 0 || b[p + 1].toInt() != 0 || b[p + 2].toInt() != 1) return false
        val sid = b[p + 3].toInt() and 0xFF
        val video = sid in 0xE0..0xEF
        val audio = sid in 0xC0..0xDF || sid == 0xBD        // MPEG audio (C0–DF) + private 1 (ADTS/AC-3)
        if (!video && !audio) return false
        val flags = (b[p + 7].toInt() shr 6) and 3          // PTS_DTS_flags
        if (flags and 0x2 == 0) return false                // no PTS present
        val pts = readTs(b, p + 9)
        // Without a DTS, the decode time equals the PTS.
        val dts = if (flags == 3) readTs(b, p + 14) else pts
        // Only the first header of each kind counts, and later ones never overwrite it.
        if (video && videoDts == null) videoDts = dts
        if (audio && audioPts == null) audioPts = pts
        return true
    }

    companion object {
        private const val SYNC: Byte = 0x47
        private const val PACKET = 188
        private const val MAX_BYTES = 4_000_000L   // stop sniffing after this many bytes
        /** Length of the 33-bit timestamp range in seconds (2^33 / 90 kHz). */
        const val PTS_WRAP = 95443.7176888889

        /** 33-bit MPEG-PTS/PES timestamp from a 5-byte PES field (bytes i..i+4). */
        fun readTs(b: ByteArray, i: Int): Long {
            // Marker bits are masked off. Example: bytes 21 00 07 D8 61 give 98304 + 27648 + 48 =
            // 126000, i.e. 1.4 s.
            val hi = ((b[i].toLong() and 0xE) shl 29)
            val mid = (b[i + 1].toLong() and 0xFF) shl 22
            val mid2 = (b[i + 2].toLong() and 0xFE) shl 14
            val lo = (b[i + 3].toLong() and 0xFF) shl 7
            val lo2 = (b[i + 4].toLong() and 0xFE) shr 1
            return hi + mid + mid2 + lo + lo2
        }
    }
}
