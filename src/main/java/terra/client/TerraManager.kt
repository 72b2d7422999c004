package terra.client

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import app.health.RecordType
import app.health.StepUpdate
import co.dalnorex.terra.TerraError

class TerraManager private constructor() {
    private var client : TerraClient? = null

    companion object {

        public var listener: ((RecordType, StepUpdate) -> Unit)? = null

        val instance = TerraManager()

        /**
         * The callback reads instance.client under the lock that the assignment holds, so it waits
         * until connect has returned and the field is assigned. Each call replaces the stored client.
         */
        public fun connect(devId : String, authKey: String?, context: Context, completion: (TerraClient, TerraError?) -> Unit) = synchronized(instance) {
            instance.client = TerraClient.connect(
                devId = devId,
                context = context,
                authKey = authKey
            ) { authReturn, error ->
               completion(synchronized(instance) { instance.client!! }, error)
            }
        }

        /**
         * Only SDK_AVAILABLE gives true. Any other status, such as a provider update being needed,
         * gives false.
         */
        public fun isHealthConnectAvailable (context: Context) : Boolean {
            val availibilityStatus = HealthConnectClient.getSdkStatus(context)
            val status = availibilityStatus == HealthConnectClient.SDK_AVAILABLE
            return status
        }
    }
}
