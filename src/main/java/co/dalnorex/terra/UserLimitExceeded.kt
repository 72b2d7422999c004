package co.dalnorex.terra

/**
 * Thrown when user limit is exceeded
 */
class UserLimitExceeded(message: String) : TerraError(message)
