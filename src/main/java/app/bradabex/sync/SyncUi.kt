/*
 * Holds the sync state the UI displays; every field has a default, and an empty room counts as not
 * joined.
 */
package app.bradabex.sync

data class SyncUi(
    val room: String = "",
    val connected: Boolean = false,
    val auto: Boolean = true,
    val peers: List<PeerView> = emptyList(),
    val lastAction: String = "",
    val nickname: String = "",
    val channelName: String = "",
    val bankBy: String = ""
) {
    val joined: Boolean get() = room.isNotEmpty()
}
