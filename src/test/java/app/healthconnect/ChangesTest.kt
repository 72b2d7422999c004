/*
 * Tests change delivery from HealthConnectSync to TerraManager.listener, using a Health Connect
 * service installed on the Robolectric context. Each test instance subscribes to steps and heart
 * rate in init and inserts records through the fitness package's client. It then calls
 * requestChanges and checks what the listener collected and the changes token stored in
 * preferences.
 */
package app.healthconnect

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import app.health.RecordType
import app.health.StepUpdate
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.healthconnect.HealthConnectStandIn
import terra.client.TerraManager

@RunWith(RobolectricTestRunner::class)
class ChangesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = HealthConnectStandIn.install(context)
    private val fit = service.clientFor("com.google.android.apps.fitness")
    private val prefs = context.getSharedPreferences("co.dalnorex.terra.prefs", 0)
    private val sync = HealthConnectSync(context, "dev-1", emptySet(), null, null) { _, _ -> }
    private val delivered = mutableListOf<Pair<RecordType, StepUpdate>>()
    private val start = Instant.parse("2026-03-02T10:00:00Z")

    init {
        // Every delivery is recorded as its record type paired with its update, in arrival order.
        TerraManager.listener = { type, update -> delivered += type to update }
        // Subscribing before any insert makes every record the tests insert count as a change
        // since the stored token.
        runBlocking { sync.subscribe(setOf(RecordType.STEPS, RecordType.HEART_RATE)).join() }
    }

    private fun insert(vararg records: Record) = runBlocking { fit.insertRecords(records.toList()) }
    private fun requestChanges() = runBlocking { sync.requestChanges(TerraManager.listener!!).join() }
    private fun token() = prefs.getString("co.dalnorex.terra.health.connect.changes.token", null)

    @Test
    fun changesOfTheSubscribedTypesReachTheHandlerOnce() {
        // A page size of 1 spreads the changes over several pages, so delivery must follow the
        // pages to the end.
        service.changesPageSize = 1
        // Calories are not a subscribed type, so only steps and heart rate are expected.
        insert(StepsRecord(start, null, start.plusSeconds(600), null, 500, Metadata.manualEntry()),
            TotalCaloriesBurnedRecord(start, null, start.plusSeconds(600), null, Energy.kilocalories(90.0), Metadata.manualEntry()),
            HeartRateRecord(start, null, start.plusSeconds(60), null, listOf(HeartRateRecord.Sample(start, 70), HeartRateRecord.Sample(start.plusSeconds(30), 80)), Metadata.manualEntry()))
        // Steps from another package are expected to be left out, since only the 500 step delta is
        // asserted.
        runBlocking { service.clientFor("com.other.app").insertRecords(listOf(StepsRecord(start, null, start.plusSeconds(60), null, 9, Metadata.manualEntry()))) }

        requestChanges()
        assertEquals(listOf(RecordType.STEPS, RecordType.HEART_RATE), delivered.map { it.first })
        assertEquals(listOf(500f), delivered[0].second.deltas.map { it.value })
        // Heart rate gives one delta per sample, each with its own time.
        assertEquals(listOf(70f to start, 80f to start.plusSeconds(30)), delivered[1].second.deltas.map { it.value to it.time })
        assertEquals(start, delivered[1].second.previousUpdate)

        delivered.clear()
        // A second request finds nothing new, so each change is delivered once.
        requestChanges()
        assertEquals(emptyList<Any>(), delivered)
    }

    @Test
    fun anExpiredTokenIsReplacedWithoutDispatch() {
        val expired = token()
        insert(StepsRecord(start, null, start.plusSeconds(600), null, 500, Metadata.manualEntry()))
        service.expireChangesTokens()
        requestChanges()
        val end = System.currentTimeMillis() + 5000
        // The new token may be stored after requestChanges returns, so this polls every 10 ms for
        // up to 5 seconds before asserting.
        while (token() == expired && System.currentTimeMillis() < end) Thread.sleep(10)
        assertNotEquals(expired, token())
        assertTrue(delivered.isEmpty())
    }
}
