/*
 * Records which of a controller's doors are downloaded to its SCP and numbers them by position.
 * load queries the controller's door unids in ascending order and appends them to doorNumbers, so
 * a door's number is its index in that list. UnidNumbers exposes the list only as a read-only
 * view.
 */
package z9.drivers.mercury;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

import z9.obfuscation.Obfuscate;
import z9.om.dev.types.Controller;

/**
 * What of the database is downloaded to one SCP, and the numbers it has there.
 */
@Obfuscate
final class DownloadMap {
    /**
     * The SCP's doors; a door's number is its place in the order they were loaded.
     */
    final UnidNumbers doorNumbers = new UnidNumbers();

    /**
     * Loads the map of the controller's doors.
     */
    static DownloadMap load(final @NonNull Session session, final @NonNull Controller controller) {
        final DownloadMap dlMap = new DownloadMap();
        // Ordering by unid gives the same doors the same numbers on every load: for example, unids
        // 7, 3 and 12 are loaded as 3, 7, 12, so 3 is 0, 7 is 1 and 12 is 2.
        dlMap.doorNumbers.unids.addAll(session.createQuery(
                "select d.unid from Door d where d.controller = :controller order by d.unid", Integer.class)
            .setParameter("controller", controller).list());
        return dlMap;
    }

    /**
     * Unids numbered from 0 in the order they were added.
     */
    static final class UnidNumbers {
        private final List<Integer> unids = new ArrayList<>();

        List<Integer> getAllUnids() {
            // This is a view over the live list, so a caller sees later additions but cannot
            // change the numbering.
            return Collections.unmodifiableList(unids);
        }
    }
}
