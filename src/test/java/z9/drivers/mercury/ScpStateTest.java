/*
 * Checks how ScpState converts and bounds values: a MAC string round-trips through a six-byte
 * array in reversed order, an archived-event range set from two serials answers membership and is
 * dropped by the first miss, and time-zone flags keep only indexes 0 to 255. Each test works
 * through several steps on one shared state, so later assertions depend on the calls made before
 * them.
 */
package z9.drivers.mercury;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import z9.drivers.UnconvertableDomainObjectException;
import z9.om.dev.types.Controller;

/**
 * ScpState's rules for MAC addresses, archived events and time zones.
 */
class ScpStateTest {
    /**
     * JUnit 5 builds a new test instance for each test method by default, so every test starts
     * from a fresh ScpState and no state carries over between tests.
     */
    private final ScpState state = new ScpState(new Controller(null), 3);

    @Test
    void macAddressToAndFromItsReversedForm() throws Exception {
        state.setMacAddressMercuryForm("00:11:22:33:44:aa");
        // The stored array reverses the octets of the text: the last octet, aa, becomes element 0
        // and the first, 00, becomes element 5.
        assertArrayEquals(new byte[] {(byte) 0xaa, 0x44, 0x33, 0x22, 0x11, 0x00}, state.macAddressMercuryForm);
        assertEquals("00:11:22:33:44:aa", state.getMacAddressFromMercuryForm());

        // A five-octet string and null are refused with the driver's conversion exception, while a
        // non-hex octet escapes as NumberFormatException; the final read shows that none of the
        // refused calls changed the stored address.
        assertThrows(UnconvertableDomainObjectException.class, () -> state.setMacAddressMercuryForm("00:11:22:33:44"));
        assertThrows(UnconvertableDomainObjectException.class, () -> state.setMacAddressMercuryForm(null));
        assertThrows(NumberFormatException.class, () -> state.setMacAddressMercuryForm("00:11:22:33:44:zz"));
        assertEquals("00:11:22:33:44:aa", state.getMacAddressFromMercuryForm());
    }

    @Test
    void archivedEventRangeWithAndWithoutWrapIsClearedByTheFirstSerialOutside() {
        // No serial counts as archived before a range is set.
        assertFalse(state.isArchivedEvt(5));
        state.setArchivedEvts(10, 20);
        assertTrue(state.isArchivedEvt(11));
        assertTrue(state.isArchivedEvt(20));
        // The lower bound is exclusive, so 10 falls outside and 11 through 20 fall inside; that
        // first miss clears the range, which is why 15 then reads false although it lies within
        // it.
        assertFalse(state.isArchivedEvt(10));
        assertFalse(state.isArchivedEvt(15));

        // A first bound above the second wraps the range around: 20 to 5 covers serials above 20
        // and serials up to 5, so both 5 and 21 match.
        state.setArchivedEvts(20, 5);
        assertTrue(state.isArchivedEvt(5));
        assertTrue(state.isArchivedEvt(21));
        // 6 lies outside the wrapped range, and that miss clears it, so 21, which matched a moment
        // earlier, now reads false.
        assertFalse(state.isArchivedEvt(6));
        assertFalse(state.isArchivedEvt(21));
    }

    @Test
    void timeZoneIndexesOutOfRangeReadInactiveAndIgnoreWrites() {
        // Index 255 is stored, while 256 and -1 are dropped on write without an exception and read
        // back as false.
        state.setTzActiveInPanel(255, true);
        state.setTzActiveInPanel(256, true);
        state.setTzActiveInPanel(-1, true);
        assertTrue(state.isTzActiveInPanel(255));
        assertFalse(state.isTzActiveInPanel(256));
        assertFalse(state.isTzActiveInPanel(-1));
    }
}
