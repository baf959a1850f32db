package landanix.core.bnd.client.sync;

import java.util.ArrayList;
import java.util.List;

import landanix.core.bnd.client.filechooser.TFile;

/**
 * Data transfer object used to carry mirror status from two different mirror locations
 *
 */
public class MirrorStatus
{

	//carries comparison information from a diff process
	//this list can be used any number of times after a diff has been completed
    private List diffStatus = null;
    private long remoteItems = 0;
    private long localItems = 0;
    /**
     * The file lists stay null until set, unlike diffStatus which starts as an empty list.
     */
    private List<TFile> remoteFiles = null;
    private List<TFile> localFiles = null;
    
    public MirrorStatus(){
    	diffStatus = new ArrayList<DiffStatus>();
    }
	public List getDiffStatus() {
		return diffStatus;
	}
	public long getRemoteItems() {
		return remoteItems;
	}
	public void setRemoteItems(long remoteItems) {
		this.remoteItems = remoteItems;
	}
	public long getLocalItems() {
		return localItems;
	}
	public void setLocalItems(long localItems) {
		this.localItems = localItems;
	}
	public List<TFile> getRemoteFiles() {
		return remoteFiles;
	}
	public void setRemoteFiles(List<TFile> remoteFiles) {
		this.remoteFiles = remoteFiles;
	}
	public List<TFile> getLocalFiles() {
		return localFiles;
	}
	public void setLocalFiles(List<TFile> localFiles) {
		this.localFiles = localFiles;
	}
    
}
