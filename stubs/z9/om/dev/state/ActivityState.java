package z9.om.dev.state;

/**
 * Stand-in for the platform's activity of a device aspect.
 */
public enum ActivityState {
    ACTIVE,
    INACTIVE
}
