/*
 * Builds the settings store, playlist repository, two view models and sync manager once, then
 * shows exactly one screen chosen by a chain of local flags in priority order: playlist entry,
 * settings, sync panel, live player, on-demand player, on-demand browser, then home. Callbacks
 * move between screens by setting or clearing these flags, and some clear other flags so a stale
 * one does not keep a lower screen hidden. Reloads run in the remembered coroutine scope. A follow
 * request from the sync manager jumps straight to a matching channel, and a loop refreshes home
 * each minute.
 */
package app.bradabex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.bradabex.data.HomeModel
import app.bradabex.data.Playlist
import app.bradabex.data.VodItem
import app.bradabex.data.EpgRepository
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.SettingsStore
import app.bradabex.data.VodRepository
import app.bradabex.sync.SyncManager
import app.bradabex.sync.SyncRoom
import app.bradabex.ui.AddPlaylistScreen
import app.bradabex.ui.HomeScreen
import app.bradabex.ui.HomeViewModel
import app.bradabex.ui.PlayerScreen
import app.bradabex.ui.SettingsScreen
import app.bradabex.ui.SyncPanel
import app.bradabex.ui.VodScreen
import app.bradabex.ui.SeriesScreen
import app.bradabex.ui.VodViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Rót viðmótsins: skráarval fyrst (AddPlaylist), annars stillingar, samstilling,
 * spilari, VOD eða heimaskjár.
 */
@Composable
fun BradabexApp() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = remember { SettingsStore(ctx) }
    val playlists = remember { PlaylistRepository(ctx.cacheDir) }
    // Both view models get the same settings and playlist repository instances, so a playlist
    // saved through settings is read by both.
    val vm = remember { HomeViewModel(settings, playlists, EpgRepository(ctx.cacheDir)) }
    val vodVm = remember { VodViewModel(settings, playlists, VodRepository(ctx.cacheDir)) }
    // Each new value from these flows recomposes the function.
    val state by vm.state.collectAsState()
    val vodState by vodVm.state.collectAsState()
    val seriesState by vodVm.series.collectAsState()
    var editing by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var vodOpen by remember { mutableStateOf(false) }
    var seriesItem by remember { mutableStateOf<VodItem?>(null) }
    var playing by remember { mutableStateOf<PlayRequest?>(null) }
    // Rásin sem er opin í spilaranum.
    var opened by remember { mutableStateOf<HomeModel.RowView?>(null) }
    // Samstillingarspjaldið opið.
    var syncOpen by remember { mutableStateOf(false) }
    // Created once per composition and closed in the dispose effect below.
    val sync = remember { SyncManager(settings) }

    DisposableEffect(Unit) { onDispose { sync.close() } }
    LaunchedEffect(Unit) { vm.load() }
    // Afgreiðir fylgibeiðni: finnur rásina eftir lykli, annars eftir nafni, og opnar hana.
    val follow by sync.follow.collectAsState()
    // Copied to a local so it can serve as an effect key. The effect restarts when the request or
    // the rows change, so a request that arrives before rows are loaded is retried once they
    // appear.
    val followReq = follow
    LaunchedEffect(followReq, state.rows) {
        val req = follow ?: return@LaunchedEffect
        // Matches by channel key first, then by name ignoring case, so "News" matches "NEWS". If
        // nothing matches, the request stays unconsumed and is tried again on the next change to
        // the rows.
        val match = state.rows.firstOrNull { SyncRoom.channelKey(it.name) == req.key }
            ?: state.rows.firstOrNull { it.name.equals(req.name, ignoreCase = true) }
        if (match != null) {
            sync.consumeFollow()
            // Every flag that ranks above the live player in the chain is cleared; otherwise the
            // matched channel would stay behind the screen that was open.
            playing = null; seriesItem = null; vodOpen = false; settingsOpen = false; editing = false
            syncOpen = false
            opened = match
            sync.notifyChannelChanged()
        }
    }

    // Uppfærir heimaskjáinn á mínútu fresti meðan rásir eru til.
    LaunchedEffect(state.rows.isNotEmpty()) {
        while (state.rows.isNotEmpty()) {
            delay(60_000L)
            vm.tick()
        }
    }

    val ready = state.playlist
    when {
        // With no playlist the entry screen is forced and back is null, so the user cannot leave
        // it without saving.
        ready == null || editing -> AddPlaylistScreen(
            current = ready,
            onSave = { name, url, epg ->
                settings.setPlaylist(Playlist(id = "main", name = name, url = url, epgUrl = epg))
                editing = false
                opened = null
                playing = null
                seriesItem = null
                vodOpen = false
                scope.launch { vm.load(true) }
            },
            onBack = if (ready != null) ({ editing = false }) else null,
        )
        settingsOpen -> {
            // Keyed on the open flag, so the draft is read when this branch enters composition and
            // is not reread on each recomposition.
            val draft = remember(settingsOpen) { settings.readDraft() }
            SettingsScreen(
                initial = draft,
                onSave = { next ->
                    settings.write(next)
                    settingsOpen = false
                    scope.launch { vm.load(true) }
                },
                onBack = { settingsOpen = false },
            )
        }
        syncOpen -> SyncPanel(
            sync = sync,
            requestMode = { key, name -> sync.requestChannel(key, name) },
            onBack = { syncOpen = false },
        )
        opened != null -> {
            // A delegated var cannot be smart-cast, so the branch condition is what guarantees a
            // non-null value here.
            val r = opened!!
            PlayerScreen(
                channel = r.name,
                group = r.group,
                url = r.channel.url,
                now = r.now,
                next = r.next,
                defaultAgent = settings.effectiveUserAgent,
                bufferSec = settings.bufferSec,
                growSlow = settings.growSlow,
                sync = sync,
                channelKey = app.bradabex.sync.SyncRoom.channelKey(r.name),
                onBack = { opened = null },
            )
        }
        // On-demand playback has no guide data and no sync, and it passes live = false.
        playing != null -> PlayerScreen(
            channel = playing!!.title,
            group = playing!!.subtitle,
            url = playing!!.url,
            now = null, next = null,
            defaultAgent = settings.effectiveUserAgent,
            bufferSec = settings.bufferSec,
            live = false,
            onBack = { playing = null },
        )
        vodOpen -> {
            val s = seriesItem
            // The series screen sits inside the on-demand branch; its back action clears the
            // series and returns to the browser.
            if (s != null) {
                SeriesScreen(
                    showName = s.name,
                    state = seriesState,
                    onPlay = { title, url -> playing = PlayRequest(title, "Þáttur", url) },
                    onBack = { seriesItem = null; vodVm.clearSeries() },
                )
            } else {
                VodScreen(
                    state = vodState,
                    onSelect = { kind -> scope.launch { vodVm.load(kind) } },
                    onRefresh = { scope.launch { vodVm.refresh() } },
                    onPlay = { item ->
                        if (item.url.isNotEmpty()) {
                            playing = PlayRequest(
                                title = item.name,
                                subtitle = listOfNotNull(
                                    item.year.takeIf { it.isNotBlank() },
                                    item.rating.takeIf { it.isNotBlank() }?.let { "★ $it" },
                                ).joinToString(" · "),
                                url = item.url,
                            )
                        } else {
                            // An empty URL is treated as a series: the series screen opens at once
                            // while its episodes load.
                            seriesItem = item
                            scope.launch { vodVm.loadSeries(item) }
                        }
                    },
                    onBack = { vodOpen = false },
                )
            }
        }
        else -> HomeScreen(
            state = state,
            onOpen = { opened = it; sync.notifyChannelChanged() },
            onRefresh = { scope.launch { vm.load(true) } },
            onEdit = { editing = true },
            onVod = { vodOpen = true; seriesItem = null; scope.launch { vodVm.ensureLoaded() } },
            onSync = { syncOpen = true },
            onSettings = { settingsOpen = true },
        )
    }
}
