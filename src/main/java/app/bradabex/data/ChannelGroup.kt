package app.bradabex.data

// A channel group name with the number of channels in it.
data class ChannelGroup(val name: String, val count: Int)
