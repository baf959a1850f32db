/*
 * Holds three values that a service thread and the UI thread read and write without locks: the
 * interaction mode, the answer status and the intent of the bound screen. Status starts pending
 * (-1), so a waiting service keeps polling until the screen sets 0 or 1. Each field is read and
 * written on its own, so a change to mode and status together is not seen as one step.
 */
package landanix.core.bnd;

import android.content.Intent;

/**
 * Shared state between a running service (transfer or sync) and the screen that follows it.
 *
 * Mode: 2 no interactive screen, the service never waits; 1 a screen is bound; 0 the service waits
 * after each transfer for the screen's answer. Status is that answer: -1 pending, 0 declined,
 * 1 proceed (S3TransferServiceDelegate.waitForAction polls it every second). The intent is the one
 * the bound screen started the service with.
 *
 * The service thread reads what the UI thread writes, so the fields are volatile.
 */
public class ServiceController {

	private volatile int mode;
	private volatile int status = -1;
	private volatile Intent intent = null;

	public ServiceController(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}
