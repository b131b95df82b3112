package app.bradabex.pairing

import androidx.test.core.app.ApplicationProvider
import app.bradabex.data.EpgRepository
import app.bradabex.data.Playlist
import app.bradabex.data.PlaylistRepository
import app.bradabex.data.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pairsite.PairSiteServer
import provider.ProviderServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val tmp = TemporaryFolder()
    private val provider = ProviderServer.start()
    private var site = PairSiteServer.start()
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())
    private val installer by lazy { PlaylistInstaller(store, PlaylistRepository(tmp.root), EpgRepository(tmp.root)) }
    private val sleeps = ArrayList<Long>()

    @After fun stop() { provider.stop(); site.stop() }

    /** Claims [code] on the site as a person would, with the form's fields. */
    private fun claim(code: String, vararg form: Pair<String, String>): Int {
        val c = URI(site.url + "/claim").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        val body = (listOf("code" to code) + form).joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode
    }

    /** A controller whose waits run [onSleep] instead of sleeping. */
    private fun controller(clock: () -> Long = { System.currentTimeMillis() }, onSleep: (PairController, Int) -> Unit): PairController {
        lateinit var c: PairController
        c = PairController(PairingClient(site.url), installer::install, clock) { ms -> sleeps.add(ms); onSleep(c, sleeps.size) }
        return c
    }

    @Test
    fun aClaimedLinkInstallsThePlaylistAndCountsItsChannels() = runBlocking {
        val c = controller { c, n -> if (n == 1) assertEquals(200, claim(PairCode.format(c.state.value.code), "url" to provider.m3uUrl(), "name" to "Demo")) }
        c.run()
        assertEquals(PairState(c.state.value.code, c.state.value.expiresAt, PairStatus.DONE, null, 14), c.state.value)
        assertEquals(Playlist("main", "Demo", provider.m3uUrl(), ""), store.playlist)
        // The site deleted it on delivery, so the code can't be claimed again.
        assertEquals(404, claim(c.state.value.code, "url" to provider.m3uUrl()))
    }

    @Test
    fun anXtreamAccountBecomesItsGetPhpLink() = runBlocking {
        val c = controller { c, n ->
            if (n == 1) claim(c.state.value.code, "server" to provider.url + "/", "username" to "demo", "password" to "demo")
        }
        c.run()
        assertEquals(PairStatus.DONE, c.state.value.status)
        assertEquals(14, c.state.value.installedCount)
        assertEquals(Playlist("main", "demo", provider.url + "/get.php?username=demo&password=demo&type=m3u_plus", ""), store.playlist)
    }

    @Test
    fun anExpiredCodeIsReplacedByANewOne() = runBlocking {
        var now = System.currentTimeMillis()
        val codes = ArrayList<String>()
        val c = controller({ now }) { c, n ->
            codes.add(c.state.value.code)
            if (n == 1) now = c.state.value.expiresAt
            if (n == 2) {
                assertEquals(PairController.EXPIRED_TEXT, c.state.value.message)
                claim(c.state.value.code, "url" to provider.m3uUrl())
            }
        }
        c.run()
        assertNotEquals(codes[0], codes[1])
        assertEquals(PairStatus.DONE, c.state.value.status)
    }

    @Test
    fun aRejectedSessionEndsInError() = runBlocking {
        val c = controller { _, n ->
            // A site that restarted knows no session.
            if (n == 1) { val port = URI(site.url).port; site.stop(); site = PairSiteServer.start(port) }
        }
        c.run()
        assertEquals(PairStatus.ERROR, c.state.value.status)
        assertEquals("The site rejected the code — press “New code”", c.state.value.message)
    }

    @Test
    fun aRunOfFailedPollsEndsInError() = runBlocking {
        val c = controller { _, n -> if (n == 1) site.stop() }
        c.run()
        assertEquals(PairStatus.ERROR, c.state.value.status)
        assertTrue(c.state.value.message!!, c.state.value.message!!.startsWith("Couldn't reach the pairing site"))
        assertEquals(listOf(PairController.POLL_MS) + List(5) { PairController.RETRY_MS }, sleeps)
    }

    @Test
    fun codesAreNormalised() {
        assertEquals("8ANW2K7F", PairCode.normalize(" 8anw-2k7f "))
        assertEquals(null, PairCode.normalize("8ANO-2K7F"))
        assertEquals(null, PairCode.normalize(" - "))
        assertTrue(PairCode.isComplete("8anw 2k7f"))
        assertEquals("8ANW-2K7F", PairCode.format("8anw2k7f"))
    }
}
