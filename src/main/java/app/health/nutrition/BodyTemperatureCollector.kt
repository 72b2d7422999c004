/*
 * Converts each response of body temperature records into samples added to the caller's set, which
 * grows with every emitted response.
 */
package app.health.nutrition

import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import health.samples.BodyTemperatureS
import kotlinx.coroutines.flow.FlowCollector

internal class BodyTemperatureCollector(private val samples: MutableSet<BodyTemperatureS>) : FlowCollector<ReadRecordsResponse<BodyTemperatureRecord>> {
    override suspend fun emit(response: ReadRecordsResponse<BodyTemperatureRecord>) {
        response.records.forEach {
            // The temperature is converted to Celsius whatever unit it was recorded in, and the
            // record's measurement location is not kept.
            samples.add(
                BodyTemperatureS(
                    timestampInMilli = it.time.toEpochMilli(),
                    temperature = it.temperature.inCelsius
                )
            )
        }
    }
}
