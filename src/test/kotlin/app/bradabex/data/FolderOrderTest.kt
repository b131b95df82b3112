/*
 * Builds five unmerged, unsorted rows in provider order, then checks FolderOrder's arranging modes
 * and its list edits. Sorting uses the Icelandic alphabet, where Á follows A, and Þ and Ö come
 * after B.
 */
package app.bradabex.data

import org.junit.Assert.assertEquals
import org.junit.Test

class FolderOrderTest {
    private val rows = HomeModel.rows(
        listOf("Þór", "Bía", "Ari", "Ásta", "Örn").map { Channel(it, "u") },
        emptyMap(), emptyList(), 0L, merge = false, sort = false,
    )

    private fun names(mode: String, order: List<String> = emptyList()) =
        FolderOrder.arrange(rows, mode, order).map { it.name }

    @Test
    fun arrangeSortsIcelandicAlphabeticallyOrAsTheProviderOrAsTheUserMoved() {
        assertEquals(listOf("Ari", "Ásta", "Bía", "Þór", "Örn"), names(FolderOrder.AZ))
        assertEquals(listOf("Þór", "Bía", "Ari", "Ásta", "Örn"), names(FolderOrder.PROVIDER))
        // Names missing from my order follow in provider order.
        assertEquals(listOf("Örn", "Ari", "Þór", "Bía", "Ásta"), names(FolderOrder.CUSTOM, listOf("Örn", "Ari", "Gone")))
    }

    @Test
    fun modesCycleAndOrdersMove() {
        assertEquals(FolderOrder.PROVIDER, FolderOrder.next(FolderOrder.AZ))
        // The cycle wraps from CUSTOM back to AZ.
        assertEquals(FolderOrder.AZ, FolderOrder.next(FolderOrder.CUSTOM))
        // Þór moves from index 0 to index 2.
        assertEquals(listOf("Bía", "Ari", "Þór", "Ásta", "Örn"), FolderOrder.move(rows, 0, 2))
        assertEquals(listOf("b", "a", "c"), FolderOrder.step(listOf("a", "b", "c"), "b", -1))
        // "c" is already last, so stepping it down leaves the list unchanged.
        assertEquals(listOf("a", "b", "c"), FolderOrder.step(listOf("a", "b", "c"), "c", 1))
        assertEquals(listOf("c", "a", "b"), FolderOrder.toTop(listOf("a", "b", "c"), setOf("c")))
    }
}
