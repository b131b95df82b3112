/*
 * Runs Updater against a local HTTPS update server whose manifest URL is passed through a system
 * property. It checks the whole path: a newer version is offered, downloaded, matched against its
 * SHA-256 and handed to the package installer. It also checks that a version that is not newer, or
 * a file that changed after its manifest was made, is refused. A quiet check runs only after a
 * full interval has passed on an injected clock. AppUpdate.parse rejects bad manifests. Each test
 * restores the default SSL factory and clears the property.
 */
package app.bradabex.update

import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import app.bradabex.apk
import app.bradabex.data.AppUpdate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updates.UpdateServer
import java.io.File
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The default SSL factory is kept so stop can put it back after the test server's factory
     * replaces it.
     */
    private val trust = HttpsURLConnection.getDefaultSSLSocketFactory()
    private var server: UpdateServer? = null

    init {
        // Lets HTTPS calls accept the test server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.trusting().socketFactory)
    }

    @After fun stop() {
        server?.stop()
        System.clearProperty("bradabex.update.url")
        HttpsURLConnection.setDefaultSSLSocketFactory(trust)
    }

    private fun apk(versionCode: Int) = apk(tmp.root, versionCode)

    /** Serves [apk], on the port of the one served before when there was one. */
    private fun serve(apk: File) {
        // Port 0 for the first server. Later servers reuse the port of the one they replace.
        val port = server?.let { it.stop(); java.net.URI(it.url).port } ?: 0
        server = UpdateServer.start(apk, port).also { System.setProperty("bradabex.update.url", it.manifestUrl) }
    }

    @Test
    fun aNewerVersionIsOfferedAndHandedToTheInstaller() = runBlocking {
        serve(apk(2))
        val updater = Updater(context)
        // true forces the check.
        updater.check(true)
        assertEquals(2L, updater.ui.value.available?.versionCode)
        assertEquals("Version 2.0 is available", updater.ui.value.message)
        // install downloads the file, checks its hash, copies it into the cache and opens an
        // installer session.
        updater.install()
        // The installer has a session, written from the verified download.
        assertEquals(1, context.packageManager.packageInstaller.mySessions.size)
        assertEquals(apk(2).readBytes().toList(), File(context.cacheDir, "update.apk").readBytes().toList())
        assertEquals("Confirm the install on the screen", updater.ui.value.message)
        // Robolectric's installer finishes the session at once.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The update is installed", updater.ui.value.message)
    }

    @Test
    fun theSameOrAnOlderVersionIsNotOffered() = runBlocking {
        serve(apk(1))
        val updater = Updater(context)
        updater.check(true)
        assertNull(updater.ui.value.available)
        assertEquals("This is the newest version", updater.ui.value.message)
        // A manifest for version 1 is not newer than version 2.
        assertFalse(AppUpdate.isNewer(AppUpdate.parse(server!!.let { java.net.URI(it.manifestUrl).toURL().readText() }), 2))
    }

    @Test
    fun aWrongHashIsRefused() = runBlocking {
        val file = apk(2)
        serve(file)
        val updater = Updater(context)
        updater.check(true)
        // The file changes after the manifest was made.
        file.appendBytes(byteArrayOf(0))
        updater.install()
        // The mismatch is reported, no session is opened and the downloaded copy is deleted.
        assertEquals("The download is not the update that was offered (wrong SHA-256)", updater.ui.value.message)
        assertTrue(context.packageManager.packageInstaller.mySessions.isEmpty())
        assertFalse(File(context.cacheDir, "update.apk").exists())
    }

    @Test
    fun theQuietCheckRunsAtMostDaily() = runBlocking {
        var now = 1_000_000_000L
        serve(apk(2))
        // Time comes from the lambda, so the test controls when the interval has passed.
        val updater = Updater(context) { now }
        updater.check(false)
        assertEquals(2L, updater.ui.value.available?.versionCode)
        serve(apk(3))
        now += AppUpdate.AUTO_INTERVAL_MS - 1
        updater.check(false)
        // One millisecond short of the interval no check runs, so version 3 is not seen and 2
        // stays offered.
        assertEquals(2L, updater.ui.value.available?.versionCode)
        now += 1
        updater.check(false)
        // With the full interval passed the check runs and finds 3.
        assertEquals(3L, updater.ui.value.available?.versionCode)
    }

    @Test
    fun aBadManifestOffersNothing() {
        val sha = "a".repeat(64)
        fun manifest(code: String, url: String, hash: String) =
            """{"android":{"versionCode":$code,"versionName":"","url":"$url","sha256":"$hash"}}"""
        // An uppercase hash is accepted. The empty version name falls back to the code, "7".
        assertEquals("7", AppUpdate.parse(manifest("7", "https://u/a.apk", sha.uppercase()))?.versionName)
        // The rest are rejected in turn: version code 0, a plain http URL, a 63-character hash, a
        // non-hex character, and cut-off JSON.
        assertNull(AppUpdate.parse(manifest("0", "https://u/a.apk", sha)))
        assertNull(AppUpdate.parse(manifest("7", "http://u/a.apk", sha)))
        assertNull(AppUpdate.parse(manifest("7", "https://u/a.apk", sha.drop(1))))
        assertNull(AppUpdate.parse(manifest("7", "https://u/a.apk", "g" + sha.drop(1))))
        assertNull(AppUpdate.parse("{\"android\":"))
    }
}
