/*
 * Holds one activity's time window, sample sets and nullable summary figures; equal readings
 * collapse within each set, since data-class equality compares every field.
 */
package health.samples

import terra.client.getTimezoneOffset

/**
 * tz falls back to getTimezoneOffset() only when omitted; since it sits mid-list, later arguments
 * must then be named. Only speed, among the sets, may be null.
 */
data class ActivityData(
    var startTimeMilli: Long,
    var tz: Int = getTimezoneOffset(),
    var endTimeMilli: Long,
    var hr: Set<HeartRateSample>,
    var hrv: Set<HRVSampleS>,
    var activityType: String,
    var location: Set<Any>,
    var power: Set<PowerSample>,
    var cadence: Set<CadenceSampleS>,
    var oxygenSat: Set<OxygenSaturationSample>,
    var elevation: Set<ElevationSampleS>,
    var minHr: Long?,
    var avgHr: Long?,
    var maxHr: Long?,
    var restingHr: Long?,
    var avgHrv: Double?,
    var activityMilliSeconds: Long?,
    var activeEnergyBurnt: Double?,
    var bmrCalories: Double?,
    var distanceM: Double?,
    var avgSpeed: Double?,
    var minSpeed: Double?,
    var maxSpeed: Double?,
    var speed: Set<SpeedSample>?,
    var minPace: Double?,
    var avgPace: Double?,
    var maxPace: Double?,
    var elevationGainedM: Double?,
    var floorsClimbed: Double?,
    var steps: Long?,
    var swimStrokes: Long?,
    var totalEnergyBurnt: Double?
)
