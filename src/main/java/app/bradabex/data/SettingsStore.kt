package app.bradabex.data

import android.content.Context

/**
 * Everything BradaBex stores on-device, in plain SharedPreferences.
 * Single-playlist model: one set of keys, not per-id maps.
 */
class SettingsStore(context: Context) : PlaylistSettings {
    private val sp = context.applicationContext.getSharedPreferences("bradabex", Context.MODE_PRIVATE)

    /** The one playlist (null if none added yet). The id is fixed — see [ID]. */
    override var playlist: Playlist?
        get() {
            val url = sp.getString(KEY_URL, "").orEmpty().trim()
            if (url.isEmpty()) return null
            val name = sp.getString(KEY_NAME, "").orEmpty().trim()
                .ifEmpty { hostOf(url) }
            val epg = sp.getString(KEY_EPG, "").orEmpty().trim()
            return Playlist(ID, name, url, epg)
        }
        set(v) = sp.edit()
            .putString(KEY_URL, v?.url.orEmpty())
            .putString(KEY_NAME, v?.name.orEmpty())
            .putString(KEY_EPG, v?.epgUrl.orEmpty())
            .apply()

    /** Auto-refresh interval in hours for a remote playlist, kept within 1..168. */
    override var refreshHours: Int
        get() = sp.getInt(KEY_REFRESH, 12)
        set(v) = sp.edit().putInt(KEY_REFRESH, v.coerceIn(1, 168)).apply()

    /** EPG time offset (± minutes) applied when rendering programme times. */
    override var epgOffsetMin: Int
        get() = sp.getInt(KEY_OFFSET, 0)
        set(v) = sp.edit().putInt(KEY_OFFSET, v.coerceIn(-SettingsRules.OFFSET_MAX, SettingsRules.OFFSET_MAX)).apply()

    /** User-Agent override for fetching playlists. */
    override var userAgent: String
        get() = sp.getString(KEY_UA, DEFAULT_UA).orEmpty()
        set(v) = sp.edit().putString(KEY_UA, v.trim()).apply()
    /** The UA to actually send — the override if set, else the built-in default. */
    val effectiveUserAgent: String get() = userAgent.ifEmpty { DEFAULT_UA }

    /** Target buffer depth in seconds. */
    var bufferSec: Int
        get() = sp.getInt(KEY_BUFFER, 60)
        set(v) = sp.edit().putInt(KEY_BUFFER, v.coerceIn(SettingsRules.BUFFER_MIN, SettingsRules.BUFFER_MAX)).apply()

    /** "Grow slowly" buffering on/off. */
    var growSlow: Boolean
        get() = sp.getBoolean(KEY_GROW, true)
        set(v) = sp.edit().putBoolean(KEY_GROW, v).apply()

    /** Sync identity + room (the room keeps only upper-case letters and digits). */
    var syncNickname: String
        get() = sp.getString(KEY_NICK, "").orEmpty()
        set(v) = sp.edit().putString(KEY_NICK, v.trim()).apply()
    var syncRoom: String
        get() = sp.getString(KEY_ROOM, "").orEmpty().uppercase().filter { it.isLetterOrDigit() }
        set(v) = sp.edit().putString(KEY_ROOM, v.uppercase().filter { it.isLetterOrDigit() }).apply()

    /** Broker URL for Sync. */
    var syncBroker: String
        get() = sp.getString(KEY_BROKER, "").orEmpty()
        set(v) = sp.edit().putString(KEY_BROKER, v.trim()).apply()

    /** Merge named variants of a channel. */
    override var mergeVariants: Boolean
        get() = sp.getBoolean(KEY_MERGE, true)
        set(v) = sp.edit().putBoolean(KEY_MERGE, v).apply()

    /** Default player language, and default subtitle/audio prefs. */
    var language: String
        get() = sp.getString(KEY_LANG, "").orEmpty()
        set(v) = sp.edit().putString(KEY_LANG, v).apply()
    var subtitlePref: String
        get() = sp.getString(KEY_SUBS, "").orEmpty()
        set(v) = sp.edit().putString(KEY_SUBS, v).apply()
    var audioPref: String
        get() = sp.getString(KEY_AUDIO, "").orEmpty()
        set(v) = sp.edit().putString(KEY_AUDIO, v).apply()

    /** VOD list sort. */
    var vodSort: String
        get() = sp.getString(KEY_VOD_SORT, "").orEmpty()
        set(v) = sp.edit().putString(KEY_VOD_SORT, v).apply()

    /** Sort channel/EPG lists alphabetically (else playlist order). */
    override var sortAZ: Boolean
        get() = sp.getBoolean(KEY_SORT, true)
        set(v) = sp.edit().putBoolean(KEY_SORT, v).apply()

    /** A snapshot of the editable fields. */
    fun readDraft() = SettingsDraft(
        bufferSec, growSlow, userAgent, refreshHours, epgOffsetMin, mergeVariants,
        sortAZ)

    fun write(draft: SettingsDraft) = sp.edit()
        .putInt(KEY_BUFFER, draft.bufferSec.coerceIn(SettingsRules.BUFFER_MIN, SettingsRules.BUFFER_MAX))
        .putBoolean(KEY_GROW, draft.growSlow)
        .putString(KEY_UA, draft.userAgent.trim())
        .putInt(KEY_REFRESH, draft.refreshHours.coerceIn(1, 168))
        .putInt(KEY_OFFSET, draft.epgOffsetMin.coerceIn(-SettingsRules.OFFSET_MAX, SettingsRules.OFFSET_MAX))
        .putBoolean(KEY_MERGE, draft.mergeVariants)
        .putBoolean(KEY_SORT, draft.sortAZ)
        .apply()

    /** Remove the playlist. */
    fun clearPlaylist() { playlist = null }

    /** Hidden movie/series entry keys (per VOD kind). */
    fun vodHidden(movies: Boolean): Set<String> =
        lines(if (movies) KEY_VOD_HIDDEN_MOVIES else KEY_VOD_HIDDEN_SERIES).toSet()

    fun setVodHidden(movies: Boolean, v: Set<String>) =
        putLines(if (movies) KEY_VOD_HIDDEN_MOVIES else KEY_VOD_HIDDEN_SERIES, v.toList())

    /** Hidden group names for this playlist. */
    override var hiddenGroups: Set<String>
        get() = sp.getString(KEY_HIDDEN, "").orEmpty().split('\n').filter { it.isNotEmpty() }.toSet()
        set(v) = sp.edit().putString(KEY_HIDDEN, v.joinToString("\n")).apply()

    /** Favourite stream keys, stored one per line. */
    var favChannels: List<String>
        get() = lines(KEY_FAV_CH)
        set(v) = putLines(KEY_FAV_CH, v)
    var favMovies: List<String>
        get() = lines(KEY_FAV_MOV)
        set(v) = putLines(KEY_FAV_MOV, v)
    var favSeries: List<String>
        get() = lines(KEY_FAV_SER)
        set(v) = putLines(KEY_FAV_SER, v)

    /** Recently-played channel keys. */
    var recentChannels: List<String>
        get() = lines(KEY_RECENT)
        set(v) = putLines(KEY_RECENT, v)

    /** Channel health, stored as one string. */
    var chanHealth: String
        get() = sp.getString(KEY_HEALTH, "").orEmpty()
        set(v) = sp.edit().putString(KEY_HEALTH, v).apply()

    private fun lines(key: String): List<String> =
        sp.getString(key, "").orEmpty().split('\n').filter { it.isNotEmpty() }
    private fun putLines(key: String, v: List<String>) =
        sp.edit().putString(key, v.joinToString("\n")).apply()

    /** Custom order of group names. */
    override var customGroupOrder: List<String>
        get() = sp.getString(KEY_GROUP_ORDER, "").orEmpty().split('\n').filter { it.isNotEmpty() }
        set(v) = sp.edit().putString(KEY_GROUP_ORDER, v.joinToString("\n")).apply()

    /** Per-folder sort mode, or null when unset. */
    fun folderSort(group: String): String? = sp.getString(KEY_FOLDER_SORT + group, null)
    fun setFolderSort(group: String, mode: String) =
        sp.edit().putString(KEY_FOLDER_SORT + group, mode).apply()
    /** Manual order of names within a folder; saving one switches the folder's sort to "custom". */
    fun folderOrder(group: String): List<String> =
        sp.getString(KEY_FOLDER_ORDER + group, "").orEmpty().split('\n').filter { it.isNotEmpty() }
    fun setFolderOrder(group: String, names: List<String>) =
        sp.edit().putString(KEY_FOLDER_ORDER + group, names.joinToString("\n")).putString(KEY_FOLDER_SORT + group, "custom").apply()

    companion object {
        /** The sole playlist id. */
        const val ID = "main"
        private const val KEY_URL = "playlist.url"
        private const val KEY_NAME = "playlist.name"
        private const val KEY_EPG = "playlist.epg"
        private const val KEY_REFRESH = "settings.refreshHours"
        private const val KEY_OFFSET = "settings.epgOffsetMin"
        private const val KEY_UA = "settings.userAgent"
        private const val KEY_BUFFER = "settings.bufferSec"
        private const val KEY_GROW = "settings.growSlow"
        private const val KEY_NICK = "sync.nickname"
        private const val KEY_ROOM = "sync.room"
        private const val KEY_BROKER = "sync.broker"
        private const val KEY_MERGE = "settings.mergeVariants"
        private const val KEY_LANG = "settings.language"
        private const val KEY_SUBS = "player.subtitles"
        private const val KEY_AUDIO = "player.audio"
        private const val KEY_VOD_SORT = ""
        private const val KEY_SORT = "settings.sortAZ"
        private const val KEY_HIDDEN = "groups.hidden"
        private const val KEY_VOD_HIDDEN_MOVIES = "vod.hidden.movies"
        private const val KEY_VOD_HIDDEN_SERIES = "vod.hidden.series"
        private const val KEY_FAV_CH = "fav.channels"
        private const val KEY_FAV_MOV = "fav.movies"
        private const val KEY_FAV_SER = "fav.series"
        private const val KEY_RECENT = "recent.channels"
        private const val KEY_HEALTH = "chan.health"
        private const val KEY_GROUP_ORDER = "groups.order"
        private const val KEY_FOLDER_SORT = "folder.sort."
        private const val KEY_FOLDER_ORDER = "folder.order."
        const val DEFAULT_UA = ""
    }
}
