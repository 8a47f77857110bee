package z9.drivers.mercury.scp.tcpsim

import java.io.File

import javax.net.ssl.SSLContext

/**
 * Everything needed to (re)start one simulated controller: where its field
 * device daemon is, what it identifies as and what database it persists to.
 *
 * A launch descriptor, not a running controller. [open] constructs a fresh
 * [ScpTcpControllerSim] on every call, so the same recipe can come back with
 * empty in-memory state and a database store on [stateDir].
 */
class ControllerLaunch(
    val daemonHost: String,
    val daemonPort: Int,
    val macAddress: String?,
    val idReportFrame: ByteArray,
    val sslContext: SSLContext?,
    val rebootOnReset: Boolean = true,
    /** Delay before the controller comes back after a reset (default 3s). */
    val rebootDelayMillis: Long = 3000L,
    /** Where this controller's database journal is kept. Null keeps no journal. */
    val stateDir: File? = null
) {
    /**
     * Starts the controller against its daemon and returns it.
     */
    fun open(): ScpTcpControllerSim {
        val sim = ScpTcpControllerSim.reactive(daemonHost, daemonPort, idReportFrame, null, sslContext).apply {
            this.rebootOnReset = this@ControllerLaunch.rebootOnReset
            this.rebootDelayMillis = this@ControllerLaunch.rebootDelayMillis
            // Each open builds a new store on stateDir, so nothing carries over from a previous
            // instance except the journal file. It is set before start().
            if (this@ControllerLaunch.stateDir != null) dbStore = ControllerDbStore(this@ControllerLaunch.stateDir)
            // Prefixes this controller's log lines, for example "[AA-BB-CC-DD-EE-FF] ".
            if (this@ControllerLaunch.macAddress != null) logTag = "[" + this@ControllerLaunch.macAddress + "] "
        }
        sim.start()
        return sim
    }
}
