/*
 * Base IntentService that runs subclass work and then drops the wake lock. onHandleIntent calls
 * processWakefulWork on the service's worker thread, logs any Throwable, and releases the static
 * lock in finally. All lock calls go to one WakefulServiceDelegate shared by every instance of
 * this class.
 */
package landanix.core.bnd.client.core;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import landanix.core.bnd.client.util.LogHelper;

/**
 * An extension for {@link IntentService} implementation that ensures
 * the device does not sleep when processing work
 */
public abstract class WakefulIntentService extends IntentService implements IWakefulService
{
	private static final String TAG = WakefulIntentService.class.getName();
	/**
	 * Static, so the lock state it holds is shared across service instances.
	 */
	private static WakefulServiceDelegate delegate = new WakefulServiceDelegate();

	public WakefulIntentService(String name)
	{
		super(name);
	}

	public void acquireStaticLock(Context context, int level)
	{
		delegate.acquireStaticLock(context, level);
	}
	public void releaseStaticLock(Context context)
	{
		delegate.releaseStaticLock(context);
	}

	public synchronized PowerManager.WakeLock getLock(Context context, int level)
	{
		return delegate.getLock(context, level);
	}

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        LogHelper.i(TAG, "Service onHandleIntent started (" + this + ") (" + Thread.currentThread() + ") (" + intent + ")");
        try 
        {
            processWakefulWork(intent);
        } 
        catch (Throwable th) 
        {
        	// Throwable is caught so a failing job doesn't escape the worker; it is only logged
        	// and the next queued intent still runs.
        	LogHelper.e(TAG,"Service cannot perform onHandleIntent", th);
        } 
        finally 
        {
            // Runs on success and failure alike; passing this works because a Service is a
            // Context.
            releaseStaticLock(this);
            LogHelper.i(TAG, "Service onHandleIntent completed (" + this + ") (" + Thread.currentThread() + ") ");
            
        }
    }
    
    public Service getService()
    {
    	return this;
    }
    
    public abstract void processWakefulWork(Intent intent);
}
