/*
 * Formats epoch-millisecond timestamps as ISO-8601 text in the device's current zone, and gives
 * the default zone's standard offset in seconds.
 */
package terra.client

import android.os.Build
import androidx.annotation.RequiresApi
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/**
 * Computed once when this file's class loads. rawOffset leaves out daylight saving, so a zone one
 * hour ahead of UTC gives 3600 even during summer time.
 */
private val timezoneOffsetSeconds : Int = TimeZone.getDefault().rawOffset / 1000;

@RequiresApi(Build.VERSION_CODES.O)
fun formatTimestamp(timestamp: Long): String {
    val instant = Instant.ofEpochMilli(timestamp)
    // The zone is looked up on each call, so the printed offset includes daylight saving; for
    // example, 0 in UTC gives 1970-01-01T00:00:00Z.
    val zonedDateTime = instant.atZone(ZoneId.systemDefault())

    // Format the ZonedDateTime into the desired format with an offset
    val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    val formattedTimestamp = zonedDateTime.format(formatter)

    return formattedTimestamp
}

fun getTimezoneOffset() : Int {
    return timezoneOffsetSeconds
}
