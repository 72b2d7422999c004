package app.health

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import kotlin.reflect.KClass

enum class RecordType(
    val recordClass: KClass<out Record>) {
    STEPS(StepsRecord::class),
    HEART_RATE(HeartRateRecord::class),
    CALORIES(TotalCaloriesBurnedRecord::class),
    DISTANCE(DistanceRecord::class);

    companion object {
        /**
         * associateBy keeps the last entry for a repeated key. The record classes here are all
         * distinct, so each one maps to exactly one entry.
         */
        private val typeMap = values().associateBy { it.recordClass }

        /**
         * The type of a record, or null for a record of a class that has none.
         */
        fun of(record: Record): RecordType? = typeMap[record::class]
    }
}
