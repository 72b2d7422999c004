package co.dalnorex.terra

/**
 * Thrown when an instance of a Terra object is inaccessible
 */
class TerraClassNotInitiated(message: String) : TerraError(message)
