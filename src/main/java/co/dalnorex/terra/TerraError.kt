package co.dalnorex.terra

/**
 * A generic error thrown by the Terra objects.
 */
open class TerraError(message: String) : Exception(message)
