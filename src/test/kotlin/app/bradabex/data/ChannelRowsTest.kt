/*
 * Checks how ChannelRows groups channel variants by base name and ranks variant tags. It uses a
 * fixed list with three RÚV variants among other channels.
 */
package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelRowsTest {
    private val channels = listOf(
        Channel("RÚV HD", "u0", group = "IS"),
        Channel("Stöð 2", "u1", group = "IS"),
        Channel("RÚV FHD", "u2", group = "IS"),
        Channel("RÚV SD", "u3", group = "IS"),
        Channel("Aríel", "u4", group = "Kids"),
    )

    @Test
    fun variantsOfOneNameMakeOneRowWithTheBestFirst() {
        val rows = ChannelRows.makeRows(channels)
        // Rows follow the first appearance of each base name. The three RÚV variants fold into the
        // first row.
        assertEquals(listOf("RÚV", "Stöð 2", "Aríel"), rows.map { it.base })
        // Variants are indices into the channel list, ranked by tag: 2 (FHD), then 0 (HD), then 3
        // (SD).
        assertEquals(listOf(2, 0, 3), rows[0].variants)
        assertEquals(2, rows[0].primary)
        // Without merging, every channel keeps a row of its own.
        assertEquals(5, ChannelRows.makeRows(channels, merge = false).size)
    }

    @Test
    fun variantRankPutsFhdBeforeHdBeforeUntaggedBeforeUhdBeforeSdAndBackupsLast() {
        val tags = listOf("HD BACKUP", "SD", "UHD", "", "HD", "FHD")
        assertEquals(listOf("FHD", "HD", "", "UHD", "SD", "HD BACKUP"), tags.sortedBy { ChannelRows.variantRank(it) })
        // The superscript markers rank as their plain letters.
        val marks = listOf("ᵁᴴᴰ", "", "ᴴᴰ", "ᶠᴴᴰ")
        assertEquals(listOf("ᶠᴴᴰ", "ᴴᴰ", "", "ᵁᴴᴰ"), marks.sortedBy { ChannelRows.variantRank(it) })
        // The base name is split from its tag, and the parenthesised word joins the tag.
        assertEquals(ChannelRows.Split("ARD", "HD Backup"), ChannelRows.splitName("ARD HD (Backup)"))
    }
}
