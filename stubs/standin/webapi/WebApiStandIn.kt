// Stand-in for the app's web API, a server these machines cannot reach: a small HTTP server on this
// machine that keeps each request it receives and answers 200; the connect check accepts only the
// dev id and key that it was started with. pointAppHere sets the app's API setting to it.
package standin.webapi

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class WebApiStandIn(private val devId: String, private val authKey: String) : AutoCloseable {
    data class Received(val method: String, val path: String, val query: String?, val devId: String?, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val dev = exchange.requestHeaders.getFirst("dev-id")
            val path = exchange.requestURI.path
            received += Received(exchange.requestMethod, path, exchange.requestURI.rawQuery, dev, exchange.requestBody.readBytes().decodeToString())
            val (code, answer) = when {
                path != "/v2/auth/check" -> 200 to """{"status":"success"}"""
                dev != devId -> 404 to """{"status":"invalid_dev_id","message":"Unknown dev id"}"""
                exchange.requestHeaders.getFirst("x-api-key") != authKey -> 401 to """{"status":"invalid_auth_token","message":"Invalid auth key"}"""
                else -> 200 to """{"status":"success"}"""
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Points the app's API setting at this server. */
    fun pointAppHere() = apply { System.setProperty("terra.api.url", url) }

    /** The first request to this path, once it has arrived (waiting up to ten seconds). */
    fun await(path: String): Received? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            received.firstOrNull { it.path == path }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    override fun close() {
        System.clearProperty("terra.api.url")
        server.stop(0)
    }
}
