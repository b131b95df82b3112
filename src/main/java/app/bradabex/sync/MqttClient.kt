/*
 * Keeps one MQTT session alive on a background thread. loop picks a broker and session connects,
 * subscribes once the broker accepts, and passes the text of matching PUBLISH frames to onMessage,
 * while a ping thread writes keepalives. publish, close and the ping thread share the current
 * output stream under lock. start must run once before anything flows, and publish does nothing
 * while no session is open.
 */
package app.bradabex.sync

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * MQTT 3.1.1 client.
 *
 * Connects to a list of brokers with fallback, sends CONNECT+SUBSCRIBE on
 * session start, publishes text payloads on the exchange topic, and
 * delivers PUBLISH frames matching the topic via [onMessage]. Pings every
 * 20 s; reconnects with bounded backoff.
 */
class MqttClient(
    private val brokers: List<Pair<String, Int>>,
    private val clientId: String,
    private val topic: String,
    private val onState: (Boolean) -> Unit,
    private val onMessage: (String) -> Unit,
) {
    /**
     * Grows by one on every second failed attempt; the modulo in loop wraps it onto the broker
     * list, which must be non-empty.
     */
    private var brokerIdx = 0
    private val lock = Any()
    private var out: OutputStream? = null
    @Volatile private var socket: Socket? = null
    private var thread: Thread? = null
    @Volatile private var running = true
    /**
     * Read and advanced under lock, so each SUBSCRIBE gets a new id.
     */
    private var packetId = 1

    fun start() {
        if (thread != null) return
        thread = Thread({ loop() }, "bradabex-mqtt").apply { isDaemon = true; start() }
    }

    /**
     * Drops the text without error when no session is open or the write fails.
     */
    fun publish(text: String) {
        synchronized(lock) {
            val out = out ?: return
            runCatching {
                out.write(MqttPackets.publish(topic, text.toByteArray()))
                out.flush()
            }
        }
    }

    fun close() {
        // Set first so that loop and the ping thread stop instead of reconnecting after the socket
        // is closed.
        running = false
        synchronized(lock) {
            runCatching {
                out?.write(MqttPackets.disconnect())
                out?.flush()
            }
            runCatching { socket?.close() }
            socket = null; out = null
        }
        onState(false)
    }

    private fun loop() {
        var attempt = 0
        while (running) {
            val (host, port) = brokers[brokerIdx % brokers.size]
            try {
                session(host, port)
                // A session that ends because the stream closed counts as a success, so the next
                // wait starts over at one second.
                attempt = 0
            } catch (e: Exception) {
            }
            onState(false)
            if (!running) break
            // Backoff: attempt 1 waits 1 s, attempt 2 moves to the next broker and waits 2 s, and
            // from attempt 10 on each wait is 10 s.
            attempt++
            if (attempt % 2 == 0) brokerIdx++  // try next broker every 2nd fail
            runCatching { Thread.sleep(minOf(10_000L, (attempt * 1_000L))) }
        }
    }

    private fun session(host: String, port: Int) {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), 8_000)
        s.tcpNoDelay = true
        val o = BufferedOutputStream(s.getOutputStream(), 8_192)
        val i = BufferedInputStream(s.getInputStream(), 8_192)
        // Set under lock so that publish and close see this session's stream and socket.
        synchronized(lock) { socket = s; out = o }
        // CONNECT
        o.write(MqttPackets.connect(clientId))
        o.flush()
        // Ping thread – sends PINGREQ every 20 s while this session is current.
        val pinger = Thread({
            // The identity check ends this pinger once a newer session or close replaces the
            // socket.
            while (running && socket === s) {
                val ok = runCatching { Thread.sleep(20_000) }
                if (ok.isFailure) break
                if (!running || socket !== s) break
                runCatching {
                    synchronized(lock) { out?.write(MqttPackets.ping()); out?.flush() }
                }
            }
        }, "bradabex-mqtt-ping")
        pinger.isDaemon = true
        pinger.start()
        try {
            while (running && socket === s) {
                val (type, body) = MqttPackets.readPacket(i) ?: break
                if (type and 0xF0 == 0x20) {  // CONNACK
                    // body[0] is the session-present flag, body[1] the return code
                    if (body.size >= 2 && body[1].toInt() != 0) {
                        throw IOException("þjónninn hafnaði sambandi")
                    }
                    // SUBSCRIBE
                    val pid = synchronized(lock) { packetId++ }
                    synchronized(lock) {
                        o.write(MqttPackets.subscribe(topic, pid))
                        o.flush()
                    }
                    onState(true)
                } else if (type and 0xF0 == 0x30) {  // PUBLISH
                    val msg = MqttPackets.parsePublish(body)
                    if (msg != null && msg.first == topic) {
                        onMessage(String(msg.second))
                    }
                }
            }
        } finally {
            runCatching { s.close() }
            synchronized(lock) {
                // Clears the fields only if no newer session has already replaced them.
                if (socket === s) {
                    socket = null
                    out = null
                }
            }
        }
    }
}
