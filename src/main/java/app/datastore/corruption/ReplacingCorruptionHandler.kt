/*
 * Supplies replacement data when DataStore reports corruption, by passing the CorruptionException
 * to the given function and returning whatever it produces.
 */
package app.datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler
import java.io.IOException

class ReplacingCorruptionHandler<T>(
    private val produceNewData: (CorruptionException) -> T
) : CorruptionHandler<T> {
    @Throws(IOException::class)
    override suspend fun handleCorruption(e: CorruptionException): T {
        return produceNewData(e)
    }
}
