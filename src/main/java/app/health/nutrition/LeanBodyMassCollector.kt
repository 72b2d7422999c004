/*
 * Converts each response of lean body mass records into samples added to the caller's set, which
 * grows with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.LeanBodySampleS
import kotlinx.coroutines.flow.FlowCollector

internal class LeanBodyMassCollector(private val samples: MutableSet<LeanBodySampleS>) : FlowCollector<ReadRecordsResponse<LeanBodyMassRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<LeanBodyMassRecord>) {
        response.records.forEach {
            // The mass is converted to kilograms, so a record of 60000 grams is stored as 60.0.
            samples.add(
                LeanBodySampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    leanBodyMass = it.mass.inKilograms
                )
            )
        }
    }
}
