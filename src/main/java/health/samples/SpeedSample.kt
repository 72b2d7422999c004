/*
 * Speed reading at a fixed millisecond timestamp; only speed is mutable and nullable.
 */
package health.samples

data class SpeedSample(
    val timestampInMilli: Long,
    var speed: Double?,
) {
    override fun toString(): String {
        return "SpeedSampleS(timestampInMilli=$timestampInMilli, speed=$speed)"
    }
}
