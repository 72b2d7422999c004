/*
 * Converts each response of height records into samples added to the caller's set, which grows
 * with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.HeightSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeightCollector(private val samples: MutableSet<HeightSampleS>) : FlowCollector<ReadRecordsResponse<HeightRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<HeightRecord>) {
        response.records.forEach {
            // The height is converted to meters, so a record of 180 centimeters is stored as 1.8.
            samples.add(
                HeightSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    height = it.height.inMeters
                )
            )
        }
    }
}
