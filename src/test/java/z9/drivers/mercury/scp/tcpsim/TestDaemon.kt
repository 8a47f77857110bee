/*
 * Lets a test act as the daemon that a simulated controller dials: accept its connection with
 * timeouts, read controller frames, send server-to-controller commands and read each answer, build
 * big-endian payloads and pull an ID report's fields into a list.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.Closeable
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

/** An ID report for 00:11:22:33:44:55 with db_max 1000, db_active 0 and sequence 0. */
const val ID_REPORT_BASE64 = "AQAADlVEMyIRAAAAA+gAAAAA"

/** The daemon's side of one connection, played by a test. */
class DaemonConnection(private val socket: Socket) : Closeable {
    private val input = DataInputStream(socket.getInputStream())

    fun read(): ScpTcpFrame = ScpTcpFrame.read(input, ScpTcpFrame.Direction.CTRL_TO_SRV)!!

    /** Sends a command and returns the controller's answer. */
    fun command(type: Int, seq: Int, payload: ByteArray = ByteArray(0)): ScpTcpFrame {
        // The sequence is cut to one byte, so values above 127 wrap to negative bytes.
        socket.getOutputStream().write(ScpTcpFrame.of(ScpTcpFrame.Direction.SRV_TO_CTRL, type, seq.toByte(), payload).rawBytes)
        return read()
    }

    override fun close() = socket.close()
}

/**
 * A 10-second timeout on the accept, then on the accepted socket's reads, makes a test fail
 * instead of hanging when the sim never dials or never answers.
 */
fun ServerSocket.acceptDaemon() = DaemonConnection(apply { soTimeout = 10_000 }.accept().apply { soTimeout = 10_000 })

/**
 * ByteBuffer is big-endian by default, so u32(10) gives 00 00 00 0a.
 */
fun u32(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

/** MAC, db_max, db_active and sequence of an ID report. */
fun idReport(frame: ScpTcpFrame) = ByteBuffer.wrap(frame.rawBytes).let {
    // The list compares directly with expected lists such as MAC, 200, 7, 9; the sequence comes
    // from the frame header, not the payload.
    listOf(ScpTcpControllerSim.readIdReportMac(frame.rawBytes), it.getInt(ScpTcpControllerSim.DB_MAX_OFFSET),
        it.getInt(ScpTcpControllerSim.DB_ACTIVE_OFFSET), frame.seq.toInt())
}
