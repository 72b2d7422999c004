package app.device

/**
 * The device that produced a reading, by its maker's type name.
 */
data class DeviceData(
    val type: String
)
