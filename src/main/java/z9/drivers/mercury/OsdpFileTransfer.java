/*
 * Pairs a reader with the aspect its transfer reports on. The tracker keys it by the reader's
 * unid, and stop uses both fields to mark the aspect INACTIVE and choose the failure event.
 */
package z9.drivers.mercury;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.CredReader;

/**
 * An OSDP file transfer this instance runs on a reader, for the aspect it reports on.
 */
@Obfuscate
final class OsdpFileTransfer {
    final CredReader credReader;
    final DevAspect devAspect;

    OsdpFileTransfer(final @NonNull CredReader credReader, final @NonNull DevAspect devAspect) {
        this.credReader = credReader;
        this.devAspect = devAspect;
    }
}
