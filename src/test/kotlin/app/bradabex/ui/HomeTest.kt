/*
 * Drives the TV home screen through MainActivity by clicks, held OK presses and D-pad keys. After
 * each step it checks both what the screen shows and what App's store keeps: favourites, recent
 * channels, folder sort and order, group order and hidden groups. Each test starts from the home
 * list once CNN is visible. The rule order puts the App rule in place before the activity is
 * launched.
 */
package app.bradabex.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import app.bradabex.App
import app.bradabex.MainActivity
import app.bradabex.back
import app.bradabex.click
import app.bradabex.holdOk
import app.bradabex.order
import app.bradabex.press
import app.bradabex.shows
import app.bradabex.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV section as a person uses it, from MainActivity against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Order 0 makes the App rule apply before the compose rule creates the activity.
     */
    @get:Rule(order = 0) val app = App()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun home() {
        // Frames advance only when the test drives the clock, not on their own.
        rule.mainClock.autoAdvance = false
        rule.waitForText("CNN")
    }

    @Test
    fun aFolderNarrowsTheRowsAndThePersonalFoldersKeepFavouritesAndRecent() {
        rule.click("News")
        // order takes names in any order and gives them back in screen order. Inside News, CNN
        // comes before Sky News.
        assertEquals(listOf("CNN", "Sky News"), rule.order("Sky News", "CNN"))
        assertFalse(rule.shows("Stöð 2"))
        // Holding OK marks a favourite, stored as "folder|name".
        rule.holdOk("CNN")
        assertEquals(listOf("News|CNN"), app.store.favChannels)
        rule.click("⭐ Favourites")
        // The Favourites folder lists the channel with a star prefix and nothing else from News.
        assertTrue(rule.shows("⭐ CNN") && !rule.shows("Sky News"))

        rule.click("All")
        rule.click("Stöð 2")
        rule.waitForText("Playing")
        // Two backs leave the player and return to the home list.
        rule.back()
        rule.back()
        rule.click("🕘 Recent")
        assertTrue(rule.shows("Stöð 2") && !rule.shows("CNN"))
        // Recent keeps only the channel just played, keyed as "folder|name".
        assertEquals(listOf("Íslenskt|Stöð 2"), app.store.recentChannels)
    }

    @Test
    fun aFolderIsSortedAndArrangedInMyOrder() {
        rule.click("News")
        // The button names the current sort, and clicking it moves on. After "Sort: A–Z" the store
        // holds "provider", and the screen turns Sky News before CNN.
        rule.click("Sort: A–Z")
        assertEquals("provider", app.store.folderSort("News"))
        assertEquals(listOf("Sky News", "CNN"), rule.order("CNN", "Sky News"))
        rule.click("Sort: Provider order")
        // Leaving provider order saves that order as the folder's own list.
        assertEquals(listOf("Sky News", "CNN"), app.store.folderOrder("News"))

        rule.click("↕ Arrange channels")
        // Arranging begins only after the intro is dismissed.
        rule.click("Got it – start")
        // Held, CNN steps up, and OK drops it.
        rule.holdOk("CNN")
        rule.press("↕ CNN", listOf(Key.DirectionUp, Key.DirectionCenter))
        assertEquals(listOf("CNN", "Sky News"), app.store.folderOrder("News"))
        assertEquals(listOf("CNN", "Sky News"), rule.order("Sky News", "CNN"))
        // Marked, then Right puts the marked on top.
        rule.press("Sky News", listOf(Key.DirectionCenter))
        assertTrue(rule.shows("✓ Sky News"))
        rule.press("✓ Sky News", listOf(Key.DirectionRight))
        assertEquals(listOf("Sky News", "CNN"), app.store.folderOrder("News"))
        // Arranging by hand switches the folder's sort to custom.
        assertEquals("custom", app.store.folderSort("News"))
    }

    @Test
    fun aGroupIsMovedAndHiddenFromTheRailAndShownAgain() {
        rule.click("↕ Arrange")
        rule.click("Got it – start")
        rule.holdOk("News")
        // Up moves the held News one place, above UK. OK drops it there.
        rule.press("↕ News", listOf(Key.DirectionUp, Key.DirectionCenter))
        assertEquals(listOf("Íslenskt", "News", "UK"), app.store.customGroupOrder.take(3))
        assertEquals(listOf("Íslenskt", "News", "UK"), rule.order("UK", "News", "Íslenskt"))
        rule.press("UK", listOf(Key.DirectionCenter))
        // The button counts the marked folders; here only UK is marked.
        rule.click("Hide 1 folders")
        assertEquals(setOf("UK"), app.store.hiddenGroups)
        // substring = false, so "UK" has to match a whole text, not part of a longer one.
        assertFalse(rule.shows("UK", substring = false) || rule.shows("BBC One"))

        rule.click("⚙️")
        // below = true picks the Choose that sits under other content, in the settings screen.
        rule.click("Choose", below = true)
        // Six groups, one hidden.
        rule.waitForText("5 of 6 visible")
        rule.click("UK")
        // Tapping a hidden group in the chooser shows it again.
        assertEquals(emptySet<String>(), app.store.hiddenGroups)
        rule.back()
        rule.back()
        // Back at home, UK's channel is listed once more.
        rule.waitForText("BBC One")
    }

    @Test
    fun searchFoldsTheQuery() {
        rule.click("🔍")
        val field = rule.onNode(hasSetTextAction())
        rule.waitForText("Type a channel's name")
        field.performTextReplacement("stod")
        rule.waitForText("Stöð 2")
        assertFalse(rule.shows("CNN"))
        field.performTextReplacement("xyz")
        rule.waitForText("No channel matches “xyz”")
        field.performTextReplacement(" RUV ")
        rule.waitForText("RÚV")
        rule.click("RÚV")
        rule.waitForText("Playing")
    }
}
