package app.bradabex.pairing

/** How installing a payload went: the number of [channels] loaded, or the [error]. */
data class InstallResult(val channels: Int = 0, val error: String? = null) {
    val ok: Boolean get() = error == null
}
