package app.bradabex.pairing

enum class PairStatus { STARTING, WAITING, APPLYING, DONE, ERROR }

/** What the pairing screen shows: the code and its expiry, the status, a note, and the channels installed. */
data class PairState(
    val code: String = "",
    val expiresAt: Long = 0L,
    val status: PairStatus = PairStatus.STARTING,
    val message: String? = null,
    val installedCount: Int = 0,
)
