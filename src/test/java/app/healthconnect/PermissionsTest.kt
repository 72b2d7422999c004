package app.healthconnect

import android.app.Activity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.time.TimeRangeFilter
import app.health.FitScope
import app.health.HealthDataType
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.UnexpectedError
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.healthconnect.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val service = HealthConnectStandIn.install(activity)
    private val steps = HealthPermission.getReadPermission(StepsRecord::class)
    private val heartRate = HealthPermission.getReadPermission(HeartRateRecord::class)
    /**
     * Union of the two types' permission sets, which permissionSetsAreBuiltFromScopesAndTypes
     * shows to be the steps and heart rate read permissions.
     */
    private val wanted = HealthDataType.STEPS.permissions + HealthDataType.HEART_RATE.permissions
    /**
     * Starts at one, so a single countDown brings it to zero.
     */
    private val latch = CountDownLatch(1)
    private val completions = mutableListOf<Pair<Boolean, TerraError?>>()

    private fun sync() = HealthConnectSync(activity, "dev-1", wanted, null, latch) { ok, error -> completions += ok to error }

    @Test
    fun missingPermissionsAreAskedForAndTheConnectionCompletes() {
        shadowOf(activity.application).grantPermissions(steps)
        sync()
        // Although steps is already granted, the request lists both wanted permissions; after it,
        // the latch is at zero and one successful completion has been recorded.
        assertEquals(wanted, shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        assertEquals(0L, latch.count)
        assertEquals(listOf(true to null), completions)
    }

    @Test
    fun aContextThatCannotAskReportsTheFailureThroughLatchAndCompletion() {
        // Built on the application rather than the activity, this context cannot show a permission
        // request; the failure still counts the latch down and reports false with an
        // UnexpectedError.
        HealthConnectSync(activity.application, "dev-1", wanted, null, latch) { ok, error -> completions += ok to error }
        assertEquals(0L, latch.count)
        assertEquals(listOf(false to UnexpectedError::class.java), completions.map { it.first to it.second?.javaClass })
    }

    @Test
    fun grantedPermissionsAskNothingAndAreListedByShortName() {
        shadowOf(activity.application).grantPermissions(steps, heartRate)
        val sync = sync()
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Construction with everything granted, together with these two calls, leaves exactly two
        // successful completions.
        HealthConnectSync.completeConnection(null)
        HealthConnectSync.completeConnection(sync)
        assertEquals(listOf(true to null, true to null), completions)

        val names = CompletableFuture<Set<String>>()
        sync.getAllPermissions { names.complete(it) }
        // Permissions come back as short names, not as full permission strings.
        assertEquals(setOf("READ_STEPS", "READ_HEART_RATE"), names.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun permissionSetsAreBuiltFromScopesAndTypes() {
        assertEquals(setOf(steps, heartRate), wanted)
        // In the string 101, the first and third characters are set, giving ACTIVITY and DAILY.
        assertEquals(setOf(FitScope.ACTIVITY, FitScope.DAILY), FitScope.parseScopes("101"))
        // Each scope maps to the permission type of the same name, and SAMPLES maps to null.
        assertEquals(listOf(PermissionType.ACTIVITY, PermissionType.BODY, PermissionType.DAILY, PermissionType.SLEEP, PermissionType.NUTRITION, PermissionType.MENSTRUATION, null),
            listOf(FitScope.ACTIVITY, FitScope.BODY, FitScope.DAILY, FitScope.SLEEP, FitScope.NUTRITION, FitScope.MENSTRUATION, FitScope.SAMPLES).map { HealthConnectSync.mapPermission(it) })
    }

    @Test
    fun aggregatesAskOnlyForGrantedMetrics() = runBlocking {
        val metrics = setOf(StepsRecord.COUNT_TOTAL, HeartRateRecord.BPM_AVG)
        // With only steps granted, filter keeps only the steps metric.
        assertEquals(setOf(StepsRecord.COUNT_TOTAL), PermissionType.filter(metrics, setOf(steps)))
        val client = service.clientFor(activity.packageName)
        val day = TimeRangeFilter.between(Instant.EPOCH, Instant.now())
        // With nothing granted to this app yet, the aggregate read gives null.
        assertNull(HealthConnectSync.readAggregateData(client, metrics, day, emptySet()))
        shadowOf(activity.application).grantPermissions(heartRate)
        val at = Instant.now().minusSeconds(60)
        // Two samples, 70 and 80 bpm, starting one minute before now so that they fall inside the
        // range from the epoch to now.
        client.insertRecords(listOf(HeartRateRecord(at, null, at.plusSeconds(2), null, listOf(HeartRateRecord.Sample(at, 70), HeartRateRecord.Sample(at.plusSeconds(1), 80)), Metadata.manualEntry())))
        // The average is (70 + 80) / 2 = 75; steps is still not granted, so only the heart rate
        // key appears.
        assertEquals(mapOf("HeartRateSeries_bpm_avg" to 75L), HealthConnectSync.readAggregateData(client, metrics, day, emptySet())!!.longValues)
    }
}
