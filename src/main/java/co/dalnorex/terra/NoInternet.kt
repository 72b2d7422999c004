/*
 * Defines a TerraError subtype whose message is always "No internet".
 */
package co.dalnorex.terra

class NoInternet : TerraError("No internet")
