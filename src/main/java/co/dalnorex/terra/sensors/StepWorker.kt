/*
 * Turns the device's cumulative step counter into a step increment for the Terra listener. doWork
 * registers for step-counter events and returns at once, so readings arrive later in
 * onSensorChanged. Each reading is compared with the total stored in preferences. A rise over a
 * nonzero total is reported as one StepDelta and stops listening; any other reading only resets
 * the stored baseline.
 */
package co.dalnorex.terra.sensors

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.health.RecordType
import terra.client.TerraManager
import app.health.StepDelta
import app.health.StepUpdate
import java.time.Instant

class StepWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams), SensorEventListener {

    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        "co.dalnorex.terra.prefs", Context.MODE_PRIVATE
    )

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d("StepWorker", accuracy.toString())
    }

    override fun onSensorChanged(event: SensorEvent?) {

        if (event == null) return
        // Zero means no baseline yet, so the first reading is stored, never reported.
        val lastTotalSteps = prefs.getLong("co.dalnorex.last.steps.value", 0L)

        // Totals count since boot, so a stored 1200 and a reading of 1250 give a delta of 50.
        event.values.firstOrNull()?.let { totalSteps: Float ->
            if (lastTotalSteps != 0L && totalSteps > lastTotalSteps) {

                // Defaults to the current time when no earlier update was stored.
                val previousUpdate = Instant.ofEpochMilli(
                    prefs.getLong(
                        "co.dalnorex.last.steps.update",
                        Instant.now().toEpochMilli()
                    )
                )

                // Convert the event time (nanoseconds since boot) to wall-clock time
                val correctTimestamp = Instant.ofEpochMilli(System.currentTimeMillis()-SystemClock.elapsedRealtimeNanos()/1000000+ event.timestamp/1000000)

                val results = listOf(
                    StepDelta(
                        totalSteps - lastTotalSteps.toFloat(),
                        correctTimestamp
                    )
                )
                prefs.edit()
                    .putLong("co.dalnorex.last.steps.update", Instant.now().toEpochMilli()).apply()
                prefs.edit().putLong("co.dalnorex.last.steps.value", totalSteps.toLong()).apply()

                TerraManager.listener?.invoke(RecordType.STEPS, StepUpdate(previousUpdate, results))
                sensorManager.unregisterListener(this)
            } else {
                // Reached on a first reading or a total that did not rise, such as after a reboot
                // restarts the counter; the listener stays registered.
                prefs.edit().putLong("co.dalnorex.last.steps.value", totalSteps.toLong()).apply()
                prefs.edit().putLong("co.dalnorex.last.steps.update", Instant.now().toEpochMilli())
                    .apply()
            }
        }
    }

    override suspend fun doWork(): Result {
        // The returned success does not wait for any sensor event.
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST)
        return Result.success()
    }

    companion object
}
