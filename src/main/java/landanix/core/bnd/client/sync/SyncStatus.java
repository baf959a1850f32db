/*
 * Stores one outcome code as a mutable int that starts at -1 and changes only through setStatus,
 * which accepts any int without checking it.
 */
package landanix.core.bnd.client.sync;

import java.io.Serializable;

/**
 * Outcome of one item of a sync report: 0 done, 1 cancelled, 2 failed. An item not reached yet
 * holds -1. It travels with its DiffReport inside an Intent, hence Serializable.
 */
public class SyncStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private int status = -1;

	public SyncStatus() {
		super();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
