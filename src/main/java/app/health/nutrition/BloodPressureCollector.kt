/*
 * Converts each response of blood pressure records into samples added to the caller's set, and
 * both readings of a record share one epoch-millisecond timestamp.
 */
package app.health.nutrition

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.BloodPressureSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BloodPressureCollector(private val samples: MutableSet<BloodPressureSampleS>) : FlowCollector<ReadRecordsResponse<BloodPressureRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BloodPressureRecord>) {
        response.records.forEach {
            // The systolic and diastolic values are each converted to millimeters of mercury, so a
            // reading of 120 over 80 keeps those two numbers.
            samples.add(
                BloodPressureSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    systolic = it.systolic.inMillimetersOfMercury,
                    diastolic = it.diastolic.inMillimetersOfMercury
                )
            )
        }
    }
}
