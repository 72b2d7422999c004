package app.healthconnect

import androidx.health.connect.client.aggregate.AggregateMetric

/**
 * The kinds of data that a connection may be granted, one per readable FitScope.
 */
enum class PermissionType {
    ACTIVITY,
    BODY,
    DAILY,
    SLEEP,
    NUTRITION,
    MENSTRUATION;

    companion object {
        /**
         * Keeps the metrics whose record type may be read with the granted permissions.
         */
        fun <T : Any> filter(metrics: Set<AggregateMetric<T>>, granted: Set<String>): Set<AggregateMetric<T>> =
            metrics.filter { readPermission(it) in granted }.toSet()

        /**
         * A metric's key starts with its record type's name, for example "HeartRateSeries_bpm_avg",
         * whose read permission is READ_HEART_RATE.
         */
        private fun readPermission(metric: AggregateMetric<*>): String {
            // Takes the key up to its first underscore and drops "Series". BasalCaloriesBurned
            // metrics are read under the BasalMetabolicRate permission.
            val recordType = when (val name = metric.metricKey.substringBefore('_').removeSuffix("Series")) {
                "BasalCaloriesBurned" -> "BasalMetabolicRate"
                else -> name
            }
            // An underscore goes before each capital that follows a lowercase letter:
            // "BasalMetabolicRate" becomes READ_BASAL_METABOLIC_RATE.
            return "android.permission.health.READ_" + recordType.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").uppercase()
        }
    }
}
