/*
 * Turns the DiffStatus entries of a diff into per-action lists of TFiles for one sync direction,
 * and keeps a SyncStatus per queued item. init stores the folder pair and item counts and calls
 * reset, which creates the empty lists and status map. generate resets again and routes each entry
 * by its status code, its side and the TFile type into those lists. Callers read the lists through
 * getters. rehydrate hands a Context to every queued TFile and to both folders.
 */
package landanix.core.bnd.client.sync;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.util.Conf;

/**
 * Class used to carry information obtained from LocalMirror or RemoteMirror files diff compare
 */
public class DiffReport implements Serializable{
	private static final long serialVersionUID = -537254879811102861L;
	public final static boolean STATUS_ENABLED = true;
	//local
	private List localFilesToDelete = null;	
	/**
	 * Each list holds TFile objects and starts null; reset replaces it with an empty ArrayList.
	 */
	private List localFoldersToDelete = null;	
	private List localFoldersToCreate = null;	
	//remote
	private List remoteFilesToDelete = null;
	private List remoteFoldersToDelete = null;
	//both
	private List localFilesToUpload = null;
	private List localFilesToUpdate = null;
	private List remoteFilesToUpdate = null;
	//local/remote
	private List remoteFoldersToCreate = null;
	private List remoteFilesToDownload = null;
	//file status
	private HashMap<Object,SyncStatus> status = null; 
	
	//params
	private TFile localFolder = null;
	private TFile remoteFolder = null;
	/**
	 * The two item counts are only set by init and returned by getters; generate neither reads nor
	 * changes them.
	 */
	private long remoteItems = 0;
	private long localItems = 0;
	private String name = null;
	private String lastFailure = null;
	
	/**
	 * Becomes true on the first reset, whether from init or generate, and nothing here sets it
	 * back to false.
	 */
	private boolean initialized = false;
	/**
	 * Only stored and returned; generate does not check it, so cancelling does not stop a running
	 * generate.
	 */
	private boolean cancelled = false;
	
	/**
	 * Call this before generate when folders may be added, because generate dereferences
	 * localFolder and remoteFolder for those entries.
	 */
	public void init(TFile localFolder,TFile remoteFolder,long localItems,long remoteItems){
		this.localFolder = localFolder;
		this.remoteFolder = remoteFolder;
		this.localItems = localItems;
		this.remoteItems = remoteItems;
		// Any lists and statuses from an earlier run are dropped here.
		reset();
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	/**
	 * cleans up arrays and propulate them given what user selected
	 */
	public void generate(List diffStatus,int syncType){		
		// Resetting first means calling generate again rebuilds the lists instead of adding to the
		// previous selection.
		reset();
		//file type 0 is a file, 1 is a folder
		if (diffStatus!=null && diffStatus.size()>0){
			Iterator it = diffStatus.iterator();
			// The local side is made to match the remote side. Source entries count only for
			// DELETE, and target entries only for ADD and MODIFY; UNKNOWN and RENAME codes are
			// skipped.
			if (syncType==Sync.MIRROR_LOCAL){
				while(it.hasNext()){
					DiffStatus ds = (DiffStatus)it.next();
					TFile source = ds.getSource();
					if (source!=null){
						if (ds.getStatus()==DiffStatus.DELETE){
							if (source.getType() == TFile.FILE){
								localFilesToDelete.add(source); 
								setStatus(source,new SyncStatus());
							}
							else if (source.getType() == TFile.FOLDER){
								localFoldersToDelete.add(source);
								setStatus(source,new SyncStatus());
							}
						}								
					}
					TFile target = ds.getTarget();
					if (target!=null){
						if (ds.getStatus()==DiffStatus.ADD){
							if (target.getType() == TFile.FILE){
								remoteFilesToDownload.add(target);
								setStatus(target,new SyncStatus());
							}
							else if (target.getType() == TFile.FOLDER){
								// getRelative uses only its two arguments; e.g. remote folder
								// /backup and target /backup/photos/summer give "photos/summer",
								// which becomes the alternate name of a clone of localFolder.
								RelativeFilenameComparator c = new RelativeFilenameComparator(localFolder,remoteFolder);
								String relative = c.getRelative(target.getAbsolutePath(), getRemoteFolder().getAbsolutePath());
								TFile localFolderTarget = localFolder.asClone();
								localFolderTarget.setAlternateName(Conf.normalizeRemotePath(relative));
								localFoldersToCreate.add(localFolderTarget);
								// The status key is the new clone, not the target, so the status
								// must be looked up with the object taken from
								// getLocalFoldersToCreate.
								setStatus(localFolderTarget,new SyncStatus());
							}							
						}
						// A modified remote file goes into both localFilesToUpdate and
						// remoteFilesToDownload, under a single status entry.
						if (ds.getStatus()==DiffStatus.MODIFY){
							if (target.getType() == TFile.FILE){
								//source is local
								//target is remote
								localFilesToUpdate.add(target);
								remoteFilesToDownload.add(target);
								setStatus(target,new SyncStatus());
							}
						}							
					}
				}			
			}
			else if (syncType==Sync.MIRROR_REMOTE){
				while(it.hasNext()){
					DiffStatus ds = (DiffStatus)it.next();
					TFile target = ds.getTarget();
					if (target!=null){
						if (ds.getStatus()==DiffStatus.DELETE){
							if (target.getType() == TFile.FILE){
								remoteFilesToDelete.add(target);
								setStatus(target,new SyncStatus());
							}
							else if (target.getType() == TFile.FOLDER){
								remoteFoldersToDelete.add(target);
								setStatus(target,new SyncStatus());
							}
						}								
					}
					TFile source = ds.getSource();
					if (source!=null){
						if (ds.getStatus()==DiffStatus.ADD){
							//Iterating source
							//Folders / Files exist in Local and need to create in Remote
							if (source.getType() == TFile.FILE){
								localFilesToUpload.add(source);
								setStatus(source,new SyncStatus());
							}
							else if (source.getType() == TFile.FOLDER){
								RelativeFilenameComparator c = new RelativeFilenameComparator(localFolder,remoteFolder);
								// Local paths are compared through toPATH, while the remote base
								// uses getAbsolutePath; e.g. local /sdcard/docs, source
								// /sdcard/docs/a/b and remote /home give "/home/a/b" before
								// normalizeRemotePath.
								String relative = c.getRelative(source.toPATH(), getLocalFolder().toPATH());
								String to = Conf.normalizeRemotePath(remoteFolder.getAbsolutePath()+"/"+relative); 
								// The new entry copies name, last-modified time, size and type
								// from the local source folder.
								TFile remoteFolderTarget = new LocalTFile(to, source.getName(), source.getLastModified(), source.getSize(), source.getType());
								remoteFoldersToCreate.add(remoteFolderTarget);
								setStatus(remoteFolderTarget,new SyncStatus());
							}							
						}
						// A modified local file is listed both in remoteFilesToUpdate and in
						// localFilesToUpload.
						if (ds.getStatus()==DiffStatus.MODIFY){
							if (source.getType() == TFile.FILE){
								//source is local
								//target is remote
								remoteFilesToUpdate.add(source);
								localFilesToUpload.add(source);
								setStatus(source,new SyncStatus());
							}
						}							
					}
				}							
			}
			else if (syncType==Sync.MIRROR_BOTH){
				while(it.hasNext()){
					DiffStatus ds = (DiffStatus)it.next();
					TFile source = ds.getSource();
					if (source!=null){
						if (ds.getStatus()==DiffStatus.DELETE){
							if (source.getType() == TFile.FILE){
								localFilesToDelete.add(source); 
								setStatus(source,new SyncStatus());
							}
							else if (source.getType() == TFile.FOLDER){
								localFoldersToDelete.add(source);
								setStatus(source,new SyncStatus());
							}
						}
						if (ds.getStatus()==DiffStatus.ADD){
							if (source.getType() == TFile.FILE){
								localFilesToUpload.add(source);
								setStatus(source,new SyncStatus());
							}
							else if (source.getType() == TFile.FOLDER){
								RelativeFilenameComparator c = new RelativeFilenameComparator(localFolder,remoteFolder);
								String relative = c.getRelative(source.toPATH(), getLocalFolder().toPATH());
								String to = Conf.normalizeRemotePath(remoteFolder.getAbsolutePath()+"/"+relative); 								
								TFile remoteFolderTarget = new LocalTFile(to, source.getName(), source.getLastModified(), source.getSize(), source.getType());
								remoteFoldersToCreate.add(remoteFolderTarget);
								setStatus(remoteFolderTarget,new SyncStatus());
							}							
						}							
					}
					// An entry with both a source and a target is handled twice, once for each
					// side, with the same status code.
					TFile target = ds.getTarget();
					if (target!=null){
						if (ds.getStatus()==DiffStatus.ADD){
							if (target.getType() == TFile.FILE){
								remoteFilesToDownload.add(target);
								setStatus(target,new SyncStatus());
							}
							else if (target.getType() == TFile.FOLDER){
								RelativeFilenameComparator c = new RelativeFilenameComparator(localFolder,remoteFolder);
								String relative = c.getRelative(target.getAbsolutePath(), getRemoteFolder().getAbsolutePath());
								TFile localFolderTarget = localFolder.asClone();
								localFolderTarget.setAlternateName(Conf.normalizeRemotePath(relative));
								localFoldersToCreate.add(localFolderTarget);
								setStatus(localFolderTarget,new SyncStatus());
							}							
						}
						if (ds.getStatus()==DiffStatus.DELETE){
							if (target.getType() == TFile.FILE){
								remoteFilesToDelete.add(target);
								setStatus(target,new SyncStatus());
							}
							else if (target.getType() == TFile.FOLDER){
								remoteFoldersToDelete.add(target);
								setStatus(target,new SyncStatus());
							}
						}							
					}
				}							
			}			
		}
	}
	/**
	 * Fresh objects replace the old ones, so lists a caller got earlier keep their old contents
	 * and no longer belong to this report.
	 */
	public void reset(){
		localFilesToDelete = new ArrayList();
		localFoldersToDelete = new ArrayList();
		localFoldersToCreate = new ArrayList();
		remoteFilesToDelete = new ArrayList();
		remoteFoldersToDelete = new ArrayList();
		remoteFoldersToCreate = new ArrayList();
		localFilesToUpload = new ArrayList();
		localFilesToUpdate = new ArrayList();
		remoteFilesToUpdate = new ArrayList();
		remoteFilesToDownload = new ArrayList();
		status = new HashMap();
		initialized = true;
	}
	public boolean isInitialized(){
		return initialized;
	}
	/**
	 * Returns null for a null file or for a file that was never queued; the lookup relies on the
	 * key's equals and hashCode.
	 */
	public SyncStatus getStatus(Object file){
		if (status!=null && file!=null){
			return status.get(file);
		}
		else
			return null;
	}
	/**
	 * Null arguments are ignored, and a second put for an equal key replaces the earlier
	 * SyncStatus.
	 */
	private void setStatus(Object file,SyncStatus stat){
		if (status!=null && file!=null && stat!=null){
			status.put(file, stat);				
		}
	}		
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLastFailure() {
		return lastFailure;
	}

	public void setLastFailure(String lastFailure) {
		this.lastFailure = lastFailure;
	}

	public TFile getLocalFolder() {
		return localFolder;
	}

	public TFile getRemoteFolder() {
		return remoteFolder;
	}

	public long getRemoteItems() {
		return remoteItems;
	}

	public long getLocalItems() {
		return localItems;
	}

	/**
	 * The getters return the live lists, so a caller that changes one changes the report.
	 */
	public List getLocalFilesToDelete() {
		return localFilesToDelete;
	}

	public List getLocalFoldersToDelete() {
		return localFoldersToDelete;
	}

	public List getLocalFoldersToCreate() {
		return localFoldersToCreate;
	}

	public List getRemoteFilesToDelete() {
		return remoteFilesToDelete;
	}

	public List getRemoteFoldersToDelete() {
		return remoteFoldersToDelete;
	}

	public List getRemoteFilesToDownload() {
		return remoteFilesToDownload;
	}

	public List getLocalFilesToUpload() {
		return localFilesToUpload;
	}

	public List getLocalFilesToUpdate() {
		return localFilesToUpdate;
	}

	public List getRemoteFilesToUpdate() {
		return remoteFilesToUpdate;
	}

	public List getRemoteFoldersToCreate() {
		return remoteFoldersToCreate;
	}
	
	/**
	 * after reconstruction, some transient members may not be set
	 */
	public void rehydrate(Context context){
		rehydrate(context,localFilesToDelete);
		rehydrate(context,localFoldersToDelete);
		rehydrate(context,localFoldersToCreate);
		rehydrate(context,remoteFilesToDelete);
		rehydrate(context,remoteFoldersToDelete);
		rehydrate(context,localFilesToUpload);
		rehydrate(context,localFilesToUpdate);
		rehydrate(context,remoteFilesToUpdate);
		rehydrate(context,remoteFoldersToCreate);
		rehydrate(context,remoteFilesToDownload);
		// The folders are null-checked because init may never have been called.
		if (remoteFolder!=null)
			remoteFolder.rehydrate(context);
		if (localFolder!=null)
			localFolder.rehydrate(context);		
	}
	
	/**
	 * Null or empty lists are skipped, and elements that are not TFile are left untouched.
	 */
	public void rehydrate(Context context,List list){
		if (list != null && list.size()>0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				Object oo = it.next();
				if (oo instanceof TFile)
					((TFile)oo).rehydrate(context);
			}
		}
	}

	private int getInt(String value){
		int i = -1;
		try{
			if (value!=null)
				i =  Integer.parseInt(value);
		}
		catch(NumberFormatException nfe){
			
		}
		return i;
	}	
}
