/*
 * Turns a pairing payload, either a plain link or Xtream credentials, into the single playlist
 * stored under id "main", then force-reloads it and reports the channel count or an error message.
 * Both paths lead into save, which stores the settings before fetching, so a failed download still
 * leaves the new source saved. Cached programme data is cleared only when the URL actually
 * changes.
 */
package app.bradabex.pairing

import app.bradabex.tr
import app.bradabex.data.EpgRepository
import app.bradabex.data.Playlist
import app.bradabex.data.PlaylistException
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.PlaylistSettings
import app.bradabex.data.Xtream
import app.bradabex.data.hostOf

/** Writes a [PairPayload] into the player's [PlaylistSettings] and triggers the
 *  first sync. */
class PlaylistInstaller(
    private val settings: PlaylistSettings,
    private val playlists: PlaylistRepository,
    private val epg: EpgRepository? = null,
) {

    fun install(payload: PairPayload): InstallResult = when (payload) {
        is PairPayload.Link ->
            saveUrl(payload.name, payload.url, payload.epgUrl)
        is PairPayload.XtreamAccount ->
            saveXtream(payload.name, payload.server, payload.username, payload.password, payload.epgUrl)
    }

    fun saveUrl(name: String, url: String, epgUrl: String = ""): InstallResult =
        save(name, url.trim(), epgUrl)

    fun saveXtream(
        name: String,
        server: String,
        username: String,
        password: String,
        epgUrl: String = "",
    ): InstallResult {
        val url = xtreamUrl(server, username, password)
        // An empty or whitespace-only name falls back to the account's username as the label.
        val label = name.ifBlank { username }
        return save(label, url, epgUrl)
    }

    /** The `get.php` m3u_plus URL for an Xtream account, with the credentials
     *  passed through [Xtream.enc] for the query string. */
    fun xtreamUrl(server: String, username: String, password: String): String =
        Xtream.cleanServer(server) +
            "/get.php?username=" + Xtream.enc(username) +
            "&password=" + Xtream.enc(password) +
            "&type=m3u_plus"

    private fun save(name: String, url: String, epgUrl: String): InstallResult {
        val before = settings.playlist
        // A first install, with no previous playlist, gives null here and so counts as a change.
        val changed = before?.url != url
        // A blank name falls back to the host taken from the URL.
        val displayName = name.trim().ifEmpty { hostOf(url) }
        val playlist = Playlist(id = "main", name = displayName, url = url, epgUrl = epgUrl.trim())
        settings.playlist = playlist
        // Switching source invalidates whatever programme data was cached for
        // the old one.
        if (changed) epg?.clear("main")
        return fetch(playlist)
    }

    private fun fetch(playlist: Playlist): InstallResult = try {
        // Forced refresh of the newly saved source.
        val loaded = playlists.load(playlist, forceRefresh = true,
            refreshHours = settings.refreshHours,
            userAgent = settings.userAgent)
        // Success reports only how many channels the forced load returned.
        InstallResult(channels = loaded.channels.size)
    } catch (e: PlaylistException) {
        InstallResult(error = e.message)
    } catch (e: Exception) {
        // Other failures also become an error result, using the exception's class name when it has
        // no message.
        InstallResult(error = tr("Unexpected error: " + (e.message ?: e.javaClass.simpleName), "Óvænt villa: " + (e.message ?: e.javaClass.simpleName)))
    }
}
