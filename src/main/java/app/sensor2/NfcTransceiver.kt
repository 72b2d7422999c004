package app.sensor2

import android.nfc.tech.NfcV
import java.io.IOException
import terra.client.HttpRequestClient

fun transceive(nfc: NfcV, data: ByteArray): ByteArray? {
    return transceiveWithRetry(nfc, data)
}

fun connect(nfc: NfcV) {
    connectWithRetry(nfc)
}

private fun transceiveWithRetry(nfc: NfcV, data: ByteArray): ByteArray? {
    var retries = 50
    while (retries > 0) {
        try {
            return nfc.transceive(data)
        } catch (e: IOException) {
            retries--
        }
    }
    return null
}

private fun connectWithRetry(nfc: NfcV) {
    var retries = 50
    while (retries > 0) {
        try {
            nfc.connect()
            return
        } catch (e: IOException) {
            retries--
            // the last failure reaches the caller, who must not go on as if connected
            if (retries == 0) throw e
        }
    }
}

internal fun readChunks(nfc: NfcV, backdoor: Byte, startAddress: Int, size: Int, chunk: Int = 3): ByteArray {
    var toRead = size
    var currentChunk = chunk
    var payload = byteArrayOf()

    while (toRead > 0) {
        val pointer = startAddress + payload.size / 8

        // ISO 15693 read single block, or read multiple blocks with the count less one
        val dataArray = if (currentChunk == 1) byteArrayOf(0x02, 0x20, pointer.toByte()) else byteArrayOf(0x02, 0x23, pointer.toByte(), (currentChunk - 1).toByte())
        // a failed read is replaced by zeros of the expected length
        val data = transceive(nfc, dataArray) ?: ByteArray(currentChunk * 8 + 1)
        // skip the first byte of each response
        payload += data.slice(1 until data.size)

        toRead -= currentChunk

        if (toRead != 0 && toRead < currentChunk) {
            currentChunk = toRead
        }
    }
    return payload
}

fun sendLogs(logs: String) {
    HttpRequestClient.RequestBuilder().setMethod("POST").setUrl("${HttpRequestClient.apiUrl()}/v2/logs").setDataToPost(logs).build().cancel()
}
