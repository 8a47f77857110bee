package z9.om.evt;

/**
 * Stand-in for the platform's event codes: the failures of the OSDP file transfer aspects.
 */
public enum EvtCode {
    SOFTWARE_UPDATE_FAILED,
    DEVICE_FILE_TRANSFER_FAILED
}
