package app.health.nutrition

import androidx.health.connect.client.HealthConnectClient
import app.health.connect.HealthConnectManager
import co.dalnorex.terra.TerraError
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class HealthConnectSync(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnectManager
) : CoroutineScope {
    /**
     * One parent job for every launched sync, so cancelling it cancels all syncs started here.
     */
    private val scope = Job()

    fun startSync(
        packageName: String,
        startTime: Long,
        endTime: Long,
        fullSync: Boolean,
        incremental: Boolean,
        callback: (Boolean?, String?, TerraError?) -> Unit
    ): Job {
        // Returns the job so a caller can cancel or join one sync; results also arrive through the
        // callback.
        return launch(
            block = GetBodyCoroutine(packageName, startTime, endTime, this, incremental, fullSync, callback)
        )
    }

    // Every access backs the job with a new fixed pool of four threads.
    override val coroutineContext: CoroutineContext
        get() = scope + Executors.newFixedThreadPool(4)
            .asCoroutineDispatcher()

    /**
     * Relies on the code behind sb.e_2(), which is not defined in this class.
     */
    private val samples = sb.e_2()
}
