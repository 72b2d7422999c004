package terra.client

import android.content.Context
import co.dalnorex.terra.InvalidAuthToken
import co.dalnorex.terra.InvalidDevId
import co.dalnorex.terra.NoInternet
import co.dalnorex.terra.TerraError

/**
 * The web API's answer to a connection check.
 */
data class AuthReturn(
    val status: String?,
    val message: String?
)

/**
 * A connection of this device to the web API under one dev id.
 */
class TerraClient private constructor(val devId: String) {

    companion object {
        /**
         * Returns the client at once. The API checks the dev id and key on the request's thread,
         * and completion then gets its answer and the error it means, or null once accepted, after
         * the dev id is stored for the background sync.
         */
        fun connect(devId: String, context: Context, authKey: String?, completion: (AuthReturn?, TerraError?) -> Unit): TerraClient {
            // The same preferences file the background sync reads the dev id from.
            val prefs = context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
            // A null authKey is sent as an empty key header.
            HttpRequestClient.RequestBuilder()
                .setUrl("${HttpRequestClient.apiUrl()}/v2/auth/check")
                .setHeaders(hashMapOf("dev-id" to devId, "x-api-key" to (authKey ?: "")))
                .setInputModel(AuthReturn::class.java)
                .build()
                .execute { response ->
                    val authReturn = response as AuthReturn?
                    val error = when (authReturn?.status) {
                        // A missing answer or status means no usable reply, and is reported as no
                        // connection.
                        null -> NoInternet()
                        "success" -> null
                        "invalid_dev_id" -> InvalidDevId(authReturn.message ?: "Unknown dev id")
                        else -> InvalidAuthToken(authReturn.message ?: "Invalid auth key")
                    }
                    if (error == null) {
                        // The dev id is stored only when the check succeeds, and before completion
                        // runs.
                        prefs.edit().putString("co.dalnorex.dev.id", devId).apply()
                    }
                    completion(authReturn, error)
                }
            // The client is returned before the check answers, so holding one does not mean the
            // dev id was accepted.
            return TerraClient(devId)
        }
    }
}
