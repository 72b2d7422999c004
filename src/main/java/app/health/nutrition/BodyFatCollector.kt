/*
 * Converts each response of body fat records into samples added to the caller's set, which keeps
 * growing with every emit.
 */
package app.health.nutrition

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.BodyFatSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BodyFatCollector(private val samples: MutableSet<BodyFatSampleS>) : FlowCollector<ReadRecordsResponse<BodyFatRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BodyFatRecord>) {
        response.records.forEach {
            // The percentage value is on a 0 to 100 scale, so 23.5 means 23.5 percent, not 0.235.
            samples.add(
                BodyFatSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    bodyFat = it.percentage.value
                )
            )
        }
    }
}
