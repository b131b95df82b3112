package app.bradabex.data

/**
 * One renderable row of Home: the channel, its EPG number, and what is on
 * now / next. Pure data so the screen is a dumb renderer.
 */
object HomeModel {
    /**
     * The list the row screen renders: [ChannelRows] grouping layered with the
     * now/next line. [merge] folds a channel's resolution copies into one
     * row (the base name) so e.g. RÚV isn't shown four times; [sort] orders the
     * rows, or leaves them in playlist order. Each [RowView] keeps its primary
     * index (via its row + channel + number) so playback never depends on the
     * display order.
     */
    fun rows(
        channels: List<Channel>,
        programmes: Map<String, List<Programme>>,
        chanMap: List<String?>,
        nowMs: Long,
        offsetMs: Long = 0,
        merge: Boolean = true,
        sort: Boolean = true,
    ): List<RowView> =
        ChannelRows.makeRows(channels, channels.indices.toList(), merge, sort).map { r ->
            val nowNext = ChannelMatcher.nowNext(
                ChannelMatcher.programmesFor(chanMap, programmes, r.primary), nowMs, offsetMs,
            )
            // Numbers are 1-based playlist positions, so primary index 0 is channel 1 whatever the
            // sort order.
            RowView(
                row = r,
                channel = channels[r.primary],
                number = r.primary + 1,
                now = nowNext.now,
                next = nowNext.next,
                offsetMs = offsetMs,
            )
        }

    /**
     * The stable key of a row, by group and name, which favourites, recent, health badges and
     * focus use: it survives reloads and re-sorting, and each row of a list has its own.
     */
    fun keyOf(row: RowView): String = "${row.group}|${row.name}"

    /** Rows narrowed to one curated bucket, or the whole list for "All". */
    fun forGroup(rows: List<RowView>, group: String?): List<RowView> =
        if (group == null) rows else rows.filter { it.group == group }

    /** Bucket counts for the group strip, in first-seen order. */
    fun groupCounts(rows: List<RowView>): List<ChannelGroup> =
        rows.groupingBy { it.group }.eachCount()
            .map { (name, count) -> ChannelGroup(name, count) }

    /**
     * A row: the row bundle (base name, variants, group), its channel, number,
     * and the now / next from its primary's EPG, with flat accessors.
     */
    data class RowView(
        val row: ChannelRows.ChannelRow,
        val channel: Channel,
        val number: Int,
        val now: Programme?,
        val next: Programme?,
        /** The guide offset that [now] and [next] were picked with, for the progress bar. */
        val offsetMs: Long = 0,
    ) {
        /**
         * These accessors read through row, so name is the merged base name.
         */
        val name: String get() = row.base
        val variants: Int get() = row.variants.size
        val group: String get() = row.group
    }

    /** Fraction elapsed of the current programme, for a progress bar. */
    fun progress(p: Programme?, nowMs: Long, offsetMs: Long = 0): Float {
        if (p == null) return 0f
        val span = (p.stop - p.start).toFloat()
        // A zero or negative span (stop at or before start) would divide by zero or flip the sign,
        // so it shows as empty.
        if (span <= 0f) return 0f
        // offsetMs shifts the clock back. With start 1000, stop 3000, now 2500 and offset 500,
        // this gives (2500 - 500 - 1000) / 2000 = 0.5. Before the start it clamps to 0, and after
        // the stop to 1.
        val t = (nowMs - offsetMs - p.start) / span
        return t.coerceIn(0f, 1f)
    }
}
