package app.bradabex.ui

import app.bradabex.data.VodKind
import app.bradabex.data.VodList

/** Where the VOD browser stands for a given kind. */
data class VodState(
    val kind: VodKind = VodKind.MOVIES,
    val loading: Boolean = false,
    val list: VodList? = null,
    val error: String? = null,
)
