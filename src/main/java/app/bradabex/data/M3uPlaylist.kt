package app.bradabex.data

/** Útkoma þáttarans: EPG-tengillinn úr skjalinu og rásirnar. */
data class M3uPlaylist(val epgUrl: String = "", val channels: List<Channel> = emptyList()) {
    companion object {
        private val ATTR_RE = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

        /**
         * Parses M3U text: the url-tvg (or x-tvg-url) of the #EXTM3U line, and one channel per
         * stream line with what its #EXTINF, #EXTGRP and #EXTVLCOPT lines say about it.
         */
        fun parse(text: String): M3uPlaylist {
            var epgUrl = ""
            val channels = ArrayList<Channel>()
            var attrs: Map<String, String> = emptyMap()
            var title = ""
            var group = ""
            var agent = ""
            for (raw in text.removePrefix("\uFEFF").lineSequence()) {
                val line = raw.trim()
                when {
                    line.isEmpty() -> Unit
                    line.startsWith("#EXTM3U") -> {
                        val a = attrs(line)
                        // Several guides may be listed, split by commas; the first is used.
                        epgUrl = (a["url-tvg"] ?: a["x-tvg-url"] ?: "").substringBefore(',').trim()
                    }
                    line.startsWith("#EXTINF") -> {
                        attrs = attrs(line)
                        title = afterAttributes(line)
                    }
                    line.startsWith("#EXTGRP:") -> group = line.substringAfter(':').trim()
                    line.startsWith("#EXTVLCOPT:http-user-agent=") -> agent = line.substringAfter('=').trim()
                    line.startsWith("#") -> Unit
                    else -> {
                        val name = title.ifEmpty { attrs["tvg-name"].orEmpty() }
                            .ifEmpty { line.substringAfterLast('/').substringBefore('?') }
                        channels.add(Channel(
                            name = name,
                            url = line,
                            tvgId = attrs["tvg-id"].orEmpty(),
                            tvgName = attrs["tvg-name"].orEmpty(),
                            logo = attrs["tvg-logo"].orEmpty(),
                            group = attrs["group-title"].orEmpty().ifEmpty { group },
                            kind = kindOf(line),
                            catchup = attrs["catchup"].orEmpty(),
                            catchupDays = attrs["catchup-days"].orEmpty(),
                            userAgent = agent,
                        ))
                        attrs = emptyMap(); title = ""; group = ""; agent = ""
                    }
                }
            }
            return M3uPlaylist(epgUrl, channels)
        }

        /** Xtream-style paths tell movies and series episodes from live channels. */
        fun kindOf(url: String): Channel.Kind = when {
            url.contains("/movie/") -> Channel.Kind.MOVIE
            url.contains("/series/") -> Channel.Kind.SERIES
            else -> Channel.Kind.LIVE
        }

        private fun attrs(line: String): Map<String, String> =
            ATTR_RE.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }

        /** The display name: what follows the first comma outside quotes. */
        private fun afterAttributes(line: String): String {
            var quoted = false
            for ((i, c) in line.withIndex()) {
                if (c == '"') quoted = !quoted
                else if (c == ',' && !quoted) return line.substring(i + 1).trim()
            }
            return ""
        }
    }
}
