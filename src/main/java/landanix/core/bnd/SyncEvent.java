package landanix.core.bnd;

import java.util.HashMap;
import java.util.List;

import landanix.core.bnd.client.core.TransferController;
import landanix.core.bnd.client.sync.DiffReport;
import landanix.core.bnd.client.sync.Sync;

/**
 * Sync event passed to a {@link SyncListener} so the UI can respond to Sync events
 */
public class SyncEvent {

    //Constants
    public static int SYNC_UNKNOWN = -1;
    public static int SYNC_DESTROY = 0;
    public static int SYNC_STARTED = 1;
    public static int SYNC_REPORT = 2;

    public static int SYNC_MIRROR_STARTED = 3;
    public static int SYNC_MIRROR_COMPLETED = 4;
    public static int SYNC_UPLOAD_STARTED = 5;
    public static int SYNC_UPLOAD_COMPLETED = 6;
    public static int SYNC_DOWNLOAD_STARTED = 7;
    public static int SYNC_DOWNLOAD_COMPLETED = 8;
    public static int SYNC_SINGLE_COMPLETED = 9;
    public static int SYNC_ALL_COMPLETED = 10;
    public static int SYNC_TOAST = 11;


    /**
     * Each constructor fills only its own fields; everything else keeps these defaults, so getters
     * can return null or 0 depending on which constructor was used.
     */
    private int eventID = SYNC_UNKNOWN;
    private String msg = null;
    private int flag = 0;
    private Sync synchronizer = null;
    private DiffReport report = null;
    private List<DiffReport> reports = null;
    private HashMap<Object, Object> options = null;
    private ServiceController syncServiceController = null;

    private TransferController transferController = null;


    /**
     * <p>Constructor for SyncEvent.</p>
     *
     * @param eventID     a int.
     * @param msg         a {@link java.lang.String} object.
     * @param flag        a int.
     */
    public SyncEvent(int eventID, String msg, int flag) {
        this.eventID = eventID;
        this.msg = msg;
        this.flag = flag;
    }

    /**
     * Used for multi-report events; synchronizer, report and msg stay null.
     */
    public SyncEvent(int eventID, List<DiffReport> reports, ServiceController syncServiceController, HashMap<Object, Object> options) {
        super();
        this.eventID = eventID;
        this.reports = reports;
        this.syncServiceController = syncServiceController;
        this.options = options;
    }

    /**
     * Most complete single-report form, which the shorter overloads below chain into with null for
     * the arguments they omit.
     */
    public SyncEvent(int eventID, Sync synchronizer, DiffReport report, ServiceController syncServiceController, TransferController transferController, HashMap<Object, Object> options) {
        super();
        this.eventID = eventID;
        this.synchronizer = synchronizer;
        this.report = report;
        this.syncServiceController = syncServiceController;
        this.transferController = transferController;
        this.options = options;
        this.msg = null;
    }

    public SyncEvent(int eventID, Sync synchronizer, DiffReport report, ServiceController syncServiceController, TransferController transferController) {
        this(eventID, synchronizer, report, syncServiceController, transferController, null);
    }


    public SyncEvent(int eventID, Sync synchronizer, DiffReport report, ServiceController syncServiceController) {
        this(eventID, synchronizer, report, syncServiceController, null);
    }

    public SyncEvent(int eventID, Sync synchronizer, DiffReport report) {
        this(eventID, synchronizer, report, null);
    }

    public SyncEvent(int eventID, Sync synchronizer) {
        this(eventID, synchronizer, null);
    }

    /**
     * <p>Getter for the field <code>eventID</code>.</p>
     *
     * @return a int.
     */
    public int getEventID() {
        return eventID;
    }

    /**
     * <p>Getter for the field <code>msg</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * <p>Getter for the field <code>flag</code>.</p>
     *
     * @return a int.
     */
    public int getFlag() {
        return flag;
    }

    /**
     * <p>Getter for the field <code>options</code>.</p>
     *
     * @return a {@link java.util.HashMap} object.
     */
    public HashMap<Object, Object> getOptions() {
        return options;
    }

    /**
     * <p>Getter for the field <code>synchronizer</code>.</p>
     *
     * @return a {@link landanix.core.bnd.client.sync.Sync} object.
     */
    public Sync getSynchronizer() {
        return synchronizer;
    }

    /**
     * <p>Getter for the field <code>report</code>.</p>
     *
     * @return a {@link landanix.core.bnd.client.sync.DiffReport} object.
     */
    public DiffReport getReport() {
        return report;
    }

    /**
     * <p>Getter for the field <code>reports</code>.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<DiffReport> getReports() {
        return reports;
    }

    /**
     * <p>Getter for the field <code>syncServiceController</code>.</p>
     *
     * @return a {@link landanix.core.bnd.ServiceController} object.
     */
    public ServiceController getSyncServiceController() {
        return syncServiceController;
    }

    public TransferController getTransferController() {
        return transferController;
    }

}
