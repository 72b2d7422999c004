/*
 * Immutable pairing of a raw byte string with a sensor serial.
 */
package app.sensor

data class CalibrationData(
    val rawBytes: String,
    val serial: String
)
