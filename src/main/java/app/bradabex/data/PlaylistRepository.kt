package app.bradabex.data

import app.bradabex.tr
import java.io.File
import java.io.IOException

/** The timeout message, in whole seconds (at least 1). */
internal fun timeoutText(timeoutMs: Int): String {
    // Division truncates: 2500 ms gives 2 s, and 300 ms gives 0, raised to 1.
    val s = (timeoutMs / 1000).coerceAtLeast(1)
    return tr(
        "The request took too long ($s s) — the server is not responding",
        "Sóknin tók of langan tíma ($s sek) — þjónninn svarar ekki",
    )
}

/** The host part of a URL, or the URL itself when it has none or can't be parsed. */
fun hostOf(url: String): String =
    try {
        // A URI without an authority, such as "a/b", has a null host.
        java.net.URI(url).host ?: url
    } catch (_: Exception) {
        url
    }

/** Relative redirects: `Location: /get.php` resolved against the requested URL.
 *  A full URL passes through as is. */
internal fun resolveRedirect(base: String, location: String): String {
    val loc = location.trim()
    if (loc.isEmpty()) {
        throw PlaylistException(tr("Redirect is missing a location", "Tilvísun vantar slóð"))
    }
    return try {
        java.net.URI(base).resolve(loc).toString()
    } catch (_: Exception) {
        // java.net throws; re-thrown as a readable playlist error.
        throw PlaylistException(tr("The redirect is not valid", "Tilvísunin er ekki gild"))
    }
}

/**
 * Loads the one playlist: fetches the M3U through [transport] (file: links too), parses it, and
 * keeps the raw text under [dir], so a copy younger than the refresh interval is reused and an
 * older one can stand in when a fetch fails.
 */
class PlaylistRepository(
    private val dir: File,
    private val transport: Transport = HttpTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Fetches a link's bytes, into memory or into a file. */
    interface Transport {
        fun get(url: String, userAgent: String, timeoutMs: Int): ByteArray
        fun getTo(url: String, userAgent: String, timeoutMs: Int, out: File)
    }

    private val listDir = File(dir, "playlists")
    private fun listFile(key: String) = File(listDir, safe(key) + ".m3u")
    private fun metaFile(key: String) = File(listDir, safe(key) + ".meta")

    /** The playlist from the cache while it is fresh and not [forceRefresh]ed, otherwise fetched. */
    fun load(
        playlist: Playlist,
        forceRefresh: Boolean = false,
        refreshHours: Int = 12,
        userAgent: String = "",
        timeoutMs: Int = 120_000,
    ): PlaylistData {
        val at = cachedAt(playlist)
        if (!forceRefresh && at > 0L && (clock() - at).toDouble() / HOUR_MS < refreshHours) {
            cached(playlist)?.let { return it }
        }
        val text = try {
            String(transport.get(playlist.url, userAgent.ifEmpty { "VLC/3.0.20 LibVLC/3.0.20" }, timeoutMs), Charsets.UTF_8)
        } catch (e: IOException) {
            throw PlaylistException(tr(
                "Couldn't reach ${hostOf(playlist.url)}: ${e.message ?: tr("unknown error", "óþekkt villa")}",
                "Náði ekki í ${hostOf(playlist.url)}: ${e.message ?: tr("unknown error", "óþekkt villa")}"
            ))
        } catch (e: OutOfMemoryError) {
            throw PlaylistException(OOM_MESSAGE)
        }
        if (!text.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U") && !text.contains("#EXTINF")) {
            throw PlaylistException(tr("The link did not give an M3U playlist", "Slóðin skilaði ekki M3U-lista"))
        }
        val m3u = M3uPlaylist.parse(text)
        if (m3u.channels.isEmpty()) throw PlaylistException(tr("The playlist has no channels", "Listinn inniheldur engar rásir"))
        val now = clock()
        listDir.mkdirs()
        val tmp = File(listDir, safe(playlist.id) + ".m3u.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(listFile(playlist.id))) {
            listFile(playlist.id).delete()
            tmp.renameTo(listFile(playlist.id))
        }
        metaFile(playlist.id).writeText("$now\n${playlist.url}")
        return data(playlist, m3u, now, fromCache = false)
    }

    /** The cached copy of [playlist]'s link, however old, or null. */
    fun cached(playlist: Playlist): PlaylistData? {
        val at = cachedAt(playlist)
        if (at <= 0L) return null
        val m3u = try {
            M3uPlaylist.parse(listFile(playlist.id).readText())
        } catch (_: IOException) {
            return null
        } catch (_: OutOfMemoryError) {
            return null
        }
        return if (m3u.channels.isEmpty()) null else data(playlist, m3u, at, fromCache = true)
    }

    /** When the cache was fetched, or 0 when there is none for this link. */
    private fun cachedAt(playlist: Playlist): Long = try {
        val meta = metaFile(playlist.id).readLines()
        if (meta.getOrNull(1) == playlist.url && listFile(playlist.id).isFile) meta[0].trim().toLong() else 0L
    } catch (_: Exception) {
        0L
    }

    /** The playlist's own XMLTV link wins; then the M3U's url-tvg; then an Xtream server's guide. */
    private fun data(playlist: Playlist, m3u: M3uPlaylist, at: Long, fromCache: Boolean) = PlaylistData(
        m3u.channels,
        m3u.channels.groupingBy { it.group }.eachCount().map { (name, count) -> ChannelGroup(name, count) },
        playlist.epgUrl.ifBlank { m3u.epgUrl.ifEmpty { Xtream.fromUrl(playlist.url)?.liveEpgUrl.orEmpty() } },
        at,
        fromCache,
    )

    companion object {
        private const val HOUR_MS = 3_600_000L

        val OOM_MESSAGE: String get() = tr(
            "The list is too large for this device's memory",
            "Listinn er of stór fyrir minni tækisins",
        )

        /** [key] as a file name: anything but letters, digits, '.', '_' and '-' becomes '_'. */
        fun safe(key: String): String = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
