package app.bradabex.data

import app.bradabex.tr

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
