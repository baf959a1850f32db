/*
 * Base JobIntentService that runs subclass work and then drops the wake lock. onHandleWork calls
 * processWakefulWork on the background thread JobIntentService uses, logs any Throwable, and
 * releases the static lock in finally. All lock calls go to one WakefulServiceDelegate shared by
 * every instance of this class.
 */
package landanix.core.bnd.client.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import landanix.core.bnd.client.util.LogHelper;

/**
 * An extension for {@link JobIntentService} implementation that ensures
 * the device does not sleep when processing work
 */
public abstract class WakefulIntentServiceBackground extends JobIntentService
 implements IWakefulService
{
	private static final String TAG = WakefulIntentServiceBackground.class.getName();
	/**
	 * This delegate is static and separate from the one held by WakefulIntentService.
	 */
	private static WakefulServiceDelegate delegate = new WakefulServiceDelegate();

	public WakefulIntentServiceBackground()
	{

	}

	/**
	 * The name is ignored, so both constructors behave the same.
	 */
	public WakefulIntentServiceBackground(String name)
	{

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
    protected void onHandleWork(Intent intent) 
    {
        LogHelper.i(TAG, "Service onHandleIntent started (" + this + ") (" + Thread.currentThread() + ") (" + intent + ")");
        try 
        {
            processWakefulWork(intent);
        } 
        catch (Throwable th) 
        {
        	// Throwable is caught so a failing job doesn't escape onHandleWork; it is only logged.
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
