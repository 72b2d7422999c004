package health.samples

/**
 * One oxygen saturation reading in percent, with its time in epoch milliseconds.
 */
data class OxygenSaturationSample(
    val saturation: Double,
    val time: Long
)
