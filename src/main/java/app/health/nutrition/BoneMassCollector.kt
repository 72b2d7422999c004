/*
 * Converts each response of bone mass records into samples added to the caller's set, which grows
 * with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.BoneMassSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BoneMassCollector(private val samples: MutableSet<BoneMassSampleS>) : FlowCollector<ReadRecordsResponse<BoneMassRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BoneMassRecord>) {
        response.records.forEach {
            // The mass is converted to kilograms, and toEpochMilli drops any sub-millisecond part
            // of the record time.
            samples.add(
                BoneMassSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    boneMass = it.mass.inKilograms
                )
            )
        }
    }
}
