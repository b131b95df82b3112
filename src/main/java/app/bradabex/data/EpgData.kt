/*
 * Bundles guide programmes by channel id, a per-channel id map, fetch time and error status.
 */
package app.bradabex.data

data class EpgData(
    val programmes: Map<String, List<Programme>>,
    val chanMap: List<String?>,
    val fetchedAt: Long,
    val fromCache: Boolean = false,
    val error: String? = null,
)
