// Stand-in for the update server, which can't be had here: an HTTPS server on 127.0.0.1 (its
// certificate and key are stand-in.p12 beside this file, password "stand-in") that serves the
// update manifest it computes from the APK it is given at start (versionCode and versionName as
// Debian's aapt reads them, the APK's URL and SHA-256) at /updates.json, and the APK at /app.apk.
//
// Run: mvn -q compile exec:java -Dexec.mainClass=updates.UpdateServerKt -Dexec.args="8443 path/to/app.apk"
//      and run the app with -Dbradabex.update.url=https://127.0.0.1:8443/updates.json and the
//      stand-in's certificate trusted (UpdateServer.trusting()).
// Tests: UpdateServer.start(apk) on a free port of 127.0.0.1, then stop().
package updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import httpstub.json
import httpstub.send
import httpstub.startServer
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateServer private constructor(private val apk: File, listenPort: Int) {
    private val server: HttpServer = startServer(listenPort, "updates", serverContext()) { handle(it) }
    val url: String get() = "https://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$url/updates.json"
    private val manifest: String by lazy { manifest(apk) }

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        when (x.requestURI.path) {
            "/updates.json" -> send(x, 200, "application/json", manifest)
            "/app.apk" -> {
                val bytes = apk.readBytes()
                x.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                x.sendResponseHeaders(200, bytes.size.toLong())
                x.responseBody.write(bytes)
            }
            else -> send(x, 404, "text/plain", "not found")
        }
    }

    private fun manifest(apk: File): String {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
            .inputStream.bufferedReader().readText()
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)?.groupValues?.get(1)
            ?: error("aapt found no $name in ${apk.path}: $badging")
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        return json(mapOf("android" to mapOf(
            "versionCode" to field("versionCode").toLong(), "versionName" to field("versionName"),
            "url" to "$url/app.apk", "sha256" to sha,
        )))
    }

    companion object {
        private const val PASSWORD = "stand-in"
        private val KEYSTORE = File("stubs/updates/stand-in.p12")

        fun start(apk: File, port: Int = 0): UpdateServer = UpdateServer(apk, port)

        private fun keys(): KeyStore = KeyStore.getInstance("PKCS12").apply {
            KEYSTORE.inputStream().use { load(it, PASSWORD.toCharArray()) }
        }

        private fun serverContext(): SSLContext {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keys(), PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        /** A client context that trusts the stand-in's certificate, as a device that installed it. */
        fun trusting(): SSLContext {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(keys())
            return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        }
    }
}

fun main(args: Array<String>) {
    val server = UpdateServer.start(File(args[1]), args[0].toInt())
    println("Update server stand-in: ${server.manifestUrl}")
    Thread.currentThread().join()
}
