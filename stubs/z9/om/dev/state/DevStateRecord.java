package z9.om.dev.state;

import java.util.EnumMap;
import java.util.Map;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.MapKeyEnumerated;
import jakarta.persistence.EnumType;

/**
 * Stand-in for the platform's stored aspect states of one device, keyed by the device's unid.
 */
@Entity
public class DevStateRecord {
    @Id
    private int devUnid;

    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyEnumerated(EnumType.STRING)
    private Map<DevAspect, DevAspectState> aspectStates = new EnumMap<>(DevAspect.class);

    protected DevStateRecord() {
    }

    public DevStateRecord(final int devUnid) {
        this.devUnid = devUnid;
    }

    public int getDevUnid() {
        return devUnid;
    }

    public Map<DevAspect, DevAspectState> getAspectStates() {
        return aspectStates;
    }
}
