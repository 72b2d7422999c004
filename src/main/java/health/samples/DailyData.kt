/*
 * Groups a time window's heart-rate, HRV and SpO2 sample sets with nullable summary figures; every
 * field is a var, so it can be changed after construction.
 */
package health.samples

import terra.client.getTimezoneOffset

data class DailyData constructor(
    var startTimeMilli: Long,
    var endTimeMilli: Long,
    var tz: Int = getTimezoneOffset(),
    var hr: Set<HeartRateSample>,
    var hrv: Set<HRVSampleS>,
    var spo2: Set<OxygenSaturationSample>,
    var minHr: Long?,
    var avgHr: Long?,
    var maxHr: Long?,
    var restingHr: Long?,
    var avgHrv: Double?,
    var activityMilliSeconds: Long?,
    var activeEnergyBurnt: Double?,
    var basalEnergyBurnt: Double?,
    var distanceM: Double?,
    var elevationGainedM: Double?,
    var floorsClimbed: Double?,
    var steps: Long?,
    var swimStrokes: Long?,
    var totalEnergyBurnt: Double?
)
