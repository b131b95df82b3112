/*
 * Runs HomeViewModel against the local provider server, with playlist and guide caches kept in a
 * temporary folder. It checks the rows, groups and now/next programmes built from a playlist, and
 * the fallback to the cache when a forced reload fails. It also checks that hiding and moving
 * groups are saved in SettingsStore and come back unchanged for a new model. Each test sets
 * store.playlist before calling load.
 */
package app.bradabex.ui

import androidx.test.core.app.ApplicationProvider
import app.bradabex.data.EpgRepository
import app.bradabex.data.HomeModel
import app.bradabex.data.Playlist
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import provider.ProviderServer

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A fresh provider server per test instance, stopped after the test.
     */
    private val server = ProviderServer.start()
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())
    /**
     * Lazy, so the repositories get tmp.root only after the TemporaryFolder rule has created it;
     * reading the root earlier throws.
     */
    private val model by lazy { HomeViewModel(store, PlaylistRepository(tmp.root), EpgRepository(tmp.root)) }

    @After fun stop() = server.stop()

    @Test
    fun loadingAPlaylistGivesRowsGroupsAndNowNext() = runBlocking {
        store.playlist = Playlist("main", "Demo", server.m3uUrl())
        model.load()
        // The guide loads separately, after the rows, to fill now and next.
        model.loadEpg()
        val state = model.state.value
        assertEquals(
            listOf("Íslenskt" to 2, "UK" to 1, "News" to 2, "Íslenskar myndir" to 2, "Vísindaskáldskapur" to 1, "Spennuþættir" to 3),
            state.groups.map { it.name to it.count },
        )
        val ruv = state.rows.first()
        // Variants of RÚV merge into a single row, numbered 1, with three variants.
        assertEquals(Triple("RÚV", 1, 3), Triple(ruv.name, ruv.number, ruv.variants))
        // The row's variants are indexes into state.channels.
        assertEquals(listOf("RÚV FHD", "RÚV HD", "RÚV SD"), ruv.row.variants.map { state.channels[it].name })
        val now = System.currentTimeMillis()
        val on = ruv.now!!
        // The current programme brackets the wall clock, and its title is one from the server's
        // guide.
        assertTrue(on.start <= now && now < on.stop && on.title in listOf("Fréttir", "Kastljós", "Landinn", "Veður"))
        // Next starts exactly when now stops.
        assertEquals(on.stop, ruv.next!!.start)
        assertNull(state.notice)
    }

    @Test
    fun aFailedReloadFallsBackToTheCacheWithANotice() = runBlocking {
        store.playlist = Playlist("main", "Demo", server.m3uUrl())
        model.load()
        server.stop()
        // A forced reload with the server down keeps the 11 cached rows and shows a notice, not an
        // error.
        model.load(true)
        val state = model.state.value
        assertEquals(11, state.rows.size)
        assertNull(state.error)
        assertTrue(state.notice!!, state.notice!!.startsWith("Couldn't reach 127.0.0.1: "))
        // Without a cache the error shows instead, and the rows of the earlier link are gone.
        store.playlist = Playlist("main", "Demo", server.m3uUrl() + "&x=1")
        model.load(true)
        assertTrue(model.state.value.error!!.startsWith("Couldn't reach 127.0.0.1: "))
        assertTrue(model.state.value.rows.isEmpty())
    }

    @Test
    fun groupsHideAndMove() = runBlocking {
        store.playlist = Playlist("main", "Demo", server.m3uUrl())
        model.load()
        model.setHidden(setOf("UK"))
        var state = model.state.value
        assertEquals(setOf("UK"), store.hiddenGroups)
        // A hidden group leaves both rows and groups but stays in allGroups, so it can be shown
        // again.
        assertTrue(state.rows.none { it.group == "UK" } && state.groups.none { it.name == "UK" })
        assertTrue(state.allGroups.any { it.name == "UK" })

        // −1 moves News up one place; with UK hidden, that puts it first.
        model.moveGroup("News", -1)
        state = model.state.value
        assertEquals(listOf("News", "Íslenskt", "Íslenskar myndir", "Vísindaskáldskapur", "Spennuþættir"), state.groups.map { it.name })
        assertEquals(state.groups.map { it.name }, store.customGroupOrder)
        // The hidden group goes to the end of allGroups.
        assertEquals("UK", state.allGroups.last().name)
        // Both stay on the next start.
        val again = HomeViewModel(store, PlaylistRepository(tmp.root), EpgRepository(tmp.root))
        again.load()
        assertEquals(state.groups, again.state.value.groups)
        assertEquals(state.rows.map { HomeModel.keyOf(it) }, again.state.value.rows.map { HomeModel.keyOf(it) })
    }
}
