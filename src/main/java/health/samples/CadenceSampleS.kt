/*
 * Cadence comes before the timestamp, so positional construction takes them in that order.
 */
package health.samples

data class CadenceSampleS(
    val cadence: Double?,
    val timestampInMilli: Long?
)
