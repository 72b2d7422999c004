/*
 * Runs one HTTP request on an IO-dispatched coroutine, configured by a RequestBuilder. The
 * coroutine in makeRequest opens the connection, sets the method and headers, and writes any body.
 * It then parses the reply with Gson into the builder's model class and stores the result in the
 * response field. execute reads that field once the job completes and then cancels the client's
 * scope, so a later launch on the same client is cancelled at once.
 */
package terra.client

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.HashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HttpRequestClient(private val builder: RequestBuilder) : CoroutineScope {

    /**
     * A SupervisorJob keeps a failed child from cancelling the scope; only the explicit cancel
     * calls end it.
     */
    private val scope = SupervisorJob()
    /**
     * Written by the request coroutine and read by the completion handler. It stays null unless a
     * body is parsed.
     */
    private var response : Any? = null
    private val gson = Gson()

    /**
     * Every launch on this client runs on Dispatchers.IO, so the blocking connection calls stay
     * off the caller's thread.
     */
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO

    fun cancel() {
        val job = makeRequest()
        job.invokeOnCompletion {
            // Cancels this scope once the request has finished
            (this as CoroutineScope).cancel()
        }
    }

    fun execute(completion: (Any?) -> Unit) {
        // A lazy start keeps the coroutine from running until start() below, after the completion
        // handler is attached.
        val job = makeRequest(CoroutineStart.LAZY)
        job.invokeOnCompletion {
            // This runs on the thread that completes the job, whether the request finished
            // normally, failed or was cancelled. A caller that needs the main thread must switch
            // to it.
            completion.invoke(this.response)
            (this as CoroutineScope).cancel()
        }
        job.start()
    }

    private fun makeRequest(start: CoroutineStart = CoroutineStart.DEFAULT) = launch(start = start) {
        val url = URL(builder.url)
        var conn: HttpURLConnection
        try {
            // Opening the connection does not contact the server. A failure here ends the
            // coroutine without a response and without disconnecting.
            conn = url.openConnection() as HttpURLConnection
        } catch (e: IOException) {
            e.printStackTrace()
            return@launch
        }

        conn.doInput = builder.hasInputModel
        conn.doOutput = builder.hasDataToPost
        conn.requestMethod = builder.method
        conn.doInput = true


        // These defaults are set before the builder's headers, and setRequestProperty replaces a
        // value under the same key. A caller's header therefore overrides them.
        conn.setRequestProperty("Content-Type", "application/json; utf-8")
        conn.setRequestProperty("Accept", "*/*")
        conn.setRequestProperty("Connection", "keep-alive")

        for (header in builder.headers) {
            conn.setRequestProperty(header.key, header.value)
        }

        if (builder.hasDataToPost) {
            try {
                val os = DataOutputStream(conn.outputStream)
                // The body is encoded as UTF-8, matching the charset named in Content-Type.
                val input = builder.dataToPost.toByteArray(StandardCharsets.UTF_8)
                os.write(input)
            } catch (e : IOException) {
                Log.e("HTTPRequestClient", "Failed to write data to endpoint: ${builder.url}")
            }
        }

        try {
            // Reading responseCode sends the request if it has not been sent yet. An IOException
            // here, such as no network, goes to the outer catch.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val responseStream = DataInputStream(conn.inputStream)
                if (builder.hasInputModel) {
                    try {
                        // Parsing body
                        val reader = BufferedReader(InputStreamReader(responseStream))
                        // The whole body is parsed. An empty body gives null and leaves response
                        // null.
                        val s = reader.readText()
                        // hasInputModel is set only together with inputModel by setInputModel, so
                        // the class is present here.
                        response = gson.fromJson(s, builder.inputModel)
                    } catch (e : IOException) {
                        Log.e("HTTPRequestClient", "Failed to read input from url: $url")
                    } catch (e: JsonSyntaxException) {
                        Log.e("HTTPRequestClient", "Failed to de-serialise JSON response from $url")
                    }
                }
            }

            // Any status other than 200, including other 2xx codes, is read from errorStream and
            // parsed into the same model. errorStream is null when there is no error body, as for
            // other 2xx codes, and response then stays null.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                val errorStream = conn.errorStream?.let { DataInputStream(it) }
                if (builder.hasInputModel && errorStream != null) {
                    try {
                        // Parsing body
                        val reader = BufferedReader(InputStreamReader(errorStream))
                        val s = reader.readText()
                        // Error bodies are parsed into the same model class, so response alone
                        // does not show whether the status was 200.
                        response = gson.fromJson(s, builder.inputModel)
                    } catch (e : IOException) {
                        Log.e("HTTPRequestClient", "Failed to read input from url: $url")
                    } catch (e: JsonSyntaxException) {
                        Log.e("HTTPRequestClient", "Failed to de-serialise JSON response from $url")
                    }
                }
            }
        }catch (e : IOException) {
            Log.e("HTTPRequestClient", "Error connecting to server, likely due to internet connection missing")
        }
        // This runs on every path except the early return when the connection could not be opened.
        conn.disconnect()
    }

    /**
     * Setters return the builder for chaining. build passes this builder itself to the client, so
     * a setter called after build still changes the request that makeRequest reads.
     */
    class RequestBuilder {
        internal var method: String = "GET"
        internal var url: String? = null
        internal var headers: HashMap<String, String> = HashMap()
        internal var hasInputModel: Boolean = false
        internal var hasDataToPost: Boolean = false
        internal var dataToPost: String = ""
        internal var inputModel: Class<*>? = null

        fun build(): HttpRequestClient {
            return HttpRequestClient(this)
        }

        fun setMethod(method: String): RequestBuilder {
            this.method = method
            return this
        }

        /**
         * The caller's map is stored as given, not copied.
         */
        fun setHeaders(headers: HashMap<String, String>): RequestBuilder {
            this.headers = headers
            return this
        }

        fun setUrl(url: String): RequestBuilder {
            this.url = url
            return this
        }

        fun setInputModel(inputModel: Class<*>): RequestBuilder {
            this.hasInputModel = true
            this.inputModel = inputModel
            return this
        }

        fun setDataToPost(dataToPost: String): RequestBuilder {
            this.hasDataToPost = true
            this.dataToPost = dataToPost
            return this
        }
    }

    companion object {
        /**
         * The web API's base address: the system property terra.api.url where it is set, for a run
         * or test that points the app at another server.
         */
        fun apiUrl(): String = System.getProperty("terra.api.url") ?: "https://api.vitalsync.example"
    }
}
