package z9.om.dev.state;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

/**
 * Stand-in for the platform's state of one device aspect. A new one has no activity state.
 */
@Embeddable
public class DevAspectState {
    @Enumerated(EnumType.STRING)
    private ActivityState activityState;

    public DevAspectState() {
    }

    public DevAspectState(final ActivityState activityState) {
        this.activityState = activityState;
    }

    public ActivityState getFreshActivityState() {
        return activityState;
    }
}
