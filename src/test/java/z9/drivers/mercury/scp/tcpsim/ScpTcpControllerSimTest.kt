/*
 * Opens ScpTcpControllerSim through ControllerLaunchFactory.resolve and open, and plays the daemon
 * it dials on a loopback ServerSocket. The tests cover the ID report sent on connect and in answer
 * to an ID request, replies to database commands, redialing after a reset, a database that
 * survives relaunch through a state directory, and dialing over TLS. They also cover the order in
 * which resolve picks the ID report frame and the requests it refuses, and ControllerDbStore's
 * journal recovery and directory naming. Every opened sim is kept in a list and closed after the
 * test, before the daemon socket.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The simulated controller, opened as the program opens it, against a daemon played on loopback. */
class ScpTcpControllerSimTest {
    private val daemon = ServerSocket(0)
    private val defaults = SimDefaults("localhost", daemon.localPort, null, false)
    private val sims = ArrayList<ScpTcpControllerSim>()

    @TempDir
    lateinit var tmp: File

    @AfterEach
    fun close() {
        sims.forEach { it.close() }
        daemon.close()
    }

    /**
     * Every request gets rebootDelayMs 50 before it is resolved, and the opened sim is recorded so
     * close() shuts it down.
     */
    private fun open(req: StartRequest) =
        ControllerLaunchFactory.resolve(req.apply { rebootDelayMs = 50 }, defaults).open().also { sims.add(it) }

    @Test
    fun dialsWithThePatchedIdReportAndAnswersCommands() {
        // dbMax, dbActive, ackSeq and the MAC are patched into the ID report, so the first frame
        // carries 200, 7 and the MAC with sequence 9; the answer to 0x81 carries the same fields
        // but the command's sequence, 3.
        val sim = open(StartRequest(idReportBase64 = ID_REPORT_BASE64, dbMax = 200, dbActive = 7, ackSeq = 9,
            macAddress = "aa:bb:cc:dd:ee:0f"))
        daemon.acceptDaemon().use {
            assertEquals(listOf("aa:bb:cc:dd:ee:0f", 200, 7, 9), idReport(it.read()))
            assertEquals(listOf("aa:bb:cc:dd:ee:0f", 200, 7, 3), idReport(it.command(0x81, 3)))
            // A timeout of 0 means no waiting, so the sim must already count as connected once it
            // has answered the ID request.
            assertTrue(sim.awaitConnected(0, TimeUnit.SECONDS))
            assertEquals(1, sim.controllerState.idRequestCount.get())
            // Specify 10, add 1, add 2, then delete 1 with 0x85, which is answered by an ACK
            // echoing sequence 7; only credential 2 is left, and all four database commands are
            // counted, while the ID request is not.
            it.command(0x83, 4, u32(10))
            it.command(0x84, 5, u64(1))
            it.command(0x84, 6, u64(2))
            val ack = it.command(0x85, 7, u64(1))
            assertEquals(listOf(ScpTcpControllerSim.ACK, 7), listOf(ack.type, ack.seq.toInt()))
            assertEquals(setOf(2L), sim.controllerState.credentials)
            assertEquals(4, sim.databaseCommandCount.get())
            // The conversation is not complete until 0x86 arrives, and after it, completion must
            // be seen within 5 seconds.
            assertFalse(sim.awaitConversationComplete(0, TimeUnit.SECONDS))
            it.command(0x86, 8)
            assertTrue(sim.awaitConversationComplete(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun resetDialsAgainWithANewIdReportOfTheSpecifiedDatabase() {
        val sim = open(StartRequest(idReportBase64 = ID_REPORT_BASE64))
        daemon.acceptDaemon().use {
            it.read()
            it.command(0x83, 1, u32(10))
            it.command(0x84, 2, u64(5))
            // 0x82 is answered on this connection; the sim then dials again, and its new ID report
            // shows db_max 10 and db_active 1 from the database it kept through the reset, with
            // sequence 0, and one reset counted.
            it.command(0x82, 3)
        }
        daemon.acceptDaemon().use { assertEquals(listOf("00:11:22:33:44:55", 10, 1, 0), idReport(it.read())) }
        assertEquals(1, sim.controllerState.resetScpCount.get())
    }

    @Test
    fun aLaunchWithAStateDirComesBackWithItsDatabase() {
        val req = StartRequest(idReportBase64 = ID_REPORT_BASE64, stateDir = tmp.path)
        // The second sim is opened with the same stateDir only after the first is closed, and its
        // ID report and credential set show the two credentials sent to the first.
        val first = open(req)
        daemon.acceptDaemon().use {
            it.read()
            it.command(0x83, 1, u32(10))
            it.command(0x84, 2, u64(5))
            it.command(0x84, 3, u64(6))
        }
        first.close()
        val again = open(req)
        daemon.acceptDaemon().use { assertEquals(listOf("00:11:22:33:44:55", 10, 2, 0), idReport(it.read())) }
        assertEquals(setOf(5L, 6L), again.controllerState.credentials)
    }

    @Test
    fun aTlsLaunchConnectsToATlsDaemon() {
        // The daemon is an SSL server socket built from the simulator's self-signed context, and
        // the first frame read through TLS must be the default ID report.
        SimTlsHelper.createSelfSignedSslContext().serverSocketFactory.createServerSocket(0).use { tlsDaemon ->
            open(StartRequest(idReportBase64 = ID_REPORT_BASE64, tls = true, daemonPort = tlsDaemon.localPort))
            tlsDaemon.acceptDaemon().use { assertEquals("00:11:22:33:44:55", idReport(it.read())[0]) }
        }
    }

    @Test
    fun resolveTakesTheRequestsFrameThenItsPathThenTheDefaultAndRefusesTheRest() {
        val report = Base64.getDecoder().decode(ID_REPORT_BASE64)
        val raw = File(tmp, "raw.bin").apply { writeBytes(ScpTcpControllerSim.patchIdReportMac(report, "00:00:00:00:00:01")) }
        val conversation = File(tmp, "conversation.c").apply {
            writeText("""
                char peer0_0[] = { /* Packet 4 */
                0x01, 0x07, 0x00, 0x0e, 0x02, 0x00, 0x00 };
                char peer0_1[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x03, 0xe8, 0x00, 0x00, 0x00, 0x00 };
                char peer1_0[] = { 0x81, 0x01, 0x00, 0x00 };
                """.trimIndent())
        }
        // The default's idReportPath names a file of C byte arrays, and the frame resolved from it
        // must read as an ID report for MAC ...02 with db_max 1000, db_active 0 and sequence 7.
        val withDefault = defaults.copy(idReportPath = conversation.path)
        fun resolved(req: StartRequest) = ControllerLaunchFactory.resolve(req, withDefault).idReportFrame

        // Base64 in the request wins over the request's path, the request's path wins over the
        // default, and a request with neither falls back to the default's file.
        assertArrayEquals(report, resolved(StartRequest(idReportBase64 = ID_REPORT_BASE64, idReportPath = raw.path)))
        assertArrayEquals(raw.readBytes(), resolved(StartRequest(idReportPath = raw.path)))
        assertEquals(listOf("00:00:00:00:00:02", 1000, 0, 7), idReport(ScpTcpFrame(ScpTcpFrame.Direction.CTRL_TO_SRV, resolved(StartRequest()))))

        // Without any frame, resolve throws IllegalArgumentException; it does the same for a MAC
        // override on the frame given by that Base64 string, and for dbMax, dbActive or emptyDb
        // set together with a stateDir.
        assertThrows(IllegalArgumentException::class.java) { ControllerLaunchFactory.resolve(StartRequest(), defaults) }
        assertThrows(IllegalArgumentException::class.java) {
            resolved(StartRequest(idReportBase64 = "gQEAAA==", macAddress = "00:00:00:00:00:03"))
        }
        for (req in listOf(StartRequest(dbMax = 1), StartRequest(dbActive = 1), StartRequest(emptyDb = true))) {
            req.stateDir = tmp.path
            assertThrows(IllegalArgumentException::class.java) { resolved(req) }
        }
    }

    @Test
    fun theStoreKeepsTheRecordsBeforeABadOneAndRefusesUnusableDirectoryNames() {
        // Two records are written and the store closed; each bad tail appended after those good
        // bytes is ignored by load, which still returns the two earlier records.
        ControllerDbStore(tmp).apply {
            append(byteArrayOf(1))
            append(byteArrayOf(2, 3))
            close()
        }
        val journal = File(tmp, ControllerDbStore.JOURNAL_FILE)
        val good = journal.readBytes()
        for (bad in listOf(byteArrayOf(0, 1, 0, 0, 9), byteArrayOf(0, 0, 0, 5, 9))) {
            journal.writeBytes(good + bad)
            assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2, 3)), ControllerDbStore(tmp).load().map { it.toList() })
        }

        // forMac names the directory by the MAC in upper case with dashes, and it refuses names
        // containing a slash, or '..', with IllegalArgumentException.
        assertEquals("AA-BB-CC-DD-EE-FF", ControllerDbStore.forMac(tmp, "aa:bb:cc:dd:ee:ff").dir.name)
        for (name in listOf("a/b", "..")) {
            assertThrows(IllegalArgumentException::class.java) { ControllerDbStore.forMac(tmp, name) }
        }
    }
}
