package z9.db.devstatedelta;

import z9.om.dev.state.DevStateRecord;

/**
 * Stand-in for the platform's change to a device's aspect states.
 */
public abstract class DevAspectStateDelta {
    public abstract void applyTo(DevStateRecord record);
}
