/*
 * Reads exercise sessions that one app package wrote to Health Connect in a time window, builds an
 * ActivityData summary for each session, and hands the result to the caller either as JSON or as
 * an id for a pushed upload. getActivity reads the session records first, then runs
 * fetchSessionData for each one and joins it before moving on, so sessions are handled one at a
 * time in the order they were read. fetchSessionData reads eight kinds of sample records in turn,
 * then makes one aggregate query, and merges both into the summary it passes to its callback. All
 * work runs as coroutines in this class's own scope on the IO dispatcher.
 */
package app.health.nutrition

import app.healthconnect.HealthConnectSync
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import com.google.gson.Gson
import health.samples.ActivityData
import health.samples.CadenceSampleS
import health.samples.DistanceSampleS
import health.samples.ElevationSampleS
import health.samples.HeartRateSample
import health.samples.HRVSampleS
import health.samples.PowerSample
import health.samples.SpeedSample
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ActivityDataSource(private val healthConnectClient: HealthConnectClient, private val devId: String, private val healthConnect: HealthConnectSync):CoroutineScope{
    /**
     * Because this is a getter, it is evaluated on each access, so declaring scope below it is
     * harmless: scope is set in the constructor before any launch can read this.
     */
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    /**
     * Parent job of every coroutine this class launches; as a SupervisorJob, one failed child does
     * not cancel the others or the scope.
     */
    private val scope = SupervisorJob()
    /**
     * Used only by getActivity to turn the collected summaries into JSON.
     */
    private val serializer = Gson()

    /**
     * Builds one session summary from reads limited to dataOrigin and the start..end window, and
     * calls cb exactly once when every read has finished; if any read throws, cb is never reached.
     * The job runs in the class scope, not as a child of the caller's coroutine.
     */
    private fun fetchSessionData(dataOrigin: Set<DataOrigin>, start: Instant, end: Instant, record: ExerciseSessionRecord, cb:(ActivityData)->Unit) = launch {

        // One filter is shared by all sample reads and by the aggregate query, so every value in
        // the summary covers the same window.
        val timeRangeFilter = TimeRangeFilter.between(start, end)
        // Insertion-ordered sets keep samples in arrival order and drop any sample that is equal,
        // under its class's equals, to one already added.
        val heartRateSamples = LinkedHashSet<HeartRateSample>()
        val hrvSamples = LinkedHashSet<HRVSampleS>()
        val powerSamples = LinkedHashSet<PowerSample>()
        val elevationSamples = LinkedHashSet<ElevationSampleS>()
        val distanceSamples = LinkedHashSet<DistanceSampleS>()
        val speedSamples = LinkedHashSet<SpeedSample>()
        val cadenceSamples = LinkedHashSet<CadenceSampleS>()

        val heartRates = ReadRecordsRequest(HeartRateRecord::class, timeRangeFilter, dataOrigin)
        val rpm = ReadRecordsRequest(CyclingPedalingCadenceRecord::class, timeRangeFilter, dataOrigin)
        val hrv = ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRangeFilter, dataOrigin)
        val dist = ReadRecordsRequest(DistanceRecord::class, timeRangeFilter, dataOrigin)
        val elv = ReadRecordsRequest(ElevationGainedRecord::class, timeRangeFilter, dataOrigin)
        val pwr = ReadRecordsRequest(PowerRecord::class, timeRangeFilter, dataOrigin)
        val speed = ReadRecordsRequest(SpeedRecord::class, timeRangeFilter, dataOrigin)
        // The fourth argument is ascendingOrder, which the step estimate below depends on, because
        // it measures each interval from the previous sample.
        val steps = ReadRecordsRequest(StepsCadenceRecord::class, timeRangeFilter, dataOrigin, true)

        // Each read collects its flow to completion before the next read starts. Heart rate
        // records are series, so each inner sample becomes one entry stamped in epoch
        // milliseconds.
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, heartRates).collect {
            it.records.forEach {
                it.samples.forEach {
                    heartRateSamples.add(HeartRateSample(it.beatsPerMinute, it.time.toEpochMilli()))
                }
            }
        }
        // HRV records hold a single value at one instant, so each record gives exactly one sample.
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, hrv).collect {
            it.records.forEach {
                hrvSamples.add(HRVSampleS(it.heartRateVariabilityMillis, it.time.toEpochMilli()))
            }
        }
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, rpm).collect {
            it.records.forEach {
                it.samples.forEach {
                    cadenceSamples.add(CadenceSampleS(it.revolutionsPerMinute, it.time.toEpochMilli()))
                }
            }
        }
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, speed).collect {
            it.records.forEach {
                it.samples.forEach {
                    speedSamples.add(SpeedSample(it.time.toEpochMilli(),it.speed.inMetersPerSecond))
                }
            }
        }
        // Distance and elevation records span an interval, but only the start time is kept: a
        // record from 10:00 to 10:05 with 400 m becomes one sample at 10:00 carrying 400.0.
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, dist).collect {
            it.records.forEach {
                distanceSamples.add(DistanceSampleS(it.startTime.toEpochMilli(),it.distance.inMeters))
            }
        }
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, pwr).collect {
            it.records.forEach {
                it.samples.forEach {
                    powerSamples.add(PowerSample(it.power.inWatts, it.time.toEpochMilli()))
                }
            }
        }
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, elv).collect {
            it.records.forEach {
                elevationSamples.add(ElevationSampleS(it.startTime.toEpochMilli(),it.elevation.inMeters))
            }
        }

        // Step estimate from cadence (steps per minute) over each sample interval,
        // used when no aggregated step count is available.
        var stepCount = 0.0
        // The rate of each sample applies to the span that ends at that sample, and the first span
        // starts at the record's start. Example: a record starting at 0 s with samples at 30 s
        // (rate 120) and 90 s (rate 100) adds 120*30/60 = 60 plus 100*60/60 = 100, giving 160
        // steps. Because epochSecond drops sub-second parts, spans are counted in whole seconds.
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, steps).collect {
            it.records.forEach {
                var last :Instant =it.startTime
                it.samples.forEach{
                    stepCount += (it.rate*(it.time.epochSecond - last.epochSecond))/60
                    last =it.time
                }
            }
        }

        // A single aggregate call over the same window and origin. Every field below reads the
        // result through a safe call, so a null result leaves those fields null.
        val agg = HealthConnectSync.readAggregateData(healthConnectClient,
            setOf(
                StepsRecord.COUNT_TOTAL,
                DistanceRecord.DISTANCE_TOTAL,
                ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_MIN,
                PowerRecord.POWER_AVG,
                PowerRecord.POWER_MAX,
                PowerRecord.POWER_MIN,
                SpeedRecord.SPEED_AVG,
                SpeedRecord.SPEED_MAX,
                SpeedRecord.SPEED_MIN,
            ),
            timeRangeFilter,
            dataOrigin
        )

        // Any aggregate missing from the result becomes null. Steps are the exception: when no
        // aggregated total exists, they fall back to the cadence estimate, rounded. avgHRV is the
        // plain mean of the HRV samples, and null when there are none. Duration comes from the
        // record's own times, not from the window passed in.
        val session = ActivityData(
            startTimeMilli = start.toEpochMilli(),
            endTimeMilli = end.toEpochMilli(),
            activityType = exerciseTypeName(record.exerciseType),
            hr = heartRateSamples,
            hrv = hrvSamples,
            avgHr = agg?.get(HeartRateRecord.BPM_AVG),
            maxHr = agg?.get(HeartRateRecord.BPM_MAX),
            minHr = agg?.get(HeartRateRecord.BPM_MIN),
            avgHrv = if (hrvSamples.isEmpty()) null else hrvSamples.sumOf { it.hrv}/hrvSamples.size,
            activityMilliSeconds = record.endTime.toEpochMilli() - record.startTime.toEpochMilli(),
            activeEnergyBurnt = agg?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
            bmrCalories = agg?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
            distanceM = agg?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
            avgSpeed = agg?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond,
            minSpeed = agg?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond,
            maxSpeed = agg?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond,
            speed = speedSamples,
            power = powerSamples,
            cadence = cadenceSamples,
            elevation = elevationSamples,
            elevationGainedM = agg?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
            floorsClimbed = agg?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
            location = emptySet(),
            oxygenSat = emptySet(),
            restingHr = null,
            minPace = null,
            avgPace = null,
            maxPace = null,
            swimStrokes = null,
            steps = agg?.get(StepsRecord.COUNT_TOTAL) ?: stepCount.roundToLong(),
            totalEnergyBurnt = agg?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories,
            )
        // cb runs on the IO coroutine, not on the thread that called getActivity.
        cb(session)
   }

     /**
      * startDate and endDate are epoch milliseconds. Both branches at the end report success with
      * a null error. If the session read or the upload throws, cb is not called. The returned Job
      * completes only after cb has run.
      */
     fun getActivity(
        packageName: String,
        startDate: Long, endDate: Long,
        shouldSynchronize: Boolean,
        receiveInBackground: Boolean,
        cb: (Boolean, String, TerraError?) -> Unit
    ) = launch{
        // Restricts every read, including the per-session reads, to records written by this one
        // package.
        val dataOrigin = setOf(DataOrigin(packageName))
        val timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startDate), Instant.ofEpochMilli(endDate))
        val activitySessionRequest = ReadRecordsRequest(ExerciseSessionRecord::class, timeRangeFilter, dataOrigin)
        val activityData = LinkedHashSet<ActivityData>()
        // runBlocking holds this IO thread until every session has been processed. This is what
        // lets the serialization below see the complete set.
        runBlocking {
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, activitySessionRequest).collect {
                it.records.forEach {
                    // The callback adds to activityData from the session's coroutine while this
                    // one waits. Joining before the next session means only one coroutine writes
                    // to the set at a time.
                    val sessionJob =fetchSessionData(dataOrigin, it.startTime, it.endTime, it) {
                        activityData.add(it)
                    }
                    // The session job is a child of the class scope, not of runBlocking. Without
                    // this join, runBlocking could return before the job finishes, and that
                    // session would be missing from the JSON.
                    sessionJob.join()
                }
            }
        }
        // If the window holds no sessions, the set is empty and the JSON is an empty array.
        val dataString = serializer.toJson(activityData)
        // In background mode, the JSON goes to postHealthConnectPush under the "activity" tag with
        // a fresh random UUID, and cb gets only that id. Otherwise cb gets the JSON string itself.
        if (receiveInBackground) {
            val dataId = UUID.randomUUID().toString()
            healthConnect.postHealthConnectPush(dataString, "activity", devId, packageName, dataId,shouldSynchronize)
            cb(true, dataId, null)
        } else cb(true, dataString, null)
    }

    companion object{
        /**
         * The map is rebuilt on every call. Any id missing from it, such as 1 or 3, returns
         * "workout", the same name as id 0. Given the duplicate keys, 13 always yields
         * "calisthenics" and never "bench_sit_up", "burpee" or "crunch".
         */
        fun exerciseTypeName(exerciseType: Int): String{
            // Several names share one type id; the last entry for an id wins.
            return mapOf(
                2 to "badminton",
                4 to "baseball",
                5 to "basketball",
                13 to "bench_sit_up",
                8 to "biking",
                9 to "biking_stationary",
                10 to "boot_camp",
                11 to "boxing",
                13 to "burpee",
                14 to "cricket",
                13 to "crunch",
                16 to "dancing",
                70 to "strength_training",
                25 to "elliptical",
                26 to "exercise_class",
                27 to "fencing",
                28 to "football_american",
                29 to "football_australian",
                31 to "frisbee_disc",
                32 to "golf",
                33 to "guided_breathing",
                34 to "gymnastics",
                35 to "handball",
                37 to "hiking",
                38 to "ice_hockey",
                39 to "ice_skating",
                44 to "martial_arts",
                46 to "paddling",
                47 to "para_gliding",
                48 to "pilates",
                50 to "racquetball",
                51 to "rock_climbing",
                52 to "roller_hockey",
                53 to "rowing",
                54 to "rowing_machine",
                55 to "rugby",
                56 to "running",
                57 to "running_treadmill",
                58 to "sailing",
                59 to "scuba_diving",
                60 to "skating",
                61 to "skiing",
                62 to "snowboarding",
                63 to "snowshoeing",
                64 to "soccer",
                65 to "softball",
                66 to "squash",
                68 to "stair_climbing",
                69 to "stair_climbing_machine",
                71 to "stretching",
                72 to "surfing",
                73 to "swimming_open_water",
                74 to "swimming_pool",
                75 to "table_tennis",
                76 to "tennis",
                78 to "volleyball",
                79 to "walking",
                80 to "water_polo",
                81 to "weightlifting",
                82 to "wheelchair",
                0 to "workout",
                83 to "yoga",
                13 to "calisthenics",
                36 to "high_intensity_interval_training",
                70 to "strength_training"
            )[exerciseType] ?: "workout"
        }
    }
}
