/*
 * Flattens heart rate series records into one sample per measurement and adds them to the caller's
 * set, which grows with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.HeartRateSample
import kotlinx.coroutines.flow.FlowCollector

internal class HeartRateCollector(private val samples: MutableSet<HeartRateSample>) : FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<HeartRateRecord>) {
        response.records.forEach {
            // Each inner sample keeps its own time rather than the record's, so a record holding
            // three readings adds up to three entries.
            it.samples.forEach { sample ->
                samples.add(
                    HeartRateSample(
                        bpm = sample.beatsPerMinute,
                        time = sample.time.toEpochMilli()
                    )
                )
            }

        }
    }
}
