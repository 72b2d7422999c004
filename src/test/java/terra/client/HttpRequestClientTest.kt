package terra.client

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
            assertEquals(WebApiStandIn.Received("POST", "/v2/logs", null, "dev-1", "{\"a\":1}"), api.received.single())

            val refused = execute(HttpRequestClient.RequestBuilder().setUrl("${api.url}/v2/auth/check").setHeaders(hashMapOf("dev-id" to "nobody")))
            assertEquals(AuthReturn("invalid_dev_id", "Unknown dev id"), refused)
            api.close()
            assertNull(execute(HttpRequestClient.RequestBuilder().setUrl("${api.url}/v2/auth/check")))
        }
    }
}
