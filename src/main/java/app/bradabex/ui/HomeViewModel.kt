package app.bradabex.ui

import app.bradabex.data.Channel
import app.bradabex.data.EpgRepository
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
    private var chanMap: List<String> = emptyList()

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
                compose(pl, playlists.load(pl, force, settings.refreshHours, ua = settings.userAgent), force, null)
            } catch (e: PlaylistException) {
                // Stale cache > no cache.
                val stale = playlists.cached(pl)
                // Passes force = false, so the EPG fetch is not forced here. The playlist failure
                // message becomes the notice.
                if (stale != null) compose(pl, stale, false, e.message) else HomeState(playlist = pl, error = e.message)
            } catch (e: Exception) {
                // Uses the exception class name when there is no message.
                HomeState(playlist = pl, error = "Óvænt villa: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // A fresh HomeState replaces everything, which also resets loading to false.
        _state.value = result
    }

    /** Recomputes rows from the wall clock; no network. */
    suspend fun tick() {
        if (channels.isEmpty()) return
        val s = _state.value
        val (rows, groups) = withContext(Dispatchers.Default) {
            val rows = HomeModel.rows(channels, programmes, chanMap, System.currentTimeMillis(),
                offsetMs(), settings.mergeVariants, settings.sortAZ)
            rows to HomeModel.groupCounts(rows)
        }
        // Does nothing while rows are empty, such as in an error state, so tick never fills rows
        // on its own.
        if (_state.value.rows.isNotEmpty()) {
            // Only patch when rows are already shown.
            _state.value = s.copy(rows = rows, groups = groups)
        }
    }

    /**
     * Example: 5 minutes gives 300,000 ms.
     */
    private fun offsetMs() = settings.epgOffsetMin * 60_000L

    private fun compose(pl: Playlist, data: PlaylistData, force: Boolean, notice: String?): HomeState {
        val epgData = epg.load(data.epgUrl, data.channels, pl.id, force, settings.refreshHours, ua = settings.userAgent)
        // These caches feed tick() and are set only after epg.load returns.
        channels = data.channels
        programmes = epgData.programmes
        chanMap = epgData.chanMap
        val rows = HomeModel.rows(data.channels, epgData.programmes, epgData.chanMap,
            System.currentTimeMillis(), offsetMs(), settings.mergeVariants, settings.sortAZ)
        return HomeState(
            playlist = pl,
            groups = HomeModel.groupCounts(rows),
            rows = rows,
            channelCount = data.channels.size,
            fetchedAt = data.fetchedAt,
            notice = notice ?: epgData.error,
        )
    }
}
