package app.bradabex.sync

/** A follow request: what it names, who sent it and when. */
data class FollowRequest(
    val key: String,
    val name: String,
    val by: String,
    val at: Long,
)
