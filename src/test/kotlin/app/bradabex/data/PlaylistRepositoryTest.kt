package app.bradabex.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import provider.ProviderServer
import java.io.File

/** Counts the fetches that reach the network. */
class CountingTransport : HttpTransport() {
    var gets = 0
    var files = 0
    override fun get(url: String, userAgent: String, timeoutMs: Int): ByteArray { gets++; return super.get(url, userAgent, timeoutMs) }
    override fun getTo(url: String, userAgent: String, timeoutMs: Int, out: File) { files++; super.getTo(url, userAgent, timeoutMs, out) }
}

class PlaylistRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = ProviderServer.start()

    @After fun stop() = server.stop()

    @Test
    fun aFreshCacheIsUsedWithoutAFetchAndAForcedLoadRefetches() {
        var now = 1_000_000L
        val transport = CountingTransport()
        val repo = PlaylistRepository(tmp.root, transport) { now }
        val pl = Playlist("main", "Demo", server.m3uUrl())

        val first = repo.load(pl, refreshHours = 12)
        assertFalse(first.fromCache)
        assertEquals(14, first.channels.size)
        assertEquals("${server.url}/xmltv.php?username=demo&password=demo", first.epgUrl)
        assertEquals(ChannelGroup("Íslenskt", 4), first.groups.first())

        now += 11 * 3_600_000L
        assertTrue(repo.load(pl, refreshHours = 12).fromCache)
        assertEquals(1, transport.gets)
        assertFalse(repo.load(pl, forceRefresh = true, refreshHours = 12).fromCache)
        now += 13 * 3_600_000L
        assertFalse(repo.load(pl, refreshHours = 12).fromCache)
        assertEquals(3, transport.gets)
        // The playlist's own XMLTV link wins over url-tvg; another link has no cache.
        assertEquals("http://guide.example/x.xml", repo.cached(pl.copy(epgUrl = "http://guide.example/x.xml"))?.epgUrl)
        assertEquals(null, repo.cached(pl.copy(url = server.url + "/get.php?username=demo&password=other")))
    }

    @Test
    fun loadingErrorsReadAsText() {
        val repo = PlaylistRepository(tmp.root)
        fun error(url: String) = try {
            repo.load(Playlist("main", "", url)); fail(); ""
        } catch (e: PlaylistException) { e.message!! }
        assertEquals("HTTP 401 from 127.0.0.1", error(server.url + "/get.php?username=demo&password=wrong"))
        assertEquals("File not found: none.m3u", error(File(tmp.root, "none.m3u").toURI().toString()))
        assertEquals("The link did not give an M3U playlist", error(server.url + "/player_api.php?username=demo&password=demo"))
        assertTrue(error("http://127.0.0.1:1/list.m3u").startsWith("Couldn't reach 127.0.0.1: "))
    }

    @Test
    fun theM3uParserReadsAttributesKindsAndTheGuideLink() {
        val m3u = M3uPlaylist.parse("""
            |${'\uFEFF'}#EXTM3U x-tvg-url="http://a.example/epg.xml,http://b.example/epg.xml"
            |#EXTINF:-1 tvg-id="ruv.is" tvg-name="RÚV" tvg-logo="http://l/1.png" group-title="Fréttir, innlent" catchup="default" catchup-days="7",RÚV HD
            |#EXTVLCOPT:http-user-agent=Kodi/20
            |http://tv.example/live/u/p/1.ts
            |#EXTINF:-1,Bíó (2020)
            |#EXTGRP:Myndir
            |http://tv.example/movie/u/p/2.mkv
            |#EXTINF:-1 group-title="Þættir",Ófærð S01 E01
            |http://tv.example/series/u/p/3.mp4
            |http://tv.example/bare.m3u8?token=1
            """.trimMargin())
        assertEquals("http://a.example/epg.xml", m3u.epgUrl)
        assertEquals(
            Channel("RÚV HD", "http://tv.example/live/u/p/1.ts", "ruv.is", "RÚV", "http://l/1.png", "Fréttir, innlent",
                Channel.Kind.LIVE, "default", "7", "Kodi/20"),
            m3u.channels[0],
        )
        assertEquals(listOf(Channel.Kind.LIVE, Channel.Kind.MOVIE, Channel.Kind.SERIES, Channel.Kind.LIVE), m3u.channels.map { it.kind })
        assertEquals(listOf("Fréttir, innlent", "Myndir", "Þættir", ""), m3u.channels.map { it.group })
        assertEquals(listOf("RÚV HD", "Bíó (2020)", "Ófærð S01 E01", "bare.m3u8"), m3u.channels.map { it.name })
        assertEquals("", m3u.channels[1].userAgent)
    }
}
