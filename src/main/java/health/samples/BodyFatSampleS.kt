/*
 * Pairs a bodyFat value with its timestamp; either may be null.
 */
package health.samples

data class BodyFatSampleS(
    val timestampInMilli: Long?,
    val bodyFat: Double?
)
