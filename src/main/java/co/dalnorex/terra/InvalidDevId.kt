package co.dalnorex.terra

/**
 * Thrown when the dev id is invalid
 */
class InvalidDevId(message: String) : TerraError(message)
