package z9.drivers;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import z9.db.DbFacade;
import z9.db.InMemoryDatabase;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.drivers.mercury.MercuryDriver;
import z9.om.account.Account;
import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.Controller;
import z9.om.dev.types.CredReader;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;

/**
 * Stand-in for the platform that loads the driver: does once what the platform would do, on an
 * in-memory database, and prints what the driver wrote.
 */
public final class DriverHostExample {
    private DriverHostExample() {
    }

    /**
     * A controller with an account and one door with readers 0 and 1; reader 0's SOFTWARE_UPDATE was
     * left ACTIVE by an instance that is gone.
     */
    public static Controller seed(final Session session) {
        session.beginTransaction();
        final Account account = new Account();
        session.persist(account);
        final Controller controller = new Controller(account);
        session.persist(controller);
        final Door door = new Door(controller);
        session.persist(door);
        final CredReader reader0 = new CredReader("entry", door, 0);
        session.persist(reader0);
        session.persist(new CredReader("exit", door, 1));
        session.flush();
        final DevStateRecord record = new DevStateRecord(reader0.getUnid());
        record.getAspectStates().put(DevAspect.SOFTWARE_UPDATE, new DevAspectState(ActivityState.ACTIVE));
        session.persist(record);
        session.getTransaction().commit();
        return controller;
    }

    /**
     * The door's reader 0 or 1.
     */
    public static CredReader reader(final Session session, final Controller controller, final int whichReader) {
        return session.createQuery("from CredReader r where r.door.controller = :controller and r.whichReader = :which",
                CredReader.class)
            .setParameter("controller", controller).setParameter("which", whichReader).uniqueResult();
    }

    public static void main(final String[] args) throws Exception {
        try (SessionFactory sessionFactory = InMemoryDatabase.createSessionFactory();
             Session session = sessionFactory.openSession()) {
            final Controller controller = seed(session);
            final DriverManagedStateDistributor distributor = new DriverManagedStateDistributor("instance-1");
            distributor.setHolder(controller.getUnid(), distributor.getInstanceId());
            final DbFacade dbFacade = new DbFacade();
            final MercuryDriver driver = new MercuryDriver(() -> dbFacade, () -> distributor);

            driver.scpConnected(session, controller, 1);
            System.out.println("SCP 1 connected");
            final CredReader reader1 = reader(session, controller, 1);
            driver.requestOsdpFileTransfer(session, reader1, DevAspect.DEVICE_FILE_TRANSFER);
            System.out.println("DEVICE_FILE_TRANSFER on reader 1 accepted");
            try {
                driver.requestOsdpFileTransfer(session, reader1, DevAspect.DEVICE_FILE_TRANSFER);
            } catch (DevActionBadRequestException e) {
                System.out.println("refused: " + e.getMessage());
            }
            driver.stop(session);
            System.out.println("driver stopped");

            session.clear();
            for (final Evt evt : session.createQuery("from Evt e order by e.id", Evt.class).list()) {
                System.out.println("event " + evt.getEvtCode() + " on device " + evt.getDevUnid() + ": " + evt.getData());
            }
            for (final DevStateRecord record : session.createQuery("from DevStateRecord", DevStateRecord.class).list()) {
                record.getAspectStates().forEach((aspect, state) -> System.out.println(
                    "device " + record.getDevUnid() + " " + aspect + " " + state.getFreshActivityState()));
            }
        }
    }
}
