package z9.drivers.mercury.scp.tcpsim

import io.javalin.http.Context

import java.util.concurrent.TimeUnit

import org.apache.logging.log4j.LogManager

/**
 * A controller that can power down and be started again. Its database lives in
 * its [ControllerDbStore], not here, so each start builds a fresh
 * [ScpTcpControllerSim] from the recipe.
 *
 * The recipe ([launch]) is what a restart re-opens, so it must carry a stateDir
 * for the database to survive.
 */
class FleetController(val index: Int, private val launch: ControllerLaunch) {

    private val logger = LogManager.getLogger(FleetController::class.java)

    @Volatile
    private var sim: ScpTcpControllerSim? = null

    @Volatile
    var startCount: Int = 0
        private set

    val macAddress: String? get() = launch.macAddress

    /** Stops any live instance and starts a fresh one from the recipe. */
    @Synchronized
    fun start() {
        // Stopping first means one index never has two live instances.
        stop()
        sim = launch.open()
        // Counted only after open returns. If open throws, sim stays null from stop and the count
        // is unchanged.
        startCount++
    }

    /** Drops the live instance (like pulling power); a no-op when already down. */
    @Synchronized
    fun stop() {
        sim?.let {
            try {
                it.close()
            } catch (e: Exception) {
                logger.warn("controller {} close failed: {}", index, e.message)
            }
        }
        sim = null
    }

    /** Power-cycles the controller. */
    fun restart() = start()

    /** Null while powered down. */
    fun current(): ScpTcpControllerSim? = sim

    /** The live controller, or a 409 reply naming the restart endpoint. */
    fun requireSim(ctx: Context): ScpTcpControllerSim? {
        // sim is read once, because another thread may stop or restart the controller between the
        // check and the use.
        val s = sim
        if (s == null) {
            ctx.status(409).json(mapOf("error" to "controller $index is not running; " +
                "POST /sims/$index/restart to start it"))
            return null
        }
        return s
    }

    fun snapshot(): Map<String, Any?> {
        // One read for the whole snapshot. The awaits use a zero timeout, so they report current
        // state.
        val s = sim
        return mapOf(
            "index" to index,
            "macAddress" to launch.macAddress,
            "stateDir" to launch.stateDir?.path,
            "running" to (s != null),
            "startCount" to startCount,
            "connected" to (s?.awaitConnected(0, TimeUnit.MILLISECONDS) ?: false),
            "conversationComplete" to (s?.awaitConversationComplete(0, TimeUnit.MILLISECONDS) ?: false),
            "idRequestCount" to (s?.controllerState?.idRequestCount?.get() ?: 0),
            "resetCount" to (s?.controllerState?.resetScpCount?.get() ?: 0),
            "credentialCount" to (s?.controllerState?.credentials?.size ?: 0),
            "databaseCommandCount" to (s?.databaseCommandCount?.get() ?: 0),
            "databaseStoreFailed" to (s?.dbStore?.failed ?: false)
        )
    }
}
