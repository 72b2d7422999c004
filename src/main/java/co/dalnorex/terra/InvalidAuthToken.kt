package co.dalnorex.terra

/**
 * Thrown when the auth token is invalid.
 */
class InvalidAuthToken(message: String) : TerraError(message)
