package z9.drivers.apisync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.om.evt.EvtDevRef;

/**
 * Stand-in for the platform's cluster service that tells which driver instance holds each controller.
 */
public class DriverManagedStateDistributor {
    private final String instanceId;
    private final Map<Integer, String> holders = new ConcurrentHashMap<>();

    public DriverManagedStateDistributor(final String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * This driver instance's id.
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * The instance that holds the controller, null when it is unclaimed.
     */
    public String getHolder(final EvtDevRef controller) {
        return holders.get(controller.getUnid());
    }

    /**
     * A null holder leaves the controller unclaimed.
     */
    public void setHolder(final int controllerUnid, final String holderInstanceId) {
        if (holderInstanceId == null) {
            holders.remove(controllerUnid);
        } else {
            holders.put(controllerUnid, holderInstanceId);
        }
    }
}
