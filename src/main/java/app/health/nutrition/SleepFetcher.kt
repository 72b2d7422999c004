/*
 * Reads sleep sessions for one source app from Health Connect and reports them as JSON, either
 * directly or as a pushed payload. fetchSleep launches on the IO dispatcher and reads the sessions
 * in its range. For each session it calls fetchSessionData, which runs four series reads and one
 * heart rate aggregate over the session's own window. Sessions are handled one after another
 * inside the collect, so the callback fires only after every session is built.
 */
package app.health.nutrition

import app.healthconnect.HealthConnectSync
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import com.google.gson.Gson
import health.samples.BreathSampleS
import health.samples.HRVSampleS
import health.samples.HeartRateSample
import health.samples.OxygenSaturationSample
import health.samples.SleepData
import health.samples.SleepSample
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reads sleep sessions for one source package from Health Connect and turns each into a SleepData
 * with its stages, the series measured inside it and its heart rate totals.
 */
class SleepFetcher(private val healthConnectClient: HealthConnectClient, private val devId: String, private val healthConnect: HealthConnectSync) : CoroutineScope {
    /**
     * A supervisor parent, so one failed fetch does not cancel the others launched from this
     * object.
     */
    private val scope = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    private val serializer = Gson()

    /**
     * Reads every series inside one session's window and builds its SleepData.
     */
    private suspend fun fetchSessionData(dataOrigin: Set<DataOrigin>, record: SleepSessionRecord): SleepData {
        // Every read in this method uses the session's own start and end, so series outside the
        // session are left out.
        val timeRangeFilter = TimeRangeFilter.between(record.startTime, record.endTime)
        // LinkedHashSets keep samples in read order, and an equal HeartRateSample is kept once
        // since it is a data class.
        val hr = LinkedHashSet<HeartRateSample>()
        val hrv = LinkedHashSet<HRVSampleS>()
        val spo2 = LinkedHashSet<OxygenSaturationSample>()
        val breath = LinkedHashSet<BreathSampleS>()

        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(HeartRateRecord::class, timeRangeFilter, dataOrigin)).collect(HeartRateCollector(hr))
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRangeFilter, dataOrigin)).collect(HeartRateVariabilityCollector(hrv))
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(OxygenSaturationRecord::class, timeRangeFilter, dataOrigin)).collect(OxygenSaturationCollector(spo2))
        // Respiratory records are mapped inline, each giving its rate and its time in epoch
        // milliseconds.
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(RespiratoryRateRecord::class, timeRangeFilter, dataOrigin)).collect {
            it.records.forEach {
                breath.add(BreathSampleS(it.rate, it.time.toEpochMilli()))
            }
        }

        // May be null, in which case avgHr, minHr and maxHr below are null too.
        val agg = HealthConnectSync.readAggregateData(healthConnectClient,
            setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX),
            timeRangeFilter,
            dataOrigin
        )

        // avgHrv is the mean of the session's HRV samples, for example 40 and 60 give 50. It is
        // null when there are none, which also avoids dividing by zero.
        return SleepData(
            startTimeInMilli = record.startTime.toEpochMilli(),
            endTimeInMilli = record.endTime.toEpochMilli(),
            spo2 = spo2,
            hr = hr,
            hrv = hrv,
            sleepSamples = record.stages.map {
                // Stage codes missing from the library's map become "unknown".
                SleepSample(SleepSessionRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage] ?: "unknown", it.startTime.toEpochMilli(), it.endTime.toEpochMilli())
            }.toCollection(LinkedHashSet()),
            avgHr = agg?.get(HeartRateRecord.BPM_AVG),
            minHr = agg?.get(HeartRateRecord.BPM_MIN),
            maxHr = agg?.get(HeartRateRecord.BPM_MAX),
            avgHrv = if (hrv.isEmpty()) null else hrv.sumOf { it.hrv } / hrv.size,
            respiratoryData = breath,
        )
    }

    /**
     * startDate and endDate are epoch milliseconds. With updating, the sessions are pushed and cb
     * gets a fresh reference id; otherwise cb gets the serialized sessions.
     */
    fun fetchSleep(
        packageName: String,
        startDate: Long, endDate: Long,
        shouldSynchronize: Boolean,
        updating: Boolean,
        cb: (Boolean, String, TerraError?) -> Unit
    ) = launch {
        val dataOrigin = setOf(DataOrigin(packageName))
        // startDate and endDate bound only the session query; each session's series use that
        // session's window.
        val timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startDate), Instant.ofEpochMilli(endDate))
        val sleepData = LinkedHashSet<SleepData>()
        HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, ReadRecordsRequest(SleepSessionRecord::class, timeRangeFilter, dataOrigin)).collect {
            it.records.forEach {
                // fetchSessionData suspends inside collect, so each session's reads finish before
                // the next session starts.
                sleepData.add(fetchSessionData(dataOrigin, it))
            }
        }
        val dataString = serializer.toJson(sleepData)
        // shouldSynchronize matters only on this push path and is passed on as the last argument.
        if (updating) {
            val dataId = UUID.randomUUID().toString()
            healthConnect.postHealthConnectPush(dataString, "sleep", devId, packageName, dataId, shouldSynchronize)
            cb(true, dataId, null)
        } else cb(true, dataString, null)
    }
}
