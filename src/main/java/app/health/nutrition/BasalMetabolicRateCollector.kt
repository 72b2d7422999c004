/*
 * Converts each response of basal metabolic rate records into samples and adds them to the
 * caller's set, so repeated emits accumulate into one collection.
 */
package app.health.nutrition

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.BMRSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BasalMetabolicRateCollector(private val samples: MutableSet<BMRSampleS>) : FlowCollector<ReadRecordsResponse<BasalMetabolicRateRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BasalMetabolicRateRecord>) {
        response.records.forEach {
            // The rate is stored in kilocalories per day, and the record instant is cut down to
            // epoch milliseconds.
            samples.add(
                BMRSampleS(
                    timestampInMilli = it.time.toEpochMilli(),
                    bmr = it.basalMetabolicRate.inKilocaloriesPerDay
                )
            )
        }
    }
}
