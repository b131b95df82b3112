package app.bradabex.data

/** Slim EPG slice: per-channel window programmes + name→channelId maps. */
data class XmltvResult(
    val programmes: Map<String, List<Programme>>,
    val nameToId: Map<String, String>,
    val nameToIdLoose: Map<String, String>,
)
