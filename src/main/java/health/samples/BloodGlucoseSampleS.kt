/*
 * Pairs a bloodGlucodeLevel reading with its timestamp; both are nullable.
 */
package health.samples

data class BloodGlucoseSampleS(
    val timestampInMilli: Long?,
    val bloodGlucodeLevel: Double?
)
