/*
 * Keeps systolic and diastolic with one shared timestamp; all three are nullable.
 */
package health.samples

data class BloodPressureSampleS(
    val timestampInMilli: Long?,
    val systolic: Double?,
    val diastolic: Double?
)
