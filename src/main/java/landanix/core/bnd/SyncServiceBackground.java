package landanix.core.bnd;

import android.content.Context;
import android.content.Intent;

import landanix.core.bnd.client.core.WakefulIntentServiceBackground;

/**
 * Background variant of SyncService that runs the same delegate through job-based work enqueueing.
 */
public class SyncServiceBackground extends WakefulIntentServiceBackground {

    private static final String TAG = SyncServiceBackground.class.getName();
    /**
     * Job id shared by every enqueueWork call for this service; it has to stay fixed and must not
     * clash with other job ids.
     */
    static int SERVICE_JOB_ID = 50;

    private SyncServiceDelegate delegate = null;


    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SyncServiceBackground.class, SERVICE_JOB_ID, work);

    }

    /**
     * <p>Constructor for SyncServiceBackground.</p>
     */
    public SyncServiceBackground() {
        super(TAG);
        delegate = new SyncServiceDelegate(this);
    }

    /**
     * {@inheritDoc}
     *
     * @see landanix.core.bnd.client.core.WakefulIntentServiceBackground#onCreate()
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
     * @see landanix.core.bnd.client.core.WakefulIntentServiceBackground#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        //Called by the system every time a client explicitly starts the service by calling startService(Intent),
        // providing the arguments it supplied and a unique integer token representing the start request.
        // Do not call this method directly.
        delegate.onStartCommand(intent, flags, startId);
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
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
     * <p>Getter for the field <code>serviceActivity</code>.</p>
     *
     * @return a {@link java.lang.Class} object.
     */
    @Override
    public Class<?> getServiceActivity() {
        // Unlike SyncService, there is no fallback here, so this can return null.
        return(delegate.getServiceActivity());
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


}
