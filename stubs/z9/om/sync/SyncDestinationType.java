package z9.om.sync;

/**
 * Stand-in for the platform's kinds of sync destination.
 */
public enum SyncDestinationType {
    DEV
}
