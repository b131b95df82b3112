package app.bradabex

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.bradabex.data.Playlist
import app.bradabex.data.SettingsStore
import app.bradabex.sync.Broker
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import pairsite.PairSiteServer
import provider.ProviderServer
import updates.UpdateServer
import java.io.File
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/**
 * The app as a person finds it, for tests and runs driven from MainActivity, set up before the
 * activity starts: the TV's playback parts ([Tv]), the provider and pairing stand-ins and
 * mosquitto started on this machine, the app pointed at them, (with [saved]) the provider's
 * playlist link already saved, and (with [update]) the update stand-in offering that version,
 * its certificate trusted.
 */
class App(private val saved: Boolean = true, private val update: Int? = null) : TestRule {
    lateinit var provider: ProviderServer
    lateinit var pairSite: PairSiteServer
    lateinit var broker: Broker
    var updates: UpdateServer? = null
    var updateApk: File? = null
    val store: SettingsStore get() = SettingsStore(ApplicationProvider.getApplicationContext<Application>())

    override fun apply(base: Statement, description: Description): Statement = Tv().apply(object : Statement() {
        override fun evaluate() {
            provider = ProviderServer.start()
            pairSite = PairSiteServer.start()
            broker = Broker()
            System.setProperty("bradabex.pair.url", pairSite.url)
            val trust = HttpsURLConnection.getDefaultSSLSocketFactory()
            update?.let { code ->
                updateApk = apk(Files.createTempDirectory("apk").toFile(), code)
                updates = UpdateServer.start(updateApk!!)
                System.setProperty("bradabex.update.url", updates!!.manifestUrl)
                HttpsURLConnection.setDefaultSSLSocketFactory(UpdateServer.trusting().socketFactory)
            }
            try {
                store.syncBroker = broker.url
                if (saved) store.playlist = Playlist("main", "Demo", provider.m3uUrl())
                base.evaluate()
            } finally {
                System.clearProperty("bradabex.pair.url")
                System.clearProperty("bradabex.update.url")
                HttpsURLConnection.setDefaultSSLSocketFactory(trust)
                provider.stop(); pairSite.stop(); broker.close(); updates?.stop()
            }
        }
    }, description)
}
