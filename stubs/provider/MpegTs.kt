// Part of the IPTV provider stand-in (ProviderServer.kt): MPEG-TS made on the fly. One program
// with one MPEG-1 Layer II audio stream of silent frames: PAT and PMT, PES packets with a running
// PTS, and a PCR in the first packet of each PES.
package provider

import java.io.ByteArrayOutputStream

internal class MpegTs(startPts: Long) {
    /** The PTS of the next chunk, 90 kHz, wrapping at 2^33. */
    var pts: Long = startPts and PTS_MASK
        private set
    private val counters = IntArray(0x2000)

    /** One [CHUNK_MS] chunk: the tables when [tables], then one PES of [FRAMES] audio frames. */
    fun chunk(tables: Boolean): ByteArray {
        val out = ByteArrayOutputStream(188 * 12)
        if (tables) {
            section(out, 0, PAT)
            section(out, PMT_PID, PMT)
        }
        pes(out)
        pts = (pts + FRAMES * FRAME_TICKS) and PTS_MASK
        return out.toByteArray()
    }

    private fun section(out: ByteArrayOutputStream, pid: Int, body: ByteArray) {
        val crc = crc32(body)
        val payload = byteArrayOf(0) + body +
            byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        out.write(header(pid, true, adaptation = false))
        out.write(payload)
        repeat(184 - payload.size) { out.write(0xFF) }
    }

    private fun pes(out: ByteArrayOutputStream) {
        val frame = ByteArray(FRAME_BYTES).also { it[0] = 0xFF.toByte(); it[1] = 0xFD.toByte(); it[2] = 0x84.toByte() }
        val data = ByteArrayOutputStream()
        val length = 3 + 5 + FRAMES * FRAME_BYTES
        data.write(byteArrayOf(0, 0, 1, AUDIO_STREAM_ID.toByte(), (length shr 8).toByte(), length.toByte(), 0x80.toByte(), 0x80.toByte(), 5))
        data.write(timestamp(pts))
        repeat(FRAMES) { data.write(frame) }
        val bytes = data.toByteArray()
        var at = 0
        var first = true
        while (at < bytes.size) {
            // The first packet carries the PCR; the last is padded with adaptation stuffing.
            val room = if (first) 184 - 8 else 184
            val n = minOf(room, bytes.size - at)
            out.write(header(AUDIO_PID, first, adaptation = first || n < 184))
            if (first) {
                val af = 7 + (room - n)
                out.write(af)
                out.write(0x10)
                out.write(pcr((pts - PCR_LEAD) and PTS_MASK))
                repeat(room - n) { out.write(0xFF) }
            } else if (n < 184) {
                val af = 183 - n
                out.write(af)
                if (af > 0) {
                    out.write(0)
                    repeat(af - 1) { out.write(0xFF) }
                }
            }
            out.write(bytes, at, n)
            at += n
            first = false
        }
    }

    private fun header(pid: Int, start: Boolean, adaptation: Boolean): ByteArray {
        val cc = counters[pid]
        counters[pid] = (cc + 1) and 0xF
        return byteArrayOf(
            0x47, ((if (start) 0x40 else 0) or (pid shr 8)).toByte(), pid.toByte(),
            ((if (adaptation) 0x30 else 0x10) or cc).toByte(),
        )
    }

    companion object {
        /** Four frames of 1152 samples at 48 kHz: 96 ms. */
        const val FRAMES = 4
        const val FRAME_TICKS = 2160L
        const val CHUNK_MS = FRAMES * FRAME_TICKS / 90
        const val PTS_MASK = (1L shl 33) - 1
        private const val FRAME_BYTES = 384 // 128 kbit/s at 48 kHz
        private const val PMT_PID = 0x1000
        private const val AUDIO_PID = 0x101
        private const val AUDIO_STREAM_ID = 0xC0
        private const val PCR_LEAD = 9000L
        private val PAT = byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0x00, 0x01, 0xF0.toByte(), 0x00)
        private val PMT = byteArrayOf(
            0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00,
            0x03, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00,
        )

        private fun timestamp(t: Long) = byteArrayOf(
            (0x21 or ((t shr 29) and 0x0E).toInt()).toByte(), (t shr 22).toByte(),
            (((t shr 14) and 0xFE) or 1).toByte(), (t shr 7).toByte(), (((t shl 1) and 0xFE) or 1).toByte(),
        )

        private fun pcr(base: Long) = byteArrayOf(
            (base shr 25).toByte(), (base shr 17).toByte(), (base shr 9).toByte(), (base shr 1).toByte(),
            (((base and 1) shl 7) or 0x7E).toInt().toByte(), 0,
        )

        /** CRC-32/MPEG-2 of a PSI section. */
        private fun crc32(bytes: ByteArray): Int {
            var crc = -1
            for (b in bytes) {
                crc = crc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return crc
        }
    }
}
