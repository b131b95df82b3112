package app.bradabex.pairing

/** What someone sent for this TV on the pairing site: a playlist link, or an Xtream account. */
sealed interface PairPayload {
    data class Link(val name: String, val url: String, val epgUrl: String) : PairPayload
    data class XtreamAccount(
        val name: String,
        val server: String,
        val username: String,
        val password: String,
        val epgUrl: String,
    ) : PairPayload
}
