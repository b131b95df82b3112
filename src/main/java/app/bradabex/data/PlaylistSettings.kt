package app.bradabex.data

/** The stored settings that loading and showing a playlist need; [SettingsStore] keeps them. */
interface PlaylistSettings {
    var playlist: Playlist?
    var refreshHours: Int
    var epgOffsetMin: Int
    var userAgent: String
    var mergeVariants: Boolean
    var sortAZ: Boolean
    var hiddenGroups: Set<String>
    var customGroupOrder: List<String>
}
