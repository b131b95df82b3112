package app.bradabex.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import provider.ProviderServer
import java.io.File

class EpgRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = ProviderServer.start()

    @After fun stop() = server.stop()

    @Test
    fun aSnapshotIsReusedAndAStaleOneRejected() {
        val transport = CountingTransport()
        val data = PlaylistRepository(tmp.root).load(Playlist("main", "", server.m3uUrl()))
        val epg = EpgRepository(tmp.root, transport)
        val now = System.currentTimeMillis()

        val fetched = epg.load(data.epgUrl, data.channels, now = now)
        assertFalse(fetched.fromCache)
        assertEquals("ruv.is", fetched.chanMap[0])
        assertNotNull(ChannelMatcher.channelNowNext(fetched.chanMap, fetched.programmes, 0, now).now)

        val again = epg.load(data.epgUrl, data.channels, now = now + 60_000)
        assertTrue(again.fromCache)
        // Two loads, but only one file was fetched.
        assertEquals(1, transport.files)
        assertEquals(fetched.programmes, again.programmes)
        assertEquals(fetched.chanMap, epg.snapshot(data.epgUrl, data.channels)?.chanMap)

        // The snapshot lies at epg/<playlist id>.snap under the cache root.
        val snap = File(tmp.root, "epg/main.snap")
        val sig = Snapshots.signature(data.channels)
        assertNotNull(Snapshots.readEpg(snap, fetched.fetchedAt, sig, now))
        // Each probe changes one key. A cache time one ms off, or a channel list missing its first
        // channel, gives a different signature and is rejected. A time 49 hours on is expected to
        // be past the window's end.
        assertNull(Snapshots.readEpg(snap, fetched.fetchedAt + 1, sig, now))
        assertNull(Snapshots.readEpg(snap, fetched.fetchedAt, Snapshots.signature(data.channels.drop(1)), now))
        assertNull(Snapshots.readEpg(snap, fetched.fetchedAt, sig, now + 49 * 3_600_000L))
        // A forced load fetches again.
        assertFalse(epg.load(data.epgUrl, data.channels, force = true).fromCache)
        assertEquals(2, transport.files)
    }
}
