/*
 * Mutable sensor snapshot of integer history and trend values, with age, type, serial and state.
 */
package app.sensor

import java.time.Instant
import java.util.TimeZone

/**
 * The defaults are read when an instance is built: the current epoch second, and the zone's raw
 * offset in seconds without daylight saving, so 3600000 ms becomes 3600.
 */
data class FSLDataStructure(
    var history: List<Int>,
    var trend: List<Int>,
    var age: Long,
    var type: String,
    var currentTimestamp: Long = Instant.now().epochSecond,
    var timezoneOffset: Int = TimeZone.getDefault().rawOffset / 1000,
    var timestampOfMostRecentHistoryValue: Long,
    var serial: String = "",
    var state: String = "UNKNOWN"
)
