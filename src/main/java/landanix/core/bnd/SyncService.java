package landanix.core.bnd;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

import landanix.core.bnd.client.core.WakefulIntentService;
import landanix.core.bnd.client.sync.DiffReport;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Thin shell around SyncServiceDelegate; the lifecycle, listener and work calls are forwarded to
 * the shared delegate.
 */
public class SyncService extends WakefulIntentService {

    /**
     * Constant <code>SYNCFORCED="syncforced"</code>
     */
    public static final String SYNCFORCED = "syncforced";
    /**
     * Constant <code>SYNCSCHEDULE="syncschedule"</code>
     */
    public static final String SYNCSCHEDULE = "syncschedule";
    /**
     * Constant <code>SYNCALL="syncall"</code>
     */
    public static final String SYNCALL = "syncall";
    /**
     * Constant <code>SYNCNOTIFICATIONREPORT="syncnotificationreport"</code>
     */
    public static final String SYNCNOTIFICATIONREPORT = "syncnotificationreport";

    /**
     * Default time offset in ms of the next synchronization process.
     */
    public static final int SYNC_DEFAULT_TIME_OFFSET = 0;


    private static final String TAG = SyncService.class.getName();
    /**
     * Action names are prefixed with the class name, so they stay unique to this service.
     */
    public static final String SYNCACTION_STARTED = SyncService.class.getName() + ".action.SYNC_STARTED";
    public static final String SYNCACTION_STOPPED = SyncService.class.getName() + ".action.SYNC_STOPPED";
    public static final String SYNCACTION_FAILED = SyncService.class.getName() + ".action.SYNC_FAILED";
    public static final String SYNCACTION_CONFIGURATION = SyncService.class.getName() + ".action.SYNC_CONFIGURATION";

    private SyncServiceDelegate delegate = null;
    /**
     * Returned to bound clients so they can reach this service instance directly through
     * getService().
     */
    private IBinder binder = new SyncServiceBinder();


    /**
     * <p>Constructor for SyncService.</p>
     */
    public SyncService() {
        super(TAG);
        // The delegate is created in the constructor, so it exists before onCreate forwards to it.
        delegate = new SyncServiceDelegate(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.d(TAG, "onBind");
        return binder;
    }

    /**
     * {@inheritDoc}
     *
     * @see landanix.core.bnd.client.core.WakefulIntentService#onCreate()
     */
    @Override
    public void onCreate() {
        //Called by the system when the service is first created. Do not call this method directly.
        super.onCreate();
        delegate.onCreate();
    }

    /**
     * {@inheritDoc}
     *
     * @see landanix.core.bnd.client.core.WakefulIntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        //Called by the system every time a client explicitly starts the service by calling startService(Intent),
        // providing the arguments it supplied and a unique integer token representing the start request.
        // Do not call this method directly.
        delegate.onStartCommand(intent, flags, startId);
        // The delegate sees each start request before the base class handles it.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The delegate is shut down before the base service, while the service is still in a
        // usable state.
        delegate.onDestroy();
        super.onDestroy();
    }


    /**
     * <p>addListener.</p>
     *
     * @param listener a {@link landanix.core.bnd.SyncListener} object.
     */
    public void addListener(SyncListener listener) {
        delegate.addListener(listener);
    }

    /**
     * <p>removeListener.</p>
     *
     * @param listener a {@link landanix.core.bnd.SyncListener} object.
     */
    public void removeListener(SyncListener listener) {
        delegate.removeListener(listener);
    }

    /**
     * Here is where the magic takes place
     * <p>
     * <p>Intent service implementation</p></p>
     *
     * @param intent a {@link android.content.Intent} object.
     */
    @Override
    public void processWakefulWork(final Intent intent) {
        delegate.processWakefulWork(intent);
    }

    /**
     * Getter for the field <code>serviceController</code>.
     *
     * @return a {@link landanix.core.bnd.ServiceController} object.
     */
    public ServiceController getServiceController() {
        return delegate.getServiceController();
    }

    /**
     * <p>serializeReports.</p>
     *
     * @param reportsIntent a {@link android.content.Intent} object.
     * @param reports       a {@link java.util.List} object.
     * @param serialize     a boolean.
     */
    public static synchronized void serializeReports(Intent reportsIntent, List<DiffReport> reports, boolean serialize) {
        SyncServiceDelegate.serializeReports(reportsIntent, reports, serialize);
    }


    /**
     * <p>Getter for the field <code>serviceActivity</code>.</p>
     *
     * @return a {@link java.lang.Class} object.
     */
    @Override
    public Class<?> getServiceActivity() {
        Class<?> activityClass = delegate.getServiceActivity();
        if(activityClass != null)return activityClass;
        // Falls back to S3TransferActivity when the delegate has no activity set.
        return(S3TransferActivity.class);//default when the delegate has none
    }

    /**
     * <p>Setter for the field <code>serviceActivity</code>.</p>
     *
     * @param serviceActivity a {@link java.lang.Class} object.
     */
    @Override
    public void setServiceActivity(Class<?> serviceActivity) {
        delegate.setServiceActivity(serviceActivity);
    }

    /**
     * <p>SyncServiceBinder class.</p>
     *
     */
    public class SyncServiceBinder extends Binder {

        public SyncService getService() {
            return SyncService.this;
        }
    }

}
