package co.dalnorex.terra

/**
 * Thrown when a request is unauthorised
 */
class Unauthorised(message: String) : TerraError(message)
