/*
 * Pairs calibrated values and a trend series with an activation timestamp string.
 */
package app.sensor

data class CalibratedData(
    var data: List<Double>,
    var activationTimestamp: String,
    var trend: List<Double>
)
