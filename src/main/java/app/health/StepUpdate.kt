package app.health

import java.time.Instant

/**
 * New values of one record type since the previous update: each delta is a value and its time.
 */
data class StepUpdate(
    val previousUpdate: Instant,
    val deltas: List<StepDelta>
)

/**
 * The value carries a step count or a heart rate, as a Float.
 */
data class StepDelta(
    val value: Float,
    val time: Instant
)
