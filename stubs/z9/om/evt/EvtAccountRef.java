package z9.om.evt;

import z9.om.account.Account;

/**
 * Stand-in for the platform's reference from an event to its account.
 */
public class EvtAccountRef {
    private final int unid;

    public EvtAccountRef(final Account account) {
        unid = account.getUnid();
    }

    public int getUnid() {
        return unid;
    }
}
