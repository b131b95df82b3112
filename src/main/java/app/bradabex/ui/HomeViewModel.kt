package app.bradabex.ui

import app.bradabex.data.Channel
import app.bradabex.data.EpgRepository
import app.bradabex.data.FolderOrder
import app.bradabex.data.HomeModel
import app.bradabex.data.Playlist
import app.bradabex.data.PlaylistData
import app.bradabex.data.PlaylistException
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.Programme
import app.bradabex.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class HomeViewModel(
    private val settings: SettingsStore,
    private val playlists: PlaylistRepository,
    private val epg: EpgRepository,
) {
    /**
     * Starts as loading only when a playlist is set, so progress shows before the first load()
     * runs.
     */
    private val _state = MutableStateFlow(HomeState(loading = settings.playlist != null,
        playlist = settings.playlist))
    val state: StateFlow<HomeState> = _state.asStateFlow()

    /** Kept for tick() so rows can be recomputed without refetching. */
    private var channels: List<Channel> = emptyList()
    private var programmes: Map<String, List<Programme>> = emptyMap()
    private var chanMap: List<String?> = emptyList()
    /** Every row, hidden groups too, before [arrange] narrows them. */
    private var all: List<HomeModel.RowView> = emptyList()
    private var epgUrl = ""
    /** The playlist's own notice (a stale copy shown), which outranks the guide's. */
    private var listNotice: String? = null

    /**
     * Loads the playlist and shows its rows, with now/next from the guide's snapshot when there is
     * one. A forced load (a new link, saved settings, refresh) then fetches the guide too;
     * otherwise [loadEpg] does.
     */
    suspend fun load(force: Boolean = false) {
        val pl = settings.playlist
        if (pl == null) {
            _state.value = HomeState()
            return
        }
        // copy keeps the previous rows visible during a reload and clears only the error and
        // notice.
        _state.value = _state.value.copy(loading = true, playlist = pl, error = null, notice = null)
        val result = withContext(Dispatchers.IO) {
            try {
                compose(pl, playlists.load(pl, force, settings.refreshHours, userAgent = settings.userAgent), null)
            } catch (e: PlaylistException) {
                // Stale cache > no cache.
                val stale = playlists.cached(pl)
                // The playlist failure message becomes the notice.
                if (stale != null) compose(pl, stale, e.message) else failed(pl, e.message)
            } catch (e: Exception) {
                // Uses the exception class name when there is no message.
                failed(pl, "Óvænt villa: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // A fresh HomeState replaces everything, which also resets loading to false.
        _state.value = result
        if (force) loadEpg(true)
    }

    /** Fetches the guide, or reads its fresh cache, and fills now/next into the rows. */
    suspend fun loadEpg(force: Boolean = false) {
        val pl = _state.value.playlist ?: return
        val list = channels
        if (list.isEmpty()) return
        val data = withContext(Dispatchers.IO) {
            epg.load(epgUrl, list, pl.id, force, settings.refreshHours, userAgent = settings.userAgent)
        }
        // A newer playlist load replaced the channels meanwhile.
        if (channels !== list) return
        programmes = data.programmes
        chanMap = data.chanMap
        all = withContext(Dispatchers.Default) { rows() }
        _state.value = arrange(_state.value.copy(notice = listNotice ?: data.error), all)
    }

    /** Hides the groups [names] (and shows every other): their rows drop out. */
    fun setHidden(names: Set<String>) {
        settings.hiddenGroups = names
        _state.value = arrange(_state.value, all)
    }

    /** Stores [order] as the user's group order; groups missing from it follow in the provider's order. */
    fun setGroupOrder(order: List<String>) {
        settings.customGroupOrder = order
        _state.value = arrange(_state.value, all)
    }

    /** Moves group [name] one step up (-1) or down (+1) among the groups shown. */
    fun moveGroup(name: String, delta: Int) =
        setGroupOrder(FolderOrder.step(_state.value.groups.map { it.name }, name, delta))

    /** Recomputes rows from the wall clock; no network. */
    suspend fun tick() {
        val list = channels
        if (list.isEmpty()) return
        val rows = withContext(Dispatchers.Default) { rows() }
        // A newer playlist load replaced the channels meanwhile.
        if (channels !== list) return
        // Does nothing while rows are empty, such as in an error state, so tick never fills rows
        // on its own.
        if (_state.value.rows.isNotEmpty()) {
            // Only patch when rows are already shown.
            all = rows
            _state.value = arrange(_state.value, rows)
        }
    }

    private fun rows() = HomeModel.rows(channels, programmes, chanMap, System.currentTimeMillis(),
        offsetMs(), settings.mergeVariants, settings.sortAZ)

    /** [s] with the rows and groups of [rows] less the hidden groups, the groups in the user's order. */
    private fun arrange(s: HomeState, rows: List<HomeModel.RowView>): HomeState {
        val hidden = settings.hiddenGroups
        val counts = HomeModel.groupCounts(rows)
        val rank = FolderOrder.withCustom(counts.map { it.name }, settings.customGroupOrder)
            .withIndex().associate { (i, name) -> name to i }
        val groups = counts.sortedBy { rank[it.name] }
        return s.copy(
            rows = rows.filter { it.group !in hidden },
            groups = groups.filter { it.name !in hidden },
            allGroups = groups,
            hidden = hidden,
        )
    }

    /**
     * Example: 5 minutes gives 300,000 ms.
     */
    private fun offsetMs() = settings.epgOffsetMin * 60_000L

    /** An error with nothing to show: the rows of an earlier playlist are dropped too. */
    private fun failed(pl: Playlist, error: String?): HomeState {
        channels = emptyList()
        all = emptyList()
        return HomeState(playlist = pl, error = error)
    }

    private fun compose(pl: Playlist, data: PlaylistData, notice: String?): HomeState {
        // The guide's snapshot only: it never fetches.
        val snap = epg.snapshot(data.epgUrl, data.channels, pl.id)
        // These caches feed tick() and loadEpg().
        channels = data.channels
        epgUrl = data.epgUrl
        programmes = snap?.programmes ?: emptyMap()
        chanMap = snap?.chanMap ?: data.channels.map { null }
        listNotice = notice
        all = rows()
        return arrange(HomeState(
            playlist = pl,
            channels = data.channels,
            channelCount = data.channels.size,
            fetchedAt = data.fetchedAt,
            notice = notice,
        ), all)
    }
}
