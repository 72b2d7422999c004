package co.dalnorex.terra

/**
 * Thrown when the user is not authenticated.
 */
class NotAuthenticated protected constructor() : TerraError("")
