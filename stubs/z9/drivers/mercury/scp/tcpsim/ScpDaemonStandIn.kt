package z9.drivers.mercury.scp.tcpsim

import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

/**
 * Stand-in for the field device daemon that the simulated controllers dial; it only lets the
 * simulator run. Prints each frame it receives and, on the first connection from each MAC, sends
 * the commands of --commands <file>, each after the answer to the one before.
 *
 * Options: --port (default 3001), --tls, --commands <file>: one of id, reset, specify N, add CARD,
 * delete CARD, done a line.
 */
fun main(args: Array<String>) {
    val options = parseOptions(args)
    val commands = options["commands"]?.let { File(it).readLines() }.orEmpty()
        .map { it.trim() }.filter { it.isNotEmpty() }
        .mapIndexed { i, line -> commandFrame(line, (i + 1).toByte()) }
    val port = options["port"]?.toInt() ?: 3001
    val server = if (options.containsKey("tls")) {
        SimTlsHelper.createSelfSignedSslContext().serverSocketFactory.createServerSocket(port)
    } else {
        ServerSocket(port)
    }
    val macsSeen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    println("daemon stand-in listening on port $port")
    while (true) {
        val socket = server.accept()
        thread { serve(socket, commands, macsSeen) }
    }
}

private fun serve(socket: Socket, commands: List<ScpTcpFrame>, macsSeen: MutableSet<String>) = socket.use {
    val peer = socket.remoteSocketAddress
    val input = DataInputStream(socket.getInputStream().buffered())
    val pending = ArrayDeque<ScpTcpFrame>()
    try {
        while (true) {
            val frame = ScpTcpFrame.read(input, ScpTcpFrame.Direction.CTRL_TO_SRV) ?: break
            println("$peer: ${describe(frame)}")
            if (frame.type == ScpTcpControllerSim.ID_REPORT && pending.isEmpty()
                && macsSeen.add(ScpTcpControllerSim.readIdReportMac(frame.rawBytes))) {
                pending.addAll(commands)
            }
            pending.removeFirstOrNull()?.let { socket.getOutputStream().write(it.rawBytes) }
        }
    } catch (e: Exception) {
        println("$peer: $e")
    }
    println("$peer: disconnected")
}

private fun describe(frame: ScpTcpFrame) = when (frame.type) {
    ScpTcpControllerSim.ID_REPORT -> ByteBuffer.wrap(frame.rawBytes).let {
        "ID report: MAC ${ScpTcpControllerSim.readIdReportMac(frame.rawBytes)}, " +
            "db_max ${it.getInt(ScpTcpControllerSim.DB_MAX_OFFSET)}, " +
            "db_active ${it.getInt(ScpTcpControllerSim.DB_ACTIVE_OFFSET)}, sequence ${frame.seq}"
    }
    ScpTcpControllerSim.ACK -> "ack: sequence ${frame.seq}"
    else -> "frame type 0x%02x, sequence %d".format(frame.type, frame.seq)
}

private fun commandFrame(line: String, seq: Byte): ScpTcpFrame {
    val words = line.split(Regex("\\s+"))
    val (type, payload) = when (words[0]) {
        "id" -> ScpTcpControllerSim.ID_REQUEST to ByteArray(0)
        "reset" -> ScpTcpControllerSim.RESET_SCP to ByteArray(0)
        "specify" -> ScpTcpControllerSim.SPECIFY_DATABASE to ByteBuffer.allocate(4).putInt(words[1].toInt()).array()
        "add" -> ScpTcpControllerSim.ADD_CREDENTIAL to ByteBuffer.allocate(8).putLong(words[1].toLong()).array()
        "delete" -> ScpTcpControllerSim.DELETE_CREDENTIAL to ByteBuffer.allocate(8).putLong(words[1].toLong()).array()
        "done" -> ScpTcpControllerSim.DOWNLOAD_DONE to ByteArray(0)
        else -> throw IllegalArgumentException("unknown command: $line")
    }
    return ScpTcpFrame.of(ScpTcpFrame.Direction.SRV_TO_CTRL, type, seq, payload)
}
