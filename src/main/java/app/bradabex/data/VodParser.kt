package app.bradabex.data

import app.bradabex.tr

/** Parses Xtream VOD/series JSON into app models, and builds equivalents from an M3U scan. */
object VodParser {

    /**
     * Matches a parenthesised four-digit year from 1900 to 2099, such as "(2021)"; "(1899)" and a
     * bare "2021" do not match.
     */
    private val YEAR_RE = Regex("""\((19|20)\d\d\)""")
    /**
     * Compared against trimmed, lowercased input in firstOf, so " NULL " and "0" both count as
     * missing.
     */
    private val EMPTY_VALUES = setOf("", "0", "null", "undefined")

    /** Label for a movie/series with no name. */
    val NO_NAME: String get() = tr("No name", "Án nafns")

    /** Label for a movie/series with no category. */
    val NO_CATEGORY: String get() = tr("Uncategorized", "Án flokks")

    /** Parse a VOD stream or series array. */
    @Throws(JsonException::class)
    fun items(json: String, kind: VodKind, creds: XtreamCreds?): List<VodItem> =
        Json.list(Json.parse(json)).mapNotNull { el ->
            val o = Json.obj(el)
            // Empty objects in the array are skipped, not turned into nameless items.
            if (o.isEmpty()) return@mapNotNull null
            // Any kind other than MOVIES takes the series branch, which reads series_id, cover and
            // last_modified instead of the movie fields.
            if (kind == VodKind.MOVIES) {
                // An item with no stream_id is dropped, because the id is also needed to build the
                // play URL.
                val id = Json.str(o["stream_id"]); if (id.isEmpty()) return@mapNotNull null
                VodItem(
                    id = id, name = Json.str(o["name"]).ifEmpty { NO_NAME },
                    categoryId = Json.str(o["category_id"]),
                    poster = Json.str(o["stream_icon"]),
                    rating = ratingOf(o),
                    year = yearOf(firstOf(
                        Json.str(o["year"]), Json.str(o["releaseDate"]),
                        Json.str(o["release_date"]), nameYear(Json.str(o["name"])),
                    )),
                    added = Json.long(o["added"]),
                    url = creds?.movieUrl(id, Json.str(o["container_extension"])).orEmpty(),
                )
            } else {
                // An item with no series_id is dropped. Series items get no URL here; episode URLs
                // come later from seriesInfo.
                val id = Json.str(o["series_id"]); if (id.isEmpty()) return@mapNotNull null
                VodItem(
                    id = id, name = Json.str(o["name"]).ifEmpty { NO_NAME },
                    categoryId = Json.str(o["category_id"]),
                    poster = Json.str(o["cover"]),
                    rating = ratingOf(o),
                    year = yearOf(firstOf(Json.str(o["releaseDate"]), Json.str(o["release_date"]),
                        Json.str(o["year"]))),
                    added = Json.long(o["last_modified"]),
                )
            }
        }

    /** Zip a categories array with per-category counts; categories without items are dropped. */
    @Throws(JsonException::class)
    fun categories(json: String, items: List<VodItem>): List<VodCategory> {
        // Counts are keyed by the exact categoryId string, so an item's id must match the category
        // array's id text exactly to be counted.
        val counts = items.groupingBy { it.categoryId }.eachCount()
        return Json.list(Json.parse(json)).mapNotNull { el ->
            val o = Json.obj(el)
            val id = Json.str(o["category_id"]); if (id.isEmpty()) return@mapNotNull null
            // A category no item points to gets 0 and is dropped on the next line. Items whose
            // categoryId is absent from the array get no category entry.
            val n = counts[id] ?: 0
            if (n <= 0) null else VodCategory(id, Json.str(o["category_name"]).ifEmpty { NO_CATEGORY }, n)
        }
    }

    /** Parse series info into seasons, with direct episode play URLs built from `creds`. */
    @Throws(JsonException::class)
    fun seriesInfo(json: String, creds: XtreamCreds?): VodSeriesInfo {
        // The top level must be an object with optional "info" and "episodes" members.
        val root = Json.obj(Json.parse(json))
        val info = Json.obj(root["info"])
        val eps = Json.obj(root["episodes"])   // season-number string → episode list
        // Ascending by season number; non-numeric keys sink last.
        val seasons = eps.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.map { season ->
            val episodes = Json.list(eps[season]).map { epEl ->
                val e = Json.obj(epEl)
                // A missing episode_num becomes 0, so the fallback title reads "Episode 0".
                val num = Json.num(e["episode_num"])?.toInt() ?: 0
                val detail = Json.obj(e["info"])
                val eid = Json.str(e["id"])
                VodEpisode(
                    id = eid,
                    title = Json.str(e["title"]).ifEmpty { tr("Episode $num", "Þáttur $num") },
                    num = num,
                    plot = Json.str(detail["plot"]),
                    duration = Json.str(detail["duration"]),
                    poster = Json.str(detail["movie_image"]),
                    url = creds?.seriesUrl(eid, Json.str(e["container_extension"])).orEmpty(),
                )
            }
            // The season keeps its original key text, for example "1" or "Specials", not a parsed
            // number.
            VodSeason(season, episodes)
        }
        return VodSeriesInfo(
            name = Json.str(info["name"]),
            plot = Json.str(info["plot"]),
            cover = Json.str(info["cover"]),
            seasons = seasons,
        )
    }

    // ── M3U discovery → VOD ──────────────────────────────────────────────────────────────────────

    /** Group an M3U scan into VOD categories + items of one kind (no fetch/enrichment). */
    fun fromChannels(channels: List<Channel>, kind: VodKind): Pair<List<VodCategory>, List<VodItem>> {
        // Only Channel kinds MOVIE or SERIES are kept; every other channel in the scan is ignored.
        val wanted = if (kind == VodKind.MOVIES) Channel.Kind.MOVIE else Channel.Kind.SERIES
        // LinkedHashMap keeps the order in which groups are first seen, and that order becomes the
        // category order.
        val catIds = LinkedHashMap<String, String>()   // title → id
        val counts = LinkedHashMap<String, Int>()      // id → count
        val items = channels.withIndex()
            .filter { it.value.kind == wanted }
            .map { (i, ch) ->
                val title = ch.group.ifEmpty { NO_CATEGORY }
                // New titles get ids in sequence: the first group seen becomes "0" and the next
                // "1". A repeated group reuses its id.
                val cid = catIds.getOrPut(title) { catIds.size.toString() }
                // Each id is counted when it is created, so every category built below has a count
                // of at least 1.
                counts[cid] = (counts[cid] ?: 0) + 1
                // The id "m$i" uses the index in the full channel list, not the filtered one, so
                // ids stay stable and unique across both kinds. Only series are marked
                // directPlayable.
                VodItem(
                    id = "m$i", name = ch.name.ifEmpty { NO_NAME }, categoryId = cid,
                    poster = ch.logo, year = nameYear(ch.name),
                    added = i.toLong(),            // position in the scan
                    url = ch.url, directPlayable = kind == VodKind.SERIES,
                )
            }
        // Categories come out in first-seen order, each with the count gathered above.
        val cats = catIds.map { (title, cid) -> VodCategory(cid, title, counts[cid] ?: 0) }
        return cats to items
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────────

    /** First value that isn't blank or a placeholder like "0"/"null"; "" if none. */
    internal fun firstOf(vararg values: String): String =
        values.firstOrNull { it.trim().lowercase() !in EMPTY_VALUES }.orEmpty()

    /**
     * Keeps the first four characters, so "2021-05-03" becomes "2021". Strings of four characters
     * or fewer are returned unchanged.
     */
    internal fun yearOf(s: String): String = if (s.length > 4) s.substring(0, 4) else s

    /** "Film Name (2021)" → "2021". */
    internal fun nameYear(name: String): String =
        YEAR_RE.find(name)?.value?.replace("(", "")?.replace(")", "").orEmpty()

    private fun ratingOf(o: Map<String, Any?>): String {
        val r = o["rating"]
        // A non-zero Double or a non-empty String rating is used directly. Zero, an empty string
        // or any other type falls through to the five-point field.
        if ((r is Double && r != 0.0) || (r is String && r.isNotEmpty())) return Json.str(r).trim()
        val five = Json.num(o["rating_5based"]) ?: 0.0
        // The five-point score is doubled to a ten-point scale, so 3.5 becomes 7.0 before
        // formatting. A missing or zero value gives "".
        return if (five == 0.0) "" else Json.numText(five * 2)
    }
}
