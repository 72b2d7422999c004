/*
 * Runs as a WorkManager coroutine worker that pulls Health Connect data for one provider, reading
 * each requested data type only when its interval has passed. Input data supplies a
 * comma-separated list of FitScope names and a provider name. Shared preferences supply the
 * developer id, a timer per type in milliseconds and a last-update stamp per type and provider in
 * epoch seconds. For each due type it calls the matching HealthConnectSync read over the window
 * from the stored stamp to now, then stores now as the next start. getForegroundInfo supplies the
 * notification shown when the work runs in the foreground.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import co.dalnorex.terra.R

import app.health.FitScope
import app.health.FitScope.ACTIVITY
import app.health.FitScope.BODY
import app.health.FitScope.DAILY
import app.health.FitScope.NUTRITION
import app.health.FitScope.SLEEP
import app.health.HealthSource

import app.healthconnect.HealthConnectSync

import java.time.Instant
import java.util.Date

/**
 * Requests information from Health Connect
 */
class ScheduleMimic(private val hostContext: Context, private val workerParams: WorkerParameters) :
    CoroutineWorker(
        hostContext,
        workerParams
    ) {

    /**
     * Holds the developer id, the per-type timers and the last-update stamps, and keeps them from
     * one run to the next.
     */
    private val prefs = hostContext.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    /**
     * Fixed when the worker is built, so every due check in one run compares against the same
     * moment; it is also the default that marks a type with no stored stamp.
     */
    private val createdEpochSecond = Instant.now().epochSecond

    /**
     * Reads each permitted data type whose timer has elapsed since its last update
     */
    override suspend fun doWork(): Result {
        val input = workerParams.inputData.keyValueMap
        // A missing or empty developer id ends the run as a success, so nothing is read and the
        // work is not retried as a failure.
        val devId = prefs.getString("co.dalnorex.dev.id", "")
        if (devId == null || devId == "") {
            return Result.success()
        }
        // Likewise returns success without reading when the Health Connect SDK is not available on
        // the device.
        if (HealthConnectClient.getSdkStatus(
                hostContext
            ) != HealthConnectClient.SDK_AVAILABLE
        ) {
            return Result.success()
        }
        // Both input values are cast to String, so a missing key throws; each list entry must be
        // an exact FitScope name or valueOf throws.
        val perms = (input["permissions"] as String).split(",")
        val healthConnectSync = HealthConnectSync(hostContext, devId, emptySet(), null, null) { _, _ -> }
        // If fromValue yields null for the resource value, the !! throws here before any type is
        // read.
        val provider = HealthSource.fromValue(input["resource"] as String)!!
        for (p in perms) {
            val perm = FitScope.valueOf(p)
            // The end of this type's read window, and the start of its next one.
            val readEnd = Instant.now()
            // Defaults to createdEpochSecond, so a type and provider with no stored stamp compares
            // equal to it below.
            var lastUpdated =
                prefs.getLong(
                    "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                    createdEpochSecond
                )
            // run on first creation
            if (lastUpdated == createdEpochSecond) {
                // Stores the creation time as the first window start and ends the whole run, so
                // types later in the list are not checked until the next run.
                prefs.edit()
                    .putLong(
                        "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                        createdEpochSecond
                    ).apply()
                return Result.success()
            }
            // Each branch follows one pattern with its own timer key: the timer is in milliseconds
            // and is divided by 1000 before being added to the stored seconds.
            when (perm) {
                DAILY -> {
                    // Example with the default 28800000 ms, which is 28800 s: a stamp of 1000 is
                    // due once createdEpochSecond exceeds 29800; at exactly 29800 the strict
                    // comparison waits.
                    if (lastUpdated + (prefs.getLong(
                            "co.dalnorex.daily.timer",
                            28800000L
                        ) / 1000) < createdEpochSecond
                    ) {
                        // Runs before the stamp below is written, so if it throws, the old stamp
                        // stays and the same window is requested again on the next run.
                        healthConnectSync.readDailyData(provider, Date.from(
                                Instant.ofEpochSecond(lastUpdated)),
                            Date.from(readEnd),
                            updating = true
                        )
                        // The next window starts where this one ended, so no record falls between
                        // them.
                        prefs.edit()
                            .putLong(
                                "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                                readEnd.epochSecond
                            ).apply()
                    }
                }
                // Sleep uses its own timer key but the same default and window rule.
                SLEEP -> {
                    if (lastUpdated + (prefs.getLong(
                            "co.dalnorex.sleep.timer",
                            28800000L
                        ) / 1000) < createdEpochSecond
                    ) {
                        healthConnectSync.readSleepData(provider, Date.from(
                                Instant.ofEpochSecond(lastUpdated)),
                            Date.from(readEnd),
                            updating = true
                        )
                        // epochSecond drops the fraction of a second, so the next window may start
                        // up to a second before this one ended, never after it.
                        prefs.edit()
                            .putLong(
                                "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                                readEnd.epochSecond
                            ).apply()
                    }
                }
                // Body data follows the same due check against its own timer key.
                BODY -> {
                    if (lastUpdated + (prefs.getLong(
                            "co.dalnorex.body.timer",
                            28800000L
                        ) / 1000) < createdEpochSecond
                    ) {
                        healthConnectSync.readBodyData(provider, Date.from(
                                Instant.ofEpochSecond(lastUpdated)),
                            Date.from(readEnd),
                            updating = true
                        )
                        prefs.edit()
                            .putLong(
                                "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                                readEnd.epochSecond
                            ).apply()
                    }
                }
                // Nutrition data follows the same due check against its own timer key.
                NUTRITION -> {
                    if (lastUpdated + (prefs.getLong(
                            "co.dalnorex.nutrition.timer",
                            28800000L
                        ) / 1000) < createdEpochSecond
                    ) {
                        healthConnectSync.readNutritionData(provider, Date.from(
                                Instant.ofEpochSecond(lastUpdated)),
                            Date.from(readEnd),
                            updating = true
                        )
                        prefs.edit()
                            .putLong(
                                "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                                readEnd.epochSecond
                            ).apply()
                    }
                }
                // Activity data follows the same due check against its own timer key.
                ACTIVITY -> {
                    if (lastUpdated + (prefs.getLong(
                            "co.dalnorex.activity.timer",
                            28800000L
                        ) / 1000) < createdEpochSecond
                    ) {
                        healthConnectSync.readActivityData(provider, Date.from(
                                Instant.ofEpochSecond(lastUpdated)),
                            Date.from(readEnd),
                            updating = true
                        )
                        prefs.edit()
                            .putLong(
                                "co.dalnorex.last.update.${perm.name.lowercase()}}.${provider.name}",
                                readEnd.epochSecond
                            ).apply()
                    }
                }
                else -> return Result.success()
            }
        }
        // Reached after every listed type was checked, whether or not any was due; a FitScope
        // value outside these five cases ends the loop earlier with the same success.
        return Result.success()
    }

    /**
     * Supplies the notification WorkManager uses when this work runs in the foreground; it is
     * built on the channel with the id given here.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationCompat.Builder(
            hostContext,
            "co.dalnorex.terra.notification"
        )
            .setContentTitle("Terra is requesting information from Health Connect")
            .setSmallIcon(R.drawable.placeholder).build()
        // The fixed id makes each run reuse the same notification slot rather than adding a new
        // notification.
        return ForegroundInfo(
            100112, notification
        )
    }

    companion object
}
