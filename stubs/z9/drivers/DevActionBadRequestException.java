package z9.drivers;

/**
 * Stand-in for the platform's exception: a device action is refused, the message goes to the caller.
 */
public class DevActionBadRequestException extends Exception {
    public DevActionBadRequestException(final String message) {
        super(message);
    }
}
