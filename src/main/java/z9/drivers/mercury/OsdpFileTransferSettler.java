package z9.drivers.mercury;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.devstatedelta.ActivityStateDelta;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.obfuscation.Obfuscate;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.xml.CredReaderRef;

/**
 * Settles OSDP file transfers that no instance of this driver can account for.
 */
@Obfuscate
public final class OsdpFileTransferSettler {
    private static final Logger logger = LogManager.getLogger(OsdpFileTransferSettler.class);

    /**
     * The aspects that carry a transfer and the event each one reports when it fails.
     */
    static final Map<DevAspect, EvtCode> FAILURE_EVT_CODES;

    /**
     * Data saved with every failure event that settle writes.
     */
    public static final String ORPHANED_DATA =
        "interrupted: the driver instance that started it is gone";

    static {
        // Insertion order is kept, so orphanedAspects always checks SOFTWARE_UPDATE before
        // DEVICE_FILE_TRANSFER. The map cannot be changed after this block.
        Map<DevAspect, EvtCode> m = new LinkedHashMap<>();
        m.put(DevAspect.SOFTWARE_UPDATE, EvtCode.SOFTWARE_UPDATE_FAILED);
        m.put(DevAspect.DEVICE_FILE_TRANSFER, EvtCode.DEVICE_FILE_TRANSFER_FAILED);
        FAILURE_EVT_CODES = Collections.unmodifiableMap(m);
    }

    private final Supplier<DbFacade> dbFacade;
    private final Supplier<DriverManagedStateDistributor> driverManagedStateDistributor;

    OsdpFileTransferSettler(
        final @NonNull Supplier<DbFacade> dbFacade,
        final @NonNull Supplier<DriverManagedStateDistributor> driverManagedStateDistributor
    ) {
        this.dbFacade = dbFacade;
        this.driverManagedStateDistributor = driverManagedStateDistributor;
    }

    /**
     * Fail every OSDP file transfer of the given SCPs.
     * The driver is stopping.
     */
    void failAllAtStop(final @NonNull Collection<ScpState> states,
                       final @NonNull TransferFailer failer) {
        // iterate a snapshot
        // Fail each SCP's transfers on its own.
        for (final ScpState state : new ArrayList<>(states)) {
            // Each SCP is handled on its own, so an exception for one SCP is logged and the rest
            // are still failed.
            try {
                failer.failAll(state, "the driver stopped");
            } catch (Exception e) {
                logger.warn(state.logPrefix + "stop: could not report OSDP file transfers: " + e, e);
            }
        }
    }

    /**
     * Refuse a new transfer while one is already underway, either locally or on another instance.
     *
     * @param inProgressMessage shown to the caller when a transfer is in progress.
     * @throws DevActionBadRequestException when a transfer is in progress.
     */
    void refuseIfInProgress(final @NonNull ScpState state, final @NonNull Session session,
                            final @NonNull CredReader credReader, final @NonNull DevAspect devAspect,
                            final @NonNull String inProgressMessage) throws Exception {
        DevAspectState aspectState = dbFacade.get().getDevAspectState(session, credReader, devAspect, new DevAspectState());
        // Any state other than ACTIVE means nothing is underway, so the new transfer may start.
        if (aspectState.getFreshActivityState() != ActivityState.ACTIVE) {
            return;
        }
        // A local transfer on this reader refuses the request, whatever aspect it carries.
        if (state.osdpFileTransfers.findByReader(credReader.getUnid()) != null) {
            // this instance is running the transfer
            throw new DevActionBadRequestException(inProgressMessage);
        }
        // ACTIVE with no local transfer: settle it unless another instance holds the controller
        if (!settleIfHeldOrUnclaimed(state, session, credReader, devAspect)) {
            // When settling succeeds the aspect is now INACTIVE, so the method returns and the new
            // transfer may go ahead.
            throw new DevActionBadRequestException(inProgressMessage + " (another instance holds the controller)");
        }
    }

    /**
     * After connect, settle any orphaned OSDP file transfers once.
     */
    void settleAfterConnectIfDue(final @NonNull Session session, final @NonNull ScpState state) {
        // Only when requested, a download map is loaded and no full download is running.
        if (!state.settleOrphanedOsdpFileTransfers || state.dlMap == null || state.fullDownloadInProgress) {
            return;
        }
        // Cleared before the attempt, so a failed settle is logged and not retried on later
        // passes.
        state.settleOrphanedOsdpFileTransfers = false;
        try {
            settleAfterConnect(session, state);
        } catch (Exception e) {
            logger.warn(state.logPrefix + "UpdatesExecution: could not settle orphaned OSDP file transfers: " + e, e);
        }
    }

    /**
     * Anything {@link #orphanedAspects orphaned} is failed at once.
     */
    private void settleAfterConnect(final @NonNull Session session, final @NonNull ScpState state) throws Exception {
        // Read the volatile field once, so the null check and the use see the same map.
        final DownloadMap dlMap = state.dlMap;
        if (dlMap == null) return;
        // Gather both readers of every door in the download map.
        final List<CredReader> readers = new ArrayList<>();
        for (final Integer doorUnid : dlMap.doorNumbers.getAllUnids()) {
            final Door door = session.get(Door.class, doorUnid);
            if (door == null) continue;
            // Each door has two readers, indexes 0 and 1. A missing reader is skipped.
            for (int whichReader = 0; whichReader <= 1; whichReader++) {
                final CredReader reader = MercuryDriver.getCredReader(door, whichReader, session);
                if (reader != null) readers.add(reader);
            }
        }
        if (readers.isEmpty()) return;

        // One bulk read for every live reader, not one DB query per reader.
        final Map<Integer, DevStateRecord> records = dbFacade.get().getDevStateRecords(session, DbFacade.unidSet(readers));
        // The commit runs on every exit, including the early return and exceptions, so settles
        // already written are kept.
        try {
            for (final CredReader credReader : readers) {
                // A reader with no state record gets an empty list and is skipped.
                for (final DevAspect devAspect : orphanedAspects(records.get(credReader.getUnid()),
                        state.osdpFileTransfers.findByReader(credReader.getUnid()))) {
                    // Every call checks the same controller, state.unid, so later readers would
                    // get the same answer. Stop here.
                    if (!settleIfHeldOrUnclaimed(state, session, credReader, devAspect)) {
                        // another instance holds the controller; leave the rest to it
                        return;
                    }
                }
            }
        } finally {
            // Commit whatever the settles wrote.
            DbFacade.flushAndCommitIfTransactionActive(session);
        }
    }

    /**
     * Identify the aspects stuck ACTIVE for a reader with no local transfer for that aspect.
     */
    @NonNull
    static List<DevAspect> orphanedAspects(final @CheckForNull DevStateRecord record,
                                           final @CheckForNull OsdpFileTransfer local) {
        // Never returns null. A null record gives an empty list.
        final List<DevAspect> orphaned = new ArrayList<>();
        if (record == null) return orphaned;
        for (final DevAspect devAspect : FAILURE_EVT_CODES.keySet()) {
            final DevAspectState aspectState = DbFacade.getDevAspectState(record, devAspect);
            if (aspectState == null
                    || aspectState.getFreshActivityState() != ActivityState.ACTIVE) continue;
            // a transfer this instance runs for the aspect is not orphaned
            if (local != null && local.devAspect == devAspect) continue;
            orphaned.add(devAspect);
        }
        return orphaned;
    }

    /**
     * Report an orphaned transfer, but only when this driver holds the controller or the controller is
     * unclaimed.
     *
     * @return false when another instance holds the controller and nothing was written.
     */
    private boolean settleIfHeldOrUnclaimed(final @NonNull ScpState state,
                                            final @NonNull Session session,
                                            final @NonNull CredReader credReader,
                                            final @NonNull DevAspect devAspect
    ) throws Exception {
        // A controller that cannot be loaded counts as held elsewhere, and nothing is written.
        final Controller controller = session.get(Controller.class, state.unid);
        if (controller == null) return false;
        // The two writers run the same settle. The second one also commits at once.
        final boolean settled = MercuryDriver.writeIfHeldOrUnclaimed(driverManagedStateDistributor.get(),
                new EvtDevRef(controller), "settleOrphanedOsdpFileTransfer",
                () -> settle(state.logPrefix, session, credReader, devAspect),
                () -> {
                    settle(state.logPrefix, session, credReader, devAspect);
                    // Commit the settle straight away.
                    DbFacade.flushAndCommitIfTransactionActive(session);
                });
        if (!settled) {
            logger.info(state.logPrefix + "OSDP file transfer: " + devAspect + " is ACTIVE for " + new CredReaderRef(credReader)
                    + " and another instance holds the controller; leaving it to that instance");
        }
        return settled;
    }

    /**
     * Marks the aspect INACTIVE and saves its failure event, both in the session's transaction.
     */
    private void settle(final @NonNull String logPrefix, final @NonNull Session session,
                        final @NonNull CredReader credReader, final @NonNull DevAspect devAspect) {
        logger.warn(logPrefix + "OSDP file transfer: " + devAspect + " is ACTIVE for " + new CredReaderRef(credReader)
                + " with no transfer in progress on this instance; reporting it failed");
        // Make sure the writes below run in a transaction.
        DbFacade.beginTransactionIfNotActive(session);
        dbFacade.get().changeDevAspectState(logPrefix, session, credReader,
                new DevAspectStateDelta[] {new ActivityStateDelta(devAspect, ActivityState.INACTIVE)});
        // The event code comes from FAILURE_EVT_CODES for this aspect.
        dbFacade.get().saveEvt(logPrefix, session, new EvtBuilder(FAILURE_EVT_CODES.get(devAspect))
                .dev(credReader).data(ORPHANED_DATA));
    }

    /**
     * The per-driver failure the settler calls at driver stop.
     */
    interface TransferFailer {
        /**
         * Exceptions thrown here are logged per SCP by failAllAtStop and do not stop the loop.
         */
        void failAll(@NonNull ScpState state, @NonNull String reason) throws Exception;
    }
}
