package landanix.core.bnd.widget;

/**
 * Bean of data for Sync Widget.
 */
public class SyncWidgetData {

    /**
     * Unknown sync status.
     */
    public final static int STATUS_UNKNOWN = -1;

    /**
     * Sync completed, ready to synchronization also.
     */
    public final static int STATUS_COMPLETED = 1;

    /**
     * Sync in progress.
     */
    public final static int STATUS_INPROGRESS = 0;

    /**
     * Sync failed state.
     */
    public final static int STATUS_FAILED = 2;

    /**
     * Milliseconds of the last sync. A value of -1 or 0 is shown as a blank date.
     */
    private long            lastUpdate       = -1;

    /**
     * -1 until set; the provider only redraws ids greater than 0 from sync broadcasts.
     */
    private int             widgetId         = -1;

    /**
     * An empty or null extId makes the widget use the bundled icon.
     */
    private String          extId            = null;

    /**
     * A null or empty alias leaves the sync button without a click action.
     */
    private String          alias            = null;

    private String          localFolder      = null;

    private String          remoteFolder     = null;

    private String          resourceDir      = null;

    private int             lastStatus       = STATUS_UNKNOWN;

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the lastStatus
     */
    public int getLastStatus() {
        return lastStatus;
    }

    /**
     * @param lastStatus the lastStatus to set
     */
    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    /**
     * @return the lastUpdate
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * @param lastUpdate the lastUpdate to set
     */
    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * @return the widgetId
     */
    public int getWidgetId() {
        return widgetId;
    }

    /**
     * @param widgetId the widgetId to set
     */
    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * @return the extId
     */
    public String getExtId() {
        return extId;
    }

    /**
     * @param extId the extId to set
     */
    public void setExtId(String extId) {
        this.extId = extId;
    }

    /**
     * @return the localFolder
     */
    public String getLocalFolder() {
        return localFolder;
    }

    /**
     * @param localFolder the localFolder to set
     */
    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }

    /**
     * @return the remoteFolder
     */
    public String getRemoteFolder() {
        return remoteFolder;
    }

    /**
     * @param remoteFolder the remoteFolder to set
     */
    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    /**
     * @return the resourceDir
     */
    public String getResourceDir() {
        return resourceDir;
    }

    /**
     * @param resourceDir the resourceDir to set
     */
    public void setResourceDir(String resourceDir) {
        this.resourceDir = resourceDir;
    }
}
