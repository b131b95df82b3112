package app.bradabex.data

/**
 * One catalogue as loaded: where it came from ([source] "xtream" or "m3u"), when it was fetched,
 * whether it is a cached copy ([offline]), and the error of a failed refresh shown beside it.
 */
data class VodList(
    val kind: VodKind,
    val categories: List<VodCategory>,
    val items: List<VodItem>,
    val source: String,
    val fetchedAt: Long = 0L,
    val offline: Boolean = false,
    val error: String? = null,
)
