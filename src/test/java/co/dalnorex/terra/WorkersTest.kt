package co.dalnorex.terra

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.health.RecordType
import app.health.StepUpdate
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.sensors.StepWorker
import android.os.SystemClock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import standin.healthconnect.HealthConnectStandIn
import standin.webapi.WebApiStandIn
import terra.client.TerraManager

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    /**
     * Worker that asks for daily data from the GOOGLEFIT resource.
     */
    private fun scheduleMimic() = TestListenableWorkerBuilder<ScheduleMimic>(context)
        .setInputData(workDataOf("permissions" to "DAILY", "resource" to "GOOGLEFIT")).build()

    @Test
    fun scheduleMimicStoresABaselineThenPushesTheDailyData() {
        val service = HealthConnectStandIn.install(context)
        shadowOf(context).grantPermissions(HealthPermission.getReadPermission(StepsRecord::class))
        WebApiStandIn("dev-1", "key-1").pointAppHere().use { api ->
            val key = "co.dalnorex.last.update.daily}.GOOGLE_FIT"
            // With no dev id stored yet, the run still succeeds but writes no baseline.
            assertEquals(ListenableWorker.Result.success(), runBlocking { scheduleMimic().doWork() })
            assertTrue(prefs.getLong(key, 0) == 0L)

            // Storing the dev id and a zero daily timer lets the next run go on; that run only
            // stores a baseline time, in epoch seconds, and pushes nothing.
            prefs.edit().putString("co.dalnorex.dev.id", "dev-1").putLong("co.dalnorex.daily.timer", 0).commit()
            runBlocking { scheduleMimic().doWork() }
            val baseline = prefs.getLong(key, 0)
            assertTrue(baseline > 0)
            assertTrue(api.received.isEmpty())
            val at = Instant.ofEpochSecond(baseline)
            // Steps recorded at the baseline second, so they come after the last update.
            runBlocking { service.clientFor("com.google.android.apps.fitness").insertRecords(listOf(StepsRecord(at, null, at.plusSeconds(1), null, 1234, Metadata.manualEntry()))) }

            // Sleeping past one second makes the next run's time differ from the baseline at
            // second resolution.
            Thread.sleep(1100)
            // This run pushes the new steps and moves the stored time forward.
            runBlocking { scheduleMimic().doWork() }
            val push = api.await("/v2/hooks/healthconnect/daily/push")!!
            assertEquals("dev-1", push.devId)
            assertTrue(push.body.contains("\"steps\":1234"))
            assertNotEquals(baseline, prefs.getLong(key, 0))
        }
    }

    @Test
    fun scheduleMimicNotificationHasThePlaceholderIcon() {
        val info = runBlocking { scheduleMimic().getForegroundInfo() }
        // The foreground notification uses the placeholder drawable as its small icon.
        assertEquals(R.drawable.placeholder, info.notification.smallIcon.resId)
    }

    @Test
    fun stepWorkerSendsTheStepsAboveTheStoredTotal() {
        // Adds a shadow step counter so the worker has a sensor to listen to.
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        val updates = mutableListOf<Pair<RecordType, StepUpdate>>()
        TerraManager.listener = { type, update -> updates += type to update }
        val worker = TestListenableWorkerBuilder<StepWorker>(context).build()
        // The readings below reach the worker through the sensor manager, so doWork must have
        // registered it as a listener.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        fun event(steps: Float) = SensorEventBuilder.newBuilder(counter, floatArrayOf(steps)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        fun reading(steps: Float) = sensors.sendSensorEventToListeners(event(steps))
        // The first reading produces no update.
        reading(1000f)
        assertTrue(updates.isEmpty())
        val before = prefs.getLong("co.dalnorex.last.steps.update", 0)
        // The second reading gives one STEPS update of 1250 - 1000 = 250 steps, stamped near now,
        // whose previous update time is the one stored before it; the worker then stops listening.
        reading(1250f)
        assertEquals(RecordType.STEPS, updates.single().first)
        val delta = updates.single().second.deltas.single()
        assertEquals(250f, delta.value)
        assertTrue(Duration.between(delta.time, Instant.now()).abs().seconds < 5)
        assertEquals(before, updates.single().second.previousUpdate.toEpochMilli())
        assertTrue(!sensors.hasListener(worker))

        // Calling onSensorChanged directly afterwards adds no update but still stores 1100 as the
        // last step value.
        worker.onSensorChanged(event(1100f))
        assertEquals(1, updates.size)
        assertEquals(1100L, prefs.getLong("co.dalnorex.last.steps.value", 0))
    }
}
