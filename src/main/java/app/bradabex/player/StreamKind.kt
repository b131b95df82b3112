package app.bradabex.player

/** Classification of a stream URL → which player path to use. */
enum class StreamKind {
    Ts,      // MPEG-TS
    Hls,     // HLS (.m3u8 / hls)
    Native,  // plain progressive file (.mp4 / .mkv / …)
    ;

    companion object {
        fun of(url: String): StreamKind {
            // The query is dropped and case folded, so "?x=.mp4" or ".M3U8" classify by path.
            val u = url.substringBefore('?').lowercase()
            return when {
                // HLS is tested first, so a path containing ".m3u8" is never taken as Native.
                u.endsWith(".m3u8") || u.contains("/hls/") || u.contains(".m3u8") -> Hls
                u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".mov") ||
                    u.endsWith(".avi") || u.endsWith(".webm") || u.endsWith(".m4v") -> Native
                else -> Ts // anything else is treated as MPEG-TS
            }
        }
    }
}
