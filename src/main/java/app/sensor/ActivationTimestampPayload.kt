/*
 * Holds a status string and an activation timestamp that may be null.
 */
package app.sensor

data class ActivationTimestampPayload(
    var status: String,
    var activation_timestamp: String?
)
