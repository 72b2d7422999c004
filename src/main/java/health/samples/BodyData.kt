/*
 * Groups body readings over a start-to-end window; spo2 is the only set that cannot be null.
 */
package health.samples

import terra.client.getTimezoneOffset

/**
 * Omitting tz calls getTimezoneOffset() at construction, and every argument after it must then be
 * named.
 */
data class BodyData(
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,
    var tz: Int = getTimezoneOffset(),
    var heightInM: Set<HeightSampleS>?,
    var weightInKg: Set<WeightSample>?,
    var bodyFat: Set<BodyFatSampleS>?,
    var hrv: Set<HRVSampleS>?,
    var hr: Set<HeartRateSample>?,
    var bmr: Set<BMRSampleS>?,
    var spo2: Set<OxygenSaturationSample>,
    var bloodGlucose: Set<BloodGlucoseSampleS>?,
    var bloodPressure: Set<BloodPressureSampleS>?,
    var bodyTemperature: Set<BodyTemperatureS>?,
    var boneMass: Set<BoneMassSampleS>?,
    var leanBodyMass: Set<LeanBodySampleS>?
)
