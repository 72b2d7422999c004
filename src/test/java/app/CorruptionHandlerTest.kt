/*
 * Checks both corruption handlers against one shared exception. The replacing handler returns what
 * its function builds from that exception, and the throwing handler rethrows the same instance.
 */
package app

import androidx.datastore.core.CorruptionException
import app.datastore.corruption.ReplacingCorruptionHandler
import app.datastore.corruption.ThrowingCorruptionHandler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CorruptionHandlerTest {
    private val corruption = CorruptionException("bad bytes")

    @Test
    fun replacingHandlerReturnsWhatItsFunctionBuilds() = runBlocking {
        val handler = ReplacingCorruptionHandler { e: CorruptionException -> "replaced after ${e.message}" }
        assertEquals("replaced after bad bytes", handler.handleCorruption(corruption))
    }

    @Test
    fun throwingHandlerRethrowsTheException() = runBlocking {
        // runCatching holds the thrown value, so assertSame can check identity and not just the
        // message.
        val thrown = runCatching { ThrowingCorruptionHandler<String>().handleCorruption(corruption) }.exceptionOrNull()
        assertSame(corruption, thrown)
    }
}
