/*
 * Describes a directory sync job between a local and a remote TFile folder, each with its own
 * TFileSystem. The constants choose the direction and the comparison criteria. processMirrorStatus
 * produces the diff as a MirrorStatus, and each of the three process methods takes a DiffReport
 * for one direction.
 */
package landanix.core.bnd.client.sync;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;

/**
 * Interface to compare directories
 */
public interface Sync
{
	/**
	 * These are the values DiffReport.generate checks its syncType against; any other value leaves
	 * every report list empty.
	 */
	public final static int MIRROR_LOCAL = 1;
	public final static int MIRROR_REMOTE = 0;	
	public final static int MIRROR_BOTH = 2;
	public final static int CRITERIA_NAMESIZE=1;
	public final static int CRITERIA_NAMESIZEDATE=2;
	public final static int CRITERIA_NAMESIZEDATENEWEST=3;
	public String getName();//readonly
	public int getSyncType();//readonly
	public boolean isCancelled();//readonly
	public void setCancelled(boolean cancelled);
	public boolean isIncludeDirectories();//readonly
	public boolean isDeleteDiscrepancies();//readonly
	public TFile getLocalFolder();//readonly
	public TFile getRemoteFolder();//readonly
	public TFileSystem getRemoteFileSystem();//readonly
	public TFileSystem getLocalFileSystem();//readonly
	
	public void processLocalMirror(DiffReport result);
	public void processRemoteMirror(DiffReport result);
	public void processBothMirror(DiffReport result);
	public MirrorStatus processMirrorStatus() throws Exception;
}
