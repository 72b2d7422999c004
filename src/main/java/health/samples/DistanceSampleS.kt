/*
 * Pairs a fixed millisecond timestamp with a distance that may be null.
 */
package health.samples

data class DistanceSampleS constructor(
    val timestampInMilli: Long,
    var distanceM: Double?
)
