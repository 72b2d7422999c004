/*
 * Converts each response of blood glucose records into samples and adds them to the caller's set,
 * so every emit adds to the same collection.
 */
package app.health.nutrition

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.BloodGlucoseSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BloodGlucoseCollector(private val samples: MutableSet<BloodGlucoseSampleS>) : FlowCollector<ReadRecordsResponse<BloodGlucoseRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BloodGlucoseRecord>) {
        response.records.forEach {
            // The level is read in millimoles per liter, and a sample equal to one already in the
            // set is not stored twice.
            samples.add(
                BloodGlucoseSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    bloodGlucodeLevel = it.level.inMillimolesPerLiter
                )
            )
        }
    }
}
