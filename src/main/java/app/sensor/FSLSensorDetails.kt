/*
 * Describes a sensor's state, status, serial, readings and device data. The secondary constructor
 * fills last_reading from the readings, and createDefault builds an error placeholder.
 */
package app.sensor

import app.device.DeviceData
import app.device.SensorData

/**
 * In the secondary constructor, last_reading is null when readings is null and 0.0 when readings
 * is empty; values 5.0 and 7.0 give 6.0.
 */
data class FSLSensorDetails(
    val sensor_state: String,
    val status: String,
    var serial_number: String = "",
    var data: SensorData = SensorData(),
    var last_reading: Double? = null,
    var device_data: DeviceData = DeviceData(type = "Abbott"),
) {
    // Derives the last reading from the average of all readings in the sensor data
    constructor(
        sensor_state: String,
        status: String,
        serial_number: String,
        data: SensorData,
        device_data: DeviceData
    ) : this(
        sensor_state = sensor_state,
        status = status,
        serial_number = serial_number,
        data = data,
        last_reading = data.readings?.stream()?.mapToDouble { i -> i.value }?.average()?.orElse(0.0),
        device_data = device_data
    )

    companion object {
        // The placeholder keeps an empty serial, a default SensorData and an Abbott DeviceData.
        fun createDefault(): FSLSensorDetails {
            return FSLSensorDetails(sensor_state = "UNKNOWN", status = "error")
        }
    }
}
