package health.samples

/**
 * One heart rate reading in beats per minute, with its time in epoch milliseconds.
 */
data class HeartRateSample(
    val bpm: Long,
    val time: Long
)
