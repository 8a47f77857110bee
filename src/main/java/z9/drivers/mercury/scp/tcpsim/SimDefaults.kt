/*
 * Immutable simulator settings; @JvmOverloads lets Java callers omit stateDir, leaving it null.
 */
package z9.drivers.mercury.scp.tcpsim

data class SimDefaults @JvmOverloads constructor(
    val daemonHost: String,
    val daemonPort: Int,
    val idReportPath: String?,
    val tls: Boolean,
    val stateDir: String? = null
)
