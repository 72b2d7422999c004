package app.healthconnect

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Velocity
import app.health.HealthSource
import co.dalnorex.terra.TerraError
import com.google.gson.Gson
import java.time.Instant
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.healthconnect.HealthConnectStandIn
import standin.webapi.WebApiStandIn
import terra.client.getTimezoneOffset

@RunWith(RobolectricTestRunner::class)
class HealthConnectReadsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = HealthConnectStandIn.install(context)
    private val api = WebApiStandIn("dev-1", "key-1").pointAppHere()
    /**
     * fit writes as the package the GOOGLE_FIT source reads; other writes as a second package
     * whose records the tests insert only to check that they are left out.
     */
    private val fit = service.clientFor("com.google.android.apps.fitness")
    private val other = service.clientFor("com.other.app")
    /**
     * Midnight UTC at the start of two consecutive days, from which at counts minutes.
     */
    private val day1 = Instant.parse("2026-03-02T00:00:00Z")
    private val day2 = Instant.parse("2026-03-03T00:00:00Z")

    init {
        // Grants read permission for every record type the readers touch, before sync below is
        // built.
        shadowOf(context).grantPermissions(*listOf(ExerciseSessionRecord::class, HeartRateRecord::class, SpeedRecord::class,
            DistanceRecord::class, StepsCadenceRecord::class, StepsRecord::class, WeightRecord::class, HeightRecord::class,
            TotalCaloriesBurnedRecord::class, NutritionRecord::class, SleepSessionRecord::class).map { HealthPermission.getReadPermission(it) }.toTypedArray())
    }

    /**
     * Declared after the init block, so Kotlin builds it only once the grants above are in place;
     * its wanted set is empty and its completion callback ignores what it is given.
     */
    private val sync = HealthConnectSync(context, "dev-1", emptySet(), null, null) { _, _ -> }

    @After
    fun stopApi() = api.close()

    /**
     * Instant the given number of minutes after day; for example at(day1, 600) is 10:00 UTC on the
     * first day.
     */
    private fun at(day: Instant, minutes: Long) = day.plusSeconds(minutes * 60)

    /**
     * Writes the records through the fitness client unless another is given, blocking until the
     * suspend insert returns.
     */
    private fun insert(vararg records: Record, from: androidx.health.connect.client.HealthConnectClient = fit) = runBlocking { from.insertRecords(records.toList()) }

    /**
     * Heart rate record with one sample per bpm value, one minute apart from minutes onward,
     * ending one minute after the last sample; heartRate(day1, 605, 120, 150, 180) covers 10:05 to
     * 10:08 with samples at 10:05, 10:06 and 10:07.
     */
    private fun heartRate(day: Instant, minutes: Long, vararg bpm: Long) = HeartRateRecord(at(day, minutes), null, at(day, minutes + bpm.size), null,
        bpm.mapIndexed { i, b -> HeartRateRecord.Sample(at(day, minutes + i), b) }, Metadata.manualEntry())

    /**
     * Manually entered exercise session on the first day between the two minute offsets, with the
     * given exercise type and no route.
     */
    private fun exercise(start: Long, end: Long, type: Int) = ExerciseSessionRecord(startTime = at(day1, start), startZoneOffset = null,
        endTime = at(day1, end), endZoneOffset = null, metadata = Metadata.manualEntry(), exerciseType = type, exerciseRoute = null)

    /** Runs a read to its callback, giving the string it hands back. */
    private fun read(call: ((Boolean, String?, TerraError?) -> Unit) -> Unit): String {
        val result = CompletableFuture<String>()
        call { _, data, _ -> result.complete(data) }
        // The ok flag and the error are dropped, so a failed read shows up only through the data
        // string; if the callback never fires, get throws a TimeoutException after 20 seconds.
        return result.get(20, TimeUnit.SECONDS)
    }

    /**
     * Gson turns the JSON array into maps whose numbers are Doubles, which is why the assertions
     * compare against values such as 5000.0 and 30 * 60_000.0.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parse(json: String) = Gson().fromJson(json, List::class.java) as List<Map<String, Any?>>

    /** Pushes the same read and checks that the API received it under the reference handed back. */
    private fun assertPushed(kind: String, call: ((Boolean, String?, TerraError?) -> Unit) -> Unit): Map<String, Any?> {
        val reference = read(call)
        // The hook path is chosen by kind; a null from await fails the test at the !!.
        val push = api.await("/v2/hooks/healthconnect/$kind/push")!!
        assertEquals("dev-1", push.devId)
        // Splits the raw query into name and value pairs on & and the first =, with no URL
        // decoding, so values are compared exactly as sent.
        val query = push.query!!.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals(reference, query["payload_reference"])
        assertEquals("false", query["triggered_by_scheduler"])
        assertEquals(true, query["resource_user_id"]!!.endsWith("gsdk"))
        // Returns the first pushed item so callers can check one of its fields.
        return parse(push.body).first()
    }

    @Test
    fun activityGivesEachSessionOfTheSourceWithItsSeriesAndTotals() {
        val run = exercise(600, 630, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING)
        val ride = exercise(900, 960, ExerciseSessionRecord.EXERCISE_TYPE_BIKING)
        // Heart rate from 10:05 to 10:08 falls inside the run (10:00 to 10:30) and the single
        // sample at 15:10 inside the ride (15:00 to 16:00); the speed, distance and cadence
        // records lie only within the run.
        insert(run, ride, heartRate(day1, 605, 120, 150, 180), heartRate(day1, 910, 100),
            SpeedRecord(at(day1, 600), null, at(day1, 610), null, listOf(SpeedRecord.Sample(at(day1, 601), Velocity.metersPerSecond(3.0))), Metadata.manualEntry()),
            DistanceRecord(at(day1, 600), null, at(day1, 630), null, Length.meters(5000.0), Metadata.manualEntry()),
            StepsCadenceRecord(at(day1, 600), null, at(day1, 603), null, listOf(
                StepsCadenceRecord.Sample(at(day1, 601), 120.0), StepsCadenceRecord.Sample(at(day1, 602), 150.0)), Metadata.manualEntry()))
        // A yoga session written by the other package, which must not appear in the output.
        insert(exercise(700, 720, ExerciseSessionRecord.EXERCISE_TYPE_YOGA), from = other)

        val sessions = parse(read { sync.readActivityData(HealthSource.GOOGLE_FIT, Date.from(day1), Date.from(day2), false, false, it) })
        // Only the fitness package's two sessions come back, the run first and then the ride.
        assertEquals(listOf("running", "biking"), sessions.map { it["activityType"] })
        val running = sessions[0]
        // A 30-minute session is 1,800,000 ms.
        assertEquals(30 * 60_000.0, running["activityMilliSeconds"])
        // From the three samples: mean (120 + 150 + 180) / 3 = 150, minimum 120, maximum 180.
        assertEquals(listOf(150.0, 120.0, 180.0), listOf(running["avgHr"], running["minHr"], running["maxHr"]))
        assertEquals(3, (running["hr"] as List<*>).size)
        assertEquals(1, (running["speed"] as List<*>).size)
        assertEquals(5000.0, running["distanceM"])
        // A single speed sample of 3 m/s makes the mean, minimum and maximum all 3.0.
        assertEquals(listOf(3.0, 3.0, 3.0), listOf(running["avgSpeed"], running["minSpeed"], running["maxSpeed"]))
        // 270 is the sum of the two cadence sample values, 120 + 150.
        assertEquals(270.0, running["steps"])
        // The ride has only the 100 bpm sample and no distance record, so its distance is null
        // rather than zero.
        assertEquals(listOf(100.0, null), listOf(sessions[1]["avgHr"], sessions[1]["distanceM"]))

        // Repeats the read with its last flag true and checks that the pushed body starts with the
        // running session.
        assertEquals("running", assertPushed("activity") { sync.readActivityData(HealthSource.GOOGLE_FIT, Date.from(day1), Date.from(day2), false, true, it) }["activityType"])
    }

    @Test
    fun bodyGivesOneDayEachWithOnlyItsSamples() {
        insert(WeightRecord(at(day1, 600), null, Mass.kilograms(70.0), Metadata.manualEntry()),
            WeightRecord(at(day2, 600), null, Mass.kilograms(69.5), Metadata.manualEntry()),
            HeightRecord(at(day1, 610), null, Length.meters(1.8), Metadata.manualEntry()),
            heartRate(day2, 700, 60, 62))
        // The other package's 90 kg weight on the first day must not appear.
        insert(WeightRecord(at(day1, 620), null, Mass.kilograms(90.0), Metadata.manualEntry()), from = other)

        // The window starts at 10:00 on the first day and ends at 14:00 on the second, so it spans
        // two days.
        val days = parse(read { sync.readBodyData(HealthSource.GOOGLE_FIT, Date.from(at(day1, 600)), Date.from(at(day2, 840)), false, false, it) })
        // Day starts are midnight UTC shifted back by getTimezoneOffset(), which is taken as
        // seconds because it is subtracted from epochSecond before scaling to milliseconds.
        assertEquals(listOf(day1, day2).map { (it.epochSecond - getTimezoneOffset()) * 1000.0 }, days.map { it["startTimeInMilli"] })
        // Each day holds only its own samples: the first has the 70 kg weight and the 1.8 m height
        // but no heart rate, and the second has the 69.5 kg weight and both heart rate samples.
        assertEquals(listOf(70.0), (days[0]["weightInKg"] as List<Map<*, *>>).map { it["weight"] })
        assertEquals(listOf(1.8), (days[0]["heightInM"] as List<Map<*, *>>).map { it["height"] })
        assertEquals(0, (days[0]["hr"] as List<*>).size)
        assertEquals(listOf(69.5), (days[1]["weightInKg"] as List<Map<*, *>>).map { it["weight"] })
        assertEquals(2, (days[1]["hr"] as List<*>).size)

        assertPushed("body") { sync.readBodyData(HealthSource.GOOGLE_FIT, Date.from(at(day1, 600)), Date.from(at(day2, 840)), false, true, it) }
    }

    @Test
    fun aReadOfMoreThanOnePageGivesEverySampleOnce() {
        // 1100 records of one sample each, at minutes 0 to 1099 with bpm cycling from 60 to 99,
        // all on the first day.
        insert(*Array(1100) { heartRate(day1, it.toLong(), 60L + it % 40) })

        // The window runs to minute 1200, so every record falls in one day, and single() fails if
        // the output holds more than one.
        val hr = parse(read { sync.readBodyData(HealthSource.GOOGLE_FIT, Date.from(day1), Date.from(at(day1, 1200)), false, false, it) }).single()["hr"] as List<Map<*, *>>
        // Sorting first means only the set of times matters: a lost sample, or one returned twice
        // across pages, breaks the equality.
        assertEquals((0L until 1100).map { at(day1, it).toEpochMilli().toDouble() }, hr.map { it["time"] as Double }.sorted())
    }

    @Test
    fun repeatedReadsLeaveNoThreadsBehind() {
        insert(exercise(600, 630, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING))
        // All five readers share one signature, so they are called through function references
        // with the same arguments.
        fun readAll() = listOf(sync::readActivityData, sync::readBodyData, sync::readSleepData, sync::readDailyData, sync::readNutritionData)
            .forEach { reader -> read { reader(HealthSource.GOOGLE_FIT, Date.from(day1), Date.from(day2), false, false, it) } }
        // A first round lets any threads that the readers create on first use exist before the
        // count is taken.
        readAll()
        val threads = Thread.getAllStackTraces().size
        repeat(5) { readAll() }
        // Five more rounds must add fewer than 10 threads in all, so threads made for a read have
        // to end or be reused.
        assertTrue(Thread.getAllStackTraces().size - threads < 10)
    }

    @Test
    fun dailyGivesOneDayEachWithItsTotals() {
        // First-day steps sum to 4000 + 1000 = 5000 and second-day steps to 3000; the heart rate
        // pair averages (70 + 90) / 2 = 80 on the first day only, and burnt calories exist only on
        // the second.
        insert(StepsRecord(at(day1, 600), null, at(day1, 660), null, 4000, Metadata.manualEntry()),
            StepsRecord(at(day1, 700), null, at(day1, 760), null, 1000, Metadata.manualEntry()),
            StepsRecord(at(day2, 600), null, at(day2, 660), null, 3000, Metadata.manualEntry()),
            heartRate(day1, 800, 70, 90),
            TotalCaloriesBurnedRecord(at(day2, 360), null, at(day2, 600), null, Energy.kilocalories(1800.0), Metadata.manualEntry()))
        // The other package's 9999 steps must not be added to the first day.
        insert(StepsRecord(at(day1, 600), null, at(day1, 660), null, 9999, Metadata.manualEntry()), from = other)

        val days = parse(read { sync.readDailyData(HealthSource.GOOGLE_FIT, Date.from(at(day1, 600)), Date.from(at(day2, 840)), false, false, it) })
        assertEquals(listOf(5000.0, 3000.0), days.map { it["steps"] })
        // A day with no data of a kind gives null for it, not zero.
        assertEquals(listOf(80.0, null), days.map { it["avgHr"] })
        assertEquals(listOf(null, 1800.0), days.map { it["totalEnergyBurnt"] })

        assertEquals(5000.0, assertPushed("daily") { sync.readDailyData(HealthSource.GOOGLE_FIT, Date.from(at(day1, 600)), Date.from(at(day2, 840)), false, true, it) }["steps"])
    }

    @Test
    fun nutritionGivesTheDayWithItsMealsAndSums() {
        // Two meals from the fitness package; only the porridge has trans fat.
        insert(NutritionRecord(startTime = at(day1, 480), startZoneOffset = null, endTime = at(day1, 500), endZoneOffset = null, metadata = Metadata.manualEntry(),
            name = "porridge", energy = Energy.kilocalories(350.0), protein = Mass.grams(12.0), transFat = Mass.grams(0.5), mealType = 1),
            NutritionRecord(startTime = at(day1, 720), startZoneOffset = null, endTime = at(day1, 750), endZoneOffset = null, metadata = Metadata.manualEntry(),
                name = "salad", energy = Energy.kilocalories(450.0), protein = Mass.grams(20.0), mealType = 2))
        // The other package's 900 kcal cake must not reach the sums.
        insert(NutritionRecord(startTime = at(day1, 800), startZoneOffset = null, endTime = at(day1, 810), endZoneOffset = null, metadata = Metadata.manualEntry(),
            name = "cake", energy = Energy.kilocalories(900.0)), from = other)

        // The window from 06:40 to 15:00 on the first day yields exactly one day.
        val day = parse(read { sync.readNutritionData(HealthSource.GOOGLE_FIT, Date.from(at(day1, 400)), Date.from(at(day1, 900)), false, false, it) }).single()
        // Meals are sorted by name so the check does not depend on their output order.
        val meals = (day["meals"] as List<Map<String, Any?>>).sortedBy { it["name"] as String }
        // mealType 1 comes back as breakfast and 2 as lunch.
        assertEquals(listOf("porridge" to "breakfast", "salad" to "lunch"), meals.map { it["name"] to it["type"] })
        // Sums of the two meals: 350 + 450 = 800 kcal and 12 + 20 = 32 g protein; trans fat is 0.5
        // from the porridge alone, and fiber, set on neither meal, is null.
        assertEquals(800.0, day["calories"])
        assertEquals(32.0, day["protein"])
        assertEquals(0.5, day["transFat"])
        assertNull(day["fiber"])

        assertEquals(800.0, assertPushed("nutrition") { sync.readNutritionData(HealthSource.GOOGLE_FIT, Date.from(at(day1, 400)), Date.from(at(day1, 900)), false, true, it) }["calories"])
    }

    @Test
    fun sleepGivesEachSessionWithItsStagesAndHeartRate() {
        // Inserts a session on the first day from minute start to end, with a 30-minute light
        // stage followed by a deep stage that lasts to the end.
        fun night(start: Long, end: Long, from: androidx.health.connect.client.HealthConnectClient = fit) = insert(SleepSessionRecord(startTime = at(day1, start),
            startZoneOffset = null, endTime = at(day1, end), endZoneOffset = null, metadata = Metadata.manualEntry(), stages = listOf(
                SleepSessionRecord.Stage(at(day1, start), at(day1, start + 30), SleepSessionRecord.STAGE_TYPE_LIGHT),
                SleepSessionRecord.Stage(at(day1, start + 30), at(day1, end), SleepSessionRecord.STAGE_TYPE_DEEP))), from = from)
        night(0, 120)
        night(180, 300)
        // An overlapping session from the other package, which must be dropped.
        night(60, 200, other)
        // Samples 50, 60 and 55 from 00:10 to 00:12 fall in the first night, and 48 at 03:20 in
        // the second.
        insert(heartRate(day1, 10, 50, 60, 55), heartRate(day1, 200, 48))

        val nights = parse(read { sync.readSleepData(HealthSource.GOOGLE_FIT, Date.from(day1), Date.from(day2), false, false, it) })
        // Sleep sessions keep their own start instants, with no timezone shift, unlike the day
        // starts of body data.
        assertEquals(listOf(at(day1, 0), at(day1, 180)).map { it.toEpochMilli().toDouble() }, nights.map { it["startTimeInMilli"] })
        assertEquals(listOf("light", "deep"), (nights[0]["sleepSamples"] as List<Map<*, *>>).map { it["stage"] })
        // Mean (50 + 60 + 55) / 3 = 55, minimum 50, maximum 60.
        assertEquals(listOf(55.0, 50.0, 60.0), listOf(nights[0]["avgHr"], nights[0]["minHr"], nights[0]["maxHr"]))
        assertEquals(3, (nights[0]["hr"] as List<*>).size)
        assertEquals(listOf(48.0), (nights[1]["hr"] as List<Map<*, *>>).map { it["bpm"] })
        // No heart rate variability records were inserted, so its average is null.
        assertNull(nights[0]["avgHrv"])

        assertPushed("sleep") { sync.readSleepData(HealthSource.GOOGLE_FIT, Date.from(day1), Date.from(day2), false, true, it) }
    }
}
