/*
 * Immutable episode record: id, title and num are required, while the remaining text fields
 * default to empty strings.
 */
package app.bradabex.data

data class VodEpisode(
    val id: String,
    val title: String,
    val num: Int,
    val plot: String = "",
    val duration: String = "",
    val poster: String = "",
    val url: String = ""
)
