package app.bradabex.sync

/** A follow request: what it names, who sent it and when. */
data class FollowRequest(
    val key: String,
    val name: String,
    val by: String,
    val at: Long,
    /** The chip label of the variant the sender plays; "" when none. */
    val variant: String = "",
)
