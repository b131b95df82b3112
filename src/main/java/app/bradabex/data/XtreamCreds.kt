/*
 * Builds Xtream endpoint URLs from a server and credentials. The server is normalized once with
 * Xtream.cleanServer. The username and password go through Xtream.enc on every access and are
 * placed into query strings or path segments.
 */
package app.bradabex.data

/** Resolved Xtream credentials + URL builders. */
data class XtreamCreds(val server: String, val username: String, val password: String) {
    private val base = Xtream.cleanServer(server)
    private val u get() = Xtream.enc(username)
    private val p get() = Xtream.enc(password)

    val liveEpgUrl: String get() = "$base/xmltv.php?username=$u&password=$p"

    fun apiUrl(action: String = "", extra: String = ""): String {
        val sb = StringBuilder("$base/player_api.php?username=$u&password=$p")
        if (action.isNotEmpty()) sb.append("&action=").append(action)
        // An empty action or extra adds nothing, and extra is appended as given after '&'.
        if (extra.isNotEmpty()) sb.append('&').append(extra)
        return sb.toString()
    }

    /**
     * An empty ext falls back to mp4, so movieUrl("42") ends in /42.mp4.
     */
    fun movieUrl(id: String, ext: String = ""): String =
        "$base/movie/$u/$p/$id.${ext.ifEmpty { "mp4" }}"

    fun seriesUrl(id: String, ext: String = ""): String =
        "$base/series/$u/$p/$id.${ext.ifEmpty { "mp4" }}"
}
