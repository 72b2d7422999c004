package health.samples

import terra.client.getTimezoneOffset

/**
 * A sleep data object.
 * @property spo2 A set of [OxygenSaturationSample] containing the samples collected during sleep data
 * @property hr A set of [HeartRateSample] containing the samples collected during sleep data
 * @property hrv A set of [HRVSampleS] containing the samples collected during sleep data
 * @property sleepSamples A set of [SleepSample] containing the samples collected during sleep data
 * @property avgHr The total average heart rate measured during sleep.
 * @property minHr The total lowest heart rate measured during sleep.
 * @property maxHr The total highest heart rate measured during sleep.
 * @property avgHrv The total average hrv measured during sleep.
 * @property respiratoryData The data for breathing
 */
data class SleepData(
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,
    var timeZone: Int = getTimezoneOffset(),
    var spo2: Set<OxygenSaturationSample>,
    var hr: Set<HeartRateSample>,
    var hrv: Set<HRVSampleS>,
    var sleepSamples: Set<SleepSample>,
    var avgHr: Long?,
    var minHr: Long?,
    var maxHr: Long?,
    var avgHrv: Double?,
    var respiratoryData: Set<BreathSampleS>,
) {
    /**
     * Prints timeZone as tz. New fields must be added here by hand.
     */
    override fun toString(): String {
        return "SleepData(startTimeInMilli=$startTimeInMilli, endTimeInMilli=$endTimeInMilli, tz=$timeZone, spo2=$spo2, hr=$hr, " +
                "hrv=$hrv, sleepSamples=$sleepSamples, avgHr=$avgHr, minHr=$minHr, maxHr=$maxHr, " +
                "avgHrv=$avgHrv, respiratoryData=$respiratoryData)"
    }
}
