package co.dalnorex.terra

/**
 * Thrown when no update handler has been supplied.
 */
class NoUpdateHandlerDetected protected constructor() : TerraError("")
