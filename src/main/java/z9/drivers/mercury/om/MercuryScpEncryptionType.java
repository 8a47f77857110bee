package z9.drivers.mercury.om;

/**
 * How the connection to an SCP is encrypted; ScpState keeps the one it was last initialized with.
 */
public enum MercuryScpEncryptionType {
}
