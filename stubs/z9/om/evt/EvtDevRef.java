package z9.om.evt;

import z9.om.dev.types.Controller;

/**
 * Stand-in for the platform's reference from an event to its device.
 */
public class EvtDevRef {
    private final int unid;

    public EvtDevRef(final Controller controller) {
        unid = controller.getUnid();
    }

    public int getUnid() {
        return unid;
    }
}
