package app.bradabex.sync

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import app.bradabex.data.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** A player at stream time [base] seconds when made, playing on. */
class FakeViewer(@Volatile var key: String, @Volatile var name: String, private val base: Double) : SyncManager.Viewer {
    private val t0 = System.currentTimeMillis()
    @Volatile var chip = ""
    val holds = CopyOnWriteArrayList<Double>()
    override fun channel() = key to name
    override fun streamTime() = SyncManager.StreamTime("pts", base + (System.currentTimeMillis() - t0) / 1000.0)
    override fun playing() = true
    override fun setRate(rate: Float) {}
    override fun hold(sec: Double) { holds.add(sec) }
    override fun bank(mark: Int, sec: Int) {}
    override fun endBank() {}
    override fun variant() = chip
}

/** The settings of another device in the room: its own SettingsStore, nickname and broker. */
fun deviceStore(nick: String, broker: Broker): SettingsStore {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val store = SettingsStore(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = app.getSharedPreferences("$name-$nick", mode)
    })
    store.syncBroker = broker.url
    store.syncNickname = nick
    return store
}

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val broker = Broker()
    private val managers = ArrayList<SyncManager>()

    @After fun stop() { managers.forEach { it.close() }; broker.close() }

    private fun device(nick: String): SyncManager = SyncManager(deviceStore(nick, broker)).also { managers.add(it) }

    private fun <T> waitFor(what: String, seconds: Int = 15, value: () -> T?): T {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < until) { value()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun twoViewersMeetFollowAndPart() {
        val anna = device("Anna")
        val bjarni = device("Bjarni")
        val annaView = FakeViewer("ruv", "RÚV", 100.0)
        val bjarniView = FakeViewer("ruv", "RÚV", 102.5)
        anna.setViewer(annaView)
        bjarni.setViewer(bjarniView)
        anna.create()
        val code = anna.ui.value.room
        bjarni.join(code)

        // Each lists the other with channel and offset; the one ahead holds back.
        val seen = waitFor("Anna to see Bjarni") { anna.ui.value.peers.firstOrNull { it.diff != null } }
        assertEquals(listOf("Bjarni", "RÚV"), listOf(seen.name, seen.channel))
        assertEquals(-2.5, seen.diff!!, 0.3)
        val back = waitFor("Bjarni to see Anna") { bjarni.ui.value.peers.firstOrNull { it.diff != null } }
        assertEquals(2.5, back.diff!!, 0.3)
        assertTrue(bjarni.ui.value.connected)
        assertEquals(2.45, waitFor("Bjarni to hold") { bjarniView.holds.firstOrNull() }, 0.3)

        // A channel change reaches the other as a follow request, with the variant chip.
        bjarni.consumeFollow()
        annaView.key = "stod 2"; annaView.name = "Stöð 2"; annaView.chip = "HD"
        anna.notifyChannelChanged()
        val follow = waitFor("the follow request") { bjarni.follow.value }
        assertEquals(listOf("stod 2", "Stöð 2", "Anna", "HD"), listOf(follow.key, follow.name, follow.by, follow.variant))

        // Leaving says bye, and the peer drops well before it would time out.
        val left = System.currentTimeMillis()
        anna.leave()
        waitFor("Bjarni to drop Anna") { if (bjarni.ui.value.peers.isEmpty()) true else null }
        assertTrue(System.currentTimeMillis() - left < SyncRoom.PEER_TIMEOUT)
        assertEquals("", anna.ui.value.room)
    }

    @Test
    fun aWrongRoomCodeCannotReadTheRoom() {
        val anna = device("Anna")
        anna.setViewer(FakeViewer("ruv", "RÚV", 0.0))
        anna.join("KVOLD")
        val heard = CopyOnWriteArrayList<String>()
        val listener = MqttClient(listOf("127.0.0.1" to broker.port), "listener", RoomCrypto.forRoom("KVOLD").topic, {}, { heard.add(it) })
        listener.start()
        try {
            val text = waitFor("a message") { heard.firstOrNull() }
            assertTrue(!text.contains("Anna"))
            assertEquals(null, RoomCrypto.forRoom("KVOLDX").open(text))
            assertEquals("Anna", Status.parse(RoomCrypto.forRoom("KVOLD").open(text)!!)?.name)
            // Another code is another topic: nothing from this room arrives there.
            val other = device("Other")
            other.join("KVOLDX")
            Thread.sleep(2500)
            assertEquals(emptyList<PeerView>(), other.ui.value.peers)
            assertEquals("KVOLD", anna.ui.value.room)
        } finally {
            listener.close()
        }
    }
}
