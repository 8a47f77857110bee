/*
 * Simulates one SCP over TCP or TLS. start replays the journaled database into ControllerState,
 * then runs converse on a daemon thread until close, waiting rebootDelayMillis between
 * connections. converse sends an ID report, then reads daemon frames, passes each to handle and
 * answers it with an ID report or an ACK carrying the command's sequence number. ControllerState
 * is shared with callers and is read by idReport, so a specified database shows in later ID
 * reports. The companion's patch and read functions always work on checked copies of an ID report
 * frame.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.Closeable
import java.io.DataInputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.SSLContext

import kotlin.concurrent.thread

import org.apache.logging.log4j.LogManager

/**
 * One simulated SCP. It dials its field device daemon, sends its ID report and answers each command
 * the daemon sends, dialing again whenever the connection is lost, until [close].
 */
class ScpTcpControllerSim private constructor(
    private val daemonHost: String,
    private val daemonPort: Int,
    private val idReportFrame: ByteArray,
    val controllerState: ControllerState,
    private val sslContext: SSLContext?
) : Closeable {

    private val logger = LogManager.getLogger(ScpTcpControllerSim::class.java)

    /** Whether a reset SCP command drops the connection and dials again after [rebootDelayMillis]. */
    @Volatile var rebootOnReset = true
    /**
     * This is read at each wait between connections, so a change applies to the next wait.
     */
    @Volatile var rebootDelayMillis = 3000L
    /** Journals the database commands; set before [start]. */
    var dbStore: ControllerDbStore? = null
    /** Prefixes this controller's log lines. */
    var logTag = ""

    /** The database commands (specify, add, delete) received from the daemon. */
    val databaseCommandCount = AtomicInteger()

    @Volatile private var closed = false
    @Volatile private var connected = false
    @Volatile private var conversationComplete = false
    @Volatile private var socket: Socket? = null
    /**
     * close counts this down once, which cuts short the wait between dial attempts. From then on,
     * every await on it returns at once.
     */
    private val closing = CountDownLatch(1)

    /** What the controller keeps in memory: its counters and its credential database. */
    class ControllerState {
        val idRequestCount = AtomicInteger()
        val resetScpCount = AtomicInteger()
        /** The card numbers held. */
        val credentials: MutableSet<Long> = ConcurrentHashMap.newKeySet()
        /** db_max of the specified database; null until one is specified. */
        @Volatile var dbMax: Int? = null
    }

    /** Restores the journaled database, then dials on a thread of its own. */
    fun start() {
        // Journaled entries go only through applyDatabaseCommand, so the restore sets credentials
        // and dbMax without counting the commands or journaling them again.
        dbStore?.load()?.forEach { applyDatabaseCommand(ScpTcpFrame(ScpTcpFrame.Direction.SRV_TO_CTRL, it)) }
        // isDaemon lets the JVM exit while this loop is still running.
        thread(name = "${logTag}scp-sim", isDaemon = true) {
            while (!closed) {
                try {
                    converse()
                } catch (e: Exception) {
                    if (!closed) logger.info("{}connection to {}:{} lost: {}", logTag, daemonHost, daemonPort, e.toString())
                }
                // Cleared after every connection ends, whether the daemon hung up, the socket
                // failed or a reset rebooted the simulated controller.
                connected = false
                // Returns early once close counts down the latch. The result is ignored because
                // the closed check in the loop decides whether to dial again.
                closing.await(rebootDelayMillis, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** One connection: the ID report, then an answer to each command until the daemon hangs up or a reset reboots. */
    private fun converse() {
        // A TLS socket is used when an SSLContext is given, otherwise plain TCP. A failure to
        // connect throws into start's loop and is treated like a lost connection.
        val s = sslContext?.socketFactory?.createSocket(daemonHost, daemonPort) ?: Socket(daemonHost, daemonPort)
        // The socket is stored before use so close, on another thread, can close it and unblock
        // the read below.
        socket = s
        s.use {
            // close may have run while the socket was opening. Returning here still closes the
            // socket through use.
            if (closed) return
            conversationComplete = false
            val input = DataInputStream(it.getInputStream().buffered())
            val output = it.getOutputStream()
            // No command has arrived yet, so the first report keeps the stored frame's own
            // sequence byte.
            output.write(idReport(idReportFrame[1]))
            output.flush()
            // Set only after the report is flushed, which is the point awaitConnected waits for.
            connected = true
            logger.info("{}connected to {}:{}", logTag, daemonHost, daemonPort)
            while (true) {
                // null means the daemon hung up between frames. A stream that ends inside a frame
                // makes readFully throw EOFException instead.
                val command = ScpTcpFrame.read(input, ScpTcpFrame.Direction.SRV_TO_CTRL) ?: return
                // State changes before the reply is written, so anything the daemon sends after
                // the reply sees this command applied.
                handle(command)
                // ID requests get an ID report. Every other type, including ones handle ignores,
                // gets an empty ACK echoing command.seq.
                output.write(if (command.type == ID_REQUEST) idReport(command.seq)
                    else ScpTcpFrame.of(ScpTcpFrame.Direction.CTRL_TO_SRV, ACK, command.seq).rawBytes)
                output.flush()
                // The ACK is flushed before returning, so the reset is acknowledged before the
                // connection closes. With rebootOnReset false, the conversation carries on.
                if (command.type == RESET_SCP && rebootOnReset) {
                    logger.info("{}rebooting on reset", logTag)
                    return
                }
            }
        }
    }

    private fun handle(command: ScpTcpFrame) {
        when (command.type) {
            ID_REQUEST -> controllerState.idRequestCount.incrementAndGet()
            RESET_SCP -> controllerState.resetScpCount.incrementAndGet()
            SPECIFY_DATABASE, ADD_CREDENTIAL, DELETE_CREDENTIAL -> {
                databaseCommandCount.incrementAndGet()
                dbStore?.run {
                    // SPECIFY_DATABASE starts a new journal, so a later start replays only the
                    // latest database and the adds and deletes after it.
                    if (command.type == SPECIFY_DATABASE) clear()
                    append(command.rawBytes)
                }
                applyDatabaseCommand(command)
            }
            DOWNLOAD_DONE -> conversationComplete = true
        }
    }

    private fun applyDatabaseCommand(command: ScpTcpFrame) {
        when (command.type) {
            SPECIFY_DATABASE -> {
                // Specify replaces the whole credential set, reading db_max from the first four
                // payload bytes. For example, specify, add 5, add 7, delete 5 leaves only 7.
                controllerState.credentials.clear()
                controllerState.dbMax = command.payload.int
            }
            // A card number is the first eight payload bytes. Adding a number twice, or deleting
            // one that is absent, changes nothing.
            ADD_CREDENTIAL -> controllerState.credentials.add(command.payload.long)
            DELETE_CREDENTIAL -> controllerState.credentials.remove(command.payload.long)
        }
    }

    /** The ID report with [seq]; once a database is specified it reports that database. */
    private fun idReport(seq: Byte): ByteArray {
        val dbMax = controllerState.dbMax
        // db_active is the number of cards held now. For example, dbMax 100 with 3 cards patches
        // 100 and 3 into the report.
        val frame = if (dbMax == null) idReportFrame else patchIdReportDbMax(idReportFrame, dbMax, controllerState.credentials.size)
        // Every patch works on a copy, so idReportFrame itself never changes.
        return patchIdReportAckSeq(frame, seq)
    }

    /** True once the connection is up and its ID report sent; a zero timeout reports the current state. */
    fun awaitConnected(timeout: Long, unit: TimeUnit) = await(timeout, unit) { connected }

    /** True once the daemon sent download done on the current connection. */
    fun awaitConversationComplete(timeout: Long, unit: TimeUnit) = await(timeout, unit) { conversationComplete }

    private fun await(timeout: Long, unit: TimeUnit, condition: () -> Boolean): Boolean {
        // The condition is checked before the deadline, so a zero timeout still returns true when
        // the condition already holds.
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        while (!condition()) {
            if (System.nanoTime() >= deadline) return false
            // Polls every 10 ms until the deadline.
            Thread.sleep(10)
        }
        return true
    }

    /** Stops dialing and closes the connection and the store; a second call does nothing more. */
    override fun close() {
        // Set first, so the dial loop, whether it wakes or fails, sees closed, stops, and skips
        // the lost-connection log line.
        closed = true
        closing.countDown()
        // Closing the socket makes a read blocked in converse throw, which ends the conversation.
        // Any exception from close itself is dropped.
        runCatching { socket?.close() }
        dbStore?.close()
    }

    companion object {
        const val ID_REPORT = 0x01
        const val ACK = 0x02
        const val ID_REQUEST = 0x81
        const val RESET_SCP = 0x82
        const val SPECIFY_DATABASE = 0x83
        const val ADD_CREDENTIAL = 0x84
        const val DELETE_CREDENTIAL = 0x85
        const val DOWNLOAD_DONE = 0x86

        /** Payload offsets in the ID report frame: MAC (reversed), db_max, db_active. */
        private const val MAC_OFFSET = ScpTcpFrame.HEADER_SIZE
        /**
         * Offsets count from the frame start: a 4-byte header, 6 MAC bytes, then two 4-byte ints.
         * So db_max is at 10, db_active at 14, and a report needs at least 18 bytes.
         */
        const val DB_MAX_OFFSET = MAC_OFFSET + 6
        const val DB_ACTIVE_OFFSET = DB_MAX_OFFSET + 4
        private const val ID_REPORT_SIZE = DB_ACTIVE_OFFSET + 4

        /**
         * A controller that only answers what its daemon sends. [controllerState] null starts with an
         * empty one.
         */
        fun reactive(daemonHost: String, daemonPort: Int, idReportFrame: ByteArray,
                     controllerState: ControllerState?, sslContext: SSLContext?) =
            ScpTcpControllerSim(daemonHost, daemonPort, idReportCopy(idReportFrame), controllerState ?: ControllerState(), sslContext)

        fun patchIdReportEmptyDb(frame: ByteArray) = patchIdReportDbMax(frame, 0, 0)

        /** [dbMax] is nullable because the request's mutable field is passed once checked. */
        fun patchIdReportDbMax(frame: ByteArray, dbMax: Int?, dbActive: Int) = idReportCopy(frame).also {
            // ByteBuffer writes big-endian, matching how payload reads ints. A null dbMax makes
            // requireNotNull throw IllegalArgumentException.
            ByteBuffer.wrap(it).putInt(DB_MAX_OFFSET, requireNotNull(dbMax)).putInt(DB_ACTIVE_OFFSET, dbActive)
        }

        /**
         * Byte 1 of the header is the sequence number.
         */
        fun patchIdReportAckSeq(frame: ByteArray, seq: Byte) = idReportCopy(frame).also { it[1] = seq }

        /** Writes "aa:bb:cc:dd:ee:ff" into the frame in reversed byte order. */
        fun patchIdReportMac(frame: ByteArray, macAddress: String) = idReportCopy(frame).also { copy ->
            val octets = macAddress.split(':')
            require(octets.size == 6 && octets.all { it.length == 2 }) { "not a MAC address: $macAddress" }
            // For example, "00:11:22:33:44:55" puts 0x55 at offset 4 and 0x00 at offset 9. An
            // octet that is not hex throws NumberFormatException.
            octets.forEachIndexed { i, octet -> copy[MAC_OFFSET + 5 - i] = octet.toInt(16).toByte() }
        }

        /** The MAC as lower-case "aa:bb:cc:dd:ee:ff". */
        fun readIdReportMac(frame: ByteArray) = idReportCopy(frame).let { report ->
            (5 downTo 0).joinToString(":") { "%02x".format(report[MAC_OFFSET + it]) }
        }

        private fun idReportCopy(frame: ByteArray): ByteArray {
            // Every patch and read passes through this check, so a frame of another type, or one
            // under 18 bytes, fails with IllegalArgumentException instead of an index error.
            require(frame.size >= ID_REPORT_SIZE && frame[0].toInt() == ID_REPORT) {
                "not an ID report frame: ${frame.size} bytes of type ${frame.firstOrNull()}"
            }
            return frame.copyOf()
        }
    }
}
