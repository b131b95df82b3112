/*
 * Renders PlayerScreen by itself against the local provider server and checks three things. A live
 * channel plays and shows its guide, and registers as the sync room's viewer. A broken live stream
 * reports its error and counts up the retry delay, while a failed movie stays failed. A movie
 * starts from the ResumeStore position and saves a later one when the screen leaves composition.
 * The compose clock is advanced by hand throughout.
 */
package app.bradabex.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import app.bradabex.Tv
import app.bradabex.data.Programme
import app.bradabex.data.ResumeStore
import app.bradabex.data.SettingsStore
import app.bradabex.pass
import app.bradabex.sync.SyncManager
import app.bradabex.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import provider.ProviderServer

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    /**
     * The Tv rule applies before the activity is created.
     */
    @get:Rule(order = 0) val tv = Tv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = ProviderServer.start()

    @After fun stop() = server.stop()

    @Test
    fun aChannelOfTheStandInPlaysWithItsGuide() {
        val now = System.currentTimeMillis()
        // Bound to this activity's settings, so the player can register with it as the room's
        // viewer.
        val sync = SyncManager(SettingsStore(rule.activity))
        rule.mainClock.autoAdvance = false
        rule.setContent {
            PlayerScreen("RÚV", "Íslenskt", server.url + "/live/demo/demo/1.ts",
                Programme(now - 60_000, now + 60_000, "Fréttir", ""), Programme(now + 60_000, now + 120_000, "Kastljós", ""),
                "VLC/3.0.20 LibVLC/3.0.20", 10, sync = sync, channelKey = "ruv", onBack = {})
        }
        rule.waitForText("Playing")
        rule.waitForText("Fréttir")
        rule.waitForText("Kastljós")
        // The player is the sync room's viewer, by channel key and name.
        assertEquals("RÚV", sync.ui.value.channelName)
        // Closes the manager so it does not outlive the test.
        sync.close()
    }

    @Test
    fun aBrokenStreamShowsItsErrorAndRetries() {
        val trouble = ArrayList<String>()
        // Compose state, so changing url or live recomposes the same screen with new input.
        var url by mutableStateOf(server.url + "/live/demo/demo/9.ts")
        var live by mutableStateOf(true)
        rule.mainClock.autoAdvance = false
        rule.setContent {
            // onTrouble records the reason for each failure.
            PlayerScreen("X", "", url, null, null, "", 10, live = live, onTrouble = { why, _ -> trouble.add(why) }, onBack = {})
        }
        rule.waitForText("Reconnecting in 1 seconds")
        // Each retry waits longer: first 1 second, then 2.
        rule.waitForText("Reconnecting in 2 seconds")
        // Each failed attempt reports the same HTTP reason.
        assertEquals(listOf("The server didn't respond (HTTP)", "The server didn't respond (HTTP)"), trouble.take(2))
        // A movie that fails stays failed, with the reason.
        live = false
        url = server.url + "/movie/demo/wrong/101.mp4"
        rule.waitForText("Error: The server didn't respond (HTTP)")
    }

    @Test
    fun aMovieResumesWhereItWasLeft() {
        val url = server.url + "/movie/demo/demo/101.mp4"
        val resume = ResumeStore(rule.activity)
        // Saved at 30 s of 120 s.
        resume.save(url, 30_000, 120_000)
        var shown by mutableStateOf(true)
        rule.mainClock.autoAdvance = false
        rule.setContent {
            if (shown) PlayerScreen("Hrútar", "", url, null, null, "", 10, live = false, onBack = {})
        }
        rule.waitForText("1:59")
        // 0:31 means playback went on from the saved 30 s, not from the start.
        rule.waitForText("0:31")
        // Removing the screen from composition is what makes it save the position.
        shown = false
        val until = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s of real time, passing 100 ms per step, until the saved position
        // moves past 30 s.
        while (resume.position(url) <= 30_000 && System.currentTimeMillis() < until) rule.pass(100)
        assertTrue("saved ${resume.position(url)}", resume.position(url) > 30_000)
    }
}
