package app.bradabex.ui

import app.bradabex.data.PlaylistException
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.SettingsStore
import app.bradabex.data.VodKind
import app.bradabex.data.VodRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the VOD browser's two independent flows: the section catalogue and the open series panel.
 */
class VodViewModel(
    private val settings: SettingsStore,
    private val playlists: PlaylistRepository,
    private val vod: VodRepository,
) {
    private val _state = MutableStateFlow(VodState())
    val state: StateFlow<VodState> = _state.asStateFlow()

    /** The seasons/episodes panel for an open series; empty while closed. */
    private val _series = MutableStateFlow(SeriesState())
    val series: StateFlow<SeriesState> = _series.asStateFlow()

    /**
     * Open a VOD section. [force] pulls a fresh catalogue instead of the cached
     * one. Classification needs the channel list, so the playlist's channels
     * are resolved here, on a background thread.
     */
    suspend fun open(kind: VodKind = _state.value.kind, force: Boolean = false) {
        // The playlist is read once so the null check and the load use the same value.
        val pl = settings.playlist
        if (pl == null) {
            _state.value = VodState(kind, error = NO_PLAYLIST)
            return
        }
        // The previous list is dropped while loading, so the UI never shows a stale catalogue next
        // to a spinner.
        _state.value = VodState(kind, loading = true)
        _state.value = withContext(Dispatchers.IO) {
            // The channel list is best-effort: if nothing is cached yet this
            // becomes an empty list and the catalogue loads without it.
            val channels = playlists.cached(pl)?.channels ?: emptyList()
            val list = vod.load(
                url = pl.url,
                channels = channels,
                kind = kind,
                key = pl.id,
                force = force,
                refreshHours = settings.refreshHours,
                userAgent = settings.userAgent,
            )
            // The list is kept even when it carries an error, so a partial or cached catalogue can
            // still be shown beside the message.
            VodState(kind, loading = false, list = list, error = list.error)
        }
    }

    /** Reloads the catalogue shown now, fetched afresh. */
    suspend fun refresh() = open(_state.value.kind, force = true)

    /** Fetch an open series' seasons/episodes. */
    suspend fun openSeries(id: String) {
        val pl = settings.playlist
        if (pl == null) {
            _series.value = SeriesState(error = NO_PLAYLIST)
            return
        }
        _series.value = SeriesState(loading = true)
        _series.value = withContext(Dispatchers.IO) {
            try {
                val info = vod.seriesInfo(pl.url, id, userAgent = settings.userAgent)
                SeriesState(info = info)
            } catch (e: PlaylistException) {
                // Repository failures already carry a user-facing message and are shown unchanged.
                SeriesState(error = e.message)
            } catch (e: Exception) {
                // Any other failure becomes an Icelandic error message instead
                // of propagating to the caller.
                SeriesState(error = "Óvænt villa: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Resets to the empty state used while no series is open.
     */
    fun clearSeries() { _series.value = SeriesState() }

    companion object {
        const val NO_PLAYLIST = "Enginn listi er uppsettur"
    }
}
