package z9.db;

import z9.om.dev.types.CredReader;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;

/**
 * Stand-in for the platform's builder of events to save.
 */
public class EvtBuilder {
    private final EvtCode evtCode;
    private int devUnid;
    private String data;

    public EvtBuilder(final EvtCode evtCode) {
        this.evtCode = evtCode;
    }

    public EvtBuilder dev(final CredReader credReader) {
        devUnid = credReader.getUnid();
        return this;
    }

    public EvtBuilder data(final String data) {
        this.data = data;
        return this;
    }

    Evt build() {
        return new Evt(evtCode, devUnid, data);
    }
}
