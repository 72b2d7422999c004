/*
 * Immutable log record holding raw data, serial, time, and history and trend lists; error defaults
 * to null.
 */
package app.sensor

data class LogDump(
    val raw_data: String,
    val serial_number: String,
    val time: String,
    val history: ArrayList<Int>,
    val trend: ArrayList<Int>,
    val error: String? = null
)
