package z9.drivers.sync;

import org.hibernate.Session;

import z9.om.sync.SyncDestinationType;

/**
 * Stand-in for the platform's tracker of what a destination has been sent; this one only keeps its
 * destination and whether it is open.
 */
public class SyncStateTracker {
    public static final String NO_DEV_PLATFORM_FILTER = null;

    private final SyncDestinationType destinationType;
    private final String destinationId;
    private boolean open;

    public SyncStateTracker(final SyncDestinationType destinationType, final String destinationId,
                            final Integer accountUnid, final String devPlatformFilter, final String logPrefix) {
        this.destinationType = destinationType;
        this.destinationId = destinationId;
    }

    public void open(final Session session) {
        open = true;
    }
}
