/*
 * Gives each scope its own bit and parses a binary string into the set of scopes whose bits are
 * set.
 */
package app.health

enum class FitScope(
    val bitMask: Long
) {
    ACTIVITY(1),
    BODY(2),
    DAILY(4),
    SLEEP(8),
    SAMPLES(16),
    NUTRITION(32),
    MENSTRUATION(64),
    ACTIVITY_WRITE(128),
    BODY_WRITE(256),
    DAILY_WRITE(512),
    SLEEP_WRITE(1024),
    NUTRITION_WRITE(2048),
    MENSTRUATION_WRITE(4096);

    companion object {
        fun parseScopes(scopes: String): Set<FitScope> {
            val scopeSet = mutableSetOf<FitScope>()
            // Base 2: "1001" is 9, selecting ACTIVITY (1) and SLEEP (8); text that is not binary
            // throws NumberFormatException.
            val scopeSerial = Integer.parseInt(scopes, 2)
            for (scope in FitScope.values()) {
                if (scope.bitMask and scopeSerial.toLong() > 0) {
                    scopeSet.add(scope)
                }
            }

            return scopeSet
        }
    }
}
