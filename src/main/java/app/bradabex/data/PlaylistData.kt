package app.bradabex.data

/**
 * Útkoma af því að hlaða albúmi: rásirnar, rás-flokkarnir, EPG-tengillinn,
 * hvenær lesið var og hvort það kom úr staðbundnu cache en ekki netinu.
 */
data class PlaylistData(
    val channels: List<Channel>,
    val groups: List<ChannelGroup>,
    val epgUrl: String,
    val fetchedAt: Long,
    val fromCache: Boolean = false,
)
