// What the stand-in servers of stubs/ share: starting a JDK HTTP server on 127.0.0.1, the query,
// form and text answers, and a small JSON writer.
package httpstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

/**
 * Starts a server on [port] of 127.0.0.1 (0 = a free one), HTTPS with [tls], that hands every
 * request to [handle].
 */
fun startServer(port: Int, name: String, tls: SSLContext? = null, handle: (HttpExchange) -> Unit): HttpServer {
    val address = InetSocketAddress("127.0.0.1", port)
    val http = if (tls == null) HttpServer.create(address, 0)
        else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
    http.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    http.createContext("/") { x -> x.use { handle(it) } }
    http.start()
    return http
}

fun send(x: HttpExchange, code: Int, type: String, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    x.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    x.sendResponseHeaders(code, bytes.size.toLong())
    x.responseBody.write(bytes)
}

/** A query string or a form body as a map. */
fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

fun json(v: Any?): String = when (v) {
    null -> "null"
    is String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    is Number, is Boolean -> v.toString()
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
    is List<*> -> v.joinToString(",", "[", "]") { json(it) }
    else -> json(v.toString())
}
