package z9.drivers.mercury;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.Session;

import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.mercury.om.MercuryScpEncryptionType;
import z9.drivers.sync.SyncStateTracker;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevMod;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.om.sync.SyncDestinationType;

/**
 * For internal management of a single Mercury SCP.
 */
@Obfuscate
@SuppressWarnings("WeakerAccess")
class ScpState {
    /**
     * The Unique ID of the Controller
     */
    final int unid;

    /**
     * Built once from the controller in the constructor.
     */
    final EvtDevRef evtDevRef;

    /**
     * Account of the Controller, null when it has none.
     */
    final @CheckForNull Integer accountUnid;

    /**
     * The SCP-ID of this controller.
     */
    final int scpId;

    /**
     * A string which gets prefixed to all logging from this ScpState
     */
    final String logPrefix;

    /**
     * The current download map of this SCP.
     */
    volatile DownloadMap dlMap;

    /**
     * The {@link OsdpFileTransferTracker} of this device, holding the {@link OsdpFileTransfer} in progress
     * (if any) for each reader on this controller.
     */
    final OsdpFileTransferTracker osdpFileTransfers = new OsdpFileTransferTracker();

    /**
     * Sync state tracker of this SCP, see {@link #openNewTracker(Session)}.
     */
    SyncStateTracker tracker;

    /**
     * Valid time zone indexes are 0 to 255. Indexes outside that range read as inactive, and
     * writes to them are ignored.
     */
    private static final int maxTZ = 256;

    /*
     * Which time zones are active in the panel.
     */
    private final boolean[] timeZonesActive = new boolean[maxTZ];

    /*
     * True once the SCP has been initialized.
     */
    boolean initialized = false;

    volatile long ipClientConnection = 0L;

    volatile boolean isCurrentlyIPClient = false;

    /*
     * The values the SCP was last initialized with, kept to notice when they change.
     */
    Integer initializedPort = null;
    String initializedAddress = null;
    MercuryScpEncryptionType initializedEncryptionType = null;
    EvtAccountRef evtAccountRef;
    Boolean initializedVerifyControllerCert = null;
    String initializedTimezone = null;
    Boolean initializedIgnoreDaylightSavings = null;
    boolean useDaylightSaving;
    int gmtOffsetSeconds;
    DevMod initializedDevMod = null;
    String initializedMacAddress = null;
    /**
     * Always replaced as a whole new array, never filled in place, so readers of this volatile
     * field never see a half-written address.
     */
    volatile byte[] macAddressMercuryForm = new byte[6];

    /**
     * Unids of the schedules whose time zones were already sent during the current download.
     */
    final Set<Integer> schedUnidsUpdatedThisDownload = new HashSet<>();

    volatile boolean isIPClientValidated = false;

    int[] lastDownstreamSerialChannelBaudSent = new int[5];

    /**
     * Whether the SCP is online.
     */
    volatile boolean online = false;

    volatile boolean initialIDReportReceived = false;
    int initializedDefaultLanguageIndex = 0;

    volatile int maxPinLength = 8;

    /**
     * Set when this station needs to be fully refreshed.
     */
    boolean resync = false;
    boolean resetRequested = false;
    volatile boolean resetExecuted = false;
    boolean fullDownloadInProgress = false;
    boolean newConnection = false;
    boolean newSioConnection = false;
    boolean getStatus = false;
    /**
     * Requests one settling of orphaned OSDP file transfers after connect; cleared when it runs.
     */
    boolean settleOrphanedOsdpFileTransfers = false;
    /**
     * Reapplies the PIN masking on the next connect.
     */
    boolean reapplyEffectiveMaskingOnReconnect = false;
    boolean setTime = false;
    boolean devsStale = true;
    boolean credsStale = true;
    final AtomicLong checkCredsPasses = new AtomicLong();
    final AtomicLong checkPrivsPasses = new AtomicLong();
    final AtomicLong updatePasses = new AtomicLong();
    boolean holCalsStale = true;
    boolean holidayTypesStale = true;
    boolean schedsStale = true;
    /**
     * Time zones of new schedules whose download was deferred.
     */
    final Set<Integer> deferredNewSchedTimezones = new HashSet<>();
    boolean privsStale = true;
    boolean credTemplatesStale = true;
    boolean dataLayoutsStale = true;
    boolean policiesStale = true;
    boolean supervisionsStale = true;

    /**
     * Set when the reader display configuration must be sent to the SCP.
     */
    boolean credReaderDisplayConfigStale = true;

    boolean serialChannelsStale = false;

    /**
     * serialChannelsStale is not touched here and keeps its current value.
     */
    void setAllStale() {
        devsStale = true;
        credsStale = true;
        holCalsStale = true;
        holidayTypesStale = true;
        schedsStale = true;
        privsStale = true;
        credTemplatesStale = true;
        dataLayoutsStale = true;
        policiesStale = true;
        supervisionsStale = true;
        credReaderDisplayConfigStale = true;
    }

    /**
     * Constructor for ScpState taking a Controller and the scpID of this controller
     *
     * @param controller Controller to build ScpState for
     * @param scpId      The scp ID
     */
    ScpState(final @NonNull Controller controller, final int scpId) {
        unid = controller.getUnid();
        evtDevRef = new EvtDevRef(controller);
        this.scpId = scpId;
        // This local hides the field evtAccountRef, which the constructor leaves unset.
        final EvtAccountRef evtAccountRef = controller.getAccount() == null ? null :
            new EvtAccountRef(controller.getAccount());
        // Null when the controller has no account.
        accountUnid = evtAccountRef == null ? null : evtAccountRef.getUnid();
        logPrefix = MercuryDriver.logPrefix(evtAccountRef) + MercuryDriver.scpLogPrefix(scpId);
    }

    /**
     * Synchronized together with setTzActiveInPanel, because both use timeZonesActive.
     */
    synchronized boolean isTzActiveInPanel(final int whichTz) {
        if (whichTz < 0 || whichTz >= maxTZ)
            return false;
        return timeZonesActive[whichTz];
    }

    synchronized void setTzActiveInPanel(final int whichTz, final boolean active) {
        if (whichTz < 0 || whichTz >= maxTZ)
            return;
        timeZonesActive[whichTz] = active;
    }

    /**
     * Method to help the conversion of a given Mercury form of a MAC Address into a human readable form
     *
     * @param mercMacAddress A byte[] which is a mercury form of a mac address Min Length 6
     * @return String "xx:xx:xx:xx:xx:xx" in lowercase hex, bytes taken in reverse order.
     */
    static String getMacAddressFromMercuryForm(final byte[] mercMacAddress) {
        // Bytes are printed last to first, so {0x01, 0x02, 0x03, 0x04, 0x05, 0x06} gives
        // "06:05:04:03:02:01". An array shorter than 6 bytes throws
        // ArrayIndexOutOfBoundsException.
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
            mercMacAddress[5], mercMacAddress[4], mercMacAddress[3],
            mercMacAddress[2], mercMacAddress[1], mercMacAddress[0]);
    }

    String getMacAddressFromMercuryForm() {
        return getMacAddressFromMercuryForm(macAddressMercuryForm);
    }

    /**
     * Reverse of getMacAddressFromMercuryForm. "00:11:22:33:44:55" becomes {0x55, 0x44, 0x33,
     * 0x22, 0x11, 0x00}. Only the length is checked, so the separator characters are never
     * examined. A non-hex pair throws NumberFormatException, and the stored address is then left
     * unchanged.
     */
    void setMacAddressMercuryForm(final String macAddress) throws UnconvertableDomainObjectException {
        if (macAddress == null) {
            throw new UnconvertableDomainObjectException("NULL mac address");
        } else if (macAddress.length() == 17) {
            final byte[] mercuryForm = new byte[6];
            mercuryForm[0] = (byte) Integer.parseInt(macAddress.substring(15, 17), 16);
            mercuryForm[1] = (byte) Integer.parseInt(macAddress.substring(12, 14), 16);
            mercuryForm[2] = (byte) Integer.parseInt(macAddress.substring(9, 11), 16);
            mercuryForm[3] = (byte) Integer.parseInt(macAddress.substring(6, 8), 16);
            mercuryForm[4] = (byte) Integer.parseInt(macAddress.substring(3, 5), 16);
            mercuryForm[5] = (byte) Integer.parseInt(macAddress.substring(0, 2), 16);
            // Assigned only after all six bytes are set.
            macAddressMercuryForm = mercuryForm;
        } else {
            throw new UnconvertableDomainObjectException(
                String.format("Expected mac address len=17 for %s: %d", macAddress, macAddress.length()));
        }
    }

    /**
     * Open a new SyncStateTracker for this SCP. Replaces
     * any pre-existing SyncStateTracker
     *
     * @param session {@link Session} to use for communicating with the database.
     */
    void openNewTracker(final Session session) {
        tracker = new SyncStateTracker(SyncDestinationType.DEV, String.valueOf(unid), accountUnid,
            SyncStateTracker.NO_DEV_PLATFORM_FILTER, logPrefix);
        tracker.open(session);
    }

    /**
     * -1 in both fields means no archive range is known.
     */
    private int lastReported = -1;
    private int latestArchived = -1;

    void setArchivedEvts(final int last_rprtd, final int last_loggd) {
        lastReported = last_rprtd;
        latestArchived = last_loggd;
    }

    /**
     * The archived range is (lastReported, latestArchived], and it wraps when lastReported is
     * larger. With lastReported=10 and latestArchived=20, serials 11 to 20 are archived. With
     * lastReported=20 and latestArchived=5, serials 5 and below or 21 and above are archived.
     */
    boolean isArchivedEvt(final int ser_num) {
        if (latestArchived == -1) return false;
        boolean isArchive = true;
        if (lastReported <= latestArchived) {
            if (ser_num > latestArchived || ser_num <= lastReported) isArchive = false;
        } else if (ser_num > latestArchived && ser_num <= lastReported) isArchive = false;
        // The first serial outside the range clears both bounds. Every later call then returns
        // false until setArchivedEvts is called again.
        if (!isArchive) {
            // To avoid comparing against an old ser
            latestArchived = -1;
            lastReported = -1;
        }
        return isArchive;
    }
}
