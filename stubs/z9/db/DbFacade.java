package z9.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;

import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;
import z9.om.dev.types.CredReader;

/**
 * Stand-in for the platform's database facade: the members the driver calls, on Hibernate.
 */
public class DbFacade {

    /**
     * The reader's stored state of the aspect, or ifNone when nothing is stored.
     */
    public DevAspectState getDevAspectState(final Session session, final CredReader credReader,
                                            final DevAspect devAspect, final DevAspectState ifNone) {
        final DevStateRecord record = session.get(DevStateRecord.class, credReader.getUnid());
        final DevAspectState state = record == null ? null : getDevAspectState(record, devAspect);
        return state == null ? ifNone : state;
    }

    /**
     * The stored state records of the given devices, by unid; a device with none is left out.
     */
    public Map<Integer, DevStateRecord> getDevStateRecords(final Session session, final Set<Integer> devUnids) {
        final Map<Integer, DevStateRecord> records = new HashMap<>();
        for (final DevStateRecord record : session.createQuery(
                "from DevStateRecord r where r.devUnid in :devUnids", DevStateRecord.class)
                .setParameter("devUnids", devUnids).list()) {
            records.put(record.getDevUnid(), record);
        }
        return records;
    }

    /**
     * Applies the deltas to the reader's state record, creating it when there is none.
     */
    public void changeDevAspectState(final String logPrefix, final Session session, final CredReader credReader,
                                     final DevAspectStateDelta[] deltas) {
        DevStateRecord record = session.get(DevStateRecord.class, credReader.getUnid());
        if (record == null) {
            record = new DevStateRecord(credReader.getUnid());
            session.persist(record);
        }
        for (final DevAspectStateDelta delta : deltas) {
            delta.applyTo(record);
        }
    }

    public void saveEvt(final String logPrefix, final Session session, final EvtBuilder evtBuilder) {
        session.persist(evtBuilder.build());
    }

    public static Set<Integer> unidSet(final Collection<CredReader> credReaders) {
        return credReaders.stream().map(CredReader::getUnid).collect(Collectors.toSet());
    }

    /**
     * Null when the record holds nothing for the aspect.
     */
    public static DevAspectState getDevAspectState(final DevStateRecord record, final DevAspect devAspect) {
        return record.getAspectStates().get(devAspect);
    }

    public static void beginTransactionIfNotActive(final Session session) {
        if (!session.getTransaction().isActive()) {
            session.beginTransaction();
        }
    }

    public static void flushAndCommitIfTransactionActive(final Session session) {
        if (session.getTransaction().isActive()) {
            session.flush();
            session.getTransaction().commit();
        }
    }
}
