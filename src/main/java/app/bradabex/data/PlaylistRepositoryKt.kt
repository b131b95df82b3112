@file:JvmName("PlaylistRepositoryKt")

package app.bradabex.data

import java.net.URI

/** Hýsill slóðarinnar, eða slóðin sjálf ef hann finnst ekki. */
fun hostOf(url: String): String = try {
    // host is null for URIs without an authority, and a syntax error is caught below.
    URI(url).host ?: url
} catch (e: Exception) {
    url
}
