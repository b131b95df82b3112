/*
 * Talks to the pairing site through a Transport, so the HTTP layer can be swapped out, for example
 * in tests. create posts an empty JSON object to open a session and turns the answer into a
 * PairSession with an absolute expiry time. The caller then passes that session to poll, again and
 * again, until poll gives Ready, Expired or Forbidden. Neither method throws for a transport
 * IOException, a status outside 2xx or an unreadable answer: each of these becomes Failed, with a
 * message in the UI language.
 */
package app.bradabex.pairing

import app.bradabex.data.Json
import app.bradabex.data.JsonException
import app.bradabex.tr
import java.io.IOException
import java.net.URLEncoder

/**
 * The pairing site's client, JSON over HTTP: [create] opens a session, which gives the code the
 * TV shows, and [poll] asks whether someone has claimed it with a playlist.
 *
 * The site is [baseUrl]: the fixed address, unless the Java system property bradabex.pair.url
 * names another (a run or a test on this machine).
 */
class PairingClient(
    private val baseUrl: String = System.getProperty("bradabex.pair.url") ?: BASE_URL,
    private val transport: Transport = HttpTransport(),
) {
    /**
     * The only point of network access, with HttpTransport as the default. Callers catch only
     * IOException from request and read every status, error codes included, from the Response.
     */
    fun interface Transport {
        @Throws(IOException::class)
        fun request(req: Request): Response
    }

    class Request(
        val url: String,
        val method: String = "GET",
        val headers: Map<String, String> = mapOf("Accept" to "application/json"),
        val body: ByteArray? = null,
        val timeoutMs: Int = TIMEOUT_MS,
    )

    data class Response(val code: Int, val text: String)

    sealed interface CreateResult {
        data class Ok(val session: PairSession) : CreateResult
        data class Failed(val message: String) : CreateResult
    }

    sealed interface PollResult {
        data object Waiting : PollResult
        data class Ready(val payload: PairPayload) : PollResult
        data object Expired : PollResult
        data object Forbidden : PollResult
        data class Failed(val message: String) : PollResult
    }

    /** Opens a session; its code is valid for the seconds the site says, counted from [now]. */
    fun create(now: Long): CreateResult {
        // expiresIn is in seconds and is counted from the now that was passed in: 300 seconds with
        // now = 1_000 gives expiresAt = 301_000.
        val res = try {
            transport.request(Request("$baseUrl/api/pair/sessions", "POST", JSON_HEADERS, "{}".toByteArray()))
        } catch (e: IOException) {
            return CreateResult.Failed(unreachable(e))
        }
        if (res.code !in 200..299) return CreateResult.Failed(httpError(res.code))
        val o = parse(res.text) ?: return CreateResult.Failed(BAD_ANSWER)
        val id = Json.str(o["session"])
        val code = PairCode.normalize(Json.str(o["code"]))
        val seconds = Json.long(o["expiresIn"])
        // All three values must be usable. An empty session id, a code that PairCode.normalize
        // turns down (null), or an expiresIn that is zero, negative or missing (Json.long gives 0)
        // each count as a bad answer.
        if (id.isEmpty() || code == null || seconds <= 0) return CreateResult.Failed(BAD_ANSWER)
        return CreateResult.Ok(PairSession(id, code, now + seconds * 1000))
    }

    /** Whether [session]'s code has been claimed: the payload when it has. */
    fun poll(session: PairSession): PollResult {
        val res = try {
            // The id is URL-encoded so that it stays a single path segment.
            transport.request(Request("$baseUrl/api/pair/sessions/" + URLEncoder.encode(session.id, "UTF-8")))
        } catch (e: IOException) {
            return PollResult.Failed(unreachable(e))
        }
        // 403 and 404 both give Forbidden, and 410 gives Expired. These are checked before the 2xx
        // test, so they are never reported as a plain HTTP error.
        when (res.code) {
            403, 404 -> return PollResult.Forbidden
            410 -> return PollResult.Expired
            !in 200..299 -> return PollResult.Failed(httpError(res.code))
        }
        val o = parse(res.text) ?: return PollResult.Failed(BAD_ANSWER)
        // The status field picks the result, so an expiry can arrive either as HTTP 410 or as
        // "expired" inside a 2xx answer. A "ready" status with a payload that cannot be used is a
        // bad answer, not Waiting.
        return when (Json.str(o["status"])) {
            "waiting" -> PollResult.Waiting
            "expired" -> PollResult.Expired
            "ready" -> payload(Json.obj(o["payload"]))?.let { PollResult.Ready(it) } ?: PollResult.Failed(BAD_ANSWER)
            else -> PollResult.Failed(BAD_ANSWER)
        }
    }

    /**
     * name and epgUrl may be empty. A link needs a url that is not blank. An Xtream account needs
     * a server that is not blank and a username and password that are not empty. Any other type
     * gives null.
     */
    private fun payload(p: Map<String, Any?>): PairPayload? {
        val name = Json.str(p["name"])
        val epgUrl = Json.str(p["epgUrl"])
        return when (Json.str(p["type"])) {
            "link" -> Json.str(p["url"]).takeIf { it.isNotBlank() }?.let { PairPayload.Link(name, it, epgUrl) }
            "xtream" -> {
                val server = Json.str(p["server"])
                val username = Json.str(p["username"])
                val password = Json.str(p["password"])
                if (server.isBlank() || username.isEmpty() || password.isEmpty()) null
                else PairPayload.XtreamAccount(name, server, username, password, epgUrl)
            }
            else -> null
        }
    }

    private fun parse(text: String): Map<String, Any?>? = try {
        // Only a JSON object at the top level counts; an array or a bare value gives null, as
        // malformed text does.
        Json.parse(text) as? Map<String, Any?>
    } catch (_: JsonException) {
        null
    }

    /**
     * Falls back to the exception's class name when it has no message, so some detail always
     * follows the colon.
     */
    private fun unreachable(e: IOException) = tr(
        "Couldn't reach the pairing site: ${e.message ?: e.javaClass.simpleName}",
        "Náði ekki sambandi við pörunarvefinn: ${e.message ?: e.javaClass.simpleName}",
    )

    private fun httpError(code: Int) = tr("The pairing site answered HTTP $code", "Pörunarvefurinn svaraði HTTP $code")

    companion object {
        const val BASE_URL = "https://pairsite.example"
        const val TIMEOUT_MS = 15_000
        private val JSON_HEADERS = mapOf("Accept" to "application/json", "Content-Type" to "application/json")
        // A getter rather than a stored value, so the message follows Lang when the language
        // changes.
        private val BAD_ANSWER get() = tr("The pairing site gave an answer it can't read", "Pörunarvefurinn gaf svar sem ekki er hægt að lesa")
    }
}
