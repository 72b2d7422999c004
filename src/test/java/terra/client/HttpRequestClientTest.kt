package terra.client

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.webapi.WebApiStandIn

@RunWith(RobolectricTestRunner::class)
class HttpRequestClientTest {
    private fun execute(builder: HttpRequestClient.RequestBuilder): Any? {
        val response = CompletableFuture<Any?>()
        builder.setInputModel(AuthReturn::class.java).build().execute { response.complete(it) }
        return response.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun bodiesAreParsedFromSuccessAndErrorAnswersAndNoAnswerGivesNull() {
        WebApiStandIn("dev-1", "key-1").use { api ->
            val posted = execute(HttpRequestClient.RequestBuilder().setMethod("POST").setUrl("${api.url}/v2/logs")
                .setHeaders(hashMapOf("dev-id" to "dev-1")).setDataToPost("{\"a\":1}"))
            assertEquals(AuthReturn("success", null), posted)
            // The API recorded one POST with no query, the dev id header and the exact body.
            assertEquals(WebApiStandIn.Received("POST", "/v2/logs", null, "dev-1", "{\"a\":1}"), api.received.single())

            // No method is set here, and the unknown dev id gets an error answer whose body is
            // still parsed.
            val refused = execute(HttpRequestClient.RequestBuilder().setUrl("${api.url}/v2/auth/check").setHeaders(hashMapOf("dev-id" to "nobody")))
            assertEquals(AuthReturn("invalid_dev_id", "Unknown dev id"), refused)
            api.close()
            // After close nothing answers, and the callback still fires, with null.
            assertNull(execute(HttpRequestClient.RequestBuilder().setUrl("${api.url}/v2/auth/check")))
        }
    }

    @Test
    fun anAnswerWithNoBodyGivesNullAndNoUncaughtError() {
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A 204 with length -1 sends no body.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions thrown on any thread, which would otherwise never reach this test;
        // the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            assertNull(execute(HttpRequestClient.RequestBuilder().setUrl("http://127.0.0.1:${server.address.port}/v2/auth/check")))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
            server.stop(0)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun repeatedRequestsLeaveNoThreadsBehind() {
        WebApiStandIn("dev-1", "key-1").use { api ->
            fun check() = execute(HttpRequestClient.RequestBuilder().setUrl("${api.url}/v2/auth/check"))
            // The first request lets any lazily created threads exist before the count is taken.
            check()
            val threads = Thread.getAllStackTraces().size
            repeat(10) { check() }
            assertTrue(Thread.getAllStackTraces().size - threads < 5)
        }
    }
}
