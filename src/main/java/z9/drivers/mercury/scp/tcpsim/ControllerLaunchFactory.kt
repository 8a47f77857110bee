/*
 * Builds a controller launch recipe from a start request, taking each missing setting from the
 * startup defaults. The ID report frame comes from inline Base64, then a request file path, then a
 * default path. It is then patched in order: database counters, ack sequence, then MAC. With a
 * state root set, the journal directory is named after the passed MAC, or otherwise the MAC read
 * back from the frame.
 */
package z9.drivers.mercury.scp.tcpsim

import java.io.File
import java.util.Base64

import org.apache.logging.log4j.LogManager

/**
 * Resolves a [StartRequest] and the startup-time [SimDefaults] into a
 * [ControllerLaunch] recipe.
 *
 * [macAddress] overrides the request's MAC.
 */
object ControllerLaunchFactory {

    private val logger = LogManager.getLogger(ControllerLaunchFactory::class.java)

    fun resolve(req: StartRequest, defaults: SimDefaults, macAddress: String? = req.macAddress): ControllerLaunch {
        var frame =
            when {
                req.idReportBase64 != null -> Base64.getDecoder().decode(req.idReportBase64)
                req.idReportPath != null -> loadIdReportFromFile(File(req.idReportPath))
                defaults.idReportPath != null -> loadIdReportFromFile(File(defaults.idReportPath))
                else -> throw IllegalArgumentException(
                    "ID Report frame is required: pass idReportBase64 or idReportPath in body, or launch with --idReport <path>"
                )
            }

        val stateRoot = req.stateDir ?: defaults.stateDir
        // Only emptyDb set to true is rejected here; emptyDb false still combines with a state
        // root.
        require(stateRoot == null || (req.dbMax == null && req.dbActive == null && req.emptyDb != true)) {
            "stateDir cannot be combined with dbMax, dbActive or emptyDb: " +
                "a controller with a saved database reports db_max / db_active from it"
        }
        // emptyDb takes precedence over dbMax.
        frame = when {
            req.emptyDb == true -> ScpTcpControllerSim.patchIdReportEmptyDb(frame)
            // With dbMax alone, dbActive is patched as 0.
            req.dbMax != null -> ScpTcpControllerSim.patchIdReportDbMax(frame, req.dbMax, req.dbActive ?: 0)
            else -> frame
        }
        // toByte keeps only the low 8 bits, so an ackSeq of 300 is patched as 44.
        req.ackSeq?.let { frame = ScpTcpControllerSim.patchIdReportAckSeq(frame, it.toByte()) }
        // A null MAC leaves the frame's own MAC in place.
        if (macAddress != null) frame = ScpTcpControllerSim.patchIdReportMac(frame, macAddress)

        val sslContext = if (req.tls ?: defaults.tls) SimTlsHelper.createSelfSignedSslContext() else null
        return ControllerLaunch(
            daemonHost = req.daemonHost ?: defaults.daemonHost,
            daemonPort = req.daemonPort ?: defaults.daemonPort,
            macAddress = macAddress,
            idReportFrame = frame,
            sslContext = sslContext,
            rebootOnReset = req.rebootOnReset ?: true,
            rebootDelayMillis = req.rebootDelayMs ?: 3000L,
            stateDir = stateRoot?.let {
                // forMac throws if the MAC does not form a single directory name, so resolve fails
                // before any launch.
                ControllerDbStore.forMac(File(it), macAddress ?: ScpTcpControllerSim.readIdReportMac(frame)).dir
            }
        )
    }

    private fun loadIdReportFromFile(file: File): ByteArray {
        require(file.exists()) { "ID Report file not found: ${file.absolutePath}" }
        val raw = file.readBytes()
        try {
            val flows = ScpTcpConversationParser.parse(raw.inputStream())
            // If the parse succeeds but finds no controller-to-server frame, the whole file is
            // used as the frame.
            flows.firstOrNull { it.direction == ScpTcpFrame.Direction.CTRL_TO_SRV }?.let { return it.rawBytes }
        } catch (e: Exception) {
            // A file that does not parse as a conversation is taken as the raw frame.
            logger.debug("Conversation parse failed for {}, treating as raw bytes: {}", file, e.message)
        }
        return raw
    }
}
