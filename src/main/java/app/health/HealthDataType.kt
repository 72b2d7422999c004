/*
 * Enumerates the kinds of health data the app can request and derives, for each, the Health
 * Connect read permissions needed to fetch it. Each type resolves through one when expression to a
 * set of strings from HealthPermission.getReadPermission on record classes. Several types share a
 * record class, so a caller merging the sets of many types gets each permission string once. Types
 * that read nothing from Health Connect resolve to an empty set.
 */
package app.health

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

/**
 * The order of constants fixes their ordinal values, and values() follows it, so inserting a
 * constant in the middle shifts every later ordinal.
 */
enum class HealthDataType {
    WORKOUT_TYPE,
    ACTIVITY_SUMMARY,
    LOCATION,
    CALORIES,
    STEPS,
    HEART_RATE,
    HEART_RATE_VARIABILITY,
    VO2MAX,
    HEIGHT,
    ACTIVE_DURATIONS,
    WEIGHT,
    FLIGHTS_CLIMBED,
    BMI,
    BODY_FAT,
    EXERCISE_DISTANCE,
    GENDER,
    DATE_OF_BIRTH,
    BASAL_ENERGY_BURNED,
    SWIMMING_SUMMARY,
    RESTING_HEART_RATE,
    BLOOD_PRESSURE,
    BLOOD_GLUCOSE,
    BODY_TEMPERATURE,
    MINDFULNESS,
    LEAN_BODY_MASS,
    OXYGEN_SATURATION,
    SLEEP_ANALYSIS,
    RESPIRATORY_RATE,
    NUTRITION_SODIUM,
    NUTRITION_PROTEIN,
    NUTRITION_CARBOHYDRATES,
    NUTRITION_FIBRE,
    NUTRITION_FAT_TOTAL,
    NUTRITION_SUGAR,
    NUTRITION_VITAMIN_C,
    NUTRITION_VITAMIN_A,
    NUTRITION_CALORIES,
    NUTRITION_WATER,
    NUTRITION_CHOLESTEROL;

    /**
     * Computed on every access rather than stored, so each read builds a fresh set; only read
     * permissions are produced, never write permissions.
     */
    val permissions: Set<String>
        get() = when (this) {
            WORKOUT_TYPE -> setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
            // Needs four record classes; it covers everything WORKOUT_TYPE, CALORIES and
            // EXERCISE_DISTANCE ask for, so requesting it alongside them adds no new strings.
            ACTIVITY_SUMMARY -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(DistanceRecord::class)
            )
            // Two strings, one per calorie record class; both also appear in ACTIVITY_SUMMARY.
            CALORIES -> setOf(
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
            )
            STEPS -> setOf(HealthPermission.getReadPermission(StepsRecord::class))
            HEART_RATE -> setOf(HealthPermission.getReadPermission(HeartRateRecord::class))
            HEART_RATE_VARIABILITY -> setOf(HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class))
            VO2MAX -> setOf(HealthPermission.getReadPermission(Vo2MaxRecord::class))
            HEIGHT -> setOf(HealthPermission.getReadPermission(HeightRecord::class))
            // Same single permission as WORKOUT_TYPE and MINDFULNESS, since all three read
            // exercise sessions.
            ACTIVE_DURATIONS -> setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
            WEIGHT -> setOf(HealthPermission.getReadPermission(WeightRecord::class))
            FLIGHTS_CLIMBED -> setOf(HealthPermission.getReadPermission(FloorsClimbedRecord::class))
            // No BMI record is read; the set holds the weight and height permissions, the same
            // strings WEIGHT and HEIGHT yield.
            BMI -> setOf(
                HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(HeightRecord::class)
            )
            BODY_FAT -> setOf(HealthPermission.getReadPermission(BodyFatRecord::class))
            EXERCISE_DISTANCE -> setOf(HealthPermission.getReadPermission(DistanceRecord::class))
            BASAL_ENERGY_BURNED -> setOf(HealthPermission.getReadPermission(BasalMetabolicRateRecord::class))
            // Listed explicitly as empty, unlike the types that reach the else branch, though the
            // result is the same.
            SWIMMING_SUMMARY -> emptySet()
            // Reads both resting heart rate and plain heart rate records, so it overlaps
            // HEART_RATE.
            RESTING_HEART_RATE -> setOf(
                HealthPermission.getReadPermission(RestingHeartRateRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class)
            )
            BLOOD_PRESSURE -> setOf(HealthPermission.getReadPermission(BloodPressureRecord::class))
            BLOOD_GLUCOSE -> setOf(HealthPermission.getReadPermission(BloodGlucoseRecord::class))
            BODY_TEMPERATURE -> setOf(HealthPermission.getReadPermission(BodyTemperatureRecord::class))
            // Resolves to the exercise-session permission rather than a record class of its own.
            MINDFULNESS -> setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
            LEAN_BODY_MASS -> setOf(HealthPermission.getReadPermission(LeanBodyMassRecord::class))
            OXYGEN_SATURATION -> setOf(HealthPermission.getReadPermission(OxygenSaturationRecord::class))
            SLEEP_ANALYSIS -> setOf(HealthPermission.getReadPermission(SleepSessionRecord::class))
            RESPIRATORY_RATE -> setOf(HealthPermission.getReadPermission(RespiratoryRateRecord::class))
            // Ten nutrient types share one NutritionRecord permission, so asking for any number of
            // them yields a single string; NUTRITION_WATER is the one nutrition type left out.
            NUTRITION_SODIUM,
            NUTRITION_PROTEIN,
            NUTRITION_CARBOHYDRATES,
            NUTRITION_FIBRE,
            NUTRITION_FAT_TOTAL,
            NUTRITION_SUGAR,
            NUTRITION_VITAMIN_C,
            NUTRITION_VITAMIN_A,
            NUTRITION_CALORIES,
            NUTRITION_CHOLESTEROL -> setOf(HealthPermission.getReadPermission(NutritionRecord::class))
            // Water reads HydrationRecord instead. Because the else branch catches everything
            // unlisted, a newly added constant without its own branch compiles and silently gets
            // an empty set.
            NUTRITION_WATER -> setOf(HealthPermission.getReadPermission(HydrationRecord::class))
            // LOCATION, GENDER and DATE_OF_BIRTH need no Health Connect permission
            else -> emptySet()
        }
}
