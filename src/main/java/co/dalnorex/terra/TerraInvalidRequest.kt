/*
 * Defines a TerraError subtype with an empty message and a protected constructor.
 */
package co.dalnorex.terra

class TerraInvalidRequest protected constructor() : TerraError("")
