package z9.om.dev.state;

/**
 * Stand-in for the platform's device aspects: the ones that carry an OSDP file transfer.
 */
public enum DevAspect {
    SOFTWARE_UPDATE,
    DEVICE_FILE_TRANSFER
}
