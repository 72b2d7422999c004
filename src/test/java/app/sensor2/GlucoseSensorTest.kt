/*
 * Tests the NfcV helpers that connect to a tag and read its memory in 8-byte blocks, using a
 * shadow tag whose memory holds 10 blocks, each byte equal to its index. The shadow records every
 * command sent and can be set to fail a given number of attempts first, which drives the retry
 * checks.
 */
package app.sensor2

import android.nfc.tech.NfcV
import app.device.DeviceData
import app.device.SensorData
import app.sensor.FSLSensorDetails
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import standin.nfc.ShadowNfcV
import standin.webapi.WebApiStandIn

@RunWith(RobolectricTestRunner::class)
class GlucoseSensorTest {
    private val nfc = Shadow.newInstanceOf(NfcV::class.java)
    private val tag = Shadow.extract<ShadowNfcV>(nfc).apply { memory = ByteArray(10 * 8) { it.toByte() } }

    @Test
    fun blocksAreReadInChunks() {
        connect(nfc)
        val data = readChunks(nfc, 0, 3, 5, 3)
        assertArrayEquals(tag.memory.copyOfRange(3 * 8, 8 * 8), data)
        // Reading 5 blocks from block 3 in chunks of 3 sends two multi-block reads, blocks 3 to 5
        // and then 6 to 7; each command gives its first block and the block count minus one.
        assertEquals(listOf(listOf(2, 0x23, 3, 2), listOf(2, 0x23, 6, 1)), tag.commands.map { c -> c.map { it.toInt() } })
        assertArrayEquals(tag.memory.copyOfRange(9 * 8, 10 * 8), readChunks(nfc, 0, 9, 1, 1))
        // A one-block read uses the single-block command with just the block number.
        assertEquals(listOf(2, 0x20, 9), tag.commands.last().map { it.toInt() })
    }

    @Test
    fun aTagThatStaysAwayFailsTheConnect() {
        tag.failures = 50
        // Fifty failed attempts make connect throw, while 49 let a later attempt succeed.
        assertThrows(IOException::class.java) { connect(nfc) }
        tag.failures = 49
        connect(nfc)
    }

    @Test
    fun failedReadsAreRetriedThenReplacedByZeros() {
        tag.failures = 3
        assertArrayEquals(tag.memory.copyOfRange(8, 16), readChunks(nfc, 0, 1, 1, 1))
        tag.failures = 50
        // When every retry fails, each unread block comes back as 8 zero bytes, so two blocks give
        // 16.
        assertArrayEquals(ByteArray(16), readChunks(nfc, 0, 1, 2, 2))
    }

    @Test
    fun logsReachTheApiAndTheLastReadingIsTheMean() {
        WebApiStandIn("dev-1", "key-1").pointAppHere().use { api ->
            sendLogs("sensor log")
            assertEquals("sensor log", api.await("/v2/logs")!!.body)
        }
        val readings = listOf(4.0, 6.0).map { GlucosePoint(1.0, 0.0, it, 0.0, 0.0, false, it, 0.0) }
        // last_reading is the mean of the readings, (4 + 6) / 2 = 5.
        assertEquals(5.0, FSLSensorDetails("READY", "ok", "serial", SensorData(readings), DeviceData("Abbott")).last_reading)
    }
}
