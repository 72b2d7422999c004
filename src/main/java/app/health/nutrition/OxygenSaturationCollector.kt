/*
 * Converts each response of oxygen saturation records into samples added to the caller's set,
 * which grows with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.OxygenSaturationSample
import kotlinx.coroutines.flow.FlowCollector

internal class OxygenSaturationCollector(private val samples: MutableSet<OxygenSaturationSample>) : FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<OxygenSaturationRecord>) {
        response.records.forEach {
            // The percentage value is on a 0 to 100 scale, so 97.0 means 97 percent, not 0.97.
            samples.add(
                OxygenSaturationSample(
                    time = it.time.toEpochMilli(),
                    saturation = it.percentage.value
                )
            )
        }
    }
}
