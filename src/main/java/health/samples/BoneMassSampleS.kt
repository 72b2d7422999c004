/*
 * Pairs a boneMass value with its timestamp; either may be null.
 */
package health.samples

data class BoneMassSampleS(
    val timestampInMilli: Long?,
    val boneMass: Double?
)
