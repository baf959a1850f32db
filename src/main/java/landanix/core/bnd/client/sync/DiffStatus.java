/*
 * Pairs a source TFile and a target TFile, either of which may be null, with a change code that
 * DiffReport.generate uses to decide which list each side is queued in.
 */
package landanix.core.bnd.client.sync;

import landanix.core.bnd.client.filechooser.TFile;

/**
 * Holder class to distinguish differences after diff operation
 */
public class DiffStatus {
	public static final int UNKNOWN = 0;
	public static final int ADD = 1;
	public static final int DELETE = 2;
	public static final int MODIFY = 3;	
	@SuppressWarnings("unused")
	public static final int RENAME = 4;
	
	/**
	 * Stays UNKNOWN until setStatus is called; generate ignores UNKNOWN entries.
	 */
	private int status = UNKNOWN;
	private TFile source = null;
	private TFile target = null;
	public DiffStatus(TFile source,TFile target){
		this.source = source;
		this.target = target;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	public TFile getSource() {
		return source;
	}
	public TFile getTarget() {
		return target;
	}
	
}
