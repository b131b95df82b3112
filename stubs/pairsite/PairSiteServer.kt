// Stand-in for the pairing site (where a code shown on the TV is claimed), a server that can't be
// had here. The TV's part, JSON: POST /api/pair/sessions opens a session with a code in PairCode's
// alphabet, valid for expirySec; GET /api/pair/sessions/ID answers waiting, ready with the payload
// (which is then deleted), 410 expired, or 403 for a session it doesn't know. The site's part,
// a form post: POST /claim with code and either url (name, epgUrl optional) or server, username
// and password.
//
// Run: mvn -q compile exec:java -Dexec.mainClass=pairsite.PairSiteServerKt -Dexec.args="8081"
//      and run the app with -Dbradabex.pair.url=http://127.0.0.1:8081
// Claim: curl -d code=ABCD-EFGH -d url=http://127.0.0.1:8080/get.php?... http://127.0.0.1:8081/claim
// Tests: PairSiteServer.start() on a free port of 127.0.0.1, then stop().
package pairsite

import app.bradabex.pairing.PairCode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import httpstub.json
import httpstub.query
import httpstub.send
import httpstub.startServer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class PairSiteServer private constructor(listenPort: Int, private val expirySec: Int) {
    private class Session(val code: String, val expiresAt: Long) {
        @Volatile var payload: Map<String, String>? = null
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private val server: HttpServer = startServer(listenPort, "pairsite") { handle(it) }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        when {
            x.requestMethod == "POST" && path == "/api/pair/sessions" -> {
                val id = (1..16).joinToString("") { "%02x".format(random.nextInt(256)) }
                val code = (1..PairCode.LENGTH).map { PairCode.ALPHABET[random.nextInt(PairCode.ALPHABET.length)] }.joinToString("")
                sessions[id] = Session(code, System.currentTimeMillis() + expirySec * 1000L)
                send(x, 201, "application/json", json(mapOf("session" to id, "code" to code, "expiresIn" to expirySec)))
            }
            x.requestMethod == "GET" && path.startsWith("/api/pair/sessions/") -> {
                val id = path.substringAfterLast('/')
                val s = sessions[id]
                val payload = s?.payload
                when {
                    s == null -> send(x, 403, "application/json", json(mapOf("status" to "forbidden")))
                    payload != null -> {
                        sessions.remove(id)
                        send(x, 200, "application/json", json(mapOf("status" to "ready", "payload" to payload)))
                    }
                    System.currentTimeMillis() >= s.expiresAt -> {
                        sessions.remove(id)
                        send(x, 410, "application/json", json(mapOf("status" to "expired")))
                    }
                    else -> send(x, 200, "application/json", json(mapOf("status" to "waiting")))
                }
            }
            x.requestMethod == "POST" && path == "/claim" -> {
                val form = query(x.requestBody.readBytes().toString(Charsets.UTF_8))
                val code = PairCode.normalize(form["code"].orEmpty())
                val now = System.currentTimeMillis()
                val s = sessions.values.firstOrNull { it.code == code && now < it.expiresAt && it.payload == null }
                val f = { k: String -> form[k].orEmpty().trim() }
                val payload = when {
                    f("url").isNotEmpty() -> mapOf("type" to "link", "name" to f("name"), "url" to f("url"), "epgUrl" to f("epgUrl"))
                    f("server").isNotEmpty() && f("username").isNotEmpty() && f("password").isNotEmpty() -> mapOf(
                        "type" to "xtream", "name" to f("name"), "server" to f("server"),
                        "username" to f("username"), "password" to f("password"), "epgUrl" to f("epgUrl"),
                    )
                    else -> null
                }
                when {
                    s == null -> send(x, 404, "text/plain", "Unknown or expired code")
                    payload == null -> send(x, 400, "text/plain", "Send a link, or a server, username and password")
                    else -> {
                        s.payload = payload
                        send(x, 200, "text/plain", "Sent to the TV")
                    }
                }
            }
            else -> send(x, 404, "text/plain", "not found")
        }
    }

    companion object {
        /** Starts the stand-in on [port] of 127.0.0.1 (0 = a free one); codes last [expirySec]. */
        fun start(port: Int = 0, expirySec: Int = 600): PairSiteServer = PairSiteServer(port, expirySec)
    }
}

fun main(args: Array<String>) {
    val server = PairSiteServer.start(args.getOrElse(0) { "8081" }.toInt())
    println("Pairing site stand-in on ${server.url}")
    Thread.currentThread().join()
}
