package app.bradabex.data

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.Locale

/** Xtream Codes ⇄ M3U helpers. */
object Xtream {
    private val API_PATH_RE = Regex("""/(get|player_api)\.php$""", RegexOption.IGNORE_CASE)
    private val TAIL_RE = Regex("""/(player_api\.php|get\.php).*$""", RegexOption.IGNORE_CASE)
    private val SCHEME_RE = Regex("""^https?://""", RegexOption.IGNORE_CASE)

    /** Split a pasted `…/get.php?username=U&password=P` M3U URL into Xtream creds, or null. */
    fun fromUrl(url: String): XtreamCreds? {
        // A string that is not a valid URI yields null.
        val u = try { URI(url.trim()) } catch (_: Exception) { return null }
        val path = u.path ?: ""
        if (!API_PATH_RE.containsMatchIn(path)) return null
        // The raw query is used so that encoded '&' or '=' inside a password survive the split and
        // are decoded per value.
        val p = query(u.rawQuery ?: "")
        val username = (p["username"] ?: "").trim()
        val password = (p["password"] ?: "").trim()
        if (username.isEmpty() || password.isEmpty()) return null
        val host = u.host ?: return null
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: "http"
        // URI.port is -1 when absent, so no port suffix is added.
        val port = if (u.port > 0) ":${u.port}" else ""
        // Any path prefix is kept: "/xc/get.php" gives base "/xc".
        val base = path.replace(API_PATH_RE, "")
        return XtreamCreds("$scheme://$host$port$base", username, password)
    }

    /** Normalise a server base URL: add scheme, strip trailing `/`, drop `/player_api.php|get.php…`. */
    fun cleanServer(server: String): String {
        var s = server.trim()
        if (!s.contains(SCHEME_RE)) s = "http://$s"
        return s.replace(Regex("""/+$"""), "").replace(TAIL_RE, "")
    }

    /** Percent-encode as UTF-8, with space as %20 rather than `+`. */
    internal fun enc(s: String): String =
        try {
            // URLEncoder does form encoding, with space as '+'. A literal '+' is already "%2B", so
            // only spaces change.
            URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        } catch (_: Exception) {
            s
        }

    /** Parse a raw query string (no `?`) into a map. Each pair is split at the first `=` only. */
    internal fun query(raw: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        raw.split('&')
            .filter { it.isNotEmpty() }
            .forEach { pair ->
                val k = pair.substringBefore('=')
                // A pair without '=' maps to "". "a=b=c" gives key "a" and value "b=c". For
                // repeated keys the last one wins.
                val v = pair.substringAfter('=', "")
                out[dec(k)] = dec(v)
            }
        return out
    }

    private fun dec(s: String): String =
        try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }
}
