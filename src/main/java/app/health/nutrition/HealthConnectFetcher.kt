/*
 * Reads one app's Health Connect data for each UTC day between two timestamps, builds one
 * DailyData per day, turns the list into JSON with Gson, and then either posts it through
 * HealthConnectSync under a new push id or passes the JSON to the caller. Each fetchDaily call
 * starts its own coroutine in this class's scope, which runs on the IO dispatcher. Within each
 * day, the aggregate read comes first, then four record reads, and the day's values are assembled
 * only after all of them finish.
 */
package app.health.nutrition

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import com.google.gson.Gson
import health.samples.DailyData
import health.samples.HeartRateSample
import health.samples.HRVSampleS
import health.samples.OxygenSaturationSample
import app.healthconnect.HealthConnectSync
import terra.client.getTimezoneOffset
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class HealthConnectFetcher(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnectSync
) : CoroutineScope {
    /**
     * A SupervisorJob lets one failed fetch end without cancelling other fetches running in the
     * same scope.
     */
    private val scope = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    private val serializer = Gson()

    /**
     * start and end are epoch milliseconds. The callback runs on an IO thread and gets true plus
     * either the push id or the JSON; the error argument is always null here. If a read throws,
     * the job ends and the callback is never called.
     */
    fun fetchDaily(packageName: String, start: Long, end: Long, shouldSynchronize: Boolean, push: Boolean,
                   callback: (Boolean, String, TerraError?) -> Unit): Job = launch {
        // Both ends are cut down to UTC midnight. For example, 1,700,000,000,000 ms becomes
        // 1,699,920,000 s.
        val startDay = Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.DAYS).epochSecond
        val endDay = Instant.ofEpochMilli(end).truncatedTo(ChronoUnit.DAYS).epochSecond
        val dataOrigin = setOf(DataOrigin(packageName))
        val result = mutableSetOf<DailyData>()
        // The range includes both ends and steps one day at a time. If end is before start, the
        // loop never runs and the serialized result is an empty JSON array.
        for (day in startDay..endDay step 86400) {
            val heartRates = mutableSetOf<HeartRateSample>()
            val hrv = mutableSetOf<HRVSampleS>()
            val oxygen = mutableSetOf<OxygenSaturationSample>()
            // The window is exactly 86400 s wide, moved back by the offset. With an offset of 3600
            // and day 1,699,920,000, it runs from 1,699,916,400 to 1,700,002,800.
            val timeFilter = TimeRangeFilter.between(Instant.ofEpochSecond(day).minusSeconds(getTimezoneOffset().toLong()),
                Instant.ofEpochSecond(day + 86400).minusSeconds(getTimezoneOffset().toLong()))

            val hRequest = ReadRecordsRequest(HeartRateRecord::class, timeFilter, dataOrigin)
            val hvRequest = ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeFilter, dataOrigin)
            val oRequest = ReadRecordsRequest(OxygenSaturationRecord::class, timeFilter, dataOrigin)
            // The true argument asks for cadence records in ascending time order.
            val sRequest = ReadRecordsRequest(StepsCadenceRecord::class, timeFilter, dataOrigin, true)

            // Every aggregate lookup below uses ?. because this result may be null. In that case
            // all aggregate fields become null, and steps fall back to the cadence estimate.
            val aggregates = HealthConnectSync.readAggregateData(healthConnectClient, setOf(
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_AVG,
                StepsRecord.COUNT_TOTAL,
                DistanceRecord.DISTANCE_TOTAL,
                ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                RestingHeartRateRecord.BPM_AVG,
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL
            ), timeFilter, dataOrigin)


            // The result is collected as a flow. Every sample inside every heart-rate record
            // becomes one HeartRateSample, and map is used here only for its side effect.
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, hRequest).collect { response ->
                response.records.map { record ->
                    val samples = record.samples
                    samples.map { sample ->
                        val time = sample.time.toEpochMilli()
                        val hr = sample.beatsPerMinute
                        heartRates.add(HeartRateSample(hr, time))
                    }
                }
            }

            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, hvRequest).collect { response ->
                response.records.map { record ->
                    val time = record.time.toEpochMilli()
                    val hrvMillis = record.heartRateVariabilityMillis
                    hrv.add(HRVSampleS(hrvMillis, time))
                }
            }

            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, oRequest).collect { response ->
                response.records.map { record ->
                    val time = record.time.toEpochMilli()
                    val o2 = record.percentage.value
                    oxygen.add(OxygenSaturationSample(o2, time))
                }
            }
            // Steps estimated from cadence, used when no step total is aggregated
            var stepEstimate = 0.0
            // Each cadence sample adds its rate multiplied by the whole seconds since the previous
            // point, divided by 60. For a record starting at 10:00:00 with samples at 10:00:30
            // (120/min) and 10:01:00 (100/min), that is 60 + 50 = 110 steps. previousTime starts
            // over at each record's startTime.
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, sRequest).collect { response ->
                response.records.map { record ->
                    var previousTime: Instant = record.startTime
                    record.samples.map { sample ->
                        val v = (sample.rate * (sample.time.epochSecond - previousTime.epochSecond)) / 60
                        stepEstimate += v
                        previousTime = sample.time
                    }
                }
            }

            // These names hide the method's start and end parameters. They hold the same window in
            // milliseconds, for example (1,699,920,000 − 3600) × 1000 = 1,699,916,400,000.
            val start = (day - getTimezoneOffset()) * 1000
            val end = (day + 86400 - getTimezoneOffset()) * 1000

            val minHeartRate = aggregates?.get(HeartRateRecord.BPM_MIN)
            val heartRate = aggregates?.get(HeartRateRecord.BPM_AVG)
            val maxHeartRate = aggregates?.get(HeartRateRecord.BPM_MAX)
            // This is the mean of the collected HRV values, for example 40 and 60 average to 50.
            // It is null when no HRV records were read.
            val hrvAvg = if (hrv.isNotEmpty()) hrv.map { it.hrv }.sum() / hrv.size else null
            val restingHr = aggregates?.get(RestingHeartRateRecord.BPM_AVG)
            val caloriesActive = aggregates?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
            val caloriesBMR = aggregates?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories
            val distance = aggregates?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
            val floors = aggregates?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
            val elevation = aggregates?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
            // The aggregated step total is used when present. The rounded cadence estimate is used
            // only when that total, or the whole aggregate result, is missing.
            val steps = aggregates?.get(StepsRecord.COUNT_TOTAL) ?: stepEstimate.roundToLong()
            val calories = aggregates?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories

            // Fields are passed by position, so their order must match DailyData's constructor.
            result.add(DailyData(
                start, end, 0, heartRates, hrv, oxygen,
                minHeartRate, heartRate, maxHeartRate, restingHr, hrvAvg, null, caloriesActive, caloriesBMR,
                distance, elevation, floors, steps, null, calories
            ))
        }


        val packet = serializer.toJson(result)
        // When pushing, the JSON goes to postHealthConnectPush under a random UUID, and the caller
        // gets only that id. return@launch keeps the second callback from firing.
        if(push) {
            val pushId = UUID.randomUUID().toString()
            healthConnect.postHealthConnectPush(packet, "daily", devId, packageName, pushId, shouldSynchronize)
            callback(true, pushId, null)
            return@launch
        }
        callback(true, packet, null)
    }

    companion object
}
