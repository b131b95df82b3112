/*
 * Checks the sync rules against fixed inputs: what a SyncRoom tells the local player to do, given
 * one peer's reported position, and when it follows a peer's channel change. It also round-trips
 * Status through JSON and MQTT packets through their encoder and reader, and feeds TsSniffer a
 * transport stream in pieces. Each room is built the same way: enter a room code, then hand every
 * peer status to onMessage at the same fixed time.
 */
package app.bradabex.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import provider.MpegTs
import java.io.ByteArrayInputStream
import java.io.IOException

class SyncRulesTest {
    /**
     * One fixed clock, shared by every status, message and decision, so no rule sees time pass
     * unless a test adds to it.
     */
    private val now = 1_000_000L

    /**
     * Defaults describe a playing peer on key "ruv". The test that follows a channel change passes
     * the current time as cat.
     */
    private fun status(id: String, t: Double, key: String = "ruv", playing: Boolean = true, cat: Long = 0) =
        Status(id, "N$id", "RÚV", key, cat, "pts", t, now, playing)

    /**
     * Peers join in the given order, all at the fixed time. With no peers the room has nobody to
     * follow.
     */
    private fun room(vararg peers: Status) = SyncRoom().apply { enter("ABC"); peers.forEach { onMessage(it, now) } }

    @Test
    fun decisionHoldsSlowsOrRunsFree() {
        val room = room(status("p", 100.0))
        // Worked numbers: 102.3 against the peer's 100.0 is 2.3 s ahead, and the hold is 2.3 −
        // 0.05 = 2.25 s, the same 0.05 margin the wrap case subtracts. The action text shows the
        // rounded 2,3.
        val hold = room.decision(status("me", 102.3), now)
        assertEquals(2.25, (hold.command as Command.Hold).sec, 1e-9)
        assertEquals("Seinkaði um 2,3 sek", hold.action)
        // Only 0.5 s ahead is met by slowing to 0.92. Being 1.0 s behind gives normal rate, since
        // holding cannot catch up.
        assertEquals(Decision(Command.Rate(0.92f)), room.decision(status("me", 100.5), now))
        assertEquals(Decision(Command.Rate(1f)), room.decision(status("me", 99.0), now))
        // Across the PTS wrap, 95443 s behind is 1.2 s ahead.
        assertEquals(0.5 + TsSniffer.PTS_WRAP - 95443.0 - 0.05, (room(status("p", 95443.0)).decision(status("me", 0.5), now).command as Command.Hold).sec, 1e-6)
        // While the cooldown lasts, the same 2.3 s lead gets plain rate 1 instead of a hold.
        room.cooldownUntil = now + 1
        assertEquals(Decision(Command.Rate(1f)), room.decision(status("me", 102.3), now))
        room.cooldownUntil = 0
        // With auto sync off, the room leaves the player free.
        room.auto = false
        assertEquals(Decision(Command.Free), room.decision(status("me", 102.3), now))
        // Nothing to keep in step with: paused, another channel, or too far apart.
        assertEquals(Decision(Command.Free), room(status("p", 100.0)).decision(status("me", 102.3, playing = false), now))
        assertEquals(Decision(Command.Free), room(status("p", 100.0, key = "cnn")).decision(status("me", 102.3), now))
        assertEquals(Decision(Command.Free), room(status("p", 100.0)).decision(status("me", 200.0), now))
    }

    @Test
    fun aNewerChannelChangeIsFollowedOnce() {
        val room = room()
        room.myKey = "ruv"
        val change = status("p", 1.0, key = "cnn", cat = now).copy(variant = "HD")
        // The event carries the new key, the channel name, the peer's name, the change time and
        // the variant.
        assertEquals(listOf(SyncEvent.FollowChannel("cnn", "RÚV", "Np", now, "HD")), room.onMessage(change, now))
        // The same change arriving again later yields no event, so each change is followed once.
        assertEquals(emptyList<SyncEvent>(), room.onMessage(change, now + 1000))
        assertEquals(change, Status.parse(change.toJson()))
        // A status that only says goodbye also survives the JSON round trip.
        assertEquals(Status("p", bye = true), Status.parse(Status("p", bye = true).toJson()))
    }

    @Test
    fun mqttPacketsRoundTrip() {
        // 300 bytes push the remaining length past 127, so the length field takes two bytes.
        val payload = ByteArray(300) { it.toByte() }
        val (type, body) = MqttPackets.readPacket(ByteArrayInputStream(MqttPackets.publish("a/b", payload)))!!
        assertEquals(0x30, type)
        val (topic, back) = MqttPackets.parsePublish(body)!!
        assertEquals("a/b", topic)
        assertEquals(payload.toList(), back.toList())
        // 321 = 2·128 + 65: the low seven bits 0x41 with the continuation bit give 0xC1, then
        // 0x02.
        assertEquals(listOf(0xC1, 0x02), MqttPackets.remainingLength(321).map { it.toInt() and 0xFF })
        // 0x82 is the MQTT SUBSCRIBE type with its required flag bits.
        assertEquals(0x82, MqttPackets.subscribe("t", 1)[0].toInt() and 0xFF)
        // A declared length of 5 with one byte behind it is a short read and gives null.
        assertNull(MqttPackets.readPacket(ByteArrayInputStream(byteArrayOf(0x30, 5, 1))))
        assertThrows(IOException::class.java) {
            // Unlike the short read, this run of continuation bytes in the length field is an
            // error.
            MqttPackets.readPacket(ByteArrayInputStream(byteArrayOf(0x30, -1, -1, -1, 0x7F)))
        }
    }

    @Test
    fun theSnifferFindsTheFirstPtsAcrossChunks() {
        // 90 000 ticks of the 90 kHz PTS clock is the 1.0 s base expected below.
        val ts = MpegTs(90_000)
        val bytes = ts.chunk(tables = true) + ts.chunk(tables = false)
        val sniffer = TsSniffer()
        // 100-byte pieces split 188-byte TS packets, so the sniffer must carry partial packets
        // across pushes.
        bytes.toList().chunked(100).forEach { sniffer.push(it.toByteArray()) }
        assertEquals(1.0, sniffer.base()!!, 1e-9)
        // PTS bit layout: 0x21 adds nothing above bit 30, (0x0007 >> 1) << 15 = 98 304, and 0xD861
        // >> 1 = 27 696, which sum to 126 000.
        assertEquals(126000L, TsSniffer.readTs(byteArrayOf(0x21, 0x00, 0x07, 0xD8.toByte(), 0x61), 0))
        // A sniffer that was fed nothing has no base.
        assertNull(TsSniffer().base())
    }
}
