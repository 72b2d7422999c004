/*
 * Reads Health Connect nutrition and hydration data written by one app package over a span of days
 * and turns it into JSON, one entry per day. fetchNutrition runs on this class's own IO-bound
 * coroutine scope. For each day it issues one aggregate read for the daily totals and one record
 * read for the individual meals, then builds a NutritionData from both and adds it to a set. After
 * the loop the whole set is serialized with Gson and either pushed through HealthConnectSync under
 * a fresh reference or handed straight back, with the outcome reported through the caller's
 * callback. mealTypeToString converts each record's integer meal type into a label.
 */
package app.health.nutrition

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.healthconnect.HealthConnectSync
import co.dalnorex.terra.TerraError
import com.google.gson.Gson
import terra.client.getTimezoneOffset
import health.samples.Meal
import health.samples.NutritionData
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns a coroutine scope, so each fetchNutrition call runs concurrently with any others on the
 * same instance and returns at once with the launched Job.
 */
class NutritionFetcher(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnectSync,
) : CoroutineScope {

    /**
     * Parent Job of every coroutine launched from this instance; cancelling it would cancel all
     * fetches still running.
     */
    private val scope = Job()
    /**
     * Combined fresh on each access from the same Job plus Dispatchers.IO, so the Health Connect
     * reads and the callback run on IO threads, not the caller's thread.
     */
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    /**
     * One Gson instance, reused across calls.
     */
    private val serializer: Gson = Gson()

    /**
     * startTime and endTime are epoch milliseconds. On the shown paths, success is always true and
     * error is always null. reference is a generated id when pushData is true, and the JSON itself
     * otherwise.
     */
    fun fetchNutrition(packageName: String, startTime: Long, endTime: Long, shouldSynchronize: Boolean, pushData: Boolean, callback: (success: Boolean, reference: String?, error: TerraError?) -> Unit) = launch {
        // Restricts both the aggregate and the record reads to data written by packageName.
        val dataOrigins: Set<DataOrigin> = setOf(DataOrigin(packageName))
        // truncatedTo(DAYS) on an Instant cuts to UTC midnight. For example, startTime 90_000_000
        // ms (90000 s) becomes 86400 s.
        val startSeconds = Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.DAYS).epochSecond
        // The end day is included because the range below is inclusive. Example: endTime
        // 200_000_000 ms truncates to 172800, so the loop visits 86400 and 172800, giving two
        // days. If endTime is before startTime, the range is empty and the JSON is an empty array.
        val endSeconds = Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.DAYS).epochSecond
        // mutableSetOf keeps insertion order, so the serialized days come out in chronological
        // order.
        val items = mutableSetOf<NutritionData>()
        // One entry per day; day bounds are shifted back by the time zone offset
        for (interval in (startSeconds..endSeconds step 86400L)) {
            // Read again on every iteration, so each day uses the offset returned at that moment.
            // It is treated as seconds.
            val timeZoneOffset = getTimezoneOffset().toLong()
            // The window is [interval - offset, interval + 86400 - offset). With offset 3600 and
            // interval 86400, that is 82800 s to 169200 s. The aggregate request below repeats the
            // same bounds, so a change to one must be made to the other.
            val readRecordsRequest = ReadRecordsRequest(NutritionRecord::class, TimeRangeFilter.between(Instant.ofEpochSecond(interval).minusSeconds(timeZoneOffset), Instant.ofEpochSecond(interval + 86400L).minusSeconds(timeZoneOffset)), dataOrigins)
            // One aggregate call yields all the daily totals. Any metric with no data comes back
            // null through the safe calls below, and so does a null result as a whole.
            val responseAggregation: AggregationResult? =
                HealthConnectSync.readAggregateData(healthConnectClient, setOf(
                    NutritionRecord.BIOTIN_TOTAL,
                    NutritionRecord.CAFFEINE_TOTAL,
                    NutritionRecord.CALCIUM_TOTAL,
                    NutritionRecord.ENERGY_TOTAL,
                    NutritionRecord.CHLORIDE_TOTAL,
                    NutritionRecord.CHOLESTEROL_TOTAL,
                    NutritionRecord.ENERGY_FROM_FAT_TOTAL,
                    NutritionRecord.CHROMIUM_TOTAL,
                    NutritionRecord.COPPER_TOTAL,
                    NutritionRecord.DIETARY_FIBER_TOTAL,
                    NutritionRecord.FOLATE_TOTAL,
                    NutritionRecord.FOLIC_ACID_TOTAL,
                    NutritionRecord.IODINE_TOTAL,
                    NutritionRecord.IRON_TOTAL,
                    NutritionRecord.MAGNESIUM_TOTAL,
                    NutritionRecord.MANGANESE_TOTAL,
                    NutritionRecord.MOLYBDENUM_TOTAL,
                    NutritionRecord.MONOUNSATURATED_FAT_TOTAL,
                    NutritionRecord.NIACIN_TOTAL,
                    NutritionRecord.PANTOTHENIC_ACID_TOTAL,
                    NutritionRecord.PHOSPHORUS_TOTAL,
                    NutritionRecord.POTASSIUM_TOTAL,
                    NutritionRecord.PROTEIN_TOTAL,
                    NutritionRecord.POLYUNSATURATED_FAT_TOTAL,
                    NutritionRecord.RIBOFLAVIN_TOTAL,
                    NutritionRecord.SELENIUM_TOTAL,
                    NutritionRecord.SATURATED_FAT_TOTAL,
                    NutritionRecord.SODIUM_TOTAL,
                    NutritionRecord.SUGAR_TOTAL,
                    NutritionRecord.THIAMIN_TOTAL,
                    NutritionRecord.TOTAL_FAT_TOTAL,
                    NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                    NutritionRecord.TRANS_FAT_TOTAL,
                    NutritionRecord.UNSATURATED_FAT_TOTAL,
                    NutritionRecord.VITAMIN_A_TOTAL,
                    NutritionRecord.VITAMIN_B12_TOTAL,
                    NutritionRecord.VITAMIN_B6_TOTAL,
                    NutritionRecord.VITAMIN_C_TOTAL,
                    NutritionRecord.VITAMIN_D_TOTAL,
                    NutritionRecord.VITAMIN_E_TOTAL,
                    NutritionRecord.VITAMIN_K_TOTAL,
                    NutritionRecord.ZINC_TOTAL,
                    HydrationRecord.VOLUME_TOTAL,
                ), TimeRangeFilter.between(Instant.ofEpochSecond(interval).minusSeconds(timeZoneOffset), Instant.ofEpochSecond(interval + 86400L).minusSeconds(timeZoneOffset)), dataOrigins)
            // Built fresh for each day. Because it is a set, two Meal values that Meal's equals
            // treats as equal are stored once.
            val mealData = mutableSetOf<Meal>()
            // collect suspends until every response page has been handled, so mealData is complete
            // before the day's NutritionData is built.
            HealthConnectSync.readRecordsIfPermissionsIncluded(healthConnectClient, readRecordsRequest).collect { response ->
                response.records.forEach {
                    // Arguments are positional, so their order must follow Meal's constructor, not
                    // the order of the aggregate set. Mass nutrients are converted to grams and
                    // energy to kilocalories, and absent fields stay null.
                    mealData.add(
                        Meal(
                            it.name,
                            null,
                            it.cholesterol?.inGrams,
                            it.energy?.inKilocalories,
                            it.biotin?.inGrams,
                            it.caffeine?.inGrams,
                            it.calcium?.inGrams,
                            it.energyFromFat?.inKilocalories,
                            it.chloride?.inGrams,
                            it.chromium?.inGrams,
                            it.copper?.inGrams,
                            it.folate?.inGrams,
                            it.folicAcid?.inGrams,
                            it.iodine?.inGrams,
                            it.iron?.inGrams,
                            it.magnesium?.inGrams,
                            it.manganese?.inGrams,
                            it.molybdenum?.inGrams,
                            it.monounsaturatedFat?.inGrams,
                            it.niacin?.inGrams,
                            it.pantothenicAcid?.inGrams,
                            it.phosphorus?.inGrams,
                            it.polyunsaturatedFat?.inGrams,
                            it.potassium?.inGrams,
                            it.protein?.inGrams,
                            it.riboflavin?.inGrams,
                            it.saturatedFat?.inGrams,
                            it.selenium?.inGrams,
                            it.sodium?.inGrams,
                            it.sugar?.inGrams,
                            it.thiamin?.inGrams,
                            it.totalCarbohydrate?.inGrams,
                            it.totalFat?.inGrams,
                            it.transFat?.inGrams,
                            it.unsaturatedFat?.inGrams,
                            it.vitaminA?.inGrams,
                            it.vitaminB12?.inGrams,
                            it.vitaminB6?.inGrams,
                            it.vitaminC?.inGrams,
                            it.vitaminD?.inGrams,
                            it.vitaminE?.inGrams,
                            it.vitaminK?.inGrams,
                            it.zinc?.inGrams,
                            mealTypeToString(it.mealType)
                        )
                    )
                }
            }

            // The start and end are the same shifted window as the reads, converted back to
            // milliseconds. With offset 3600 and interval 86400, they are 82_800_000 and
            // 169_200_000. The remaining arguments are positional and use the same units as the
            // meals, with hydration volume in millilitres.
            items.add(
                NutritionData(
                    (interval - timeZoneOffset) * 1000,
                    (interval - timeZoneOffset + 86400L) * 1000,
                    mealData,
                    responseAggregation?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                    0,
                    responseAggregation?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                    responseAggregation?.get(NutritionRecord.BIOTIN_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.CAFFEINE_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.CALCIUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                    responseAggregation?.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.COPPER_TOTAL)?.inGrams,
                    null,
                    responseAggregation?.get(NutritionRecord.FOLATE_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.FOLIC_ACID_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.NIACIN_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.POTASSIUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.SODIUM_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.THIAMIN_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_A_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_C_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_D_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_E_TOTAL)?.inGrams,
                    responseAggregation?.get(NutritionRecord.VITAMIN_K_TOTAL)?.inGrams,
                    responseAggregation?.get(HydrationRecord.VOLUME_TOTAL)?.inMilliliters,
                    responseAggregation?.get(NutritionRecord.ZINC_TOTAL)?.inGrams,
                )
            )
        }

        // Serialized once, after every day has been read, so nothing is returned or pushed for a
        // partial range.
        val nutritionData = serializer.toJson(items)
        // When pushing, the JSON goes to HealthConnectSync and the caller receives only a
        // reference. Otherwise the caller receives the JSON directly in the reference slot.
        if (pushData) {
            // The same random id is given to postHealthConnectPush and to the callback, so the
            // caller can match the upload to this request.
            val ref = UUID.randomUUID().toString()
            healthConnect.postHealthConnectPush(nutritionData, "nutrition", devId, packageName, ref, shouldSynchronize)
            // Called after postHealthConnectPush returns.
            callback(true, ref, null)
        } else {
            // In this branch the reference parameter carries the full JSON payload, not an id.
            callback(true, nutritionData, null)
        }
    }

    /**
     * Kept in the companion so the mapping can be used without an instance.
     */
    companion object {
        // Health Connect meal type codes
        fun mealTypeToString(mealTypeRaw: Int): String =
            when (mealTypeRaw) {
                // Each record's mealType is mapped here. Any value outside 1 to 4, such as 0 or 5,
                // falls through to "unknown".
                1 -> "breakfast"
                2 -> "lunch"
                3 -> "dinner"
                4 -> "snack"
                else -> "unknown"
            }
    }
}
