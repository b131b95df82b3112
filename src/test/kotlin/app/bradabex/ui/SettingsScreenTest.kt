/*
 * Shows SettingsScreen on a draft read from SettingsStore. Save writes the draft back and closes
 * the screen, while Back closes it and drops the draft. The test checks that only saved steppers
 * and toggles reach the store. A second test switches the language and back and checks that the
 * texts follow.
 */
package app.bradabex.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.bradabex.Lang
import app.bradabex.Tv
import app.bradabex.data.SettingsStore
import app.bradabex.update.UpdateUi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val tv = Tv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Resets the language code after each test. The language test shows an empty code gives
     * English texts.
     */
    @After fun english() { Lang.code = "" }

    /**
     * Compose state, so the Save and Back callbacks remove the screen and the test can bring it
     * back.
     */
    private var shown by mutableStateOf(true)

    /** The settings screen as the app opens it: a draft of the store, saved into it. */
    private fun show(store: SettingsStore) = rule.setContent {
        // The ninth callback saves and hides, the tenth hides without saving, and the last sets
        // the language.
        if (shown) SettingsScreen(store.readDraft(), {}, {}, {}, {}, UpdateUi(), {}, {},
            { store.write(it); shown = false }, { shown = false }, { Lang.code = it })
    }

    @Test
    fun aSavedDraftReachesTheStoreAndBackDropsIt() {
        val store = SettingsStore(rule.activity)
        show(store)
        rule.onNodeWithText("+ 5 sek").performScrollTo().performClick()
        rule.onNodeWithText("+ 5 sek").performScrollTo().performClick()
        rule.onNodeWithText("+ 30 mín").performScrollTo().performClick()
        rule.onNodeWithText("daily").performScrollTo().performClick()
        rule.onAllNodesWithText("Á")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("Á")[1].performScrollTo().performClick()
        rule.onNodeWithText("Vista").performScrollTo().performClick()
        // Two 5 s steps are expected to give a 70 s buffer, with a 30 min guide offset and a daily
        // refresh of 24 hours.
        assertEquals(listOf(70, 30, 24), listOf(store.bufferSec, store.epgOffsetMin, store.refreshHours))
        // The two switches turned on are expected to land as below.
        assertEquals(listOf(false, true, false), listOf(store.growSlow, store.sortAZ, store.mergeVariants))

        shown = true
        rule.onNodeWithText("− 5 sek").performScrollTo().performClick()
        rule.onNodeWithText("Núll").performScrollTo().performClick()
        rule.onNodeWithText("Til baka").performScrollTo().performClick()
        // No Save button remains, so Back closed the screen.
        rule.onAllNodesWithText("Vista").assertCountEquals(0)
        // Back left the stored values as they were saved above.
        assertEquals(listOf(70, 30), listOf(store.bufferSec, store.epgOffsetMin))
    }

    @Test
    fun switchingTheLanguageChangesTheTexts() {
        show(SettingsStore(rule.activity))
        rule.onNodeWithText("🔗 Playlist").assertExists()
        rule.onNodeWithText("Íslenska").performScrollTo().performClick()
        rule.onNodeWithText("🔗 Listinn").assertExists()
        rule.onAllNodesWithText("🔗 Playlist").assertCountEquals(0)
        // The Icelandic daily label replaces "daily".
        rule.onNodeWithText("sólarhring").assertExists()
        rule.onNodeWithText("English").performScrollTo().performClick()
        rule.onNodeWithText("daily").assertExists()
    }
}
