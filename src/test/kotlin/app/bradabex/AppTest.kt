/*
 * Drives MainActivity under Robolectric through the jobs a viewer does, with a playlist saved
 * before the activity starts. App's rule comes first and sets the servers, broker and store in
 * place; then the Compose rule launches the activity. Each test moves only through the helper
 * functions (click, key, back, pass, waitForText), which advance real time, the main looper and
 * the Compose clock together. It then checks what shows and what SettingsStore kept. The sync
 * tests build a second SyncManager on the same broker as a peer and always close it in finally.
 */
package app.bradabex

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import app.bradabex.sync.FakeViewer
import app.bradabex.sync.SyncManager
import app.bradabex.sync.SyncRoom
import app.bradabex.sync.deviceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The jobs of the app from its start with a playlist saved, as a person does them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 runs App's setup before the activity exists. update = 2 serves an APK with version
     * code 2, whose name apk() makes "2.0".
     */
    @get:Rule(order = 0) val app = App(update = 2)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun home() {
        // With auto-advance off, Compose time moves only inside pass. Animations and timers then
        // keep step with the looper and real time.
        rule.mainClock.autoAdvance = false
        rule.waitForText("CNN")
    }

    /**
     * settingsAreSavedAndTheLanguageSwitched switches to Icelandic. Clearing the code after every
     * test keeps the English texts the other tests look for.
     */
    @After fun english() { Lang.code = "" }

    /**
     * The key goes to the root, so whichever node has the focus gets it. The 300 ms pass lets the
     * UI react.
     */
    private fun key(key: Key) {
        rule.onRoot().performKeyInput { pressKey(key) }
        rule.pass(300)
    }

    @Test
    fun theGuideShowsNowAndNext() {
        val titles = listOf("Fréttir", "Kastljós", "Landinn", "Veður")
        // The number of whole half-hour periods since the epoch. The guide is expected to rotate
        // four titles by it. For example, slot 1001 gives 1001 % 4 = 1, so "Kastljós" now and
        // "Landinn" next.
        val slot = System.currentTimeMillis() / 1_800_000
        rule.waitForText("Nú ")
        assertTrue(rule.texts().any { it.startsWith("Nú ") && it.endsWith(" · " + titles[(slot % 4).toInt()]) })
        assertTrue(rule.texts().any { it.startsWith("Næst ") && it.endsWith(" · " + titles[((slot + 1) % 4).toInt()]) })
        // The drawer's sections.
        assertTrue(listOf("📺", "🎬", "🎞️", "🔍", "⚙️").all { rule.shows(it) })
    }

    @Test
    fun aChannelPlaysSwitchesVariantZapsAndIsAFavourite() {
        rule.click("RÚV")
        rule.waitForText("Playing")
        // "●" marks the variant that plays, here FHD.
        assertTrue(rule.shows("● FHD") && rule.shows("SD"))
        // Another variant plays quietly, without the overlay; OK brings it back.
        rule.click("HD")
        // The overlay is off, so only the title line with "(2/3)" tells that the second of three
        // variants plays.
        rule.waitForText("RÚV · HD (2/3)")
        key(Key.DirectionCenter)
        rule.waitForText("● HD")
        rule.click("☆ Favourite")
        rule.waitForText("⭐ In favourites")
        // Favourites are stored as "group|name" keys.
        assertEquals(listOf("Íslenskt|RÚV"), app.store.favChannels)
        // Without the overlay, Down zaps to the next row.
        rule.back()
        key(Key.DirectionDown)
        rule.waitForText("Stöð 2")
        // The most recent channel comes first.
        assertEquals(listOf("Íslenskt|Stöð 2", "Íslenskt|RÚV"), app.store.recentChannels)
        rule.back()
        rule.waitForText("⭐ RÚV")
    }

    @Test
    fun moviesPlayFromTheCatalogue() {
        rule.click("🎬")
        // Right leaves the drawer, which folds away.
        key(Key.DirectionRight)
        rule.waitForText("CATEGORIES")
        rule.click("Íslenskar myndir")
        rule.waitForText("Djúpið")
        // Holding OK, rather than pressing it, adds the film to favourites by its id.
        rule.holdOk("Djúpið")
        assertEquals(listOf("102"), app.store.favMovies)
        rule.click("Sort: Provider order")
        assertEquals("name", app.store.vodSort)
        // order sorts the names by their height on the screen. After sorting by name, the
        // favourite comes first.
        assertEquals(listOf("⭐ Djúpið", "Hrútar (2015)"), rule.order("Hrútar (2015)", "⭐ Djúpið"))
        rule.click("Hrútar (2015)")
        rule.waitForText("2015 · ★ 7.1")
        rule.waitForText("Pause")
        rule.back()
        rule.back()
        rule.waitForText("Vísindaskáldskapur")
    }

    @Test
    fun aSeriesOpensItsSeasonsAndPlaysAnEpisode() {
        rule.click("🎞️")
        rule.waitForText("Spennuþættir")
        rule.click("Ófærð")
        rule.waitForText("Season 2")
        rule.click("1. Fyrsti þáttur")
        rule.waitForText("Ófærð · Fyrsti þáttur")
        rule.waitForText("Episode")
        rule.back()
        rule.back()
        rule.waitForText("2. Annar þáttur")
    }

    @Test
    fun settingsAreSavedAndTheLanguageSwitched() {
        rule.click("⚙️")
        rule.click("+ 5 sek")
        // below = true clicks through the semantics action, for a button past the screen's edge
        // that a touch click cannot reach.
        rule.click("Vista", below = true)
        rule.waitForText("CNN")
        // 65 means a buffer of 60 seconds before this test, raised once by 5.
        assertEquals(65, app.store.bufferSec)
        rule.click("⚙️")
        // From here the labels are Icelandic, so Back is "Til baka".
        rule.click("Íslenska", below = true)
        assertEquals("is", app.store.language)
        rule.click("Til baka", below = true)
        rule.waitForText("⭐ Uppáhalds")
    }

    @Test
    fun anUpdateIsOfferedAndHandedToTheInstaller() {
        rule.click("⚙️")
        // A manual check, so a note shows whatever it finds.
        rule.click("Check", below = true)
        rule.waitForText("Version 2.0 is available")
        rule.back()
        rule.click("Stillingar ⬆️")
        rule.click("Install", below = true)
        // Handed over from the verified download; Robolectric's installer finishes at once.
        rule.waitForText("The update is installed")
        // Exactly one installer session was created for the app.
        assertEquals(1, rule.activity.packageManager.packageInstaller.mySessions.size)
        // The verified download stays in the cache, byte for byte the APK the server offered.
        assertEquals(app.updateApk!!.readBytes().toList(), File(rule.activity.cacheDir, "update.apk").readBytes().toList())
    }

    @Test
    fun watchingTogetherFollowsAPeersChannel() {
        rule.click("Horfa saman")
        rule.click("Búa til herbergi")
        rule.waitForText("Herbergi ")
        // Closed and opened again while in the room, the panel shows the room.
        rule.back()
        rule.waitForText("Endurnýja")
        rule.click("Horfa saman")
        rule.waitForText("Herbergi ")
        rule.onNodeWithText("Breyta nafni").assertIsFocused()
        // The peer starts out reporting CNN.
        val peerView = FakeViewer(SyncRoom.channelKey("CNN"), "CNN", 0.0)
        val peer = SyncManager(deviceStore("Bjarni", app.broker))
        try {
            peer.setViewer(peerView)
            // The peer joins the room this TV just created, through the same broker.
            peer.join(app.store.syncRoom)
            // Bjarni is listed with his channel; this TV plays none yet.
            rule.waitForText("Bjarni")
            rule.waitForText("þú ert ekki á rás")
            assertTrue(rule.shows("CNN"))
            // Bjarni switches channel, and the app follows to it.
            peerView.key = SyncRoom.channelKey("Stöð 2"); peerView.name = "Stöð 2"
            peer.notifyChannelChanged()
            rule.waitForText("Playing")
            assertTrue(rule.shows("Stöð 2"))
            val until = System.currentTimeMillis() + 10_000
            // Waits up to 10 seconds for the peer to see this TV on its channel. single() then
            // also checks that this TV is its only peer.
            while (peer.ui.value.peers.none { it.sameChannel } && System.currentTimeMillis() < until) rule.pass(200)
            assertEquals("Stöð 2", peer.ui.value.peers.single().channel)
        } finally {
            peer.close()
        }
    }

    @Test
    fun aPeersChannelArrivingWithNoRowsOpensOnceTheyLoad() {
        // A link the provider refuses leaves no rows.
        val link = app.provider.m3uUrl()
        rule.click("Breyta hlekk")
        // The second text field holds the link. The changed password makes the provider refuse the
        // list.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(link.replace("password=demo", "password=nei"))
        rule.click("Save and load")
        rule.waitForText("Náði ekki í listann")
        rule.click("Horfa saman")
        rule.click("Búa til herbergi")
        rule.waitForText("Herbergi ")
        val peer = SyncManager(deviceStore("Bjarni", app.broker))
        try {
            peer.setViewer(FakeViewer(SyncRoom.channelKey("Stöð 2"), "Stöð 2", 0.0))
            peer.join(app.store.syncRoom)
            peer.notifyChannelChanged()
            // The peer's change is reported even though there are no rows to open it in.
            rule.waitForText("Bjarni setti á Stöð 2")
            // With the link mended, the rows load and Bjarni's channel opens.
            rule.back()
            rule.click("Breyta hlekk")
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(link)
            rule.click("Save and load")
            // Loading the mended list opens the channel the peer chose earlier.
            rule.waitForText("Playing")
            assertTrue(rule.shows("Stöð 2"))
        } finally {
            peer.close()
        }
    }

    @Test
    fun backAsksBeforeTheAppCloses() {
        key(Key.DirectionDown)
        rule.back()
        rule.back()
        rule.waitForText("Close the app?")
        rule.click("No")
        // "No" closes the question and leaves the activity running; the same Back presses then ask
        // again.
        assertTrue(!rule.shows("Close the app?") && !rule.activity.isFinishing)
        rule.back()
        rule.back()
        rule.waitForText("Close the app?")
        rule.click("Yes")
        assertTrue(rule.activity.isFinishing)
    }
}
