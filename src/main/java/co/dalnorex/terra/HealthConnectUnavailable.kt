package co.dalnorex.terra

/**
 * Thrown when Health Connect is not available on this device
 */
class HealthConnectUnavailable(message: String) : TerraError(message)
