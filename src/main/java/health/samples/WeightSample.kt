package health.samples

/**
 * One weight reading in kilograms, with its time in epoch milliseconds.
 */
data class WeightSample(
    val time: Long,
    val weight: Double
)
