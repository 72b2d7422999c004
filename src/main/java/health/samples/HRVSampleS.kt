/*
 * Holds a non-null HRV value and its timestamp; both fields are mutable.
 */
package health.samples

data class HRVSampleS constructor(
    var hrv: Double,
    var timestampInMilli: Long
)
