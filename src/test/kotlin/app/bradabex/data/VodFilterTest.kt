package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Test

class VodFilterTest {
    private val items = listOf(
        VodItem("1", "Ófærð S01 E01", "a"), VodItem("2", "Þór", "b"), VodItem("3", "Ófærð S02 E01", "b"),
    )

    @Test
    fun searchFoldsIcelandicLettersAndNeedsEveryWord() {
        assertEquals(listOf("2"), VodFilter.search(items, "thor").map { it.id })
        assertEquals(listOf("1"), VodFilter.search(items, "  OFAERD  s01 ").map { it.id })
        assertEquals(listOf("3"), VodFilter.search(items, "ófærð", "b").map { it.id })
        assertEquals(3, VodFilter.search(items, " ").size)
    }
}
