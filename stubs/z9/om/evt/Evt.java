package z9.om.evt;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * Stand-in for the platform's saved event.
 */
@Entity
public class Evt {
    @Id
    @GeneratedValue
    private long id;

    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;

    private int devUnid;

    private String data;

    protected Evt() {
    }

    public Evt(final EvtCode evtCode, final int devUnid, final String data) {
        this.evtCode = evtCode;
        this.devUnid = devUnid;
        this.data = data;
    }

    public EvtCode getEvtCode() {
        return evtCode;
    }

    public int getDevUnid() {
        return devUnid;
    }

    public String getData() {
        return data;
    }
}
