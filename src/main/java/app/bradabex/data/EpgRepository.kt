/*
 * Fetches an XMLTV guide for a list of channels, parses it and keeps a per-key cache under an
 * "epg" folder: the raw XML, a ".meta" timestamp and a time-windowed snapshot. load first checks
 * freshness and serves the snapshot or reparses the cached XML. Otherwise it downloads to a temp
 * file, parses that, promotes it to the cache and writes a new snapshot. Every failure goes
 * through staleOrError, which returns older cached data with the error attached, or an empty
 * result. snapshot reads only what is stored, with no network and no freshness check.
 */
package app.bradabex.data

import app.bradabex.tr
import java.io.File
import java.io.IOException

class EpgRepository(
    private val dir: File,
    private val transport: PlaylistRepository.Transport = HttpTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val epgDir = File(dir, "epg")

    fun snapshot(
        url: String,
        channels: List<Channel>,
        key: String = "main",
        now: Long = clock(),
    ): EpgData? {
        if (url.isBlank() || channels.isEmpty()) return null
        val at = cachedAt(key)
        // A zero time means neither a meta stamp nor a raw file exists, so there is nothing to
        // snapshot.
        if (at <= 0L) return null
        return snapshotOf(key, channels, at, Snapshots.signature(channels), now)
    }

    fun load(
        url: String,
        channels: List<Channel>,
        key: String = "main",
        force: Boolean = false,
        refreshHours: Int = 12,
        timeoutMs: Int = 300000,
        userAgent: String = "",
        now: Long = clock(),
        onStep: (LoadStep) -> Unit = {},
    ): EpgData {
        if (url.isBlank()) return EpgData(emptyMap(), channels.map { null }, 0L, error = NO_URL)

        val wanted = ChannelMatcher.wanted(channels)
        val sig = Snapshots.signature(channels)
        val rawFile = cacheFile(key)
        val at = cachedAt(key)
        // Age is compared in fractional hours, so with refreshHours 12 a cache 11.5 h old is fresh
        // and one 12 h old is not; force or refreshHours 0 always skips this.
        val fresh = !force && at > 0L &&
            (now - at).toDouble() / HOUR_MS < refreshHours
        if (fresh) {
            val hit = snapshotOf(key, channels, at, sig, now)
                ?: parseFile(rawFile, channels, wanted, key, sig, now, at, true)
            if (hit != null) return hit
        }

        onStep(LoadStep.EPG_FETCH)
        epgDir.mkdirs()
        // Downloading to a temp file leaves the current cache untouched if the fetch or parse
        // fails.
        val tmp = File(epgDir, PlaylistRepository.safe(key) + ".xml.tmp")
        try {
            transport.getTo(url, userAgent.ifEmpty { "VLC/3.0.20 LibVLC/3.0.20" }, timeoutMs, tmp)
        } catch (e: PlaylistException) {
            tmp.delete()
            return staleOrError(key, channels, wanted, sig, now, e.message ?: NO_URL)
        } catch (e: IOException) {
            tmp.delete()
            return staleOrError(
                key, channels, wanted, sig, now,
                tr("Couldn't load EPG (${hostOf(url)}): ${e.message ?: tr("unknown error", "óþekkt villa")}",
                    "Náði ekki í dagskrá (${hostOf(url)}): ${e.message ?: tr("unknown error", "óþekkt villa")}"))
        } catch (e: OutOfMemoryError) {
            tmp.delete()
            return staleOrError(key, channels, wanted, sig, now, PlaylistRepository.OOM_MESSAGE)
        }

        onStep(LoadStep.EPG_PARSE)
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch below.
        val result = try {
            tmp.inputStream().use { input ->
                XmltvParser.parse(input, wanted.ids, wanted.names, wanted.loose, now)
            }
        } catch (e: Exception) {
            tmp.delete()
            return staleOrError(key, channels, wanted, sig, now,
                tr("Couldn't read the EPG: ${e.message ?: tr("unknown error", "óþekkt villa")}",
                    "Gat ekki lesið dagskránna: ${e.message ?: tr("unknown error", "óþekkt villa")}"))
        } catch (e: OutOfMemoryError) {
            tmp.delete()
            return staleOrError(key, channels, wanted, sig, now, PlaylistRepository.OOM_MESSAGE)
        }
        // An empty parse counts as a failure, so a guide lacking these channels never replaces
        // older useful data.
        if (result.programmes.isEmpty()) {
            tmp.delete()
            return staleOrError(key, channels, wanted, sig, now, EMPTY)
        }

        // clock() rather than now, so the stored stamp is the real finish time even when a caller
        // passed a different now.
        val written = clock()
        // A raw file over MAX_RAW_BYTES is never kept as the cache, and an older one goes too. The
        // snapshot written below is then the only copy left for later fallbacks.
        if (tmp.length() > MAX_RAW_BYTES) {
            tmp.delete()
            rawFile.delete()
        } else if (!tmp.renameTo(rawFile)) {
            rawFile.delete()
            if (!tmp.renameTo(rawFile)) { tmp.copyTo(rawFile, overwrite = true); tmp.delete() }
        }
        // A failed meta write is ignored; cachedAt then falls back to the raw file's modification
        // time.
        try { metaFile(key).writeText(written.toString()) } catch (_: IOException) {}

        val data = EpgData(result.programmes,
            ChannelMatcher.buildChanMap(channels, result), written)
        // Snapshot covers 6 hours back and 48 hours ahead of now
        Snapshots.writeEpg(snapFile(key), Snapshots.Epg(
            written, now - XmltvParser.PAST_MS,
            now + XmltvParser.FUTURE_MS, sig,
            result.programmes, result.nameToId, result.nameToIdLoose))
        return data
    }

    fun cacheFile(key: String) = File(epgDir, PlaylistRepository.safe(key) + ".xml")

    fun clear(key: String = "main") {
        cacheFile(key).delete()
        metaFile(key).delete()
        snapFile(key).delete()
        // The temp file is removed too, in case an earlier load left it behind.
        File(epgDir, PlaylistRepository.safe(key) + ".xml.tmp").delete()
    }

    private fun metaFile(key: String) = File(epgDir, PlaylistRepository.safe(key) + ".meta")
    private fun snapFile(key: String) = File(epgDir, PlaylistRepository.safe(key) + ".snap")

    // Returns the positive meta stamp if readable, else the raw file's mtime, else 0, which
    // callers read as no cache.
    private fun cachedAt(key: String): Long {
        try {
            val t = metaFile(key).readText().trim().toLong()
            if (t > 0L) return t
        } catch (_: Exception) {}
        val f = cacheFile(key)
        return if (f.isFile) f.lastModified() else 0L
    }

    private fun snapshotOf(
        key: String, channels: List<Channel>, at: Long, sig: Long, now: Long,
    ): EpgData? {
        if (at <= 0L) return null
        val snap = Snapshots.readEpg(snapFile(key), at, sig, now) ?: return null
        val result = XmltvResult(snap.programmes, snap.nameToId, snap.nameToIdLoose)
        return EpgData(snap.programmes,
            ChannelMatcher.buildChanMap(channels, result), at, true)
    }

    // Returns null for a missing file, read error, out-of-memory or empty parse; on success the
    // snapshot is rebuilt around now but keeps the cache time at.
    private fun parseFile(
        file: File, channels: List<Channel>, wanted: ChannelMatcher.Wanted,
        key: String, sig: Long, now: Long, at: Long, fromCache: Boolean,
    ): EpgData? {
        if (!file.isFile) return null
        val result = try {
            file.inputStream().use { input ->
                XmltvParser.parse(input, wanted.ids, wanted.names, wanted.loose, now)
            }
        } catch (_: IOException) { return null } catch (_: OutOfMemoryError) { return null }
        if (result.programmes.isEmpty()) return null
        Snapshots.writeEpg(snapFile(key), Snapshots.Epg(
            at, now - XmltvParser.PAST_MS,
            now + XmltvParser.FUTURE_MS, sig,
            result.programmes, result.nameToId, result.nameToIdLoose))
        return EpgData(result.programmes,
            ChannelMatcher.buildChanMap(channels, result), at, fromCache)
    }

    // Falls back to the same snapshot-then-reparse order as the fresh path, but regardless of age.
    private fun staleOrError(
        key: String, channels: List<Channel>, wanted: ChannelMatcher.Wanted,
        sig: Long, now: Long, error: String,
    ): EpgData {
        val at = cachedAt(key)
        if (at > 0L) {
            val data = snapshotOf(key, channels, at, sig, now)
                ?: parseFile(cacheFile(key), channels, wanted, key, sig, now, at, true)
            // The stale data is kept and the error attached, so callers can show both.
            if (data != null) return data.copy(error = error)
        }
        return EpgData(emptyMap(), channels.map { null }, 0L, error = error)
    }

    companion object {
        private const val HOUR_MS = 3600000L
        /**
         * 64 MiB, that is 67,108,864 bytes.
         */
        private const val MAX_RAW_BYTES = 64L * 1024 * 1024
        /**
         * Getters, so the text is built on each access rather than once.
         */
        val NO_URL get() = tr("No EPG link in the playlist", "Enginn dagskrárhlekkur í listanum")
        val EMPTY get() = tr("The EPG had nothing for these channels", "Dagskráin innihélt ekkert fyrir þessar rásir")
    }
}
