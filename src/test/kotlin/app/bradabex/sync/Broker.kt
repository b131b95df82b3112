package app.bradabex.sync

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Debian's mosquitto on a free port of 127.0.0.1, for the tests (.ci/run installs it). */
class Broker : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val url: String get() = "tcp://127.0.0.1:$port"
    private val conf = File.createTempFile("mosquitto", ".conf").apply {
        writeText("listener $port 127.0.0.1\nallow_anonymous true\n")
        deleteOnExit()
    }
    private val process = ProcessBuilder(if (File("/usr/sbin/mosquitto").exists()) "/usr/sbin/mosquitto" else "mosquitto", "-c", conf.path)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val until = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < until) { "mosquitto did not start" }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
