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

/**
 * The app as a person finds it, for tests and runs driven from MainActivity, set up before the
 * activity starts: the TV's playback parts ([Tv]), the provider and pairing stand-ins and
 * mosquitto started on this machine, the app pointed at them, and (with [saved]) the provider's
 * playlist link already saved.
 */
class App(private val saved: Boolean = true) : TestRule {
    lateinit var provider: ProviderServer
    lateinit var pairSite: PairSiteServer
    lateinit var broker: Broker
    val store: SettingsStore get() = SettingsStore(ApplicationProvider.getApplicationContext<Application>())

    override fun apply(base: Statement, description: Description): Statement = Tv().apply(object : Statement() {
        override fun evaluate() {
            provider = ProviderServer.start()
            pairSite = PairSiteServer.start()
            broker = Broker()
            System.setProperty("bradabex.pair.url", pairSite.url)
            try {
                store.syncBroker = broker.url
                if (saved) store.playlist = Playlist("main", "Demo", provider.m3uUrl())
                base.evaluate()
            } finally {
                System.clearProperty("bradabex.pair.url")
                provider.stop(); pairSite.stop(); broker.close()
            }
        }
    }, description)
}
