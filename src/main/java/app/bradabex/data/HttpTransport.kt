package app.bradabex.data

import app.bradabex.tr
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * HTTP(S) transport: bodies are spooled into memory or into a file, and file: links are
 * read straight from disk. A subclass can override [open] to supply its own connections;
 * redirect and timeout handling stay in one place.
 */
open class HttpTransport : PlaylistRepository.Transport {

    override fun get(url: String, userAgent: String, timeoutMs: Int): ByteArray {
        // file:// -> read via the filesystem, no network (and no redirects to chase).
        if (url.startsWith("file:", ignoreCase = true)) {
            val file = localFile(url)
            return try {
                file.readBytes()
            } catch (e: IOException) {
                throw PlaylistException(tr(
                    "Couldn't read the file: ${e.message ?: file.name}",
                    "Gat ekki lesið skrána: ${e.message ?: file.name}"
                ))
            }
        }
        // Spool the body into a buffer that grows as it is read.
        val out = java.io.ByteArrayOutputStream()
        // A large body can run the device out of memory while it's being spooled; turn that
        // into a readable message.
        try {
            stream(url, userAgent, timeoutMs) { it.copyTo(out, CHUNK) }
        } catch (e: OutOfMemoryError) {
            // The partly filled buffer is dropped along with the error.
            throw PlaylistException(PlaylistRepository.OOM_MESSAGE)
        }
        return out.toByteArray()
    }

    override fun getTo(url: String, userAgent: String, timeoutMs: Int, out: File) {
        // Spool the full body to disk instead of memory. Any failure deletes `out`, so a
        // partial file never survives a failed attempt.
        if (url.startsWith("file:", ignoreCase = true)) {
            val file = localFile(url)
            try {
                java.io.FileInputStream(file).use { input ->
                    java.io.FileOutputStream(out).use { input.copyTo(it, CHUNK) }
                }
            } catch (e: IOException) {
                out.delete()
                throw PlaylistException(tr(
                    "Couldn't read the file: ${e.message ?: file.name}",
                    "Gat ekki lesið skrána: ${e.message ?: file.name}"
                ))
            }
            return
        }
        try {
            java.io.FileOutputStream(out).use { output ->
                stream(url, userAgent, timeoutMs) { it.copyTo(output, CHUNK) }
            }
        } catch (e: PlaylistException) {
            // This is rethrown as is, so its message is not replaced by the "Couldn't reach" text
            // below.
            out.delete()
            throw e
        } catch (e: IOException) {
            out.delete()
            throw PlaylistException(tr(
                "Couldn't reach ${hostOf(url)}: ${e.message ?: tr("unknown error", "óþekkt villa")}",
                "Náði ekki í ${hostOf(url)}: ${e.message ?: tr("unknown error", "óþekkt villa")}"
            ))
        } catch (e: OutOfMemoryError) {
            out.delete()
            throw PlaylistException(PlaylistRepository.OOM_MESSAGE)
        }
    }

    private fun localFile(url: String): File {
        val file = try {
            // Any URI that cannot be turned into a local file, for example one with a host part,
            // ends up as "not valid".
            File(URI(url))
        } catch (e: Exception) {
            throw PlaylistException(tr("The link is not valid", "Slóðin er ekki gild"))
        }
        // isFile is false for directories as well as for missing paths.
        if (!file.isFile) {
            throw PlaylistException(tr(
                "File not found: ${file.name}",
                "Skráin fannst ekki: ${file.name}"
            ))
        }
        return file
    }

    /** One connection for [url]; only http:// and https:// links are accepted. */
    internal open fun open(url: String): HttpURLConnection {
        val link = try {
            URI(url).toURL()
        } catch (e: Exception) {
            throw PlaylistException(tr("The link is not valid", "Slóðin er ekki gild"))
        }
        // as? yields null for schemes other than http and https, which turns them into the message
        // below.
        return link.openConnection() as? HttpURLConnection
            ?: throw PlaylistException(tr(
                "Only http:// and https:// links can be loaded",
                "Aðeins er hægt að sækja http:// og https:// slóðir"
            ))
    }

    /** Follow up to [MAX_REDIRECTS] redirects, then stream the final 2xx body into [sink].
     *
     * The whole thing — every redirect hop included — shares one wall-clock deadline
     * ([timeoutMs]), enforced two ways: each connection gets the *remaining* slice as its
     * connect/read timeout, and a watchdog disconnects the current connection the moment
     * the deadline passes.
     */
    private fun stream(url: String, userAgent: String, timeoutMs: Int, sink: (InputStream) -> Unit) {
        // One deadline covers every redirect hop and the body read, so a 10000 ms timeout is the
        // total budget, not a per-hop one.
        val deadline = System.currentTimeMillis() + timeoutMs
        val timedOut = AtomicBoolean(false)
        val current = AtomicReference<HttpURLConnection?>(null)
        val watchdog = Thread {
            try {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining > 0) Thread.sleep(remaining)
                timedOut.set(true)
                // Between hops `current` is null and nothing is disconnected; the loop's own
                // remaining-time check then throws instead.
                try { current.get()?.disconnect() } catch (_: Exception) {}
            } catch (_: InterruptedException) {
                // finally{} interrupted us on a fast response — the deadline never fired.
            }
        }
        // As a daemon, a watchdog still sleeping never keeps the process alive.
        watchdog.isDaemon = true
        watchdog.start()
        try {
            var location = url
            var redirects = 0
            while (true) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) throw PlaylistException(timeoutText(timeoutMs))
                // redirects followed by hand so every hop keeps the User-Agent and a timeout.
                val c = open(location)
                current.set(c)
                try {
                    // Each hop gets only what is left: with 10000 ms and 3000 ms spent on a
                    // redirect, the next hop gets 7000 ms. The value never exceeds timeoutMs, so
                    // toInt() cannot overflow.
                    c.connectTimeout = remaining.toInt() // remaining > 0, so a real value, never 0 ("no timeout")
                    c.readTimeout = remaining.toInt()
                    // Redirects are turned off so 3xx codes reach the loop above instead of being
                    // followed without our headers.
                    c.instanceFollowRedirects = false
                    c.setRequestProperty("User-Agent", userAgent)
                    c.setRequestProperty("Accept", "*/*")
                    // Reading responseCode sends the request, so both timeouts and the headers
                    // must be set before this line.
                    val code = c.responseCode
                    if (code in REDIRECT_CODES) {
                        val next = c.getHeaderField("Location")
                            ?: throw PlaylistException(tr(
                                "HTTP $code from ${hostOf(location)} without a redirect",
                                "HTTP $code frá ${hostOf(location)} án tilvísunar"
                            ))
                        // Five redirects are followed; the sixth redirect response throws, so at
                        // most six requests are made.
                        if (++redirects > MAX_REDIRECTS) {
                            throw PlaylistException(tr(
                                "Too many redirects (over ${MAX_REDIRECTS}) from ${hostOf(url)}",
                                "Of margar tilvísanir (yfir ${MAX_REDIRECTS}) frá ${hostOf(url)}"
                            ))
                        }
                        location = resolveRedirect(location, next) // a relative Location joins to the hop
                        continue
                    }
                    if (code !in 200..299) {
                        throw PlaylistException(tr(
                            "HTTP $code from ${hostOf(location)}",
                            "HTTP $code frá ${hostOf(location)}"
                        ))
                    }
                    // The sink runs while `c` is still in `current`, so the watchdog can also cut
                    // off a body that trickles in past the deadline.
                    c.inputStream.use(sink)
                    return
                } finally {
                    // Every hop, successful or not, releases its connection.
                    current.set(null)
                    c.disconnect()
                }
            }
        } catch (e: IOException) {
            // The watchdog's disconnect() tears down whatever read call was in flight — surface
            // that as the friendly timeout message, not a raw "Socket closed".
            if (timedOut.get()) throw PlaylistException(timeoutText(timeoutMs))
            throw e
        } finally {
            // This ends the sleep on a fast response. If the watchdog has already fired, the
            // interrupt has no effect.
            watchdog.interrupt()
        }
    }

    private companion object {
        /** Read chunk for spooling response bodies into memory (and into the download file). */
        const val CHUNK = 64 * 1024

        /** How many redirects [stream] follows before giving up. */
        const val MAX_REDIRECTS = 5
        /** Redirect statuses followed by hand so every hop keeps our User-Agent and timeout. */
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
