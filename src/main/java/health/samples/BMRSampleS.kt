/*
 * Pairs a BMR value with its timestamp; either may be null.
 */
package health.samples

data class BMRSampleS(
    val timestampInMilli: Long?,
    val bmr: Double?
)
