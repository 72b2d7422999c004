package app.datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * Implementation of [CorruptionHandler] that doesn't perform any error handling and rethrows the exception.
 */
class ThrowingCorruptionHandler<T> : CorruptionHandler<T> {
    /**
     * Rethrowing means corrupted data is never replaced, so every read or write that meets
     * corruption fails with this exception.
     */
    @Throws(CorruptionException::class)
    override suspend fun handleCorruption(e: CorruptionException): T = throw e
}
