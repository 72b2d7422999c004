/*
 * Converts each response of weight records into samples added to the caller's set, which grows
 * with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.WeightSample
import kotlinx.coroutines.flow.FlowCollector

internal class WeightCollector(private val samples: MutableSet<WeightSample>) : FlowCollector<ReadRecordsResponse<WeightRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<WeightRecord>) {
        response.records.forEach {
            // The weight is converted to kilograms, so a record of 72500 grams is stored as 72.5.
            samples.add(
                WeightSample(
                    time = it.time.toEpochMilli(),
                    weight = it.weight.inKilograms
                )
            )
        }
    }
}
