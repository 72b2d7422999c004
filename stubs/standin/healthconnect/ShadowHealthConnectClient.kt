// Robolectric shadow for the Health Connect client's entry points: they answer for the in-memory
// service of HealthConnectStandIn, available only while its provider package is installed.
package standin.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int =
        if (HealthConnectStandIn.isInstalled(context, providerPackageName)) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE

    @Implementation
    fun getSdkStatus(context: Context): Int = getSdkStatus(context, HealthConnectStandIn.PROVIDER)

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        check(HealthConnectStandIn.isInstalled(context, providerPackageName)) { "Health Connect is not available" }
        // Unlike the real client, the provider package only decides availability: every provider
        // name gives the same store.
        return HealthConnectStandIn.of(context).clientFor(context.packageName)
    }

    @Implementation
    fun getOrCreate(context: Context): HealthConnectClient = getOrCreate(context, HealthConnectStandIn.PROVIDER)
}
