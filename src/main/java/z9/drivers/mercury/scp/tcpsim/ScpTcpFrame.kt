/*
 * Wraps the raw bytes of one frame together with the side that sent it, deriving type, sequence
 * number and payload from those bytes on each access. read takes one frame off a stream using the
 * header's length, and of builds a frame from its parts. payloadLength decodes the two length
 * bytes for read and for the conversation parser.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.DataInputStream
import java.nio.ByteBuffer

/**
 * One frame of the SCP TCP protocol: byte 0 type, byte 1 sequence number, bytes 2-3 payload length
 * (big-endian), then the payload.
 */
class ScpTcpFrame(val direction: Direction, val rawBytes: ByteArray) {

    /** Which side sent the frame. */
    enum class Direction { CTRL_TO_SRV, SRV_TO_CTRL }

    /**
     * Masked to 0..255, so a first byte of 0x81 compares equal to the Int constant rather than to
     * -127.
     */
    val type: Int get() = rawBytes[0].toInt() and 0xFF

    val seq: Byte get() = rawBytes[1]

    /** The payload, read from its start; multi-byte numbers are big-endian. */
    val payload: ByteBuffer get() = ByteBuffer.wrap(rawBytes, HEADER_SIZE, rawBytes.size - HEADER_SIZE)

    companion object {
        const val HEADER_SIZE = 4

        fun of(direction: Direction, type: Int, seq: Byte, payload: ByteArray = ByteArray(0)) = ScpTcpFrame(
            direction,
            ByteBuffer.allocate(HEADER_SIZE + payload.size)
                .put(type.toByte()).put(seq).putShort(payload.size.toShort()).put(payload).array()
        )

        /** Reads the next whole frame; null when the stream ends before one starts. */
        fun read(input: DataInputStream, direction: Direction): ScpTcpFrame? {
            val type = input.read()
            if (type < 0) return null
            val header = ByteArray(HEADER_SIZE).also { it[0] = type.toByte() }
            input.readFully(header, 1, HEADER_SIZE - 1)
            // copyOf extends the header with zeros to the full frame size, and the payload is then
            // read into that space.
            val raw = header.copyOf(HEADER_SIZE + payloadLength(header, 0))
            input.readFully(raw, HEADER_SIZE, raw.size - HEADER_SIZE)
            return ScpTcpFrame(direction, raw)
        }

        /** The payload length in the header that starts at [offset]. */
        fun payloadLength(bytes: ByteArray, offset: Int) =
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
    }
}
