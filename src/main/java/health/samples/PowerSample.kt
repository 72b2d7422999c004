/*
 * Immutable power reading that pairs a nullable wattage with an optional millisecond timestamp.
 */
package health.samples

data class PowerSample(
    val watt: Double?,
    val timestampInMilli: Long?,
) {
    override fun toString(): String {
        return "PowerSampleS(watt=$watt, timestampInMilli=$timestampInMilli)"
    }
}
