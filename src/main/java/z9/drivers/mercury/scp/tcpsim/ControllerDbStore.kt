package z9.drivers.mercury.scp.tcpsim

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale

import org.apache.logging.log4j.LogManager

/**
 * Durability for one simulated controller's database, per MAC.
 *
 * The store persists opaque frames in the order received, as length-prefixed
 * records in a journal file under [dir]. [load] reads them back, [clear] drops
 * the journal.
 */
class ControllerDbStore(val dir: File) {

    private val logger = LogManager.getLogger(ControllerDbStore::class.java)
    private val journal = File(dir, JOURNAL_FILE)
    private var out: DataOutputStream? = null
    private var closed = false

    /**
     * True once a write to the journal failed, after which [load] and [append]
     * are off for this controller's run.
     *
     * On failure the journal is deleted, so a later run does not restore from a
     * journal known to be incomplete.
     */
    @Volatile
    var failed: Boolean = false
        private set

    /**
     * Reads every frame in the journal, in the order appended.
     * A bad record length or a partial trailing record ends the read. A failed
     * store loads nothing, so a controller starts fresh.
     */
    @Synchronized
    fun load(): List<ByteArray> {
        if (failed || !journal.isFile) return emptyList()
        val frames = ArrayList<ByteArray>()
        journal.inputStream().buffered().use { fin ->
            val din = DataInputStream(fin)
            while (true) {
                val len = try {
                    din.readInt()
                } catch (e: EOFException) {
                    break // clean end of journal
                }
                // MAX_PAYLOAD_SIZE is 0xFFFF, so only lengths 0..65535 are read. Anything else
                // ends the load with the records read so far.
                if (len < 0 || len > MAX_PAYLOAD_SIZE) {
                    logger.warn("Controller database journal {} has a bad record length {} after {} records; ignoring the rest", journal, len, frames.size)
                    break
                }
                val frame = ByteArray(len)
                try {
                    din.readFully(frame)
                } catch (e: EOFException) {
                    logger.warn("Controller database journal {} ends in a truncated record after {} records; ignoring it", journal, frames.size)
                    break
                }
                frames.add(frame)
            }
        }
        return frames
    }

    /**
     * Journals one frame. A failure cuts the journal back to its length before
     * this record, so later appends keep reading cleanly.
     *
     * If the journal cannot be cut back, the store fails instead: [failed]
     * trips and the journal is deleted.
     */
    @Synchronized
    fun append(payload: ByteArray) {
        if (closed || failed) return
        // Length before this record, or 0 with no journal yet. A write that fails after the length
        // prefix but before the payload is cut back to here.
        val goodLength = if (journal.isFile) journal.length() else 0L
        try {
            // The stream opens on first use and is reused. closeStream nulls it, so the next
            // append after a failure or clear reopens the journal.
            val stream = out ?: openForAppend().also { out = it }
            stream.writeInt(payload.size)
            stream.write(payload)
            stream.flush() // each record is written out before append returns
        } catch (e: Exception) {
            // Close before truncating so buffered bytes cannot be flushed past the cut after it is
            // made.
            closeStream()
            try {
                RandomAccessFile(journal, "rw").use { it.setLength(goodLength) }
                logger.warn("Appending to controller database journal {} failed, cut back to {} bytes: {}", journal, goodLength, e.message)
            } catch (truncateFailure: Exception) {
                fail("Appending to controller database journal $journal failed (${e.message}) and cutting it back to $goodLength bytes failed (${truncateFailure.message})")
            }
        }
    }

    /**
     * Drops the whole journal. If it cannot be deleted, the store fails.
     */
    @Synchronized
    fun clear() {
        // After close the journal is left in place, so a later run can still restore from it.
        if (closed) return
        closeStream()
        if (journal.exists() && !journal.delete()) {
            fail("Could not delete controller database journal $journal")
        }
    }

    @Synchronized
    fun close() {
        // Latches for good. Later append and clear do nothing, but load still reads the journal.
        closed = true
        closeStream()
    }

    /** Latches [failed] and deletes the journal. */
    private fun fail(message: String) {
        logger.error("{}; this controller's database is no longer kept", message)
        // Nothing resets this, so the store stays off until a new instance is built.
        failed = true
        if (journal.exists() && !journal.delete()) {
            logger.error("Could not delete controller database journal {} either; a restart will restore a stale database from it", journal)
        }
    }

    private fun openForAppend(): DataOutputStream {
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("Could not create controller database directory $dir")
        }
        return DataOutputStream(FileOutputStream(journal, true).buffered())
    }

    private fun closeStream() {
        try {
            // A close failure is only logged. The stream is dropped either way.
            out?.close()
        } catch (e: Exception) {
            logger.warn("Closing controller database journal {} failed: {}", journal, e.message)
        }
        out = null
    }

    companion object {
        const val JOURNAL_FILE = "commands.journal"
        private const val MAX_PAYLOAD_SIZE = 0xFFFF

        /** The store for one controller of the fleet, keyed by its upper-case MAC with ':' replaced by '-'. */
        @JvmStatic
        fun forMac(root: File, macAddress: String): ControllerDbStore {
            val name = macAddress.uppercase(Locale.ROOT).replace(':', '-')
            // For example "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF". A name with a path
            // separator, "." or ".." is rejected, so the directory is always a direct child of
            // root.
            require(File(name).name == name && name != "." && name != "..") {
                "MAC address cannot be used as a controller database directory name: $macAddress"
            }
            return ControllerDbStore(File(root, name))
        }
    }
}
