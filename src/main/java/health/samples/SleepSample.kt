/*
 * Mutable sleep-stage interval: a stage string plus start and end millisecond timestamps.
 */
package health.samples

data class SleepSample(
    var stage: String,
    var startTimestampInMilli: Long,
    var endTimestampInMilli: Long
) {
    override fun toString(): String {
        // This replaces the generated text.
        return "SleepSampleS(stage=$stage, startTimestampInMilli=$startTimestampInMilli, endTimestampInMilli=$endTimestampInMilli)"
    }
}
