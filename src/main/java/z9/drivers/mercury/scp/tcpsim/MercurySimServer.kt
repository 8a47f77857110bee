/*
 * Serves HTTP over simulated SCPs. main turns command-line options into SimDefaults and a port,
 * and startServer adds routes for one standalone MercurySimController under /sim and a replaceable
 * fleet of FleetControllers under /sims. The fleet is a local var captured by the route lambdas,
 * so each POST /sims swaps the list that later GETs and per-index routes read. An
 * IllegalArgumentException from any handler, such as a missing macBase or a MAC base that is not
 * hex, becomes a 400 with an error body.
 */
package z9.drivers.mercury.scp.tcpsim

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.NotFoundResponse

import java.util.concurrent.TimeUnit

/**
 * The simulator's HTTP server: starts, inspects and stops the single sim and the fleet.
 *
 * Options: --port (HTTP, default 8080), --daemonHost (default localhost), --daemonPort (default
 * 3001), --idReport <path>, --tls, --stateDir <dir>.
 */
fun main(args: Array<String>) {
    val options = parseOptions(args)
    startServer(
        SimDefaults(
            options["daemonHost"] ?: "localhost",
            options["daemonPort"]?.toInt() ?: 3001,
            options["idReport"],
            options.containsKey("tls"),
            options["stateDir"]
        ),
        options["port"]?.toInt() ?: 8080
    )
}

/** "--name value" pairs; --tls takes no value. */
fun parseOptions(args: Array<String>): Map<String, String> {
    val options = HashMap<String, String>()
    val it = args.iterator()
    while (it.hasNext()) {
        val name = it.next().removePrefix("--")
        // Every name except tls takes the next argument as its value, and a trailing name with no
        // value makes next() throw. For example, ["--tls", "--port", "0"] gives tls=true and
        // port=0.
        options[name] = if (name == "tls") "true" else it.next()
    }
    return options
}

/** Serves the routes on [port] (0 takes a free one) and returns the started server. */
fun startServer(defaults: SimDefaults, port: Int): Javalin {
    val single = MercurySimController(defaults)
    var fleet = emptyList<FleetController>()
    fun fleetController(ctx: Context) =
        ctx.pathParam("index").toIntOrNull()?.let { fleet.getOrNull(it) }
            ?: throw NotFoundResponse("no controller ${ctx.pathParam("index")}")

    return Javalin.create()
        .exception(IllegalArgumentException::class.java) { e, ctx -> ctx.status(400).json(mapOf("error" to e.message)) }
        .post("/sim") { ctx ->
            single.start(ctx.bodyAsClass(StartRequest::class.java))
            ctx.json(single.statusSnapshot())
        }
        .get("/sim") { ctx -> ctx.json(single.statusSnapshot()) }
        .delete("/sim") { ctx ->
            single.stop()
            ctx.json(single.statusSnapshot())
        }
        .get("/sim/controller") { ctx -> single.requireSim(ctx)?.let { ctx.json(controllerView(it)) } }
        .post("/sims") { ctx ->
            val req = ctx.bodyAsClass(FleetStartRequest::class.java)
            // The colons are removed and the rest is read as hex. For example, "00:11:22:33:44:00"
            // is 0x001122334400, and controller i gets that value plus i, written as 12 hex digits
            // in colon pairs, so with count 3 the last MAC ends in ":02". Non-hex input throws
            // NumberFormatException, which the IllegalArgumentException handler answers with 400.
            val macBase = requireNotNull(req.macBase) { "macBase is required" }.replace(":", "").toLong(16)
            // Resolved before the old fleet stops, so a refused request leaves it running.
            val launches = (0 until (req.count ?: 1)).map { i ->
                ControllerLaunchFactory.resolve(req, defaults, "%012x".format(macBase + i).chunked(2).joinToString(":"))
            }
            fleet.forEach { it.stop() }
            fleet = launches.mapIndexed { i, launch -> FleetController(i, launch) }
            fleet.forEachIndexed { i, controller ->
                if (i > 0) Thread.sleep(req.staggerMs ?: 0L)
                controller.start()
            }
            ctx.json(fleet.map { it.snapshot() })
        }
        .get("/sims") { ctx -> ctx.json(fleet.map { it.snapshot() }) }
        .delete("/sims") { ctx ->
            fleet.forEach { it.stop() }
            ctx.json(fleet.map { it.snapshot() })
        }
        .post("/sims/{index}/stop") { ctx -> ctx.json(fleetController(ctx).apply { stop() }.snapshot()) }
        .post("/sims/{index}/restart") { ctx -> ctx.json(fleetController(ctx).apply { restart() }.snapshot()) }
        .get("/sims/{index}/controller") { ctx ->
            fleetController(ctx).requireSim(ctx)?.let { ctx.json(controllerView(it)) }
        }
        .start(port)
}

/** What the live controller reports of itself. */
private fun controllerView(sim: ScpTcpControllerSim) = mapOf(
    "connected" to sim.awaitConnected(0, TimeUnit.MILLISECONDS),
    "conversationComplete" to sim.awaitConversationComplete(0, TimeUnit.MILLISECONDS),
    "idRequestCount" to sim.controllerState.idRequestCount.get(),
    "resetCount" to sim.controllerState.resetScpCount.get(),
    "credentials" to sim.controllerState.credentials.sorted(),
    "databaseCommandCount" to sim.databaseCommandCount.get(),
    "databaseStoreFailed" to (sim.dbStore?.failed ?: false)
)
