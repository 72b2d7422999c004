/*
 * Pairs a temperature with its timestamp; both fields may be null.
 */
package health.samples

data class BodyTemperatureS(
    val timestampInMilli: Long?,
    val temperature: Double?
)
