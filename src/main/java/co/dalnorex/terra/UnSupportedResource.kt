package co.dalnorex.terra

/**
 * Thrown when a health provider is unsupported by the SDK.
 */
class UnSupportedResource(message: String) : TerraError(message)
