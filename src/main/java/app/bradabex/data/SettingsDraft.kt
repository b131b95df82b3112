package app.bradabex.data

/** Pending edits in the settings panel. */
data class SettingsDraft(
    val bufferSec: Int = 60,
    val growSlow: Boolean = true,
    val userAgent: String = "",
    val refreshHours: Int = 12,
    val epgOffsetMin: Int = 0,
    val mergeVariants: Boolean = true,
    val sortAZ: Boolean = true,
)
