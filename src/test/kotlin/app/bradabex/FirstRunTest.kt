/*
 * Covers the first start, when no playlist is saved yet. App(saved = false) starts the servers
 * without storing a link, so the activity opens on the link form. One test fills that form in; the
 * other pairs by posting the shown code and the provider's link to the pairing server, as a
 * browser would.
 */
package app.bradabex

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import app.bradabex.data.Playlist
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/** The app's first start, with no playlist yet: adding one by link, or pairing by code. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    /**
     * saved = false leaves the store without a playlist, so the first-run form shows.
     */
    @get:Rule(order = 0) val app = App(saved = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun start() {
        rule.mainClock.autoAdvance = false
        rule.waitForText("Paste the M3U link")
    }

    @Test
    fun aPlaylistIsAddedByLinkAndAnEmptyLinkRefused() {
        // The form is saved while still empty, which must fail validation before anything is
        // stored.
        rule.click("Save and load")
        rule.waitForText("The link must start with http:// or https://")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Demo")
        fields[1].performTextInput(app.provider.m3uUrl())
        rule.click("Save and load")
        rule.waitForText("CNN")
        rule.waitForText("Nú ")
        // The saved playlist gets the id "main" and an empty fourth field.
        assertEquals(Playlist("main", "Demo", app.provider.m3uUrl(), ""), app.store.playlist)
        // Editing shows the link, and Back leaves it as it was.
        rule.click("Breyta hlekk")
        rule.waitForText(app.provider.m3uUrl())
        rule.click("Back")
        rule.waitForText("CNN")
    }

    @Test
    fun aCodeClaimedOnTheSiteInstallsThePlaylist() {
        rule.click("📱 Connect from a browser")
        rule.waitForText("Code valid for")
        // The code is two groups of four characters from 2–9 and A–Z, for example "7KQ2-M9XD".
        val code = rule.texts().first { it.matches(Regex("[2-9A-Z]{4}-[2-9A-Z]{4}")) }
        // Someone enters the code on the pairing site with the link.
        val claim = URI(app.pairSite.url + "/claim").toURL().openConnection() as HttpURLConnection
        claim.requestMethod = "POST"
        claim.doOutput = true
        // The link is URL-encoded, so its own & and = characters do not split the form fields.
        claim.outputStream.use { it.write("code=$code&name=Paired&url=${URLEncoder.encode(app.provider.m3uUrl(), "UTF-8")}".toByteArray()) }
        assertEquals(200, claim.responseCode)
        // The provider's list has 14 channels, and this note reports that count.
        rule.waitForText("✅ The list is in (14 channels)")
        rule.click("Continue")
        rule.waitForText("CNN")
        assertEquals("Paired", app.store.playlist?.name)
    }
}
