/*
 * Watchdog that restarts failed transfers. It registers as a TransferListener so transfer
 * callbacks set or clear its cancelled and failed flags. run, meant for its own thread, polls the
 * controller each interval and calls begin() when the status is COMPLETED_STATUS after an
 * uncancelled failure.
 */
package landanix.core.bnd.client.core;

import java.util.List;

import landanix.core.bnd.client.util.LogHelper;

/**
 * Monitor
 */
public class Monitor implements TransferListener, Runnable
{
	private static final String TAG = Monitor.class.getName();
	private boolean cancelled = false;
	private boolean failed = false;
	private boolean abort = false;
	private TransferController controller = null;
	private long time = 15000;

	/**
	 * Monitor
	 * 
	 * @param controller TransferController
	 * @param time int
	 */
	public Monitor(TransferController controller, int time)
	{
		// Seconds become milliseconds, e.g. 30 gives a 30000 ms poll interval.
		this.time = time * 1000;
		this.controller = controller;
		controller.addTransferListener(this);
	}

	/**
	 * transferCancelled
	 *
	 */
	public void transferCancelled()
	{
		this.cancelled = true;
	}

	/**
	 * transferDone
	 *
	 * @param destfile List
	 */
	public void transferDone(List destfile)
	{
		cancelled = false;
		failed = false;
	}
	
	/**
	 * transferFailed
	 * 
	 * @param exc ClientException
	 */
	public void transferFailed(ClientException exc)
	{
		failed = true;
	}

	/**
	 * transferTriggered
	 * 
	 * 
	 * 
	 * @param files List
	 * @param opmode int
	 * @param totalbytes long
	 */


	public void transferTriggered(List files, int opmode, long totalbytes)
	{
		cancelled = false;
		failed = false;
	}

	/**
	 * run
	 */
	public void run()
	{
		LogHelper.i(TAG, "Monitor running (" + (time / 1000) + "s)");
		while(abort != true)
		{
			// A cancelled transfer is never restarted, even if it also failed.
			if(controller.getStatus() == TransferController.COMPLETED_STATUS)
				if(cancelled != true)
					if(failed)
					{
						LogHelper.i(TAG, "Failure detected, restarting");
						controller.begin();
					}

			try
			{
				// The interrupt is swallowed, so only setAbort stops the loop, after the current
				// sleep ends.
				Thread.currentThread().sleep(time);
			} catch(InterruptedException e)
			{
			}

		}
	}

	/**
	 * setAbort
	 * 
	 * @param abort boolean
	 */
	public void setAbort(boolean abort)
	{
		this.abort = abort;
	}


	public void dataRead(long pos)
	{
	}

	public void transferCompleted(Object source, byte[] response)
	{
	}

	public void transferStarted(Object source, long totalbytes)
	{
	}
}
