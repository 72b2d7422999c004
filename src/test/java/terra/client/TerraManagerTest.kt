package terra.client

import co.dalnorex.terra.InvalidAuthToken
import co.dalnorex.terra.InvalidDevId
import co.dalnorex.terra.NoInternet
import co.dalnorex.terra.TerraError
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.healthconnect.HealthConnectStandIn
import standin.webapi.WebApiStandIn

@RunWith(RobolectricTestRunner::class)
class TerraManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val api = WebApiStandIn("dev-1", "key-1").pointAppHere()
    private val prefs = context.getSharedPreferences("co.dalnorex.terra.prefs", 0)

    @After
    fun stopApi() = api.close()

    private fun connect(devId: String, key: String?): TerraError? {
        val result = CompletableFuture<Pair<TerraClient, TerraError?>>()
        TerraManager.connect(devId, key, context) { client, error -> result.complete(client to error) }
        return result.get(10, TimeUnit.SECONDS).second
    }

    @Test
    fun acceptedConnectStoresTheDevIdAndRefusalsNameTheirCause() {
        // A wrong dev id and a wrong key give distinct errors, and neither stores a dev id.
        assertTrue(connect("dev-2", "key-1") is InvalidDevId)
        assertTrue(connect("dev-1", "other") is InvalidAuthToken)
        assertNull(prefs.getString("co.dalnorex.dev.id", null))

        assertNull(connect("dev-1", "key-1"))
        assertEquals("dev-1", prefs.getString("co.dalnorex.dev.id", null))
        val check = api.received.last()
        // The accepted connect was checked through /v2/auth/check with the dev id sent.
        assertEquals("/v2/auth/check" to "dev-1", check.path to check.devId)
    }

    @Test
    fun noAnswerGivesNoInternet() {
        api.close()
        // Points the client at the closed server's address so the request gets no answer.
        System.setProperty("terra.api.url", api.url)
        assertTrue(connect("dev-1", "key-1") is NoInternet)
    }

    @Test
    fun healthConnectIsAvailableOnlyWithTheServicePresent() {
        assertFalse(TerraManager.isHealthConnectAvailable(context))
        HealthConnectStandIn.install(context)
        assertTrue(TerraManager.isHealthConnectAvailable(context))
    }
}
