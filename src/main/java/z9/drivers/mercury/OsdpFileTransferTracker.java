/*
 * Holds one controller's in-progress transfers in a concurrent map keyed by reader unid, so a
 * second add for the same reader replaces the first. findByReader gives null when a reader has
 * none. removeAll drains the map for failure reporting.
 */
package z9.drivers.mercury;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.obfuscation.Obfuscate;

/**
 * The OSDP file transfers in progress on one controller, at most one for each reader.
 */
@Obfuscate
final class OsdpFileTransferTracker {
    private final Map<Integer, OsdpFileTransfer> byReader = new ConcurrentHashMap<>();

    @CheckForNull
    OsdpFileTransfer findByReader(final int readerUnid) {
        return byReader.get(readerUnid);
    }

    void add(final @NonNull OsdpFileTransfer transfer) {
        byReader.put(transfer.credReader.getUnid(), transfer);
    }

    /**
     * Takes every transfer off, for reporting them failed.
     */
    @NonNull
    List<OsdpFileTransfer> removeAll() {
        final List<OsdpFileTransfer> removed = new ArrayList<>();
        // Keys are removed one at a time and null results skipped. If two calls drain at once,
        // each transfer goes to only one of them, because remove returns it just once.
        for (final Integer readerUnid : byReader.keySet()) {
            final OsdpFileTransfer transfer = byReader.remove(readerUnid);
            if (transfer != null) removed.add(transfer);
        }
        return removed;
    }
}
