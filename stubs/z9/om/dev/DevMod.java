package z9.om.dev;

/**
 * Stand-in for the platform's device model; the driver only keeps it as a field type.
 */
public class DevMod {
}
