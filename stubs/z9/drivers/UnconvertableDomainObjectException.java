package z9.drivers;

/**
 * Stand-in for the platform's exception: a domain value cannot be converted for the device.
 */
public class UnconvertableDomainObjectException extends Exception {
    public UnconvertableDomainObjectException(final String message) {
        super(message);
    }
}
