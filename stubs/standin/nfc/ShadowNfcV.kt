// Robolectric shadow standing in for the glucose sensor, a device: an ISO 15693 tag whose memory is
// an image of 8-byte blocks, answering read single block and read multiple blocks from it. The next
// `failures` connects or transceives fail with IOException, as a tag moved away does.
package standin.nfc

import android.nfc.tech.NfcV
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(NfcV::class)
class ShadowNfcV : ShadowBasicTagTechnology() {
    var memory = ByteArray(0)
    var failures = 0
    val commands = mutableListOf<ByteArray>()

    @Implementation
    public override fun connect() {
        tagLost()
        super.connect()
    }

    private fun tagLost() {
        if (failures > 0) { failures--; throw IOException("Tag was lost") }
    }

    @Implementation
    fun transceive(data: ByteArray): ByteArray {
        tagLost()
        commands += data
        val (first, count) = when {
            // Only unaddressed reads are answered; a real tag answers addressed ones too.
            data.size == 3 && data[1] == 0x20.toByte() -> data[2].toInt() and 0xff to 1
            data.size == 4 && data[1] == 0x23.toByte() -> (data[2].toInt() and 0xff) to (data[3].toInt() and 0xff) + 1
            else -> return byteArrayOf(0x01, 0x01)
        }
        if ((first + count) * 8 > memory.size) return byteArrayOf(0x01, 0x10)
        return byteArrayOf(0x00) + memory.copyOfRange(first * 8, (first + count) * 8)
    }
}
