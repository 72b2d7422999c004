package app.device

import app.sensor2.GlucosePoint

/**
 * The readings taken from a sensor; null when none were taken.
 */
data class SensorData(
    val readings: List<GlucosePoint>? = null
)
