package app.bradabex.pairing

/** An open pairing session: the site's [id] for polling, the [code] the TV shows, and when it runs out. */
data class PairSession(val id: String, val code: String, val expiresAt: Long) {
    fun isExpired(now: Long): Boolean = now >= expiresAt
}
