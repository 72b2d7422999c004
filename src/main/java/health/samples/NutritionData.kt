/*
 * Holds one nutrition record covering a millisecond window: its meals, a time-zone offset and 44
 * nullable Double nutrient values. Every property is a constructor var, so the generated equals,
 * hashCode and copy cover all of them, and callers may change any field after creation. Only the
 * two window bounds and the meal set must be supplied. Everything else falls back to defaults, and
 * a hand-written toString renders the whole record.
 */
package health.samples

import terra.client.getTimezoneOffset

/**
 * timeZone defaults to a fresh getTimezoneOffset() call at each construction that omits it.
 * Nutrient fields stay null unless passed, so an absent value is kept distinct from 0.0 and
 * readers must handle null. Because equals and hashCode read these var fields, changing an
 * instance that is already held in a hash-based Set or Map breaks lookups of it.
 */
data class NutritionData(
    var startTimeMilli: Long,
    var endTimeMilli: Long,
    var meals: Set<Meal>,
    var fiber: Double? = null,
    var timeZone: Int = getTimezoneOffset(),
    var cholesterol: Double? = null,
    var calories: Double? = null,
    var biotin: Double? = null,
    var caffeine: Double? = null,
    var calcium: Double? = null,
    var caloriesFromFat: Double? = null,
    var chloride: Double? = null,
    var chromium: Double? = null,
    var copper: Double? = null,
    var dietaryFiber: Double? = null,
    var folate: Double? = null,
    var folicAcid: Double? = null,
    var iodine: Double? = null,
    var iron: Double? = null,
    var magnesium: Double? = null,
    var manganese: Double? = null,
    var molybdenum: Double? = null,
    var monounsaturatedFat: Double? = null,
    var niacin: Double? = null,
    var pantothenicAcid: Double? = null,
    var phosphorus: Double? = null,
    var polyunsaturatedFat: Double? = null,
    var potassium: Double? = null,
    var protein: Double? = null,
    var riboflavin: Double? = null,
    var saturatedFat: Double? = null,
    var selenium: Double? = null,
    var sodium: Double? = null,
    var sugar: Double? = null,
    var thiamin: Double? = null,
    var totalCarbohydrate: Double? = null,
    var totalFat: Double? = null,
    var transFat: Double? = null,
    var unsaturatedFat: Double? = null,
    var vitaminA: Double? = null,
    var vitaminB12: Double? = null,
    var vitaminB6: Double? = null,
    var vitaminC: Double? = null,
    var vitaminD: Double? = null,
    var vitaminE: Double? = null,
    var vitaminK: Double? = null,
    var water: Double? = null,
    var zinc: Double? = null,

    ) {
    // This replaces the generated toString, so any property added to the constructor must also be
    // appended here by hand, or it will be missing from the output.
    override fun toString(): String {
        // Properties are emitted in declaration order, with timeZone printed under the label tz.
        // Null nutrients appear as the text null.
        return "NutritionData(startTimeMilli=$startTimeMilli, " +
                "endTimeMilli=$endTimeMilli, " +
                "meals=$meals, " +
                "fiber=$fiber, " +
                "tz=$timeZone, " +
                "cholesterol=$cholesterol, " + "calories=$calories, " +
                "biotin=$biotin, " +
                "caffeine=$caffeine, " +
                "calcium=$calcium, " +
                "caloriesFromFat=$caloriesFromFat, " +
                "chloride=$chloride, " +
                "chromium=$chromium, " +
                "copper=$copper, " +
                "dietaryFiber=$dietaryFiber, " +
                "folate=$folate, " +
                "folicAcid=$folicAcid, " +
                "iodine=$iodine, " + "" +
                "iron=$iron, " +
                "magnesium=$magnesium, " +
                "manganese=$manganese, " +
                "molybdenum=$molybdenum, " +
                "monounsaturatedFat=$monounsaturatedFat, " +
                "niacin=$niacin, " +
                "pantothenicAcid=$pantothenicAcid, " +
                "phosphorus=$phosphorus, " +
                "polyunsaturatedFat=$polyunsaturatedFat, " +
                "potassium=$potassium, " +
                "protein=$protein, " +
                "riboflavin=$riboflavin, " +
                "saturatedFat=$saturatedFat, " +
                "selenium=$selenium, " +
                "sodium=$sodium, " + "sugar=$sugar, " + "thiamin=$thiamin, " + "totalCarbohydrate=$totalCarbohydrate, " + "totalFat=$totalFat, " +
                "transFat=$transFat, " + "unsaturatedFat=$unsaturatedFat, " + "vitaminA=$vitaminA, " + "vitaminB12=$vitaminB12, " + "vitaminB6=$vitaminB6, " +
                "vitaminC=$vitaminC, " + "vitaminD=$vitaminD, " + "vitaminE=$vitaminE, " + "vitaminK=$vitaminK, " + "water=$water, " +
                "zinc=$zinc)"
    }


}
