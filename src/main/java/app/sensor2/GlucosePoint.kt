/*
 * Groups one reading's fields in a data class; only value and temperature can be reassigned later.
 */
package app.sensor2

data class GlucosePoint(
    private val id: Double,
    private val date: Double,
    val rawValue: Double,
    val rawTemperature: Double,
    val temperatureAdjustment: Double,
    private val hasError: Boolean,
    var value: Double,
    var temperature: Double
)
