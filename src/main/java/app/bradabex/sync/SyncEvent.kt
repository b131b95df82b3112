package app.bradabex.sync

/** What the sync layer tells the player to do. */
sealed interface SyncEvent {
    /** Follow a peer's channel [key] and [variant] chip; [by] = who sent it, [at] = when. */
    data class FollowChannel(val key: String, val name: String, val by: String, val at: Long, val variant: String = "") : SyncEvent

    /** A peer's bookmark, sent [by] a peer and valid [until]. */
    data class PeerBank(val sec: Int, val mark: Int, val by: String, val until: Long) : SyncEvent
}
