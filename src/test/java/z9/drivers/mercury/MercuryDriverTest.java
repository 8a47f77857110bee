/*
 * Drives MercuryDriver against an in-memory database, with a DriverManagedStateDistributor whose
 * own instance id is "this", and reads the results back from the database. Each test sets the
 * controller's holder to choose which instance may write, connects SCPs and requests transfers,
 * then checks reader aspect states and saved events. The first assertion shows that the seed
 * leaves reader 0's SOFTWARE_UPDATE ACTIVE with no transfer tracked, which is the orphan the first
 * two tests settle.
 */
package z9.drivers.mercury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import z9.db.DbFacade;
import z9.db.InMemoryDatabase;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.DriverHostExample;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.evt.Evt;

/**
 * The driver's jobs, called as the platform calls them, on an in-memory database.
 */
class MercuryDriverTest {
    private final SessionFactory sessionFactory = InMemoryDatabase.createSessionFactory();
    private final Session session = sessionFactory.openSession();
    private final DriverManagedStateDistributor distributor = new DriverManagedStateDistributor("this");
    /**
     * Not final, because a test replaces it. The driver's supplier below reads this field on every
     * call, so the swap reaches the driver at once.
     */
    private DbFacade dbFacade = new DbFacade();
    private final MercuryDriver driver = new MercuryDriver(() -> dbFacade, () -> distributor);
    /**
     * Seeding happens in a field initializer, and JUnit creates a new instance for each test, so
     * every test starts with a fresh database holding one controller.
     */
    private final Controller controller = DriverHostExample.seed(session);

    @AfterEach
    void close() {
        session.close();
        sessionFactory.close();
    }

    private ActivityState activity(final int whichReader, final DevAspect devAspect) {
        // Clearing the session drops cached entities, so the state is read from the database
        // rather than from objects the driver changed in memory.
        session.clear();
        // A fresh DbFacade does the read, so a facade swapped into the field cannot affect the
        // check.
        return new DbFacade().getDevAspectState(session, reader(whichReader), devAspect, new DevAspectState())
            .getFreshActivityState();
    }

    private CredReader reader(final int whichReader) {
        return DriverHostExample.reader(session, controller, whichReader);
    }

    private List<String> events() {
        // Events come back ordered by id, each rendered as code, device unid and data.
        return session.createQuery("from Evt e order by e.id", Evt.class).list().stream()
            .map(e -> e.getEvtCode() + " " + e.getDevUnid() + " " + e.getData()).toList();
    }

    @Test
    void connectSettlesOrphansOnlyWhenNoOtherInstanceHoldsTheController() {
        // With another instance holding the controller, connecting must write nothing: the orphan
        // stays ACTIVE and no event is saved.
        distributor.setHolder(controller.getUnid(), "other");
        driver.scpConnected(session, controller, 1);
        assertEquals(ActivityState.ACTIVE, activity(0, DevAspect.SOFTWARE_UPDATE));
        assertEquals(List.of(), events());

        // Once this instance holds the controller, a second connect on the same driver settles the
        // orphan, leaving it INACTIVE with one failure event carrying ORPHANED_DATA.
        distributor.setHolder(controller.getUnid(), "this");
        driver.scpConnected(session, controller, 1);
        assertEquals(ActivityState.INACTIVE, activity(0, DevAspect.SOFTWARE_UPDATE));
        assertEquals(List.of("SOFTWARE_UPDATE_FAILED " + reader(0).getUnid() + " " + OsdpFileTransferSettler.ORPHANED_DATA),
            events());
    }

    @Test
    void requestIsRefusedWhileInProgressAndSettlesAnOrphanWhenFree() throws Exception {
        // Here the request is refused because another instance holds the controller, and the
        // message ends with that reason.
        distributor.setHolder(controller.getUnid(), "other");
        driver.scpConnected(session, controller, 1);
        final Exception heldElsewhere = assertThrows(DevActionBadRequestException.class,
            () -> driver.requestOsdpFileTransfer(session, reader(0), DevAspect.SOFTWARE_UPDATE));
        assertTrue(heldElsewhere.getMessage().endsWith("(another instance holds the controller)"));

        // A null holder is the unclaimed case. The request then settles the orphan, which gives
        // the one event, and starts the new transfer as ACTIVE.
        distributor.setHolder(controller.getUnid(), null);
        driver.requestOsdpFileTransfer(session, reader(0), DevAspect.SOFTWARE_UPDATE);
        assertEquals(ActivityState.ACTIVE, activity(0, DevAspect.SOFTWARE_UPDATE));
        assertEquals(1, events().size());

        // A second request on reader 1 while its first transfer runs is refused, and the refusal
        // adds no event.
        driver.requestOsdpFileTransfer(session, reader(1), DevAspect.DEVICE_FILE_TRANSFER);
        assertThrows(DevActionBadRequestException.class,
            () -> driver.requestOsdpFileTransfer(session, reader(1), DevAspect.DEVICE_FILE_TRANSFER));
        assertEquals(1, events().size());
    }

    @Test
    void stopFailsEveryTransferEvenWhenOneScpCannotBeReported() throws Exception {
        // The SCPs are failed in unid order, so the broken one comes first.
        final int brokenReader = reader(1).getUnid();
        driver.scpConnected(session, controller, 1);
        driver.requestOsdpFileTransfer(session, reader(1), DevAspect.DEVICE_FILE_TRANSFER);
        // A second seed adds another controller to the same database, so the driver holds two SCP
        // states.
        final Controller other = DriverHostExample.seed(session);
        final CredReader otherReader = DriverHostExample.reader(session, other, 1);
        driver.scpConnected(session, other, 2);
        driver.requestOsdpFileTransfer(session, otherReader, DevAspect.DEVICE_FILE_TRANSFER);
        // Swapped in after both transfers have started, so only stop's writes go through it, and
        // it throws only for the first controller's reader.
        dbFacade = new DbFacade() {
            @Override
            public void changeDevAspectState(final String logPrefix, final Session s, final CredReader credReader,
                                             final DevAspectStateDelta[] deltas) {
                if (credReader.getUnid() == brokenReader) throw new IllegalStateException("database gone");
                super.changeDevAspectState(logPrefix, s, credReader, deltas);
            }
        };

        // stop is expected to carry on past the SCP whose write throws.
        driver.stop(session);

        session.clear();
        // The other SCP's transfer still ends INACTIVE, and its failure event carries "the driver
        // stopped" as data.
        assertEquals(ActivityState.INACTIVE, new DbFacade().getDevAspectState(session, otherReader,
            DevAspect.DEVICE_FILE_TRANSFER, new DevAspectState()).getFreshActivityState());
        assertTrue(events().contains("DEVICE_FILE_TRANSFER_FAILED " + otherReader.getUnid() + " the driver stopped"));
    }
}
