package app.bradabex.ui

import app.bradabex.data.Channel
import app.bradabex.data.ChannelGroup
import app.bradabex.data.HomeModel
import app.bradabex.data.Playlist

/**
 * The defaults form the empty, idle state that load() sets when no playlist is configured.
 */
data class HomeState(
    val loading: Boolean = false,
    val playlist: Playlist? = null,
    /** The groups shown, in the user's order, without the hidden ones. */
    val groups: List<ChannelGroup> = emptyList(),
    val rows: List<HomeModel.RowView> = emptyList(),
    /** The playlist's channels, which the rows' variant indices point into. */
    val channels: List<Channel> = emptyList(),
    /** Every group, hidden ones too. */
    val allGroups: List<ChannelGroup> = emptyList(),
    val hidden: Set<String> = emptySet(),
    val channelCount: Int = 0,
    val fetchedAt: Long = 0L,
    val error: String? = null,
    /** Non-fatal notice shown alongside the data. */
    val notice: String? = null,
)
