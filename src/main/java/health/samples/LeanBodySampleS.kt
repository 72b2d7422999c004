/*
 * Holds a lean body mass and its timestamp, both nullable and read-only.
 */
package health.samples

data class LeanBodySampleS constructor(
    val timestampInMilli: Long?,
    val leanBodyMass: Double?
)
