package app.bradabex.data

/**
 * Ein dagskrárfærsla.
 */
data class Programme(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String,
)
