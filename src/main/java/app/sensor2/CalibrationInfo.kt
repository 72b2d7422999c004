/*
 * Immutable data class of six calibration values; only i1 and i5 stay private.
 */
package app.sensor2

data class CalibrationInfo(
        private val i1: Double,
        val i2: Double,
        val i3: Double,
        val i4: Double,
        private val i5: Double,
        val i6: Double)
