package app.health.nutrition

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
import app.health.service.HealthConnectService
import app.util.DefaultTimeZones
import co.dalnorex.terra.TerraError
import health.samples.BodyData
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Each call to getBody yields one BodyData per calendar day in the range, serialized together as
 * one JSON payload.
 */
internal class HealthConnectSync {
    private suspend fun getBody(
        app: String,
        start: Long,
        end: Long,
        upload: Boolean,
        last: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit
    ) {
        val filter = setOf(DataOrigin(app))
        // Both ends are cut to UTC midnight, so the loop always covers whole days, and the day
        // holding end is included even when end falls early in it. For example, a start of 10:00
        // UTC on one day becomes 00:00 UTC of that same day.
        val s = Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.DAYS).epochSecond
        val e = Instant.ofEpochMilli(end).truncatedTo(ChronoUnit.DAYS).epochSecond
        val lst = mutableSetOf<BodyData>()
        // One entry per day, with day boundaries shifted by the local time zone offset
        for (i in s..e step 3600 * 24) {
            // Subtracting the offset moves the UTC midnight to local midnight. With an offset of
            // +3600, the day starting at i runs from i - 3600 to i + 82800. The offset is read
            // again on each call, so a change in the zone offset during the loop shifts later
            // days.
            val s2 = Instant.ofEpochSecond(i).minusSeconds(DefaultTimeZones.offsetSeconds().toLong())
            val e2 =
                Instant.ofEpochSecond(i + 3600 * 24).minusSeconds(DefaultTimeZones.offsetSeconds().toLong())
            val range = TimeRangeFilter.between(s2, e2)
            val heartrate = mutableSetOf<HeartRateRecord>()
            val weight = mutableSetOf<WeightRecord>()
            val height = mutableSetOf<HeightRecord>()
            val hrv = mutableSetOf<HeartRateVariabilityRmssdRecord>()
            val bodyFat = mutableSetOf<BodyFatRecord>()
            val bp = mutableSetOf<BloodPressureRecord>()
            val bg = mutableSetOf<BloodGlucoseRecord>()
            val os = mutableSetOf<OxygenSaturationRecord>()
            val lmr = mutableSetOf<LeanBodyMassRecord>()
            val bt = mutableSetOf<BodyTemperatureRecord>()
            val bm = mutableSetOf<BoneMassRecord>()
            val bmr = mutableSetOf<BasalMetabolicRateRecord>()
            // Every request uses the same one-day range and the same single-app origin filter, so
            // only records written by app for that local day are read.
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
            // Each read is awaited in turn, and the records are collected into sets before the
            // BodyData is built. An empty day still adds an entry with empty sets.
            HealthConnectService.readRecords(healthConnectClient, requestHeartRate).collect { heartrate.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestWeight).collect { weight.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestHeight).collect { height.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestHrv).collect { hrv.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestBodyFat).collect { bodyFat.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestBg).collect { bg.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestBp).collect { bp.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestOs).collect { os.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestLmr).collect { lmr.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestBm).collect { bm.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestBt).collect { bt.addAll(it.records) }
            HealthConnectService.readRecords(healthConnectClient, requestBmr).collect { bmr.addAll(it.records) }
            // These bounds must match s2 and e2 above, in milliseconds, so the reported window is
            // the window that was queried.
            lst.add(
                BodyData(
                    startTime = (i - DefaultTimeZones.offsetSeconds()) * 1000,
                    endTime = (i - DefaultTimeZones.offsetSeconds() + 3600 * 24) * 1000,
                    heightData = height,
                    weightData = weight,
                    bodyFatData = bodyFat,
                    hrvData = hrv,
                    heartRateData = heartrate,
                    bmrData = bmr,
                    oxygenSaturationData = os,
                    glucoseData = bg,
                    bloodPressureData = bp,
                    temperatureData = bt,
                    boneMassData = bm,
                    leanBodyMassData = lmr
                )
            )
        }
        // All days are serialized into one string, so memory grows with the length of the range.
        val str = samples.toJson(lst)
        if (upload) {
            // A fresh reference id is sent with the push and returned to the caller, so the upload
            // can be matched later.
            val ref = UUID.randomUUID().toString()
            healthConnect.postHealthConnectPush(str, "body", devId, app, ref, last)
            callback(true, ref, null)
        } else {
            // Without upload, the JSON itself is passed back in the same String slot that
            // otherwise carries the reference.
            callback(true, str, null)
        }
    }
}
