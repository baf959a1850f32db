package landanix.core.bnd.client.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An extension for {@link IntentService} implementation that ensures
 * the device does not sleep when processing work
 */
public interface IWakefulService {
	/**
	 * Contract for a service that keeps the device awake while a work item runs, using a shared
	 * wake lock.
	 */
	public void acquireStaticLock(Context context, int level);
	public void releaseStaticLock(Context context);
	public PowerManager.WakeLock getLock(Context context, int level);
	public Service getService();
	/**
	 * Runs one work item, and the implementor must release the lock when it finishes.
	 */
	public void processWakefulWork(Intent intent);
	
	public void setServiceActivity(Class<?> serviceactivity);
	public Class<?> getServiceActivity();

	
}
