/*
 * Holds one playlist entry: its stream URL, guide identifiers, grouping, catch-up settings and
 * kind, with empty strings marking absent optional values.
 */
package app.bradabex.data

data class Channel(
    val name: String,
    val url: String,
    val tvgId: String = "",
    val tvgName: String = "",
    val logo: String = "",
    val group: String = "",
    val kind: Kind = Kind.LIVE,
    val catchup: String = "",
    val catchupDays: String = "",
    // Per-channel User-Agent override; "" = none.
    val userAgent: String = ""
) {
    enum class Kind { LIVE, MOVIE, SERIES }
}
