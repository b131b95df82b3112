/*
 * Performs one blocking HTTP exchange for a PairingClient request: it parses the URL, applies the
 * method, timeouts and headers, writes any body, then returns the status code with the reply
 * decoded as UTF-8 text.
 */
package app.bradabex.pairing

import app.bradabex.tr
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Talks HTTP via HttpURLConnection. Only http:// and https:// links are
 *  accepted; error bodies are read too, so callers can see the server's reply. */
class HttpTransport : PairingClient.Transport {

    @Throws(IOException::class)
    override fun request(req: PairingClient.Request): PairingClient.Response {
        val conn = try {
            URI(req.url).toURL()
        } catch (e: Exception) {
            // Malformed or non-absolute links fail in URI or toURL; wrapping them keeps
            // IOException the only failure type.
            throw IOException(tr("invalid link", "ógild slóð"), e)
        }.openConnection() as? HttpURLConnection
            ?: throw IOException(tr("only http:// and https:// can be used",
                "aðeins er hægt að nota http:// og https://"))
        try {
            conn.requestMethod = req.method
            conn.connectTimeout = req.timeoutMs
            conn.readTimeout = req.timeoutMs
            conn.instanceFollowRedirects = true
            conn.useCaches = false
            for ((k, v) in req.headers) conn.setRequestProperty(k, v)

            val body = req.body
            if (body != null) {
                conn.doOutput = true
                // The exact length is declared up front, so the body is streamed rather than
                // buffered.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            } else if (req.method != "GET") {
                conn.doOutput = true
                // Non-GET requests without a body still declare a length of zero.
                conn.setFixedLengthStreamingMode(0)
            }

            val code = conn.responseCode
            // errorStream may be null when the server sent no body, and the reply text then
            // becomes empty instead of failing.
            val stream = if (code in 200..299) conn.inputStream else
                runCatching { conn.errorStream }.getOrNull()
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return PairingClient.Response(code, text)
        } finally {
            // Runs even when a timeout or write throws, releasing the connection.
            conn.disconnect()
        }
    }
}
