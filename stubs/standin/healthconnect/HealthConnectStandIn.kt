// Stand-in for the Health Connect service, a host that these machines lack: the platform's record
// store and its permission grants, kept in memory for one application. The client library stays the
// real one: ShadowHealthConnectClient makes HealthConnectClient.getSdkStatus and getOrCreate answer
// for this store while its provider package is installed in Robolectric's package manager.
package standin.healthconnect

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Velocity
import androidx.health.connect.client.units.Volume
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.roundToLong
import kotlin.reflect.KClass
import org.robolectric.Shadows.shadowOf

/**
 * The service: every record any app inserted, in insertion order, and the changes tokens given out.
 */
class HealthConnectStandIn private constructor(private val context: Context) {
    private class Token(val position: Int, val types: Set<KClass<out Record>>, val origins: Set<DataOrigin>)

    private val records = mutableListOf<Record>()
    private val tokens = mutableMapOf<String, Token>()
    private val expired = mutableSetOf<String>()

    /** How many changes one getChanges page holds at most. */
    var changesPageSize = 1000

    /** A client of the app with this package name: what it inserts is of that origin. */
    fun clientFor(packageName: String): HealthConnectClient = Client(packageName)

    /** Every changes token given out so far expires, as after a long time unused. */
    @Synchronized
    fun expireChangesTokens() {
        expired += tokens.keys
    }

    private fun granted(): Set<String> = HealthPermission::class.java.fields
        .filter { it.type == String::class.java && java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .map { it.get(null) as String }
        .filter { it.startsWith("android.permission.health.") }
        .filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        .toSet()

    private fun requirePermission(type: KClass<out Record>) {
        if (HealthPermission.getReadPermission(type) !in granted()) {
            throw SecurityException("Read permission for ${type.simpleName} is not granted")
        }
    }

    private inner class Client(private val packageName: String) : HealthConnectClient, PermissionController {
        override val permissionController: PermissionController get() = this

        override suspend fun getGrantedPermissions(): Set<String> = granted()

        /**
         * Inserts without checking any write permission, unlike Health Connect, which throws
         * SecurityException when the caller lacks write permission for a record type; here every
         * record is stored, with a fresh random id and the calling package as its origin.
         */
        override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = synchronized(this@HealthConnectStandIn) {
            val ids = records.map { record ->
                val id = UUID.randomUUID().toString()
                val old = record.metadata
                val metadata = Metadata::class.java.getConstructor(
                    Int::class.java, String::class.java, DataOrigin::class.java, Instant::class.java,
                    String::class.java, Long::class.java, Device::class.java
                ).newInstance(old.recordingMethod, id, DataOrigin(packageName), Instant.now(), old.clientRecordId, old.clientRecordVersion, old.device)
                record.javaClass.getDeclaredField("metadata").apply { isAccessible = true }.set(record, metadata)
                this@HealthConnectStandIn.records += record
                id
            }
            InsertRecordsResponse(ids)
        }

        override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
            @Suppress("UNCHECKED_CAST")
            val type = request.jvm<KClass<T>>("getRecordType")
            requirePermission(type)
            val matching = select(type, request.jvm("getTimeRangeFilter"), request.jvm("getDataOriginFilter"))
                .sortedBy { startOf(it) }
                .let { if (request.jvm<Boolean>("getAscendingOrder")) it else it.reversed() }
            // The page token here is the decimal offset of the next record in the sorted matches,
            // whereas Health Connect's page tokens are opaque strings.
            val from = request.jvm<String?>("getPageToken")?.toInt() ?: 0
            val to = minOf(matching.size, from + request.jvm<Int>("getPageSize"))
            @Suppress("UNCHECKED_CAST")
            return ReadRecordsResponse(matching.subList(from, to) as List<T>, if (to < matching.size) to.toString() else null)
        }

        override suspend fun aggregate(request: AggregateRequest): AggregationResult {
            val longs = mutableMapOf<String, Long>()
            val doubles = mutableMapOf<String, Double>()
            val origins = mutableSetOf<DataOrigin>()
            val range = request.jvm<TimeRangeFilter>("getTimeRangeFilter\$connect_client_release")
            val originFilter = request.jvm<Set<DataOrigin>>("getDataOriginFilter\$connect_client_release")
            for (metric in request.jvm<Set<AggregateMetric<*>>>("getMetrics\$connect_client_release")) {
                val (typeName, field, kind) = metric.metricKey.split('_')
                val type = recordClass(typeName.removeSuffix("Series")) ?: continue
                requirePermission(type)
                val found = select(type, range, originFilter)
                val values = found.flatMap { record ->
                    if (typeName.endsWith("Series")) {
                        (record.jvm<List<Any>>("getSamples")).filter { inRange(it.jvm("getTime"), range) }.map { it.value(field) }
                    } else listOf(record.value(field))
                }.filterNotNull()
                if (values.isEmpty()) continue
                origins += found.map { it.metadata.dataOrigin }
                val result = when (kind) {
                    "total" -> values.sum()
                    "avg" -> values.average()
                    "min" -> values.min()
                    else -> values.max()
                }
                val converter = metric.jvm<Any>("getConverter\$connect_client_release")
                if (Class.forName("${AggregateMetric::class.java.name}\$Converter\$FromLong").isInstance(converter)) longs[metric.metricKey] = result.roundToLong()
                else doubles[metric.metricKey] = result
            }
            return AggregationResult(longs, doubles, origins)
        }

        override suspend fun getChangesToken(request: ChangesTokenRequest): String = synchronized(this@HealthConnectStandIn) {
            newToken(Token(records.size, request.jvm("getRecordTypes"), request.jvm("getDataOriginFilters")))
        }

        override suspend fun getChanges(changesToken: String): ChangesResponse = synchronized(this@HealthConnectStandIn) {
            val token = tokens[changesToken]
            if (token == null || changesToken in expired) {
                return ChangesResponse(emptyList(), changesToken, false, true)
            }
            val upserted = records.withIndex().drop(token.position).filter { (_, record) ->
                record::class in token.types && (token.origins.isEmpty() || record.metadata.dataOrigin in token.origins)
            }
            val page = upserted.take(changesPageSize)
            val position = if (upserted.size > page.size) page.last().index + 1 else records.size
            ChangesResponse(page.map { UpsertionChange(it.value) }, newToken(Token(position, token.types, token.origins)), upserted.size > page.size, false)
        }

        /**
         * These operations only throw UnsupportedOperationException in this stub, whereas the real
         * client revokes permissions, updates records, deletes records, reads a single record or
         * aggregates into duration or period buckets.
         */
        override suspend fun revokeAllPermissions() = throw UnsupportedOperationException("Not used by the app")
        override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException("Not used by the app")
        override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) = throw UnsupportedOperationException("Not used by the app")
        override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = throw UnsupportedOperationException("Not used by the app")
        override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> = throw UnsupportedOperationException("Not used by the app")
        override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> = throw UnsupportedOperationException("Not used by the app")
        override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> = throw UnsupportedOperationException("Not used by the app")
    }

    private fun newToken(token: Token): String = UUID.randomUUID().toString().also { tokens[it] = token }

    /** Records of this type and origin whose time, or start time, falls in the range. */
    @Synchronized
    private fun select(type: KClass<out Record>, range: TimeRangeFilter, origins: Set<DataOrigin>): List<Record> =
        records.filter { type.isInstance(it) && (origins.isEmpty() || it.metadata.dataOrigin in origins) && inRange(startOf(it), range) }

    companion object {
        /** The package of the Health Connect provider. */
        const val PROVIDER = "com.google.android.apps.healthdata"

        private val services = WeakHashMap<Context, HealthConnectStandIn>()

        /** Installs the service's provider package, so that Health Connect is available. */
        fun install(context: Context): HealthConnectStandIn {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = PROVIDER
                applicationInfo = ApplicationInfo().apply { packageName = PROVIDER }
            })
            return of(context)
        }

        fun isInstalled(context: Context, provider: String = PROVIDER): Boolean = try {
            context.packageManager.getPackageInfo(provider, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /** The one service of this application. */
        @Synchronized
        fun of(context: Context): HealthConnectStandIn =
            services.getOrPut(context.applicationContext) { HealthConnectStandIn(context.applicationContext) }

        @Suppress("UNCHECKED_CAST")
        private fun <T> Any.jvm(getter: String): T = javaClass.getMethod(getter).invoke(this) as T

        private fun startOf(record: Record): Instant =
            (record.javaClass.methods.firstOrNull { it.name == "getStartTime" } ?: record.javaClass.getMethod("getTime")).invoke(record) as Instant

        private fun inRange(time: Instant, range: TimeRangeFilter): Boolean =
            range.jvm<Instant?>("getStartTime").let { it == null || !time.isBefore(it) } && range.jvm<Instant?>("getEndTime").let { it == null || time.isBefore(it) }

        @Suppress("UNCHECKED_CAST")
        private fun recordClass(name: String): KClass<out Record>? = try {
            Class.forName("androidx.health.connect.client.records.${name}Record").kotlin as KClass<out Record>
        } catch (e: ClassNotFoundException) {
            null
        }

        /** A record's or sample's value of an aggregated field, in the unit that the metric keeps. */
        private fun Any.value(field: String): Double? {
            val property = when (field) {
                "bpm" -> "beatsPerMinute"
                "calories" -> "energy"
                "caloriesFromFat" -> "energyFromFat"
                else -> field
            }
            return when (val v = jvm<Any?>("get" + property.replaceFirstChar { it.uppercase() })) {
                is Number -> v.toDouble()
                is Energy -> v.inKilocalories
                is Length -> v.inMeters
                is Mass -> v.inGrams
                is Volume -> v.inLiters
                is Power -> v.inWatts
                is Velocity -> v.inMetersPerSecond
                else -> null
            }
        }
    }
}
