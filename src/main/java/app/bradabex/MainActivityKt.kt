/*
 * Hosts the app's single activity and the root composable that builds the repositories, view
 * models, updater, sync and pairing objects once and then shows exactly one screen per
 * composition. The screen is chosen by checking local flags in a fixed order with early returns:
 * pairing, playlist editing, VOD hidden groups, channel hidden groups, settings, sync panel, the
 * open live row, VOD playback, series, the exit dialog, and finally the main surface with the nav
 * drawer. Callbacks passed to each screen flip these flags. Persistent choices such as favourites,
 * recents, sorts and health are written both to local state and to SettingsStore so they outlive
 * the process. Private helpers at the end open a row, toggle a channel favourite and handle Back
 * on the main surface.
 */
package app.bradabex

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import app.bradabex.data.ChannelGroup
import app.bradabex.data.ChannelHealth
import app.bradabex.data.ChannelRows
import app.bradabex.data.EpgRepository
import app.bradabex.data.FolderOrder
import app.bradabex.data.HomeModel
import app.bradabex.data.Personal
import app.bradabex.data.Playlist
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.SettingsStore
import app.bradabex.data.VodItem
import app.bradabex.data.VodKind
import app.bradabex.data.VodRepository
import app.bradabex.pairing.PairController
import app.bradabex.pairing.PairingClient
import app.bradabex.pairing.PlaylistInstaller
import app.bradabex.sync.SyncManager
import app.bradabex.sync.SyncRoom
import app.bradabex.ui.AddPlaylistScreen
import app.bradabex.ui.DRAWER_COLLAPSED
import app.bradabex.ui.ExitDialog
import app.bradabex.ui.HiddenGroupsScreen
import app.bradabex.ui.HomeScreen
import app.bradabex.ui.HomeViewModel
import app.bradabex.ui.NavDrawer
import app.bradabex.ui.PairScreen
import app.bradabex.ui.PlayerScreen
import app.bradabex.ui.SearchScreen
import app.bradabex.ui.Section
import app.bradabex.ui.SeriesScreen
import app.bradabex.ui.SettingsScreen
import app.bradabex.ui.SyncPanel
import app.bradabex.ui.VodScreen
import app.bradabex.ui.VodViewModel
import app.bradabex.update.Updater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The app's one activity: the UI language from the settings, then [BradabexApp]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lang.code is assigned before setContent, so it already holds the stored language when
        // the composition is first built.
        Lang.code = SettingsStore(this).language
        setContent { BradabexApp() }
    }
}

@Composable
fun BradabexApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collaborator is wrapped in remember so it is built once for the composition rather than
    // on every recomposition; the repositories share the same cacheDir and the view models share
    // the same store.
    val store = remember { SettingsStore(context) }
    val repo = remember { PlaylistRepository(context.cacheDir) }
    val epgRepo = remember { EpgRepository(context.cacheDir) }
    val model = remember { HomeViewModel(store, repo, epgRepo) }
    val vodModel = remember { VodViewModel(store, repo, VodRepository(context.cacheDir)) }
    val state by model.state.collectAsState()
    val updater = remember { Updater(context) }
    val upd by updater.ui.collectAsState()
    // One silent update check 30 s after start.
    LaunchedEffect(Unit) { delay(30_000); updater.check(false) }
    val vodState by vodModel.state.collectAsState()
    val seriesState by vodModel.series.collectAsState()

    // The overlay flags below are only read by the early returns further down, so if several are
    // true at once only the first one in that order is shown.
    var editing by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var hideOpen by remember { mutableStateOf(false) }
    var vodOpen by remember { mutableStateOf(false) }
    var seriesItem by remember { mutableStateOf<VodItem?>(null) }
    // playing carries a VOD movie or episode request, while opened carries a live channel row;
    // they go to separate PlayerScreen calls.
    var playing by remember { mutableStateOf<PlayRequest?>(null) }
    var opened by remember { mutableStateOf<HomeModel.RowView?>(null) }
    // rememberSaveable keeps the folder across configuration changes; a folder that has since
    // disappeared is filtered out later by activeGroup.
    var group by rememberSaveable { mutableStateOf<String?>(null) }
    var focusKey by rememberSaveable { mutableStateOf<String?>(null) } // last opened card, re-focused on return
    // Which stream of the open row plays; 0 = the row default.
    var variantIdx by remember { mutableIntStateOf(0) }
    // Opens the player without its variant picker.
    var quiet by remember { mutableStateOf(false) }
    // Bumped on folder sort/order changes so the row list is recomputed (prefs aren't observable).
    var prefsGen by remember { mutableIntStateOf(0) }
    // Nav-rail section.
    var section by rememberSaveable { mutableStateOf(Section.TV) }
    // Section-local UI state, hoisted here so it survives switching sections.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var vodCategory by rememberSaveable { mutableStateOf<String?>(null) }
    // The VOD sort and hidden sets are seeded from the store once and then written back to the
    // store whenever they change, so the local copy and the store stay equal.
    var vodSort by remember { mutableStateOf(store.vodSort) }
    var vodHiddenMovies by remember { mutableStateOf(store.vodHidden(true)) }
    var vodHiddenSeries by remember { mutableStateOf(store.vodHidden(false)) }
    var vodHideOpen by remember { mutableStateOf(false) }
    // Last opened VOD item, re-focused on return.
    var vodFocusId by rememberSaveable { mutableStateOf<String?>(null) }
    // Whether the nav drawer has focus; Back there asks to exit.
    var drawerFocused by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }
    // Back from the main surface first moves focus to the drawer; from the drawer it asks to exit.
    val drawerFocus = remember { FocusRequester() }
    // Favourites and recents are likewise store-seeded mirrors; every change goes through a setter
    // that also writes the store.
    var favChannels by remember { mutableStateOf(store.favChannels) }
    var favMovies by remember { mutableStateOf(store.favMovies) }
    var favSeries by remember { mutableStateOf(store.favSeries) }
    var recent by remember { mutableStateOf(store.recentChannels) }
    // Health is decoded from its stored string once; updates re-encode the whole map back to the
    // store.
    var health by remember { mutableStateOf(ChannelHealth.decode(store.chanHealth)) }
    // Keyed on favChannels, so the hash set used for badge lookups is rebuilt only when the
    // favourites list itself changes.
    val favSet = remember(favChannels) { favChannels.toHashSet() }
    // Worst health level per row key for the badges; empty when nothing is recorded.
    val healthMap = remember(state.rows, state.channels, health) {
        if (health.isEmpty()) emptyMap() else buildMap {
            state.rows.forEach { r ->
                val worst = ChannelHealth.worst(r.row.variants.map { v ->
                    ChannelHealth.level(state.channels.getOrNull(v)?.name?.let { health[it] })
                })
                // Only nonzero levels are stored, so a row key missing from the map means no
                // badge; variants whose index is outside state.channels give level(null).
                if (worst != 0) put(HomeModel.keyOf(r), worst)
            }
        }
    }
    var syncOpen by remember { mutableStateOf(false) }
    // Pairing sync; closed when the app leaves composition.
    val syncManager = remember { SyncManager(store) }
    // Keyed on Unit, so the effect runs once; disposal happens when BradabexApp leaves
    // composition.
    DisposableEffect(Unit) { SyncDisposable(syncManager) }
    val installer = remember { PlaylistInstaller(store, repo, epgRepo) }
    // The controller is handed the installer's install method as a plain callback.
    val pairing = remember { PairController(PairingClient(), installer::install) }
    var pairOpen by remember { mutableStateOf(false) }

    // Runs once per composition; the EPG load starts only after model.load() returns, because both
    // run in the same coroutine.
    LaunchedEffect(Unit) {
        model.load()
        model.loadEpg()
    }
    // Follow requests from the paired device: close the overlays, find the channel by key
    // (falling back to name) and open it.
    val follow by syncManager.follow.collectAsState()
    // The request is consumed only once a row matches, so one that arrives before its row is
    // looked up again when the rows change.
    LaunchedEffect(follow, state.rows) {
        // No pending follow request means nothing to do; the effect reruns when follow or the rows
        // change.
        val f = follow ?: return@LaunchedEffect
        // The channel key match wins; the case-insensitive name match is only a fallback.
        val target = state.rows.firstOrNull { SyncRoom.channelKey(it.name) == f.key }
            ?: state.rows.firstOrNull { it.name.equals(f.name, ignoreCase = true) }
        if (target != null) {
            syncManager.consumeFollow()
            playing = null; seriesItem = null; vodOpen = false
            settingsOpen = false; editing = false; syncOpen = false
            // The row is reopened only if it differs from the one already playing; quiet is set
            // when a player is already open, so the switch happens without the variant overlay at
            // start.
            if (opened?.let { HomeModel.keyOf(it) } != HomeModel.keyOf(target)) {
                openRow(store, { opened = it }, { variantIdx = it }, { quiet = it },
                    { focusKey = it }, recent, { recent = it }, target, quiet = opened != null)
            }
            // A follow naming a variant switches to that stream by its chip label.
            if (f.variant.isNotEmpty()) {
                // Labels are built from the same variants list in the same order, and missing
                // channels map to an empty label instead of being dropped, so a label's index is
                // also the variant index.
                val labels = target.row.variants.map { v ->
                    state.channels.getOrNull(v)?.name?.let { ChannelRows.chipLabel(it) } ?: ""
                }
                // indexOf gives -1 when no chip matches, which leaves variantIdx as openRow set
                // it, at 0.
                labels.indexOf(f.variant).takeIf { it >= 0 }?.let { i ->
                    variantIdx = i; quiet = true
                }
            }
            syncManager.notifyChannelChanged()
        }
    }
    // Refresh now/next once a minute while there are rows.
    LaunchedEffect(state.rows.isNotEmpty()) {
        // The loop ends on its own once the rows become empty; the effect's key flips from true to
        // false at the same moment, which cancels and relaunches it.
        while (state.rows.isNotEmpty()) { delay(60_000); model.tick() }
    }

    val playlist = state.playlist
    // Personal pseudo-folders: favourites and recent channels.
    val favRows = remember(state.rows, favChannels) { Personal.pick(favChannels, state.rows, HomeModel::keyOf) }
    val recentRows = remember(state.rows, recent) { Personal.pick(recent, state.rows, HomeModel::keyOf) }
    // Keyed on counts only, because the labels depend on nothing else; the favourites entry is
    // always present, and the recent entry appears only when at least one recent row resolves.
    val special = remember(favRows.size, recentRows.size) {
        buildList {
            add("⭐ Uppáhalds" to favRows.size)
            if (recentRows.isNotEmpty()) add("🕘 Nýlegt" to recentRows.size)
        }
    }
    fun isSpecial(g: String) = g == "⭐ Uppáhalds" || g == "🕘 Nýlegt"
    // A folder that no longer exists falls back to all rows.
    val activeGroup = group?.takeIf { g -> state.groups.any { it.name == g } || special.any { it.first == g } }
    val activeSpecial = activeGroup != null && isSpecial(activeGroup)
    // The per-folder sort wins; otherwise the global sortAZ flag picks "az" or "provider". It is
    // null for the pseudo-folders and for all rows, and neither is ever rearranged.
    val activeSort = activeGroup?.takeIf { !activeSpecial }?.let { store.folderSort(it) ?: if (store.sortAZ) "az" else "provider" }
    // prefsGen is part of the key because folder sort and order live in the store, which Compose
    // cannot observe.
    val rows = remember(state.rows, activeGroup, activeSort, prefsGen, favRows, recentRows) {
        when {
            activeGroup == "⭐ Uppáhalds" -> favRows
            activeGroup == "🕘 Nýlegt" -> recentRows
            else -> (HomeModel.forGroup(state.rows, activeGroup)).let { all ->
                if (activeGroup != null && activeSort != null)
                    // Rearranging happens only for a real folder that has a sort mode.
                    FolderOrder.arrange(all, activeSort, store.folderOrder(activeGroup))
                else all
            }
        }
    }

    // PairScreen callbacks: a successful pairing resets every overlay and forces a reload; the
    // second callback moves to manual playlist entry; the third just closes.
    if (pairOpen) {
        PairScreen(
            pairing,
            {
                pairOpen = false; editing = false; opened = null; playing = null; seriesItem = null; vodOpen = false
                scope.launch { model.load(true) }
            },
            { pairOpen = false; editing = true },
            { pairOpen = false },
        )
        return
    }
    // With no playlist yet, the cancel callback is null, so this screen cannot be left except by
    // saving or pairing.
    if (playlist == null || editing) {
        AddPlaylistScreen(
            playlist,
            { pairOpen = true },
            { name, url, epgUrl ->
                store.playlist = Playlist("main", name, url, epgUrl)
                editing = false; opened = null; playing = null; seriesItem = null; vodOpen = false
                scope.launch { model.load(true) }
            },
            if (playlist != null) { { editing = false } } else null,
        )
        return
    }
    if (vodHideOpen) {
        // Whether the movie set or the series set is edited follows the kind of the VOD list
        // currently loaded.
        val movies = vodState.kind == VodKind.MOVIES
        val hidden = if (movies) vodHiddenMovies else vodHiddenSeries
        // Each change updates the local mirror and the store together.
        val setHidden: (Set<String>) -> Unit = { v ->
            if (movies) vodHiddenMovies = v else vodHiddenSeries = v
            store.setVodHidden(movies, v)
        }
        // VOD categories are mapped to ChannelGroup so the same hidden-groups screen serves both
        // channels and VOD.
        HiddenGroupsScreen(
            (vodState.list?.categories ?: emptyList()).map { ChannelGroup(it.name, it.count) },
            hidden,
            { g -> setHidden(if (g in hidden) hidden - g else hidden + g) },
            { setHidden(emptySet()) },
            { vodHideOpen = false },
        )
        return
    }
    if (hideOpen) {
        // Channel hiding is opened from settings, so closing it returns to settings rather than to
        // the main surface.
        HiddenGroupsScreen(
            state.allGroups,
            state.hidden,
            { g ->
                val h = state.hidden
                // Tapping a group flips its membership in the hidden set.
                model.setHidden(if (g in h) h - g else h + g)
            },
            { model.setHidden(emptySet()) },
            { hideOpen = false; settingsOpen = true },
        )
        return
    }
    if (settingsOpen) {
        // Keyed on settingsOpen, and the value is dropped whenever this branch leaves composition,
        // so the draft is read fresh from the store each time settings opens.
        val draft = remember(settingsOpen) { store.readDraft() }
        SettingsScreen(
            draft,
            { settingsOpen = false; pairOpen = true },
            { settingsOpen = false; editing = true },
            { settingsOpen = false; scope.launch { model.load(true) } },
            { settingsOpen = false; hideOpen = true },
            upd,
            { scope.launch { updater.check(true) } },
            { scope.launch { updater.install() } },
            { d ->
                store.write(d)
                settingsOpen = false
                scope.launch { model.load(true) }
            },
            { settingsOpen = false },
            { code ->
                Lang.code = code
                store.language = code
            },
        )
        return
    }
    if (syncOpen) {
        SyncPanel(
            syncManager,
            { key, name -> syncManager.requestChannel(key, name) },
            { syncOpen = false },
        )
        return
    }
    val openNow = opened
    if (openNow != null) {
        // Variant indices with no matching channel are dropped, so selChannels can be shorter than
        // the row's variants.
        val selChannels = openNow.row.variants.mapNotNull { state.channels.getOrNull(it) }
        // For example, with 3 channels and variantIdx 5 the index becomes 2; with none,
        // coerceAtLeast(0) makes the range 0..0, because coerceIn(0, -1) would throw.
        val selIdx = variantIdx.coerceIn(0, (selChannels.size - 1).coerceAtLeast(0))
        // With no resolvable variant, the row's own channel plays.
        val sel = selChannels.getOrNull(selIdx) ?: openNow.channel
        PlayerScreen(
            title = openNow.name, group = openNow.group, url = sel.url,
            now = openNow.now, next = openNow.next, userAgent = store.effectiveUserAgent, bufferSec = store.bufferSec,
            growSlow = store.growSlow,
            sync = syncManager, channelKey = SyncRoom.channelKey(openNow.name),
            variants = selChannels.map { ChannelRows.chipLabel(it.name) },
            variantIndex = selIdx,
            onVariant = { variantIdx = it; quiet = true; syncManager.notifyChannelChanged() },
            // Steps through the rows of the current folder, wrapping at both ends.
            onZap = { delta ->
                val i = rows.indexOfFirst { HomeModel.keyOf(it) == HomeModel.keyOf(openNow) }
                if (i >= 0 && rows.size > 1) {
                    // Wrap example: with 10 rows, i = 0 and delta -1 give (0 - 1 + 10) % 10 = 9,
                    // the last row. The zapped row opens quietly.
                    openRow(store, { opened = it }, { variantIdx = it }, { quiet = it }, { focusKey = it },
                        recent, { recent = it }, rows[(i + delta + rows.size) % rows.size], true)
                    syncManager.notifyChannelChanged()
                }
            },
            overlayAtStart = !quiet,
            fav = HomeModel.keyOf(openNow) in favChannels,
            onFav = { toggleFav({ favChannels = it }, favChannels, store, context, openNow) },
            onTrouble = { reason, hard ->
                ChannelHealth.trouble(health, sel.name, reason, hard, System.currentTimeMillis())?.let {
                    // A non-null result replaces the health map and is persisted; null leaves both
                    // untouched. Entries are keyed by the selected stream's channel name, not the
                    // row key.
                    health = it
                    store.chanHealth = ChannelHealth.encode(it)
                }
            },
            onClean = { value ->
                ChannelHealth.clean(health, sel.name, value, System.currentTimeMillis())?.let {
                    health = it
                    store.chanHealth = ChannelHealth.encode(it)
                }
            },
            onBack = { opened = null },
        )
        return
    }
    val r = playing
    if (r != null) {
        // VOD playback has no now/next guide and is marked as not live.
        PlayerScreen(r.title, r.subtitle, r.url, null, null, store.effectiveUserAgent, store.bufferSec, live = false, onBack = { playing = null })
        return
    }
    val item = seriesItem
    if (item != null) {
        // Picking an episode sets playing, which takes priority in the early returns over this
        // screen, and Back from that player lands here again because seriesItem is still set.
        SeriesScreen(item.name, seriesState, { title, url ->
            playing = PlayRequest(title, tr("Episode", "Þáttur"), url)
        }, { seriesItem = null; vodModel.clearSeries() })
        return
    }

    // Because this effect sits below the early returns, it runs only while the main surface is
    // composed. It restarts on return from an overlay, but the check below skips reloading a list
    // that is already loaded for that kind.
    LaunchedEffect(section) {
        val kind = when (section) {
            Section.MOVIES -> VodKind.MOVIES
            Section.SERIES -> VodKind.SERIES
            else -> return@LaunchedEffect
        }
        if (vodState.kind != kind || vodState.list == null) vodModel.open(kind)
    }

    if (confirmExit) {
        // The exit action finishes the activity only when the context really is an Activity.
        ExitDialog(
            { (context as? Activity)?.finish() },
            { confirmExit = false },
        )
        return
    }

    // Registered only on the main surface; overlays return before this line, so Back there is
    // handled by their own screens.
    BackHandler { backFromMain(drawerFocused, { confirmExit = true }, drawerFocus) }
    // Section content, with the nav drawer drawn on top of it.
    Box(Modifier.fillMaxSize()) {
        // Content is inset by the collapsed drawer width, so the drawer, drawn afterwards on top,
        // does not cover it while collapsed.
        Box(Modifier.fillMaxSize().padding(start = DRAWER_COLLAPSED)) {
            when (section) {
                Section.MOVIES, Section.SERIES -> VodScreen(
                    vodState,
                    { kind -> scope.launch { vodModel.open(kind) } },
                    { scope.launch { vodModel.refresh() } },
                    { picked ->
                        vodFocusId = picked.id
                        // A non-empty url means a directly playable movie; an empty one is treated
                        // as a series whose episodes must be loaded.
                        if (picked.url.isNotEmpty()) {
                            val year = picked.year.takeUnless { it.isBlank() }
                            val rating = picked.rating.takeUnless { it.isBlank() }
                            // For example, year "2020" and rating "7.1" give "2020 · ★ 7.1"; if
                            // both are blank the subtitle is empty.
                            val sub = listOfNotNull(year, rating?.let { "★ $it" }).joinToString(" · ")
                            playing = PlayRequest(picked.name, sub, picked.url)
                        } else {
                            seriesItem = picked
                            scope.launch { vodModel.openSeries(picked.id) }
                        }
                    },
                    { backFromMain(drawerFocused, { confirmExit = true }, drawerFocus) },
                    { runCatching { drawerFocus.requestFocus() }.isSuccess },
                    vodCategory,
                    { vodCategory = it },
                    vodFocusId,
                    if (vodState.kind == VodKind.MOVIES) favMovies else favSeries,
                    { fav ->
                        val movies = vodState.kind == VodKind.MOVIES
                        val list = if (movies) favMovies else favSeries
                        // Membership is checked before toggling so the toast can say whether the
                        // item was added or removed.
                        val wasFav = fav.id in list
                        val next = Personal.toggle(list, fav.id)
                        if (movies) {
                            favMovies = next
                            store.favMovies = next
                        } else {
                            favSeries = next
                            store.favSeries = next
                        }
                        Toast.makeText(context,
                            if (wasFav) tr("${fav.name} removed from favourites", "${fav.name} tekin úr uppáhalds")
                            else tr("⭐ ${fav.name} added to favourites", "⭐ ${fav.name} bætt í uppáhalds"),
                            Toast.LENGTH_SHORT).show()
                    },
                    vodSort,
                    { mode -> vodSort = mode; store.vodSort = mode },
                    if (vodState.kind == VodKind.MOVIES) vodHiddenMovies else vodHiddenSeries,
                    { vodHideOpen = true },
                )
                // Opening a search hit goes through the same openRow path as the home screen, so
                // it also updates recents and notifies sync.
                Section.SEARCH -> SearchScreen(
                    state,
                    searchQuery,
                    { searchQuery = it },
                    { row ->
                        openRow(store, { opened = it }, { variantIdx = it }, { quiet = it }, { focusKey = it }, recent, { recent = it }, row)
                        syncManager.notifyChannelChanged()
                    },
                    favSet,
                    healthMap,
                    { row -> toggleFav({ favChannels = it }, favChannels, store, context, row) },
                )
                else -> HomeScreen(
                    state,
                    group,
                    { group = it },
                    focusKey,
                    rows,
                    activeSort,
                    { mode ->
                        if (activeGroup != null) {
                            // Switching to a custom order seeds it from the current arrangement.
                            if (mode == "custom" && store.folderOrder(activeGroup).isEmpty())
                                // Switching to custom with no saved order seeds it from the
                                // current arrangement; any other mode, or custom with an existing
                                // order, just records the sort mode.
                                store.setFolderOrder(activeGroup, rows.map { it.name })
                            else
                                store.setFolderSort(activeGroup, mode)
                            // Bumping prefsGen recomputes rows, since the store change alone would
                            // not trigger recomposition.
                            prefsGen++
                        }
                    },
                    { from, to ->
                        if (activeGroup == "⭐ Uppáhalds") {
                            val keys = rows.map { HomeModel.keyOf(it) }.toMutableList()
                            // Drag example: keys [a, b, c] with from 0 and to 2 become [b, c]
                            // after removeAt, then [b, c, a] after add.
                            keys.add(to, keys.removeAt(from))
                            // Favourites keep their order in the favourites list itself, so a drag
                            // there rewrites that list instead of a folder order.
                            val next = Personal.reorder(favChannels, keys)
                            favChannels = next
                            store.favChannels = next
                        } else if (activeGroup != null) {
                            // Other folders store the moved order under their own name in the
                            // store.
                            store.setFolderOrder(activeGroup, FolderOrder.move(rows, from, to))
                            prefsGen++
                        }
                    },
                    { keys ->
                        if (activeGroup == "⭐ Uppáhalds") {
                            val next = Personal.reorder(favChannels, FolderOrder.toTop(rows.map { HomeModel.keyOf(it) }, keys))
                            favChannels = next
                            store.favChannels = next
                        } else if (activeGroup != null) {
                            // Selected row keys are turned into names because folder orders are
                            // stored by row name, unlike favourites, which use keys.
                            val names = rows.filter { HomeModel.keyOf(it) in keys }.map { it.name }.toSet()
                            store.setFolderOrder(activeGroup, FolderOrder.toTop(rows.map { it.name }, names))
                            prefsGen++
                        }
                    },
                    { name, delta -> scope.launch { model.moveGroup(name, delta) } },
                    { names -> scope.launch { model.setHidden(state.hidden + names) } },
                    { row ->
                        openRow(store, { opened = it }, { variantIdx = it }, { quiet = it }, { focusKey = it }, recent, { recent = it }, row)
                        syncManager.notifyChannelChanged()
                    },
                    { scope.launch { model.load(true) } },
                    { editing = true },
                    { syncOpen = true },
                    { settingsOpen = true },
                    { runCatching { drawerFocus.requestFocus() }.isSuccess },
                    upd.available != null,
                    special,
                    !activeSpecial,
                    activeGroup == "⭐ Uppáhalds",
                    favSet,
                    healthMap,
                    { row -> toggleFav({ favChannels = it }, favChannels, store, context, row) },
                )
            }
        }
        // Picking Settings opens the settings overlay instead of changing section, so the previous
        // section is still shown after it closes.
        NavDrawer(
            section,
            drawerFocus,
            { s -> if (s == Section.SETTINGS) settingsOpen = true else section = s },
            { drawerFocused = it },
        )
    }
}

/**
 * Sets all per-row player state together: the row, variant 0, the quiet flag and the focus key. It
 * then records the row in recents and persists them. Callers pass setters because the state lives
 * in BradabexApp.
 */
private fun openRow(
    store: SettingsStore, setOpened: (HomeModel.RowView?) -> Unit, setVariant: (Int) -> Unit,
    setQuiet: (Boolean) -> Unit, setFocusKey: (String?) -> Unit,
    recent: List<String>, setRecent: (List<String>) -> Unit,
    row: HomeModel.RowView, quiet: Boolean = false,
) {
    setOpened(row)
    setVariant(0)
    setQuiet(quiet)
    setFocusKey(HomeModel.keyOf(row))
    val next = Personal.touch(recent, HomeModel.keyOf(row))
    // Recents update local state and the store together so the recent pseudo-folder and the saved
    // list match.
    setRecent(next)
    store.recentChannels = next
}

private fun toggleFav(
    setFav: (List<String>) -> Unit, favs: List<String>, store: SettingsStore,
    ctx: Context, row: HomeModel.RowView,
) {
    // The favourite key comes from HomeModel.keyOf, the same key used for badges, recents and
    // folder membership.
    val key = HomeModel.keyOf(row)
    // Membership is read before the toggle, so the toast reports the change just made.
    val wasFav = key in favs
    val next = Personal.toggle(favs, key)
    setFav(next)
    store.favChannels = next
    Toast.makeText(ctx,
        if (wasFav) tr("${row.name} removed from favourites", "${row.name} tekin úr uppáhalds")
        else tr("⭐ ${row.name} added to favourites", "⭐ ${row.name} bætt í uppáhalds"),
        Toast.LENGTH_SHORT).show()
}

/** Back on the main surface: from the drawer it asks to exit, elsewhere it moves focus to the drawer. */
private fun backFromMain(drawerFocused: Boolean, onExit: () -> Unit, drawer: FocusRequester) {
    if (drawerFocused) {
        onExit()
        return
    }
    // A focus request that throws, for example one made before the drawer is attached, is ignored
    // and Back does nothing.
    runCatching { drawer.requestFocus() }
}
