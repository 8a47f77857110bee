package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.state.DevStateRecord;

/**
 * Stand-in for the platform's change of one aspect's activity state.
 */
public class ActivityStateDelta extends DevAspectStateDelta {
    private final DevAspect devAspect;
    private final ActivityState activityState;

    public ActivityStateDelta(final DevAspect devAspect, final ActivityState activityState) {
        this.devAspect = devAspect;
        this.activityState = activityState;
    }

    @Override
    public void applyTo(final DevStateRecord record) {
        record.getAspectStates().put(devAspect, new DevAspectState(activityState));
    }
}
