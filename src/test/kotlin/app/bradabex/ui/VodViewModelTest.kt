/*
 * Runs VodViewModel against the local provider server with caches in a temporary folder. With the
 * server's link, movies and series come with categories, years, ratings and play URLs, and a
 * series opens into ordered seasons of episodes. A failed refresh keeps the cached catalogue
 * marked offline and shows the error. A plain M3U file saved from the same list gives a catalogue
 * built from its entries, where episodes show as separate items and series info is refused.
 */
package app.bradabex.ui

import androidx.test.core.app.ApplicationProvider
import app.bradabex.data.Playlist
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.SettingsStore
import app.bradabex.data.VodCategory
import app.bradabex.data.VodKind
import app.bradabex.data.VodRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import provider.ProviderServer
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class VodViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = ProviderServer.start()
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())
    private val playlists by lazy { PlaylistRepository(tmp.root) }
    /**
     * Lazy, so both repositories use tmp.root only after the rule has created it.
     */
    private val model by lazy { VodViewModel(store, playlists, VodRepository(tmp.root)) }

    @After fun stop() = server.stop()

    @Test
    fun anXtreamLinkGivesMoviesAndSeriesWithSeasonsInOrder() = runBlocking {
        store.playlist = Playlist("main", "Demo", server.m3uUrl())
        model.open(VodKind.MOVIES)
        val movies = model.state.value.list!!
        assertEquals("xtream", movies.source)
        assertEquals(listOf(VodCategory("1", "Íslenskar myndir", 2), VodCategory("2", "Vísindaskáldskapur", 1)), movies.categories)
        // Items keep the server's order, each with its year and rating.
        assertEquals(listOf("2015" to "7.1", "2012" to "6.9", "1999" to "8.7"), movies.items.map { it.year to it.rating })
        // Each movie's URL keeps its own container extension.
        assertEquals("${server.url}/movie/demo/demo/103.mkv", movies.items[2].url)

        model.open(VodKind.SERIES)
        val series = model.state.value.list!!.items.single()
        // A series has no URL of its own; its episodes do.
        assertEquals(Triple("Ófærð", "2015", ""), Triple(series.name, series.year, series.url))
        model.openSeries(series.id)
        // openSeries fills the separate series state with seasons in order.
        val seasons = model.series.value.info!!.seasons
        assertEquals(listOf("1" to listOf("Fyrsti þáttur", "Annar þáttur"), "2" to listOf("Nýr vetur")),
            seasons.map { s -> s.season to s.episodes.map { it.title } })
        assertEquals("${server.url}/series/demo/demo/2003.mp4", seasons[1].episodes[0].url)
    }

    @Test
    fun aFailedRefreshKeepsTheCachedCatalogueWithTheError() = runBlocking {
        store.playlist = Playlist("main", "Demo", server.m3uUrl())
        model.open(VodKind.MOVIES)
        server.stop()
        // With the server gone, refresh keeps the three cached movies, flags them offline and
        // keeps the error.
        model.refresh()
        val state = model.state.value
        assertEquals(3, state.list!!.items.size)
        assertTrue(state.list!!.offline)
        assertTrue(state.error!!, state.error!!.startsWith("Couldn't load movies (127.0.0.1): "))
    }

    @Test
    fun aPlainM3uGivesTheCatalogueFromItsEntriesAndNoSeriesInfo() = runBlocking {
        // Saves the server's playlist as a local file, so the source is a plain M3U and not the
        // server link.
        val file = File(tmp.root, "list.m3u").apply { writeText(URI(server.m3uUrl()).toURL().readText()) }
        val pl = Playlist("main", "File", file.toURI().toString())
        store.playlist = pl
        // The playlist is loaded first, so the VOD model can build its catalogue from these
        // entries.
        playlists.load(pl)
        model.open(VodKind.MOVIES)
        val movies = model.state.value.list!!
        assertEquals("m3u", movies.source)
        assertEquals(listOf("Íslenskar myndir" to 2, "Vísindaskáldskapur" to 1), movies.categories.map { it.name to it.count })
        assertEquals("2015", movies.items[0].year)
        model.open(VodKind.SERIES)
        // Without series info, each episode stands as its own item.
        assertEquals(listOf("Ófærð S01 E01", "Ófærð S01 E02", "Ófærð S02 E01"), model.state.value.list!!.items.map { it.name })
        model.openSeries("201")
        assertEquals("Series are only supported for Xtream subscriptions", model.series.value.error)
    }
}
