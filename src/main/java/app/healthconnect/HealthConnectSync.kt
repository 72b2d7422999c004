/*
 * Connects an app to Health Connect by asking for the given permissions at construction, reporting
 * the outcome through a completion callback and an optional latch, and then offers reads, change
 * tracking and uploads. Change tracking keeps the subscribed type names and a changes token in
 * shared preferences. subscribe writes both of them, and requestChanges reads the token, hands
 * each upserted record to a handler and stores the next token. The read methods turn a
 * HealthSource into a package name and pass the date range as epoch milliseconds to a reader built
 * on the shared client. The companion's helpers read aggregates and paged records, turning handled
 * failures into null or an empty flow.
 */
package app.healthconnect

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import app.health.FitScope
import app.health.HealthSource
import app.health.RecordType
import app.health.StepDelta
import app.health.StepUpdate
import app.health.nutrition.ActivityDataSource
import app.health.nutrition.BodyDataSource
import app.health.nutrition.HealthConnectFetcher
import app.health.nutrition.NutritionFetcher
import app.health.nutrition.SleepFetcher
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.UnexpectedError
import terra.client.HttpRequestClient
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Permission handling runs in init, so the completion can be invoked before the constructor
 * returns. In the AppCompatActivity launcher branch it is not invoked there, and
 * completeConnection is the shown way to run it afterwards.
 */
class HealthConnectSync(
    private val context: Context,
    private val devId: String,
    healthConnectPermissions: Set<String>,
    healthConnectPermissionLauncher: ActivityResultLauncher<Set<String>>?,
    private val connectLatch: CountDownLatch?,
    private val completion: (Boolean, TerraError?) -> Unit
) :
    CoroutineScope {

    /**
     * Created on first access. The reader fields below touch it while they are initialized, so it
     * exists once the constructor has finished.
     */
    private val healthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }
    /**
     * A SupervisorJob, so one launched coroutine that fails does not cancel the others or the
     * scope.
     */
    private val scope = SupervisorJob()
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Private preferences file that holds the subscribed type names and the changes token read and
     * written below.
     */
    private val sharedPreferences = context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    /**
     * Every coroutine launched here runs on the same dispatcher of parallelism one, so the launched
     * jobs never run in parallel with each other.
     */
    override val coroutineContext: CoroutineContext
        get() = scope + dispatcher

    init {
        // Only the plain Activity branch uses this contract, to build the permission request
        // intent.
        val permissionsContract =
            PermissionController.createRequestPermissionResultContract()
        // True when at least one requested permission is not granted. An empty permission set
        // gives false.
        val missing = healthConnectPermissions.toList().any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        // From API 34 on, Health Connect permissions are requested as runtime permissions, which
        // only an Activity can ask for; another context with a permission missing gets the failure
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && (context is Activity || !missing)) {
            // The request is sent with request code 1, and success is reported straight after it,
            // not after the user answers.
            if (missing) {
                // The cast holds because missing can only be true here when context is an
                // Activity, since the condition above then needed context is Activity.
                ActivityCompat.requestPermissions(context as Activity, healthConnectPermissions.toList().toTypedArray(), 1)
            }
            countDownAndComplete(connectLatch, completion)
        } else if (context is AppCompatActivity && healthConnectPermissionLauncher != null) {
            // This branch leaves the latch and the completion untouched; completeConnection runs
            // them.
            healthConnectPermissionLauncher.launch(healthConnectPermissions)
        } else if (context is Activity) {
            // Reached only below API 34, by an Activity that is not an AppCompatActivity with a
            // launcher. The intent is started with request code 10111 and success is reported at
            // once.
            context.startActivityForResult(
                permissionsContract.createIntent(context, healthConnectPermissions), 10111
            )
            countDownAndComplete(connectLatch, completion)
        } else {
            // The latch is counted down here too, so a thread waiting on it learns of the failure.
            connectLatch?.countDown()
            // Below API 34, any non-Activity context ends here, even with every permission
            // granted.
            completion.invoke(false, UnexpectedError("Context superclass does not extend [android.app.Activity]"))
        }
    }

    /**
     * These are declared after init, so they are built only after the permission branches have
     * already run. Each one receives this object.
     */
    private val activityReader = ActivityDataSource(healthConnectClient, devId, this)
    private val bodyReader = BodyDataSource(healthConnectClient, devId, this)
    private val dailyReader = HealthConnectFetcher(healthConnectClient, devId, this)
    private val sleepReader = SleepFetcher(healthConnectClient, devId, this)
    private val nutritionReader = NutritionFetcher(healthConnectClient, devId, this)

    /**
     * The latch is counted down before the completion runs, so a waiting thread is released even
     * if the completion throws.
     */
    private fun countDownAndComplete(latch: CountDownLatch?, completion: (Boolean, TerraError?) -> Unit) {
        latch?.countDown()
        completion.invoke(true, null)
    }

    /**
     * The token covers only the given record types written by the Google Fit package. packageFor
     * returns a non-null name for GOOGLE_FIT, so the !! holds. The callback runs on this scope's
     * dispatcher.
     */
    private fun generateChangesToken(types: Set<RecordType>, callback: (String) -> Unit): Job {
        return this.launch {
            val tokenRequest =
                ChangesTokenRequest(types.map { it.recordClass }.toSet(), setOf(DataOrigin(packageFor(HealthSource.GOOGLE_FIT)!!)))
            val token = healthConnectClient.getChangesToken(tokenRequest)
            callback.invoke(token)
        }
    }

    /**
     * Hands each upserted record of a RecordType to the handler, following every further page, and
     * returns the last page's token.
     */
    private suspend fun dispatchChanges(first: ChangesResponse, updateHandler: (RecordType, StepUpdate) -> Unit): String {
        var response = first
        while (true) {
            for (change in response.changes) {
                // Deletion changes, records with no RecordType and records that update cannot map
                // are all skipped without ending the loop.
                val record = (change as? UpsertionChange)?.record ?: continue
                val type = RecordType.of(record) ?: continue
                updateHandler(type, update(record) ?: continue)
            }
            // With three pages, for example, the handler sees the changes of all three and the
            // token of the third page is returned.
            if (!response.hasMore) return response.nextChangesToken
            response = healthConnectClient.getChanges(response.nextChangesToken)
        }
    }

    /**
     * A record's values since its start time.
     */
    private fun update(record: Record): StepUpdate? = when (record) {
        is StepsRecord -> StepUpdate(record.startTime, listOf(StepDelta(record.count.toFloat(), record.endTime)))
        is HeartRateRecord -> StepUpdate(record.startTime, record.samples.map { StepDelta(it.beatsPerMinute.toFloat(), it.time) })
        is TotalCaloriesBurnedRecord -> StepUpdate(record.startTime, listOf(StepDelta(record.energy.inKilocalories.toFloat(), record.endTime)))
        is DistanceRecord -> StepUpdate(record.startTime, listOf(StepDelta(record.distance.inMeters.toFloat(), record.endTime)))
        else -> null
    }

    /**
     * Subscribes to changes of these types: stores their names and a first changes token.
     */
    fun subscribe(types: Set<RecordType>): Job {
        // The type names are stored at once, but the token only when the returned Job finishes.
        // Until then, requestChanges sees the previous token, or none.
        sharedPreferences.edit().putStringSet("co.dalnorex.subscribed.types.google.fit", types.map { it.name }.toSet()).apply()
        return generateChangesToken(types) {
            sharedPreferences.edit().putString("co.dalnorex.terra.health.connect.changes.token", it).apply()
        }
    }

    private fun androidId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun requestChanges(updateHandler: (RecordType, StepUpdate) -> Unit): Job {
        return this.launch {
            // With no stored token yet, for example before subscribe's job has written one, the
            // job ends without doing anything.
            val currentToken = sharedPreferences.getString("co.dalnorex.terra.health.connect.changes.token", null) ?: return@launch
            val response = healthConnectClient.getChanges(currentToken)
            // When the token has expired, a fresh token is built from the stored type names, and
            // the handler receives nothing in this call.
            if (response.changesTokenExpired) {
                val subscribed = sharedPreferences.getStringSet("co.dalnorex.subscribed.types.google.fit", emptySet())!!.map { RecordType.valueOf(it) }.toSet()
                // The new token is stored by a separate launched job, so the Job returned here can
                // complete before that token is written.
                generateChangesToken(subscribed) {
                    sharedPreferences.edit().putString("co.dalnorex.terra.health.connect.changes.token", it).apply()
                }
                return@launch
            }
            val nextToken = dispatchChanges(response, updateHandler)
            // The token is saved only after every page has been dispatched. If dispatching throws,
            // the old token stays and the same changes are read again on the next call.
            sharedPreferences.edit().putString("co.dalnorex.terra.health.connect.changes.token", nextToken).apply()
        }
    }

    fun readActivityData(connection: HealthSource, startDate: Date, endDate: Date, shouldSynchronize: Boolean = false, updating: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = {_,_,_ -> }) {
        // Dates are passed as epoch milliseconds. packageFor must return a package for the
        // connection or the !! throws, which rules out FREESTYLE_LIBRE. Unlike the other reads,
        // this one uses the activityReader field.
        activityReader.getActivity(packageFor(connection)!!, startDate.time, endDate.time, shouldSynchronize, updating, callback)
    }

    fun getAllPermissions(completion: (Set<String>) -> Unit) {
        this.launch {
            // Runs on this scope, so the completion is invoked from the scope's dispatcher thread,
            // not from the caller's thread.
            val types = healthConnectClient.permissionController.getGrantedPermissions()
            // Keeps only the text after the last dot of each granted permission, so
            // "android.permission.health.READ_STEPS" becomes "READ_STEPS". Permissions that share
            // that last part collapse into one set entry.
            completion.invoke(types.map { it.split('.').lastOrNull() ?: "UNKNOWN" }.toSet())
        }
    }

    fun readBodyData(connection: HealthSource, startDate: Date, endDate: Date, shouldSynchronize: Boolean = false, updating: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = {_,_,_ -> }) {
        // This method and the three read methods after it each build a new reader per call. Like
        // readActivityData, each needs a connection with a package name.
        BodyDataSource(healthConnectClient, devId, this).startSync(packageFor(connection)!!, startDate.time, endDate.time, shouldSynchronize, updating, callback)
    }

    fun readSleepData(connection: HealthSource, startDate: Date, endDate: Date, shouldSynchronize: Boolean = false, updating: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = {_,_,_ -> }) {
        SleepFetcher(healthConnectClient, devId, this).fetchSleep(packageFor(connection)!!, startDate.time, endDate.time, shouldSynchronize, updating, callback)
    }

    fun readDailyData(connection: HealthSource, startDate: Date, endDate: Date, shouldSynchronize: Boolean = false, updating: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = {_,_,_ -> }) {
        HealthConnectFetcher(healthConnectClient, devId, this).fetchDaily(packageFor(connection)!!, startDate.time, endDate.time, shouldSynchronize, updating, callback)
    }

    fun readNutritionData(connection: HealthSource, startDate: Date, endDate: Date, shouldSynchronize: Boolean = false, updating: Boolean = true, callback: (Boolean, String?, TerraError?) -> Unit = {_,_,_ -> }) {
        NutritionFetcher(healthConnectClient, devId, this).fetchNutrition(packageFor(connection)!!, startDate.time, endDate.time, shouldSynchronize, updating, callback)
    }

    /**
     * The devId parameter shadows the constructor's devId, and the header uses the parameter. The
     * URL appends sourceSuffix directly after the Android ID with no separator, so the Google Fit
     * package adds "gsdk" to the id. A null referenceUUID leaves out payload_reference, and the
     * response is ignored.
     */
    fun postHealthConnectPush(data: String, dType: String, devId: String, packageName: String, referenceUUID: String?, shouldSynchronize: Boolean) {
        HttpRequestClient.RequestBuilder()
            .setMethod("POST")
            .setUrl("${HttpRequestClient.apiUrl()}/v2/hooks/healthconnect/${dType}/push?resource_user_id=${androidId()}${sourceSuffix(packageName)}&triggered_by_scheduler=$shouldSynchronize${referenceUUID?.let { "&payload_reference=$it" } ?: ""}")
            .setDataToPost(data)
            .setHeaders(hashMapOf("dev-id" to devId))
            .build()
            .execute {}
    }

    companion object {
        /**
         * FREESTYLE_LIBRE has no package and gives null, so the !! in the callers above throws for
         * it.
         */
        fun packageFor(source: HealthSource): String? = when (source) {
            HealthSource.SAMSUNG -> "com.sec.android.app.shealth"
            HealthSource.GOOGLE_FIT -> "com.google.android.apps.fitness"
            HealthSource.FREESTYLE_LIBRE -> null
        }

        /**
         * Any FitScope outside these six gives null.
         */
        fun mapPermission(permissions: FitScope): PermissionType? = when (permissions) {
            FitScope.ACTIVITY -> PermissionType.ACTIVITY
            FitScope.BODY -> PermissionType.BODY
            FitScope.DAILY -> PermissionType.DAILY
            FitScope.SLEEP -> PermissionType.SLEEP
            FitScope.NUTRITION -> PermissionType.NUTRITION
            FitScope.MENSTRUATION -> PermissionType.MENSTRUATION
            else -> null
        }

        /**
         * A null instance is ignored. Otherwise it runs the same success path as init. On a repeat
         * call the completion runs again, while a latch already at zero stays at zero.
         */
        fun completeConnection(instance: HealthConnectSync?) {
            if (instance != null) {
                instance.countDownAndComplete(instance.connectLatch, instance.completion)
            }
        }

        /**
         * Only the Google Fit package gets a suffix. Every other package name gives an empty
         * string, so nothing is added to the URL.
         */
        fun sourceSuffix(packageName: String): String = when (packageName) {
            "com.google.android.apps.fitness" -> "gsdk"
            else -> ""
        }

        suspend fun <T : Any> readAggregateData(
            client: HealthConnectClient,
            metrics: Set<AggregateMetric<T>>,
            timeRange: TimeRangeFilter,
            dataOrigins: Set<DataOrigin>,
        ): AggregationResult? {
            // Metrics are narrowed by PermissionType.filter against the granted permissions. If
            // nothing is left, null is returned without any aggregate call.
            val grantedPermissions = client.permissionController.getGrantedPermissions()
            val filteredPermissions = PermissionType.filter(metrics, grantedPermissions)

            if (filteredPermissions.isEmpty()) {
                return null
            }
            val aggregateRequest = AggregateRequest(
                metrics = filteredPermissions,
                timeRangeFilter = timeRange,
                dataOriginFilter = dataOrigins
            )
            // Every handled failure is logged and returns null, the same as having no permitted
            // metrics.
            return try {
                client.aggregate(aggregateRequest)
            } catch (securityException: SecurityException) {
                Log.e("javaClass", "User did not grant permission for aggregate data type")
                null
            } catch (remoteException: RemoteException) {
                Log.e("javaClass", "Failed to read aggregate data type, ${remoteException.message}")
                null
            } catch (illegalStateException: IllegalStateException) {
                Log.e("javaClass", "Failed to read aggregate data type, ${illegalStateException.message}")
                null
            } catch (ioException: IOException) {
                Log.e("javaClass", "Can only read when app is in foreground")
                null
            }
        }

        suspend fun <T : Record> readRecordsIfPermissionsIncluded(
            client: HealthConnectClient,
            request: ReadRecordsRequest<T>,
        ): Flow<ReadRecordsResponse<T>> {
            // Every page is read before the flow is returned. A failure on any page discards the
            // pages already read and gives an empty flow instead.
            val results = mutableListOf<ReadRecordsResponse<T>>()
            return try {
                var response = client.readRecords(request)
                results.add(response)
                // A null or empty page token ends the loop. With tokens "a", then "b", then empty,
                // three responses are collected.
                while (response.pageToken != null && response.pageToken != "") {
                    // Each follow-up request copies the original's record type, time range,
                    // origins, order and page size, and swaps in only the page token.
                    response = client.readRecords(ReadRecordsRequest(request.recordType, request.timeRangeFilter, request.dataOriginFilter, request.ascendingOrder, request.pageSize, response.pageToken))
                    results.add(response)
                }
                results.asFlow()
            } catch (securityException: SecurityException) {
                Log.e("javaClass", "User did not grant permission for aggregate data type ${securityException.message}")
                flowOf()
            } catch (remoteException: RemoteException) {
                Log.e("javaClass", "Failed to read raw data type, ${remoteException.message}")
                flowOf()
            } catch (illegalStateException: IllegalStateException) {
                Log.e("javaClass", "Failed to read raw data type, ${illegalStateException.message}")
                flowOf()
            } catch (ioException: IOException) {
                Log.e("javaClass", "Can only read when app is in foreground")
                flowOf()
            }
        }
    }
}
