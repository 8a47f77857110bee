/*
 * Rebuilds protocol frames from a Wireshark C-array export. ARRAY finds each peer0 or peer1 array
 * in file order and BYTE pulls out its hex bytes. Each direction keeps its own buffer of bytes not
 * yet framed. After every array, that side's buffer is cut into whole frames by header length, and
 * the leftover waits for the side's next array.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads a TCP conversation saved by Wireshark's "Follow TCP Stream" as "C Arrays". peer0 arrays are
 * the controller, which opened the connection; peer1 arrays the daemon.
 */
object ScpTcpConversationParser {

    private val ARRAY = Regex("""char\s+peer([01])_\d+\[\]\s*=\s*\{([^}]*)\}""")
    private val BYTE = Regex("""0x([0-9a-fA-F]{1,2})""")

    /**
     * The frames in file order. Each side's bytes are cut into frames by the header's length, so a
     * frame may span arrays; a partial frame at the end of a side is dropped.
     */
    fun parse(input: InputStream): List<ScpTcpFrame> {
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail on any input.
        val text = input.readBytes().toString(Charsets.ISO_8859_1)
        val pending = mapOf(
            ScpTcpFrame.Direction.CTRL_TO_SRV to ByteArrayOutputStream(),
            ScpTcpFrame.Direction.SRV_TO_CTRL to ByteArrayOutputStream()
        )
        val frames = ArrayList<ScpTcpFrame>()
        for (array in ARRAY.findAll(text)) {
            val direction = if (array.groupValues[1] == "0") ScpTcpFrame.Direction.CTRL_TO_SRV else ScpTcpFrame.Direction.SRV_TO_CTRL
            val buffer = pending.getValue(direction)
            // For example, "0x5, 0xff" appends bytes 5 and 255. Text that is not 0x followed by
            // one or two hex digits is skipped.
            BYTE.findAll(array.groupValues[2]).forEach { buffer.write(it.groupValues[1].toInt(16)) }
            val bytes = buffer.toByteArray()
            var offset = 0
            while (bytes.size - offset >= ScpTcpFrame.HEADER_SIZE) {
                val end = offset + ScpTcpFrame.HEADER_SIZE + ScpTcpFrame.payloadLength(bytes, offset)
                // A frame whose payload runs past the bytes collected so far waits for the same
                // side's next array.
                if (end > bytes.size) break
                frames.add(ScpTcpFrame(direction, bytes.copyOfRange(offset, end)))
                offset = end
            }
            buffer.reset()
            buffer.write(bytes, offset, bytes.size - offset)
        }
        return frames
    }
}
