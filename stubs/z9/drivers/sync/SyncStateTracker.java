package z9.drivers.sync;

import org.hibernate.Session;

import z9.om.sync.SyncDestinationType;

/**
 * Stand-in for the platform's tracker of what a destination has been sent; this one tracks nothing,
 * so the driver can open one on connect.
 */
public class SyncStateTracker {
    public static final String NO_DEV_PLATFORM_FILTER = null;

    public SyncStateTracker(final SyncDestinationType destinationType, final String destinationId,
                            final Integer accountUnid, final String devPlatformFilter, final String logPrefix) {
    }

    public void open(final Session session) {
    }
}
