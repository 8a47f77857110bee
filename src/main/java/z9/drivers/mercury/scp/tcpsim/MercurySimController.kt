/*
 * Keeps at most one controller sim running. start stops any current sim, resolves a launch from
 * the request and defaults, opens it, then stores the sim with its daemon host, port and state
 * directory. statusSnapshot reads those fields, and requireSim answers 409 when no sim exists.
 */
package z9.drivers.mercury.scp.tcpsim

import io.javalin.http.Context
import org.apache.logging.log4j.LogManager

/**
 * Lifecycle wrapper for a single [ScpTcpControllerSim]. Starting replaces
 * any running sim; the daemon connection coords and state directory of the
 * last start are kept for status reporting.
 */
class MercurySimController(private val defaults: SimDefaults) {

    private val logger = LogManager.getLogger(MercurySimController::class.java)

    @Volatile private var sim: ScpTcpControllerSim? = null
    @Volatile private var lastDaemonHost: String? = null
    @Volatile private var lastDaemonPort: Int? = null
    @Volatile private var lastStateDir: String? = null

    @Synchronized
    fun start(req: StartRequest): ScpTcpControllerSim {
        // Closing first means that if resolve or open throws, no sim is left running.
        stop()

        val launch = ControllerLaunchFactory.resolve(req, defaults)
        val opened = launch.open()

        sim = opened
        lastDaemonHost = launch.daemonHost
        lastDaemonPort = launch.daemonPort
        lastStateDir = launch.stateDir?.toString()

        logger.info("Started Mercury controller sim, dialing {}:{} tls={}",
            launch.daemonHost, launch.daemonPort, launch.sslContext != null)
        return opened
    }

    @Synchronized
    fun stop() {
        sim?.let {
            // A close failure is only logged, so the reference is still cleared.
            try { it.close() } catch (e: Exception) { logger.warn("close failed: {}", e.message) }
        }
        sim = null
    }

    /**
     * stop does not clear the last* fields, so after stop this reports running=false with the
     * previous start's target.
     */
    fun statusSnapshot(): Map<String, Any?> = mapOf(
        "running" to (sim != null),
        "stateDir" to lastStateDir,
        "daemonHost" to lastDaemonHost,
        "daemonPort" to lastDaemonPort,
    )

    fun requireSim(ctx: Context): ScpTcpControllerSim? = sim ?: run {
        ctx.status(409).json(mapOf("error" to "sim is not running; POST /sim to start"))
        null
    }

}
