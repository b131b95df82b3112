// Stand-in for an IPTV provider, a server that can't be had here: a small HTTP server that reads
// catalogue.txt (beside this file) and computes every answer from it and the request: the M3U
// playlist (get.php), the XMLTV guide laid out around the current time (xmltv.php), the Xtream
// API actions the app calls (player_api.php), and the streams as MPEG-TS it makes (MpegTs.kt).
// A wrong username or password gets HTTP 401.
//
// Run: mvn -q compile exec:java -Dexec.mainClass=provider.ProviderServerKt -Dexec.args="8080 stubs/provider/catalogue.txt"
// Tests: ProviderServer.start() on a free port of 127.0.0.1, then stop().
package provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import httpstub.json
import httpstub.query
import httpstub.send
import httpstub.startServer
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * Requests are routed by path in handle, and each route first passes authed, which checks the
 * username and password against the catalogue's accounts, which are read once at start. Playlist
 * and guide links are built from the request's Host header, so they point back at whatever address
 * the client used. A movie or episode file is made on its first request and kept in vodFiles,
 * which all request threads share, and then later requests, including ranged ones, are served from
 * it. A live stream loops with no end until a write throws an IOException, which handle's catch
 * absorbs.
 */
class ProviderServer private constructor(private val catalogue: Catalogue, listenPort: Int) {
    private val vodFiles = ConcurrentHashMap<String, ByteArray>()
    private val server: HttpServer = startServer(listenPort, "provider") { handle(it) }
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The M3U link of the catalogue's first account, as a subscriber pastes it. */
    fun m3uUrl(): String = catalogue.accounts.first().let { (u, p) ->
        "$url/get.php?username=${enc(u)}&password=${enc(p)}&type=m3u_plus"
    }

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.rawPath
            val q = query(x.requestURI.rawQuery)
            val base = "http://" + (x.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
            when {
                path == "/get.php" -> authed(x, q["username"], q["password"]) { u, p ->
                    send(x, 200, "audio/x-mpegurl", m3u(base, u, p))
                }
                path == "/xmltv.php" -> authed(x, q["username"], q["password"]) { _, _ ->
                    send(x, 200, "application/xml", xmltv(System.currentTimeMillis()))
                }
                path == "/player_api.php" -> authed(x, q["username"], q["password"]) { _, _ ->
                    send(x, 200, "application/json", json(api(q["action"].orEmpty(), q["series_id"].orEmpty())))
                }
                else -> {
                    // /live|movie|series/USER/PASS/ID.EXT
                    val parts = path.trim('/').split('/')
                    if (parts.size != 4) return send(x, 404, "text/plain", "not found")
                    val (kind, u, p, file) = parts.map { URLDecoder.decode(it, "UTF-8") }
                    authed(x, u, p) { _, _ -> stream(x, kind, file.substringBefore('.')) }
                }
            }
        } catch (_: IOException) {
            // The client went away.
        }
    }

    private fun authed(x: HttpExchange, user: String?, pass: String?, then: (String, String) -> Unit) {
        if (catalogue.accounts.any { it.first == user && it.second == pass }) then(user!!, pass!!)
        else send(x, 401, "text/plain", "wrong username or password")
    }

    private fun m3u(base: String, u: String, p: String): String = buildString {
        val creds = "${enc(u)}/${enc(p)}"
        append("#EXTM3U url-tvg=\"$base/xmltv.php?username=${enc(u)}&password=${enc(p)}\"\n")
        fun entry(tvgId: String, name: String, group: String, link: String) {
            append("#EXTINF:-1 tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"\" group-title=\"$group\",$name\n$link\n")
        }
        for (c in catalogue.live) entry(c.tvgId, c.name, c.group, "$base/live/$creds/${c.id}.ts")
        for (m in catalogue.movies) entry("", m.name, m.categoryName, "$base/movie/$creds/${m.id}.${m.ext}")
        for (e in catalogue.episodes) {
            val s = catalogue.series.first { it.id == e.seriesId }
            val name = "%s S%02d E%02d".format(s.name, e.season, e.episode)
            entry("", name, s.categoryName, "$base/series/$creds/${e.id}.${e.ext}")
        }
    }

    /** Half-hour programmes from six hours before [now] to a day after, titles in turn. */
    private fun xmltv(now: Long): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"provider stand-in\">\n")
        val channels = catalogue.live.distinctBy { it.tvgId }
        for (c in channels) append("  <channel id=\"${xml(c.tvgId)}\"><display-name>${xml(c.name)}</display-name></channel>\n")
        val first = (now - 6 * HOUR) / SLOT * SLOT
        for (c in channels) {
            var t = first
            while (t < now + 24 * HOUR) {
                val title = c.titles[((t / SLOT) % c.titles.size).toInt()]
                append("  <programme start=\"${XMLTV_TIME.format(Instant.ofEpochMilli(t))}\" ")
                append("stop=\"${XMLTV_TIME.format(Instant.ofEpochMilli(t + SLOT))}\" channel=\"${xml(c.tvgId)}\">")
                append("<title>${xml(title)}</title><desc>${xml("$title – ${c.name}")}</desc></programme>\n")
                t += SLOT
            }
        }
        append("</tv>\n")
    }

    private fun api(action: String, seriesId: String): Any = when (action) {
        "get_vod_categories" -> categories(catalogue.movies.map { it.categoryId to it.categoryName })
        "get_series_categories" -> categories(catalogue.series.map { it.categoryId to it.categoryName })
        "get_vod_streams" -> catalogue.movies.mapIndexed { i, m ->
            mapOf(
                "num" to i + 1, "name" to m.name, "stream_type" to "movie", "stream_id" to m.id.toLong(),
                "stream_icon" to "", "rating" to m.rating, "rating_5based" to m.rating.toDouble() / 2,
                "added" to "1700000000", "category_id" to m.categoryId, "container_extension" to m.ext,
                "year" to m.year,
            )
        }
        "get_series" -> catalogue.series.mapIndexed { i, s ->
            mapOf(
                "num" to i + 1, "name" to s.name, "series_id" to s.id.toLong(), "cover" to "",
                "plot" to "", "releaseDate" to "${s.year}-01-01", "rating" to s.rating,
                "rating_5based" to s.rating.toDouble() / 2, "last_modified" to "1700000000",
                "category_id" to s.categoryId,
            )
        }
        "get_series_info" -> {
            val s = catalogue.series.firstOrNull { it.id == seriesId }
            val episodes = catalogue.episodes.filter { it.seriesId == seriesId }
            mapOf(
                "seasons" to episodes.map { it.season }.distinct().map { mapOf("season_number" to it) },
                "info" to (s?.let { mapOf("name" to it.name, "cover" to "", "plot" to "", "releaseDate" to "${it.year}-01-01") } ?: emptyMap()),
                "episodes" to episodes.groupBy { it.season.toString() }.mapValues { (_, list) ->
                    list.map { e ->
                        mapOf(
                            "id" to e.id, "episode_num" to e.episode, "title" to e.title, "container_extension" to e.ext,
                            "season" to e.season,
                            "info" to mapOf("plot" to "", "duration" to "%02d:%02d:%02d".format(e.seconds / 3600, e.seconds / 60 % 60, e.seconds % 60), "movie_image" to ""),
                        )
                    }
                },
            )
        }
        else -> emptyList<Any>()
    }

    private fun categories(pairs: List<Pair<String, String>>) =
        pairs.distinct().map { (id, name) -> mapOf("category_id" to id, "category_name" to name, "parent_id" to 0) }

    private fun stream(x: HttpExchange, kind: String, id: String) {
        when (kind) {
            "live" -> if (catalogue.live.any { it.id == id }) live(x) else send(x, 404, "text/plain", "no such stream")
            "movie", "series" -> {
                val seconds = if (kind == "movie") catalogue.movies.firstOrNull { it.id == id }?.seconds
                    else catalogue.episodes.firstOrNull { it.id == id }?.seconds
                if (seconds == null) return send(x, 404, "text/plain", "no such stream")
                vod(x, vodFiles.getOrPut("$kind/$id") { vodFile(seconds) })
            }
            else -> send(x, 404, "text/plain", "not found")
        }
    }

    /** A live stream: a few seconds' burst behind the wall clock, then one chunk per chunk's time. */
    private fun live(x: HttpExchange) {
        val start = System.currentTimeMillis() - LIVE_BURST_MS
        val ts = MpegTs(start * 90)
        x.responseHeaders.add("Content-Type", "video/mp2t")
        x.sendResponseHeaders(200, 0)
        val out = x.responseBody
        var n = 0L
        while (true) {
            val due = start + n * MpegTs.CHUNK_MS
            val wait = due - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            out.write(ts.chunk(tables = n % 5 == 0L))
            out.flush()
            n++
        }
    }

    private fun vodFile(seconds: Int): ByteArray {
        val ts = MpegTs(90_000)
        val out = java.io.ByteArrayOutputStream()
        val chunks = seconds * 1000 / MpegTs.CHUNK_MS
        for (n in 0 until chunks) out.write(ts.chunk(tables = n % 5 == 0L))
        return out.toByteArray()
    }

    /** The whole file, or the part a `Range: bytes=A-` or `bytes=A-B` asks for. */
    private fun vod(x: HttpExchange, file: ByteArray) {
        x.responseHeaders.add("Content-Type", "video/mp2t")
        x.responseHeaders.add("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").find(x.requestHeaders.getFirst("Range").orEmpty())
        var from = 0
        var to = file.size - 1
        if (range != null) {
            from = range.groupValues[1].toInt()
            range.groupValues[2].toIntOrNull()?.let { to = minOf(it, to) }
            if (from > to) {
                x.responseHeaders.add("Content-Range", "bytes */${file.size}")
                return x.sendResponseHeaders(416, -1)
            }
            x.responseHeaders.add("Content-Range", "bytes $from-$to/${file.size}")
        }
        x.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
        x.responseBody.write(file, from, to - from + 1)
    }

    companion object {
        private const val HOUR = 3_600_000L
        private const val SLOT = HOUR / 2
        private const val LIVE_BURST_MS = 6_000L
        private val XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC)

        /** Starts the stand-in on [port] of 127.0.0.1 (0 = a free one). */
        fun start(catalogue: File = File("stubs/provider/catalogue.txt"), port: Int = 0): ProviderServer =
            ProviderServer(Catalogue.read(catalogue), port)

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}

/** catalogue.txt: one entry a line, fields split by |, lines starting with # are comments. */
internal class Catalogue(
    val accounts: List<Pair<String, String>>,
    val live: List<Live>,
    val movies: List<Movie>,
    val series: List<Series>,
    val episodes: List<Episode>,
) {
    class Live(val id: String, val name: String, val group: String, val tvgId: String, val titles: List<String>)
    class Movie(val id: String, val name: String, val categoryId: String, val categoryName: String, val year: String,
                val rating: String, val ext: String, val seconds: Int)
    class Series(val id: String, val name: String, val categoryId: String, val categoryName: String, val year: String, val rating: String)
    class Episode(val id: String, val seriesId: String, val season: Int, val episode: Int, val title: String, val ext: String, val seconds: Int)

    companion object {
        fun read(file: File): Catalogue {
            val rows = file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { it.split('|') }
            fun of(kind: String) = rows.filter { it[0] == kind }
            return Catalogue(
                of("account").map { it[1] to it[2] },
                of("live").map { Live(it[1], it[2], it[3], it[4], it[5].split(';')) },
                of("movie").map { Movie(it[1], it[2], it[3], it[4], it[5], it[6], it[7], it[8].toInt()) },
                of("series").map { Series(it[1], it[2], it[3], it[4], it[5], it[6]) },
                of("episode").map { Episode(it[1], it[2], it[3].toInt(), it[4].toInt(), it[5], it[6], it[7].toInt()) },
            )
        }
    }
}

fun main(args: Array<String>) {
    val server = ProviderServer.start(File(args.getOrElse(1) { "stubs/provider/catalogue.txt" }), args.getOrElse(0) { "8080" }.toInt())
    println("IPTV provider stand-in on ${server.url}; playlist: ${server.m3uUrl()}")
    Thread.currentThread().join()
}
