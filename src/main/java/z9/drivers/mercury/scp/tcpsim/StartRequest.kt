/*
 * Holds start parameters where every field is nullable and defaults to null, so callers set only
 * the values they need.
 */
package z9.drivers.mercury.scp.tcpsim

/**
 * Declared open so it can be subclassed; all-default parameters also give it a no-argument
 * constructor.
 */
open class StartRequest(
    var daemonHost: String? = null,
    var daemonPort: Int? = null,
    var idReportBase64: String? = null,
    var idReportPath: String? = null,
    var dbMax: Int? = null,
    var dbActive: Int? = null,
    var ackSeq: Int? = null,
    var emptyDb: Boolean? = null,
    var macAddress: String? = null,
    var tls: Boolean? = null,
    var rebootOnReset: Boolean? = null,
    var rebootDelayMs: Long? = null,
    var stateDir: String? = null
)
