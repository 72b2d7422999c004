/*
 * Converts each response of RMSSD heart rate variability records into samples added to the
 * caller's set, which grows with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.HRVSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeartRateVariabilityCollector(private val samples: MutableSet<HRVSampleS>) : FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {
        response.records.forEach {
            // The value is already a Double in milliseconds, so it is copied without any unit
            // conversion.
            samples.add(
                HRVSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    hrv = it.heartRateVariabilityMillis
                )
            )
        }
    }
}
