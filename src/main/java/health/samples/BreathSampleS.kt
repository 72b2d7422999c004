/*
 * Unlike most samples here, both fields are non-null vars, with the rate listed first.
 */
package health.samples

data class BreathSampleS(
    var breathPerMin: Double,
    var timestampInMilli: Long
)
