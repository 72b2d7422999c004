/*
 * Pairs a fixed millisecond timestamp with an elevation that may be null.
 */
package health.samples

data class ElevationSampleS constructor(
    val timestampInMilli: Long,
    var elevationM: Double?
)
