/*
 * Runs the simulator's HTTP routes end to end: the server starts with defaults that point it at a
 * loopback ServerSocket, which plays the daemon, and the tests send JSON requests to it through
 * java.net.http. The single-sim routes under /sim and the fleet routes under /sims are started by
 * a POST carrying a Base64 ID report. The test then accepts the simulated controller's dial, plays
 * commands to it and reads its state back through GET routes. Every response, errors included, is
 * parsed as JSON, so each route used here has to answer with a JSON body.
 */
package z9.drivers.mercury.scp.tcpsim

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The simulator's HTTP routes, on a free port, with the daemon played on loopback. */
class MercurySimServerTest {
    /**
     * Port 0 lets the OS pick a free port, and that port is what the server's defaults make the
     * sims dial.
     */
    private val daemon = ServerSocket(0)
    private val server = startServer(SimDefaults("localhost", daemon.localPort, null, false), 0)
    private val http = HttpClient.newHttpClient()

    @TempDir
    lateinit var tmp: File

    @AfterEach
    fun close() {
        // The single sim and the fleet are both deleted before the server stops and the daemon
        // socket closes; these calls run even in tests that started neither.
        call("DELETE", "/sim")
        call("DELETE", "/sims")
        server.stop()
        daemon.close()
    }

    /**
     * Sends any method with a string body, empty by default, to the server's actual port and
     * returns the status paired with the parsed JSON body.
     */
    private fun call(method: String, path: String, body: String = ""): Pair<Int, JsonNode> {
        val response = http.send(
            HttpRequest.newBuilder(URI("http://localhost:${server.port()}$path"))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        return response.statusCode() to ObjectMapper().readTree(response.body())
    }

    @Test
    fun aStartedSimShowsItsControllerConnected() {
        // The POST only starts the sim, so the test must still accept its dial and read the first
        // frame before sending 0x81 with sequence 1; the controller route then shows the
        // connection and a count of one ID request.
        assertEquals(200, call("POST", "/sim", """{"idReportBase64":"$ID_REPORT_BASE64"}""").first)
        daemon.acceptDaemon().use {
            it.read()
            it.command(0x81, 1)
            val (status, controller) = call("GET", "/sim/controller")
            assertEquals(200, status)
            assertTrue(controller["connected"].asBoolean())
            assertEquals(1, controller["idRequestCount"].asInt())
        }
    }

    @Test
    fun theControllerOfNoSimIs409AndASimWithoutIdReportIs400() {
        val (status, body) = call("GET", "/sim/controller")
        // With no sim running, the controller route answers 409 with this fixed message, and a
        // POST whose JSON lacks an ID report is refused with 400.
        assertEquals(409 to "sim is not running; POST /sim to start", status to body["error"].asText())
        val (refused, error) = call("POST", "/sim", "{}")
        assertEquals(400, refused)
        assertTrue(error["error"].asText().startsWith("ID Report frame is required"))
    }

    @Test
    fun aFleetControllerStopsAndRestartsWithItsDatabase() {
        // MACs count up from macBase, so two sims get ...fe and ...ff, and each gets a state
        // directory under stateDir named by its MAC in upper case with dashes.
        val (_, started) = call("POST", "/sims",
            """{"idReportBase64":"$ID_REPORT_BASE64","count":2,"macBase":"aa:bb:cc:dd:ee:fe","stateDir":"${tmp.path}"}""")
        assertEquals(listOf("aa:bb:cc:dd:ee:fe", "aa:bb:cc:dd:ee:ff"), started.map { it["macAddress"].asText() })
        assertEquals(listOf("AA-BB-CC-DD-EE-FE", "AA-BB-CC-DD-EE-FF"), started.map { File(it["stateDir"].asText()).name })
        // The two dials may arrive in either order, so the connections are keyed by the MAC in
        // each ID report rather than by the order in which they were accepted.
        val connections = List(2) { daemon.acceptDaemon() }.associateBy { idReport(it.read())[0] }
        connections.getValue("aa:bb:cc:dd:ee:ff").run {
            // Sim 1 is the one with MAC ...ff; 0x83 with 10 and then 0x84 with 42 give it a
            // database that holds credential 42.
            command(0x83, 1, u32(10))
            command(0x84, 2, u64(42))
        }

        // A stopped sim's controller route answers 409, as for a sim that was never started; after
        // restart the start count is 2 and credential 42 is back, taken from the sim's state
        // directory.
        call("POST", "/sims/1/stop")
        assertEquals(409, call("GET", "/sims/1/controller").first)
        assertEquals(2, call("POST", "/sims/1/restart").second["startCount"].asInt())
        assertEquals(listOf(42L), call("GET", "/sims/1/controller").second["credentials"].map { it.asLong() })
        // The daemon-side connections were not opened in a use block, so they are closed here by
        // hand.
        connections.values.forEach { it.close() }
    }
}
