package co.dalnorex.terra

/**
 * Thrown when an unexpected error is encountered
 */
class UnexpectedError(message: String) : TerraError(message)
