/*
 * Encodes and decodes MQTT 3.1.1 packets as plain byte arrays. Each builder fills a body through
 * the private growable buffer, then packet() adds the type byte and the variable-length remaining
 * length. Strings pass through text(), which adds a two-byte big-endian length. readPacket takes
 * one whole packet off a stream, and parsePublish splits a PUBLISH body into topic and payload.
 */
package app.bradabex.sync

import app.bradabex.tr

import java.io.IOException
import java.io.InputStream

/**
 * Minimal MQTT 3.1.1 client packets. Pure byte functions: no sockets here.
 */
object MqttPackets {

    /**
     * Caps decoded lengths at 1,048,576 bytes so that a bad length prefix cannot force a huge
     * allocation.
     */
    private const val MAX_BODY = 1 shl 20 // upper bound on a packet body

    fun connect(clientId: String, keepAliveSec: Int = 30): ByteArray {
        val body = ByteArrayBuilder()
        body.writeBytes(text("MQTT")) // protocol name
        body.writeByte(4) // protocol level 3.1.1
        body.writeByte(0x02) // connect flags: clean session
        // Keep-alive goes out big-endian in two bytes, so 30 becomes 0x00 0x1E.
        body.writeByte(keepAliveSec shr 8 and 0xff)
        body.writeByte(keepAliveSec and 0xff)
        body.writeBytes(text(clientId))
        return packet(0x10, body.build())
    }

    fun subscribe(topic: String, id: Int): ByteArray {
        val body = ByteArrayBuilder()
        body.writeByte(id shr 8 and 0xff)
        body.writeByte(id and 0xff)
        body.writeBytes(text(topic))
        body.writeByte(0) // QoS 0
        // 0x82 is SUBSCRIBE with the flag bits 0010 that the standard requires for this packet
        // type.
        return packet(0x82, body.build())
    }

    fun publish(topic: String, payload: ByteArray): ByteArray {
        val body = ByteArrayBuilder()
        body.writeBytes(text(topic))
        // The payload has no length prefix and runs to the end of the body, so a reader derives
        // its size from the remaining length.
        body.writeBytes(payload) // QoS 0: no packet id
        return packet(0x30, body.build())
    }

    fun ping(): ByteArray = byteArrayOf(0xC0.toByte(), 0x00)

    fun disconnect(): ByteArray = byteArrayOf(0xE0.toByte(), 0x00)

    /** Reads one packet off the stream: first byte plus body, or null at EOF. */
    fun readPacket(input: InputStream): Pair<Int, ByteArray>? {
        val first = input.read()
        if (first < 0) return null
        var multiplier = 1
        var length = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            // Each byte adds its low seven bits, least significant group first, so the bytes 0xC8
            // 0x01 give 72 + 1 × 128 = 200.
            length += (b and 0x7f) * multiplier
            if (length > MAX_BODY) throw IOException(tr("packet too large", "of stór pakki"))
            if (b and 0x80 == 0) break
            multiplier = multiplier shl 7
            // A length needs at most four bytes; anything past that is corrupt
            // input, and the shift above would otherwise quietly wrap around.
            if (multiplier > 128 * 128 * 128) {
                throw IOException(tr("invalid length", "ógild lengd"))
            }
        }
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            // A stream that ends mid-body yields null, just as a stream ending in the header does.
            if (n < 0) return null
            read += n
        }
        return first and 0xff to body
    }

    /** PUBLISH body → topic and payload. */
    fun parsePublish(body: ByteArray): Pair<String, ByteArray>? {
        if (body.size < 2) return null
        // Big-endian topic length: the bytes 0x00 0x05 mean five UTF-8 topic bytes follow.
        val topicLen = body[0].toInt() and 0xff shl 8 or (body[1].toInt() and 0xff)
        if (body.size < 2 + topicLen) return null
        return String(body, 2, topicLen, Charsets.UTF_8) to body.copyOfRange(2 + topicLen, body.size)
    }

    fun packet(type: Int, body: ByteArray): ByteArray {
        val out = ByteArrayBuilder()
        out.writeByte(type)
        out.writeBytes(remainingLength(body.size))
        out.writeBytes(body)
        return out.build()
    }

    fun remainingLength(n: Int): ByteArray {
        val out = ByteArrayBuilder()
        var rest = n
        do {
            // Emits seven-bit groups with the high bit set while more follow, so 200 encodes as
            // 0xC8 0x01.
            var b = rest % 128
            rest /= 128
            if (rest > 0) b = b or 0x80
            out.writeByte(b)
        } while (rest > 0)
        return out.build()
    }

    fun text(s: String): ByteArray {
        val bytes = s.toByteArray(Charsets.UTF_8)
        require(bytes.size < 65536) { tr("string too long", "strengur of langur") }
        val out = ByteArrayBuilder()
        out.writeByte(bytes.size shr 8 and 0xff)
        out.writeByte(bytes.size and 0xff)
        out.writeBytes(bytes)
        return out.build()
    }

    private class ByteArrayBuilder {
        private var buf = ByteArray(64)
        private var size = 0
        fun writeByte(b: Int) {
            if (size == buf.size) buf = buf.copyOf(buf.size * 2)
            buf[size++] = b.toByte()
        }

        fun writeBytes(bytes: ByteArray) {
            // Doubles the buffer until the whole array fits, then copies it in one call.
            while (size + bytes.size > buf.size) buf = buf.copyOf(buf.size * 2)
            bytes.copyInto(buf, size)
            size += bytes.size
        }

        fun build(): ByteArray = buf.copyOf(size)
    }
}
