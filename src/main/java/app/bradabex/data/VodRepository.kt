/*
 * Loads the movie or series catalogue for a playlist URL, from an Xtream API when the URL yields
 * credentials and otherwise from the already-parsed channel list. For Xtream sources, load first
 * asks cached, which rebuilds a VodList from the list, category and meta files under vod/; a cache
 * younger than refreshHours is returned without network traffic. Otherwise categories and streams
 * are fetched, parsed, written back through writeCache and returned. On failure the stale cache
 * comes back with an error attached, or an empty list if nothing was cached.
 */
package app.bradabex.data

import app.bradabex.tr
import java.io.File
import java.io.IOException

/**
 * Fetches and caches the on-demand catalogue (movies and series) under `vod/`
 * in [dir]. The cache is keyed by kind plus a source key.
 */
class VodRepository(
    private val dir: File,
    private val transport: PlaylistRepository.Transport = HttpTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val vodDir = File(dir, "vod")
    private fun prefix(kind: VodKind) = if (kind == VodKind.MOVIES) "vod-movies" else "vod-series"

    // For MOVIES and key "main" the three files are vod-movies-main.json,
    // vod-movies-main-cats.json and vod-movies-main.meta.
    private fun listFile(kind: VodKind, key: String) = File(vodDir, "${prefix(kind)}-$key.json")
    private fun catFile(kind: VodKind, key: String) = File(vodDir, "${prefix(kind)}-$key-cats.json")
    private fun metaFile(kind: VodKind, key: String) = File(vodDir, "${prefix(kind)}-$key.meta")

    /** Cached list for [kind], or null if it is missing or unreadable. */
    fun cached(url: String, kind: VodKind, key: String = "main"): VodList? {
        val listFile = listFile(kind, key)
        val catFile = catFile(kind, key)
        // Both JSON files are required; only the meta file may be absent.
        if (!listFile.isFile || !catFile.isFile) return null
        // Fall back to the file's timestamp when the meta file is missing or broken.
        val fetchedAt = try {
            metaFile(kind, key).readText().trim().toLong()
        } catch (e: Exception) {
            listFile.lastModified()
        }
        // Any exception while parsing makes the cache count as missing, so load will fetch again.
        return try {
            val creds = Xtream.fromUrl(url)
            val items = VodParser.items(listFile.readText(), kind, creds)
            VodList(kind, VodParser.categories(catFile.readText(), items), items, "xtream", fetchedAt, offline = true)
        } catch (e: Exception) {
            null
        }
    }

    fun load(
        url: String,
        channels: List<Channel>,
        kind: VodKind,
        key: String = "main",
        force: Boolean = false,
        refreshHours: Int = 12,
        timeoutMs: Int = 120_000,
        userAgent: String = "",
    ): VodList {
        val creds = Xtream.fromUrl(url)
        if (creds == null) {
            // Not Xtream: the catalogue is taken from the channel list.
            val (categories, items) = VodParser.fromChannels(channels, kind)
            return VodList(kind, categories, items, "m3u")
        }
        val cached = cached(url, kind, key)
        // Age is compared in fractional hours: fetched 11.5 hours ago with refreshHours 12 gives
        // 11.5 < 12, so the cache is reused; at 12.0 it is refetched. force bypasses the cache.
        if (!force && cached != null && (clock() - cached.fetchedAt) / HOUR_MS.toDouble() < refreshHours) return cached
        return try {
            val catsAction = if (kind == VodKind.MOVIES) "get_vod_categories" else "get_series_categories"
            val streamsAction = if (kind == VodKind.MOVIES) "get_vod_streams" else "get_series"
            // If either request throws, nothing is written, so the earlier cache files stay as
            // they were.
            val catsJson = fetch(creds, catsAction, timeoutMs, userAgent)
            val streamsJson = fetch(creds, streamsAction, timeoutMs, userAgent)
            val items = VodParser.items(streamsJson, kind, creds)
            val categories = VodParser.categories(catsJson, items)
            // The timestamp is taken only after both fetches and both parses succeed.
            val fetchedAt = clock()
            writeCache(kind, key, catsJson, streamsJson, fetchedAt)
            VodList(kind, categories, items, "xtream", fetchedAt)
        } catch (e: Exception) {
            val message = errorText(url, e)
            // With no cache the fallback list has fetchedAt 0 and no items.
            cached?.copy(error = message) ?: VodList(kind, emptyList(), emptyList(), "xtream", 0, error = message)
        }
    }

    /** Per-series detail. Needs an Xtream source. */
    fun seriesInfo(url: String, seriesId: String, timeoutMs: Int = 120_000, userAgent: String = ""): VodSeriesInfo {
        val creds = Xtream.fromUrl(url) ?: throw PlaylistException(NOT_XTREAM)
        // The series id is URL-encoded and passed as an extra query parameter.
        val json = fetch(creds, "get_series_info", timeoutMs, userAgent, "series_id=${Xtream.enc(seriesId)}")
        return VodParser.seriesInfo(json, creds)
    }

    /** Drop cached catalogue files for [kind]. */
    fun clear(kind: VodKind, key: String = "main") {
        listFile(kind, key).delete()
        catFile(kind, key).delete()
        metaFile(kind, key).delete()
    }

    // PlaylistException messages are shown unchanged, I/O errors are prefixed with the source
    // host, and other errors fall back to the exception class name when they carry no message.
    private fun errorText(url: String, e: Exception): String = when (e) {
        is PlaylistException -> e.message ?: UNKNOWN
        is IOException -> tr(
            "Couldn't load movies (${hostOf(url)}): ${e.message ?: UNKNOWN}",
            "Náði ekki í myndir (${hostOf(url)}): ${e.message ?: UNKNOWN}",
        )
        else -> tr(
            "Unexpected error: ${e.message ?: e.javaClass.simpleName}",
            "Óvænt villa: ${e.message ?: e.javaClass.simpleName}",
        )
    }

    private fun fetch(creds: XtreamCreds, action: String, timeoutMs: Int, userAgent: String, extra: String = ""): String {
        val url = creds.apiUrl(action, extra)
        // An empty userAgent is replaced by a fixed default.
        val bytes = transport.get(url, userAgent.ifEmpty { "VLC/3.0.20 LibVLC/3.0.20" }, timeoutMs)
        return String(bytes, Charsets.UTF_8)
    }

    private fun writeCache(kind: VodKind, key: String, categoriesJson: String, streamsJson: String, fetchedAt: Long) {
        vodDir.mkdirs()
        write(listFile(kind, key), streamsJson)
        write(catFile(kind, key), categoriesJson)
        // The meta file is written directly and last; if it is missing or unreadable, cached uses
        // the list file's modification time instead.
        metaFile(kind, key).writeText(fetchedAt.toString())
    }

    // Text goes to a sibling .tmp file first and is then renamed over the target; if that rename
    // fails, the target is deleted and the rename tried once more.
    private fun write(file: File, text: String) {
        val tmp = File(vodDir, "${file.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        /**
         * Declared with a getter, so tr runs on every access rather than once.
         */
        val NOT_XTREAM get() = tr("Series are only supported for Xtream subscriptions", "Þættir eru aðeins studdir fyrir Xtream-áskriftir")
        private val UNKNOWN get() = tr("unknown error", "óþekkt villa")
        /**
         * Milliseconds in one hour.
         */
        private const val HOUR_MS = 3_600_000L
    }
}
