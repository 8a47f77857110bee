package z9.drivers.mercury.scp.tcpsim

/** Start request that adds [count], [macBase] and [staggerMs] to [StartRequest]. */
class FleetStartRequest(
    var count: Int? = null,
    var macBase: String? = null,
    var staggerMs: Long? = null,
    daemonHost: String? = null,
    daemonPort: Int? = null,
    idReportBase64: String? = null,
    idReportPath: String? = null,
    dbMax: Int? = null,
    dbActive: Int? = null,
    ackSeq: Int? = null,
    emptyDb: Boolean? = null,
    tls: Boolean? = null,
    rebootOnReset: Boolean? = null,
    rebootDelayMs: Long? = null,
    stateDir: String? = null,
) : StartRequest(
    daemonHost, daemonPort, idReportBase64, idReportPath, dbMax, dbActive, ackSeq, emptyDb, null, tls,
    rebootOnReset, rebootDelayMs, stateDir,
)
