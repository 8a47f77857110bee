/*
 * Keeps one ScpState per controller that has connected and routes the platform's calls through it
 * to OsdpFileTransferSettler and the database. scpConnected creates or reuses the state, loads a
 * new download map and then calls the settler. requestOsdpFileTransfer needs that state, so a
 * reader's SCP must have connected first. stop gives every state to the settler with a callback
 * that marks each tracked transfer INACTIVE and saves a failure event. The static helpers build
 * log prefixes, look up a door's reader and limit writes to the instance that may make them.
 */
package z9.drivers.mercury;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.xml.CredReaderRef;

/**
 * The driver for Mercury SCPs: the platform creates it and calls it as SCPs connect, readers are
 * asked for OSDP file transfers and the driver stops.
 */
@Obfuscate
public final class MercuryDriver {
    private static final Logger logger = LogManager.getLogger(MercuryDriver.class);

    /**
     * Both suppliers are called on every use rather than once, so a DbFacade swapped in later
     * applies from the next call on.
     */
    private final Supplier<DbFacade> dbFacade;
    private final OsdpFileTransferSettler osdpFileTransferSettler;

    /**
     * The state of every SCP that connected, by controller unid.
     */
    private final Map<Integer, ScpState> scpStates = new ConcurrentHashMap<>();

    public MercuryDriver(final @NonNull Supplier<DbFacade> dbFacade,
                         final @NonNull Supplier<DriverManagedStateDistributor> driverManagedStateDistributor) {
        this.dbFacade = dbFacade;
        osdpFileTransferSettler = new OsdpFileTransferSettler(dbFacade, driverManagedStateDistributor);
    }

    /**
     * An SCP connected: its state is kept over reconnects, its download map is loaded again and its
     * orphaned OSDP file transfers are settled once.
     */
    public void scpConnected(final @NonNull Session session, final @NonNull Controller controller, final int scpId) {
        // computeIfAbsent keeps the first ScpState for a unid, so a reconnect reuses it together
        // with its tracked transfers. The scpId passed on a reconnect never reaches the existing
        // state.
        final ScpState state = scpStates.computeIfAbsent(controller.getUnid(), unid -> new ScpState(controller, scpId));
        state.openNewTracker(session);
        // The map is replaced rather than updated, so it reflects the controller's doors as of
        // this connect.
        state.dlMap = DownloadMap.load(session, controller);
        state.settleOrphanedOsdpFileTransfers = true;
        osdpFileTransferSettler.settleAfterConnectIfDue(session, state);
    }

    /**
     * Starts tracking an OSDP file transfer on the reader and marks its aspect ACTIVE.
     *
     * @param devAspect SOFTWARE_UPDATE or DEVICE_FILE_TRANSFER.
     * @throws DevActionBadRequestException when the reader's SCP is not connected or a transfer is in
     *                                      progress.
     */
    public void requestOsdpFileTransfer(final @NonNull Session session, final @NonNull CredReader credReader,
                                        final @NonNull DevAspect devAspect) throws Exception {
        // The reader's controller is found through its door. Entries are never removed from
        // scpStates here, so a missing state means no scpConnected call for that controller since
        // this driver was created.
        final ScpState state = scpStates.get(credReader.getDoor().getController().getUnid());
        if (state == null) {
            throw new DevActionBadRequestException("the SCP of " + new CredReaderRef(credReader) + " is not connected");
        }
        // The check runs before anything is tracked or written, so a refused request leaves the
        // tracker and the aspect state unchanged.
        osdpFileTransferSettler.refuseIfInProgress(state, session, credReader, devAspect,
            devAspect + " is already in progress for " + new CredReaderRef(credReader));
        // The tracker keys by reader unid, so this becomes the reader's only entry.
        state.osdpFileTransfers.add(new OsdpFileTransfer(credReader, devAspect));
        DbFacade.beginTransactionIfNotActive(session);
        // A single delta is sent, so only this aspect changes on the reader.
        dbFacade.get().changeDevAspectState(state.logPrefix, session, credReader,
            new DevAspectStateDelta[] {new ActivityStateDelta(devAspect, ActivityState.ACTIVE)});
        DbFacade.flushAndCommitIfTransactionActive(session);
    }

    /**
     * The driver stops: every transfer this instance runs is reported failed.
     */
    public void stop(final @NonNull Session session) {
        // The callback runs for each ScpState the settler passes in, with the reason to record. It
        // writes through whatever DbFacade the supplier gives at that moment.
        osdpFileTransferSettler.failAllAtStop(scpStates.values(), (state, reason) -> {
            DbFacade.beginTransactionIfNotActive(session);
            // removeAll empties the tracker before any write, so a second stop finds nothing left
            // to report.
            for (final OsdpFileTransfer transfer : state.osdpFileTransfers.removeAll()) {
                dbFacade.get().changeDevAspectState(state.logPrefix, session, transfer.credReader,
                    new DevAspectStateDelta[] {new ActivityStateDelta(transfer.devAspect, ActivityState.INACTIVE)});
                // The failure event code is looked up by aspect. The event names the reader and
                // carries the settler's reason as its data.
                dbFacade.get().saveEvt(state.logPrefix, session,
                    new EvtBuilder(OsdpFileTransferSettler.FAILURE_EVT_CODES.get(transfer.devAspect))
                        .dev(transfer.credReader).data(reason));
            }
            DbFacade.flushAndCommitIfTransactionActive(session);
        });
    }

    /**
     * Empty when there is no account.
     */
    static String logPrefix(final @CheckForNull EvtAccountRef evtAccountRef) {
        // For example, unid 42 gives "account 42: ", and callers can prepend the result either
        // way.
        return evtAccountRef == null ? "" : "account " + evtAccountRef.getUnid() + ": ";
    }

    static String scpLogPrefix(final int scpId) {
        // For example, scpId 3 gives "SCP 3: ".
        return "SCP " + scpId + ": ";
    }

    /**
     * The door's reader 0 or 1, null when the door has no reader there.
     */
    @CheckForNull
    static CredReader getCredReader(final @NonNull Door door, final int whichReader, final @NonNull Session session) {
        // uniqueResult gives null when no row matches and throws when more than one does, so a
        // door may have at most one reader for each whichReader value.
        return session.createQuery("from CredReader r where r.door = :door and r.whichReader = :whichReader",
                CredReader.class)
            .setParameter("door", door).setParameter("whichReader", whichReader).uniqueResult();
    }

    /**
     * Writes only where this instance may: ifHeld runs when this instance holds the controller,
     * ifUnclaimed when no instance does.
     *
     * @return false when another instance holds the controller; nothing is written then.
     */
    static boolean writeIfHeldOrUnclaimed(final @NonNull DriverManagedStateDistributor distributor,
                                          final @NonNull EvtDevRef controller, final @NonNull String what,
                                          final @NonNull Runnable ifHeld, final @NonNull Runnable ifUnclaimed) {
        // A null holder is the unclaimed case: only ifUnclaimed runs, and the caller may go on.
        final String holder = distributor.getHolder(controller);
        if (holder == null) {
            logger.debug(what + ": controller " + controller.getUnid() + " is unclaimed");
            ifUnclaimed.run();
            return true;
        }
        // Holder ids are compared with equals against this instance's id. For example, holder
        // "other" against "this" returns false, and neither runnable runs.
        if (!holder.equals(distributor.getInstanceId())) {
            logger.debug(what + ": controller " + controller.getUnid() + " is held by " + holder);
            return false;
        }
        // This instance is the holder, so only ifHeld runs.
        ifHeld.run();
        return true;
    }
}
