/*
 * Reads body measurements for one source app from Health Connect, one day at a time, and reports
 * them as a JSON list of per-day BodyData. startSync launches getBody on the IO dispatcher under
 * this object's Job. getBody walks the days, runs twelve record reads per day one after another,
 * each into its own set, and then serializes all days together. With upload set, the JSON goes to
 * HealthConnectSync.postHealthConnectPush under a fresh reference id and the callback gets that
 * id; otherwise the callback gets the JSON itself. The callback runs on an IO thread.
 */
package app.health.nutrition

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.healthconnect.HealthConnectSync
import co.dalnorex.terra.TerraError
import com.google.gson.Gson
import health.samples.BMRSampleS
import health.samples.BloodGlucoseSampleS
import health.samples.BloodPressureSampleS
import health.samples.BodyData
import health.samples.BodyFatSampleS
import health.samples.BodyTemperatureS
import health.samples.BoneMassSampleS
import health.samples.HRVSampleS
import health.samples.HeartRateSample
import health.samples.HeightSampleS
import health.samples.LeanBodySampleS
import health.samples.OxygenSaturationSample
import health.samples.WeightSample
import terra.client.getTimezoneOffset
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * devId and healthConnect are used only when getBody pushes its result.
 */
class BodyDataSource(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnectSync
) : CoroutineScope {
    /**
     * Parent of every sync this object launches; cancelling it cancels all of them.
     */
    private val scope = Job()

    /**
     * Returns at once with the launched Job, and the result arrives only through callback.
     * startTime and endTime are epoch milliseconds.
     */
    fun startSync(
        packageName: String,
        startTime: Long,
        endTime: Long,
        fullSync: Boolean,
        incremental: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit
    ): Job {
        return launch {
            getBody(packageName, startTime, endTime, incremental, fullSync, callback)
        }
    }

    // Jobs run on the shared IO threads, which are reused rather than created for each access.
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    private val serializer = Gson()

    /**
     * All reads and the serialization happen in this one coroutine, in order. callback is called
     * once, after the last read and the serialization.
     */
    private suspend fun getBody(
        app: String,
        start: Long,
        end: Long,
        upload: Boolean,
        last: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit
    ) {
        // Limits every read to records written by the app package passed in.
        val filter = setOf(DataOrigin(app))
        // Both ends are cut to the start of their UTC day in epoch seconds, so every day the range
        // touches gets an entry. For example, a start at second 90000 and an end at second 200000
        // give s = 86400 and e = 172800, so the loop runs for i = 86400 and i = 172800. If end
        // falls on an earlier day than start, the loop is empty and the JSON is an empty list.
        val s = Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.DAYS).epochSecond
        val e = Instant.ofEpochMilli(end).truncatedTo(ChronoUnit.DAYS).epochSecond
        val days = mutableSetOf<BodyData>()
        // One entry per day, with day boundaries shifted by the local time zone offset
        for (i in s..e step 3600 * 24) {
            // The offset is subtracted as seconds. With an offset of 3600, the day at i = 86400 is
            // read from second 82800 to 169200, and its BodyData spans 82800000 to 169200000
            // milliseconds.
            val dayStart = Instant.ofEpochSecond(i).minusSeconds(getTimezoneOffset().toLong())
            val dayEnd =
                Instant.ofEpochSecond(i + 3600 * 24).minusSeconds(getTimezoneOffset().toLong())
            val range = TimeRangeFilter.between(dayStart, dayEnd)
            // Fresh sets each day, so a day's BodyData holds only the samples read for that day.
            val heartrate = mutableSetOf<HeartRateSample>()
            val weight = mutableSetOf<WeightSample>()
            val height = mutableSetOf<HeightSampleS>()
            val hrv = mutableSetOf<HRVSampleS>()
            val bodyFat = mutableSetOf<BodyFatSampleS>()
            val bp = mutableSetOf<BloodPressureSampleS>()
            val bg = mutableSetOf<BloodGlucoseSampleS>()
            val os = mutableSetOf<OxygenSaturationSample>()
            val lmr = mutableSetOf<LeanBodySampleS>()
            val bt = mutableSetOf<BodyTemperatureS>()
            val bm = mutableSetOf<BoneMassSampleS>()
            val bmr = mutableSetOf<BMRSampleS>()
            val requestHeartRate = ReadRecordsRequest(HeartRateRecord::class, range, filter)
            val requestWeight = ReadRecordsRequest(WeightRecord::class, range, filter)
            val requestHeight = ReadRecordsRequest(HeightRecord::class, range, filter)
            val requestBodyFat = ReadRecordsRequest(BodyFatRecord::class, range, filter)
            val requestBmr = ReadRecordsRequest(BasalMetabolicRateRecord::class, range, filter)
            val requestBp = ReadRecordsRequest(BloodPressureRecord::class, range, filter)
            val requestBg = ReadRecordsRequest(BloodGlucoseRecord::class, range, filter)
            val requestOs = ReadRecordsRequest(OxygenSaturationRecord::class, range, filter)
            val requestLmr = ReadRecordsRequest(LeanBodyMassRecord::class, range, filter)
            val requestBt = ReadRecordsRequest(BodyTemperatureRecord::class, range, filter)
            val requestHrv = ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, range, filter)
            val requestBm = ReadRecordsRequest(BoneMassRecord::class, range, filter)
            // Each read's result flows into a collector built over the matching set, and the reads
            // run one at a time in the order listed here.
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestHeartRate).collect(HeartRateCollector(heartrate))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestWeight).collect(WeightCollector(weight))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestHeight).collect(HeightCollector(height))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestHrv).collect(HeartRateVariabilityCollector(hrv))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestBodyFat).collect(BodyFatCollector(bodyFat))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestBg).collect(BloodGlucoseCollector(bg))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestBp).collect(BloodPressureCollector(bp))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestOs).collect(OxygenSaturationCollector(os))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestLmr).collect(LeanBodyMassCollector(lmr))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestBm).collect(BoneMassCollector(bm))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestBt).collect(BodyTemperatureCollector(bt))
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, requestBmr).collect(BasalMetabolicRateCollector(bmr))
            // These bounds must match dayStart and dayEnd above, in milliseconds, so the reported window is
            // the window that was queried.
            days.add(
                BodyData(
                    startTimeInMilli = (i - getTimezoneOffset()) * 1000,
                    endTimeInMilli = (i - getTimezoneOffset() + 3600 * 24) * 1000,
                    heightInM = height,
                    weightInKg = weight,
                    bodyFat = bodyFat,
                    hrv = hrv,
                    hr = heartrate,
                    bmr = bmr,
                    spo2 = os,
                    bloodGlucose = bg,
                    bloodPressure = bp,
                    bodyTemperature = bt,
                    boneMass = bm,
                    leanBodyMass = lmr
                )
            )
        }
        // days is serialized as one JSON array holding every day's BodyData.
        val dataString = serializer.toJson(days)
        if (upload) {
            // A new random id per push, which callback receives in place of the data.
            val ref = UUID.randomUUID().toString()
            healthConnect.postHealthConnectPush(dataString, "body", devId, app, ref, last)
            callback(true, ref, null)
        } else {
            callback(true, dataString, null)
        }
    }
}
