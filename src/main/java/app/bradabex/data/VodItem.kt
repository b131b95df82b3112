package app.bradabex.data

/**
 * A movie, a series, or (from a plain M3U) an episode. [url] plays it; a series from an Xtream
 * catalogue has none and opens its seasons instead.
 */
data class VodItem(
    val id: String,
    val name: String,
    val categoryId: String = "",
    val poster: String = "",
    val rating: String = "",
    val year: String = "",
    val added: Long = 0L,
    val url: String = "",
    val directPlayable: Boolean = false,
)
