/*
 * Runs the library's calls in order under Robolectric and prints each result. It connects to the
 * web API, fills Health Connect with one day of records, and reads every data kind both plainly
 * and as a push. It then exercises change delivery, the background worker, the step counter and
 * the NFC sensor. The web API object stays open for the whole run through use, and after each step
 * its await or received list shows what arrived. Later steps rely on state that earlier ones left,
 * such as stored preferences and granted permissions, so the order matters.
 */
package example

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.nfc.tech.NfcV
import android.os.SystemClock
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.health.HealthSource
import app.health.RecordType
import app.healthconnect.HealthConnectSync
import app.sensor2.connect
import app.sensor2.sendLogs
import app.sensor2.transceive
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.sensors.StepWorker
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import kotlin.system.exitProcess
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.healthconnect.HealthConnectStandIn
import standin.nfc.ShadowNfcV
import standin.webapi.WebApiStandIn
import terra.client.TerraManager

/**
 * The library's calls, one after another, against the stand-ins, printing what came back and what
 * the web API received.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Turns a callback call into a blocking one that returns the data string the callback first
     * gets, ignoring its flag and error. get has no timeout, so a callback that never fires blocks
     * the run.
     */
    private fun await(call: ((Boolean, String?, TerraError?) -> Unit) -> Unit): String? {
        val result = CompletableFuture<String?>()
        call { _, data, _ -> result.complete(data) }
        return result.get()
    }

    @Test
    fun run() = WebApiStandIn("dev-1", "key-1").pointAppHere().use { api ->
        val connected = CompletableFuture<TerraError?>()
        // The next line blocks until connect's callback has completed this future with its error.
        TerraManager.connect("dev-1", "key-1", context) { _, error -> connected.complete(error) }
        println("connect: error ${connected.get()}")

        val service = HealthConnectStandIn.install(context)
        println("health connect available: ${TerraManager.isHealthConnectAvailable(context)}")
        // Read access is granted for exactly the six record types inserted below.
        shadowOf(context).grantPermissions(*listOf(ExerciseSessionRecord::class, HeartRateRecord::class, StepsRecord::class,
            WeightRecord::class, NutritionRecord::class, SleepSessionRecord::class).map { HealthPermission.getReadPermission(it) }.toTypedArray())
        // start is midnight UTC of the previous day and at(minutes) counts from it, so at(600) is
        // 10:00 and at(1439) is 23:59; every record inserted below lies inside that one day.
        val start = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.DAYS)
        fun at(minutes: Long) = start.plusSeconds(minutes * 60)
        runBlocking {
            // Inserted as the fitness package's data: deep sleep from 00:00 to 07:00, a weight at
            // 08:00, a run from 10:00 to 10:30 with 4200 steps and heart rate 140 then 160, and a
            // 450 kcal meal from 12:00.
            service.clientFor("com.google.android.apps.fitness").insertRecords(listOf(
                ExerciseSessionRecord(startTime = at(600), startZoneOffset = null, endTime = at(630), endZoneOffset = null, metadata = Metadata.manualEntry(),
                    exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
                HeartRateRecord(at(610), null, at(612), null, listOf(HeartRateRecord.Sample(at(610), 140), HeartRateRecord.Sample(at(611), 160)), Metadata.manualEntry()),
                StepsRecord(at(600), null, at(630), null, 4200, Metadata.manualEntry()),
                WeightRecord(at(480), null, Mass.kilograms(70.0), Metadata.manualEntry()),
                NutritionRecord(startTime = at(720), startZoneOffset = null, endTime = at(740), endZoneOffset = null, metadata = Metadata.manualEntry(),
                    name = "salad", energy = Energy.kilocalories(450.0), mealType = 2),
                SleepSessionRecord(startTime = at(0), startZoneOffset = null, endTime = at(420), endZoneOffset = null, metadata = Metadata.manualEntry(),
                    stages = listOf(SleepSessionRecord.Stage(at(0), at(420), SleepSessionRecord.STAGE_TYPE_DEEP)))))
        }
        val sync = HealthConnectSync(context, "dev-1", emptySet(), null, null) { _, _ -> }
        val from = Date.from(start)
        val to = Date.from(at(1439))
        // Each entry takes the updating flag and the callback, with fullSync fixed at false. mapOf
        // keeps insertion order, so results print as activity, body, sleep, daily, nutrition.
        val reads = mapOf<String, (Boolean, (Boolean, String?, TerraError?) -> Unit) -> Unit>(
            "activity" to { updating, call -> sync.readActivityData(HealthSource.GOOGLE_FIT, from, to, false, updating, call) },
            "body" to { updating, call -> sync.readBodyData(HealthSource.GOOGLE_FIT, from, to, false, updating, call) },
            "sleep" to { updating, call -> sync.readSleepData(HealthSource.GOOGLE_FIT, from, to, false, updating, call) },
            "daily" to { updating, call -> sync.readDailyData(HealthSource.GOOGLE_FIT, from, to, false, updating, call) },
            "nutrition" to { updating, call -> sync.readNutritionData(HealthSource.GOOGLE_FIT, from, to, false, updating, call) })
        // Each kind is read twice, first without and then with updating. The second result is
        // printed as the push's reference, next to what the web API got on that kind's push path.
        for ((kind, read) in reads) {
            println("$kind: " + await { read(false, it) })
            val reference = await { read(true, it) }
            println("$kind pushed as $reference; the API received ${api.await("/v2/hooks/healthconnect/$kind/push")}")
        }

        TerraManager.listener = { type, update -> println("change: $type $update") }
        runBlocking {
            // Subscribing first makes the 900 step record inserted after it a change, which
            // requestChanges hands to the listener set above.
            sync.subscribe(setOf(RecordType.STEPS)).join()
            service.clientFor("com.google.android.apps.fitness").insertRecords(listOf(StepsRecord(at(800), null, at(810), null, 900, Metadata.manualEntry())))
            sync.requestChanges(TerraManager.listener!!).join()
        }

        // A factory, so each run gets a fresh worker with the same input data.
        val worker = { TestListenableWorkerBuilder<ScheduleMimic>(context).setInputData(workDataOf("permissions" to "DAILY", "resource" to "GOOGLEFIT")).build() }
        context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE).edit().putLong("co.dalnorex.daily.timer", 0).commit()
        // Cleared so that the printed count covers only the first worker run.
        api.received.clear()
        println("background sync, first run: ${runBlocking { worker().doWork() }}, the API received ${api.received.size} requests")
        Thread.sleep(1100)
        println("background sync, later run: ${runBlocking { worker().doWork() }}, the API received ${api.await("/v2/hooks/healthconnect/daily/push")}")

        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { sensors.addSensor(it) }
        TerraManager.listener = { type, update -> println("step counter: $type $update") }
        runBlocking { TestListenableWorkerBuilder<StepWorker>(context).build().doWork() }
        // Step counter values are running totals, so these two events are 250 steps apart; each is
        // stamped with the current elapsed realtime.
        for (steps in listOf(1000f, 1250f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(steps)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        }

        val nfc = Shadow.newInstanceOf(NfcV::class.java)
        // 64 bytes, each equal to its own index, so any bytes read back show which positions they
        // came from.
        Shadow.extract<ShadowNfcV>(nfc).memory = ByteArray(8 * 8) { it.toByte() }
        connect(nfc)
        // transceive may return null, which prints as null instead of a list.
        println("sensor block 2: ${transceive(nfc, byteArrayOf(0x02, 0x20, 2))?.toList()}")
        sendLogs("sensor read")
        println("logs: the API received ${api.await("/v2/logs")}")
    }
}

/**
 * Runs the test class through JUnit, prints each failure's trace and exits with the number of
 * failures, so exit status 0 means every step passed.
 */
fun main(): Unit = exitProcess(JUnitCore.runClasses(Example::class.java).failures.onEach { println(it.trace) }.size)
