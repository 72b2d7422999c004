/*
 * Holds a height and its timestamp, either of which may be null.
 */
package health.samples

data class HeightSampleS constructor(
    val timestampInMilli: Long?,
    val height: Double?
)
