/*
 * Builds a list of differences between a local folder tree and a remote one, and applies folder
 * deletions and creations taken from a report; the sync settings are kept as plain properties.
 * processMirrorStatus lists both trees through loadFolder, or takes forced lists instead. It
 * rewraps local entries as LocalTFile, then matches every remote entry against the local list and
 * every local entry against the remote list. Unmatched or changed entries become DiffStatus
 * records, chosen by syncType, syncCriteria and the delete and update flags. The cancelled flag is
 * shared: processMirrorStatus clears it on entry, its loops and loadFolder stop once it turns
 * true, and setCancelled(true) also aborts the remote file system.
 */
package landanix.core.bnd.client.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * The constructor fixes both roots, both file systems and syncType; every other setting is read
 * while processMirrorStatus or a process*Mirror method runs, so it must be set before that call.
 */
public class SyncImpl implements Sync {
	private static final String TAG = SyncImpl.class.getName();
    /**
     * When true, unmatched entries can become DELETE candidates, and the process*Mirror methods
     * delete the files and folders listed in the report.
     */
    private boolean deleteDiscrepancies = false;
    /**
     * When true, loadFolder lists subfolders as entries and descends into them, and the
     * process*Mirror methods also handle the report's folder lists.
     */
    private boolean includeDirectories = false;
    private TFileSystem localFS = null;
    private TFileSystem remoteFS = null;
    private TFile localFolder = null;
    private TFile remoteFolder = null;
    private ExcludeFilter excludeLocal = null;
    private ExcludeFilter excludeRemote = null;
    /**
     * The constructor always replaces this default; processMirrorStatus handles 0, 1 and 2, and
     * any other value leaves diffStatus empty while matched entries are still marked
     * UNIFIED_SYNCED.
     */
    private int syncType = 1;
    /**
     * Only read for syncType 1 when sizes are equal: CRITERIA_NAMESIZEDATE and
     * CRITERIA_NAMESIZEDATENEWEST add a date check, and any other value treats same name and size
     * as synced.
     */
    private int syncCriteria = CRITERIA_NAMESIZEDATENEWEST;
    /**
     * Cleared at the start of processMirrorStatus, so a cancel set before that call does not stop
     * it; checked in every loop of both passes and in loadFolder.
     */
    private boolean cancelled = false;
    private String name = null;
    /**
     * When true, processMirrorStatus stores both listings in the MirrorStatus, the local one after
     * rewrapping.
     */
    private boolean keepFiles = false;
    /**
     * Only matters while includeDirectories is false: loadFolder then adds each folder entry
     * itself without listing its contents.
     */
    private boolean keepFolders = false;
    /**
     * When true, an exception from the connectivity check or the remote listing is logged, and the
     * comparison runs with an empty remote list instead of failing.
     */
    private boolean skipRemoteFailure = false;
    /**
     * Passed to Conf.isAppOnline for the connectivity check in processMirrorStatus.
     */
    private Context context = null;
    /**
     * When set, this list is used in place of listing localFolder, so excludeLocal and
     * includeDirectories are not applied to it.
     */
    private List<TFile> forcedLocalFiles = null;
    /**
     * When set, the list itself becomes remoteFiles, so pass 1 sets unified status directly on the
     * caller's TFile objects.
     */
    private List<TFile> forcedRemoteFiles = null;
    /**
     * When true, ADD entries are built but not added to diffStatus, so only MODIFY and DELETE
     * entries are reported; unified statuses are still set either way.
     */
    private boolean updateSyncedFilesOnly = false;

    public SyncImpl(TFileSystem localFS, TFile localFolder, TFileSystem remoteFS, TFile remoteFolder, int syncType) {
    	this.localFS = localFS;
    	this.remoteFS = remoteFS;
    	this.localFolder = localFolder;
    	this.remoteFolder = remoteFolder;
    	this.syncType = syncType;
        this.name = null;
    }

    public boolean isUpdateSyncedFilesOnly() {
        return updateSyncedFilesOnly;
    }

    public void setUpdateSyncedFilesOnly(boolean updateSyncedFilesOnly) {
        this.updateSyncedFilesOnly = updateSyncedFilesOnly;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isKeepFiles() {
        return keepFiles;
    }

    public void setKeepFiles(boolean keepFiles) {
        this.keepFiles = keepFiles;
    }

    public boolean isKeepFolders() {
        return keepFolders;
    }

    public void setKeepFolders(boolean keepFolders) {
        this.keepFolders = keepFolders;
    }

    public boolean isSkipRemoteFailure() {
        return skipRemoteFailure;
    }

    public void setSkipRemoteFailure(boolean skipRemoteFailure) {
        this.skipRemoteFailure = skipRemoteFailure;
    }

    public List<TFile> getForcedLocalFiles() {
        return this.forcedLocalFiles;
    }

    public void setForcedLocalFiles(List<TFile> files) {
        this.forcedLocalFiles = files;
    }

    public List<TFile> getForcedRemoteFiles() {
        return this.forcedRemoteFiles;
    }

    public void setForcedRemoteFiles(List<TFile> files) {
        this.forcedRemoteFiles = files;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		// Only a cancel request aborts; setCancelled(false) leaves the remote file system as it
		// is.
		if(remoteFS != null && cancelled) remoteFS.abort();
	}	

    @Override
    public boolean isDeleteDiscrepancies() {
        return deleteDiscrepancies;
    }

    public void setDeleteDiscrepancies(boolean deleteDiscrepancies) {
        this.deleteDiscrepancies = deleteDiscrepancies;
    }

	@Override
    public boolean isIncludeDirectories() {
        return includeDirectories;
    }

    public void setIncludeDirectories(boolean includeDirectories) {
        this.includeDirectories = includeDirectories;
    }

    public int getSyncCriteria() {
        return syncCriteria;
    }

    public void setSyncCriteria(int syncCriteria) {
        this.syncCriteria = syncCriteria;
    }

    public ExcludeFilter getExcludeLocal() {
        return excludeLocal;
    }

    public void setExcludeLocal(ExcludeFilter excludeLocal) {
        this.excludeLocal = excludeLocal;
    }

    public ExcludeFilter getExcludeRemote() {
        return excludeRemote;
    }

    public void setExcludeRemote(ExcludeFilter excludeRemote) {
        this.excludeRemote = excludeRemote;
    }

	@Override
	public TFile getLocalFolder() {
		return localFolder;
	}

	@Override
	public TFile getRemoteFolder() {
		return remoteFolder;
	}

	@Override
	public int getSyncType() {
		return syncType;
	}
    
	@Override
	public TFileSystem getLocalFileSystem() {
		return localFS;
	}

	@Override
	public TFileSystem getRemoteFileSystem() {
		return remoteFS;
	}

	@Override
	public MirrorStatus processMirrorStatus() throws Exception {
        LogHelper.d(TAG, "processMirrorStatus started");
		// Reset so an earlier cancel does not end this run at once; if the flag turns true later,
		// m is returned with whatever diffs were added so far.
		cancelled = false;
		MirrorStatus m = new MirrorStatus();
		
		List<DiffStatus> diffStatus = m.getDiffStatus();
		
		// Both roots must have type TFile.FOLDER or type 3; otherwise nothing is listed, and m is
		// returned without any diffs or item counts being set.
		if((remoteFolder.getType() == TFile.FOLDER || remoteFolder.getType() == 3) && (localFolder.getType() == TFile.FOLDER || localFolder.getType() == 3)) {
            LogHelper.d(TAG, "processMirrorStatus load remote folder");
            List<TFile> remoteFiles = new ArrayList<TFile>();
            boolean remoteSkipped = false;
            try {
                // The connectivity check sits inside the try, so skipRemoteFailure also covers
                // being offline. In that case remoteFiles stays empty, every local entry is
                // unmatched in pass 2, and no local entry becomes a remove candidate.
                if (!Conf.isAppOnline(Conf.getS3Conf(remoteFS), context)) throw new Exception("Data connection not available");
                // A forced list bypasses the listing and excludeRemote, but the connectivity check
                // above still runs first.
                if (forcedRemoteFiles != null) {
                    remoteFiles = forcedRemoteFiles;
                } else {
                    loadFolder(remoteFS, remoteFolder, remoteFiles, includeDirectories, excludeRemote);
                }
            } catch (Exception e) {
                if (skipRemoteFailure) {
                    remoteSkipped = true;
                    LogHelper.e(TAG, "Skipping: " + e.getMessage());
                } else {
                    throw e;
                }
            }
            // After a skipped failure remoteFiles is still the empty list created above, so this
            // count is 0.
            m.setRemoteItems(remoteFiles.size());
            if (keepFiles) m.setRemoteFiles(remoteFiles);

            LogHelper.d(TAG, "processMirrorStatus load local folder");
            List<TFile> localFilesTmp = new ArrayList<TFile>();
            if (forcedLocalFiles != null) {
                localFilesTmp = forcedLocalFiles;
            } else {
                loadFolder(localFS, localFolder, localFilesTmp, includeDirectories, excludeLocal);
            }
            m.setLocalItems(localFilesTmp.size());
            List<TFile> localFiles = new ArrayList<TFile>();
            // Every local entry becomes a LocalTFile: a LocalTFile that has a DocumentFile is kept
            // as is, and any other entry is rebuilt from its path, name, modification time, size
            // and type.
            for (TFile f: localFilesTmp) {
                TFile item = null;
                if (f instanceof LocalTFile) {
                    if (((LocalTFile)f).getDocumentFile() == null) {
                        item = new LocalTFile(f.getAbsolutePath(), f.getName(), f.getLastModified(), f.getSize(), f.getType());
                    } else {
                        item = f;
                    }
                } else {
                    item = new LocalTFile(f.getAbsolutePath(), f.getName(), f.getLastModified(), f.getSize(), f.getType());
                }
                localFiles.add(item);
            }
            if (keepFiles) m.setLocalFiles(localFiles);
            // The local root goes through the same rewrap as the entries, so the comparator gets a
            // LocalTFile root.
            TFile localRootFile = null;
            if (localFolder instanceof LocalTFile) {
                if (((LocalTFile)localFolder).getDocumentFile() == null) {
                    localRootFile = new LocalTFile(localFolder.getAbsolutePath(), localFolder.getName(), localFolder.getLastModified(), localFolder.getSize(), localFolder.getType());
                } else {
                    localRootFile = localFolder;
                }
            } else {
                localRootFile = new LocalTFile(localFolder.getAbsolutePath(), localFolder.getName(), localFolder.getLastModified(), localFolder.getSize(), localFolder.getType());
            }
            // Matching in both passes rests only on compare(local, remote) returning 0.
            RelativeFilenameComparator rfc = new RelativeFilenameComparator(localRootFile, remoteFolder);
			
			//first pass: remote files against local files
			if(cancelled) return m;
            LogHelper.d(TAG, "processMirrorStatus Pass #1, Remote files: "+remoteFiles.size()+", Local files: "+localFiles.size());
            long tt = System.currentTimeMillis();
            // Each remote entry scans the local list up to its first match, so the cost grows with
            // the product of the sizes: 2000 remote and 3000 local entries can take up to
            // 6,000,000 compares. If two local entries match, only the first in list order is
            // used.
            for(TFile remoteFile: remoteFiles) {
				if(cancelled) return m;
                TFile foundLocalFile = null;
				for(TFile localFile: localFiles) {
					if(cancelled) return m;
                    if (rfc.compare(localFile, remoteFile) == 0) {
                        foundLocalFile = localFile;
						// Set on any match; the switch below may lower it to UNIFIED_NOT_SYNCED,
						// and pass 2 copies the final value onto the local entry, so pass 1 must
						// finish first.
						remoteFile.setUnifiedStatus(TFile.UNIFIED_SYNCED);
						break;
					}
				}
				
				switch(syncType) {
				case 1:
					if(foundLocalFile != null) {
                        // Only file-to-file matches are compared; a matched folder, or a file
                        // matched to a folder, keeps UNIFIED_SYNCED and adds no entry.
                        if (remoteFile.getType() == TFile.FILE && foundLocalFile.getType() == TFile.FILE) {
						    // A size difference alone is a MODIFY, whatever the dates.
						    if(remoteFile.getSize() != foundLocalFile.getSize()) {
							    remoteFile.setUnifiedStatus(TFile.UNIFIED_NOT_SYNCED);
							    DiffStatus d = new DiffStatus(foundLocalFile, remoteFile);
							    d.setStatus(DiffStatus.MODIFY);
							    diffStatus.add(d);
						    } else {
                                if (syncCriteria == CRITERIA_NAMESIZEDATE) {
                                    // Either side being newer by more than 60000 ms counts: remote
                                    // 200000 and local 100000 differ by 100000, giving a MODIFY;
                                    // remote 100000 and local 130000 differ by 30000, giving no
                                    // entry.
                                    if(Math.abs(remoteFile.getLastModified() - foundLocalFile.getLastModified()) > 60000) {
                                        remoteFile.setUnifiedStatus(TFile.UNIFIED_NOT_SYNCED);
                                        DiffStatus d = new DiffStatus(foundLocalFile, remoteFile);
                                        d.setStatus(DiffStatus.MODIFY);
                                        diffStatus.add(d);
                                    }
                                } else if (syncCriteria == CRITERIA_NAMESIZEDATENEWEST) {
                                    // Only a remote side newer by more than 60000 ms counts:
                                    // remote 200000 and local 100000 give 100000, a MODIFY, while
                                    // remote 100000 and local 200000 give -100000 and no entry.
                                    if((remoteFile.getLastModified() - foundLocalFile.getLastModified()) > 60000) {
                                        remoteFile.setUnifiedStatus(TFile.UNIFIED_NOT_SYNCED);
                                        DiffStatus d = new DiffStatus(foundLocalFile, remoteFile);
                                        d.setStatus(DiffStatus.MODIFY);
                                        diffStatus.add(d);
                                    }
                                }
						    }
                        }
					} else {
						// For syncType 1 an unmatched remote entry is an ADD; it is still marked
						// UNIFIED_MISSING_LOCAL when updateSyncedFilesOnly keeps the entry out.
						remoteFile.setUnifiedStatus(TFile.UNIFIED_MISSING_LOCAL);
						DiffStatus d = new DiffStatus(null, remoteFile);
						d.setStatus(DiffStatus.ADD);
						if (!isUpdateSyncedFilesOnly()) diffStatus.add(d);
					}
					break;
				case 0:
					if(foundLocalFile != null) {
                        // For syncType 0 only sizes are compared; dates and syncCriteria are
                        // ignored.
                        if (remoteFile.getType() == TFile.FILE && foundLocalFile.getType() == TFile.FILE) {
						    if(remoteFile.getSize() != foundLocalFile.getSize()) {
							    remoteFile.setUnifiedStatus(TFile.UNIFIED_NOT_SYNCED);
							    DiffStatus d = new DiffStatus(foundLocalFile, remoteFile);
							    d.setStatus(DiffStatus.MODIFY);
							    diffStatus.add(d);
						    }
                        }
					} else {
						// For syncType 0 an unmatched remote entry is a DELETE candidate, listed
						// only with deleteDiscrepancies; a skipped remote listing is empty, so
						// this branch is never reached then.
						remoteFile.setUnifiedStatus(TFile.UNIFIED_MISSING_LOCAL);
						if(deleteDiscrepancies) {
							DiffStatus d = new DiffStatus(null, remoteFile);
							d.setStatus(DiffStatus.DELETE); //remove candidate
							diffStatus.add(d);
						}
					}
					break;
				case 2:
					// syncType 2 reports only entries missing on one side; matched entries never
					// produce a MODIFY, even when their sizes differ.
					if(foundLocalFile == null) {
						remoteFile.setUnifiedStatus(TFile.UNIFIED_MISSING_LOCAL);
						DiffStatus d = new DiffStatus(null, remoteFile);
						d.setStatus(DiffStatus.ADD);
						if (!isUpdateSyncedFilesOnly()) diffStatus.add(d);
					}
					break;				
				}
			}

            LogHelper.d(TAG, "processMirrorStatus Pass #1 completed in: " + (System.currentTimeMillis() - tt) + " ms");
            //second pass: local files against remote files
            if(cancelled) return m;
            LogHelper.d(TAG, "processMirrorStatus Pass #2, Local files: "+localFiles.size()+", Remote files: "+remoteFiles.size());
            tt = System.currentTimeMillis();
            for (TFile localFile: localFiles) {
                if(cancelled) return m;
                TFile foundRemoteFile = null;
                for (TFile remoteFile: remoteFiles) {
                    if(cancelled) return m;
                    if (rfc.compare(localFile, remoteFile) == 0) {
                        foundRemoteFile = remoteFile;
                        // The matched local entry takes the remote entry's final status from pass
                        // 1, which is UNIFIED_SYNCED or UNIFIED_NOT_SYNCED.
                        localFile.setUnifiedStatus(foundRemoteFile.getUnifiedStatus());
                        break;
                    }
                }

                switch(syncType) {
                case 1:
                    if (foundRemoteFile == null) {
                        // An unmatched local entry is marked 1. For syncType 1 it is listed only
                        // as a remove candidate and only when deleteDiscrepancies is set and the
                        // remote listing was not skipped.
                        localFile.setUnifiedStatus(TFile.UNIFIED_MISSING_REMOTE);
                        if(deleteDiscrepancies && !remoteSkipped) {
                            DiffStatus d = new DiffStatus(localFile, null);
                            d.setStatus(DiffStatus.DELETE); //remove candidate
                            diffStatus.add(d);
                        }
                    }
                    break;
                case 0:
                    // For syncType 0 and 2 alike, an unmatched local entry is an ADD, kept out of
                    // diffStatus when updateSyncedFilesOnly is set.
                    if (foundRemoteFile == null) {
                        localFile.setUnifiedStatus(TFile.UNIFIED_MISSING_REMOTE);
                        DiffStatus d = new DiffStatus(localFile, null);
                        d.setStatus(DiffStatus.ADD);
                        if (!isUpdateSyncedFilesOnly()) diffStatus.add(d);
                    }
                    break;
                case 2:
                    if (foundRemoteFile == null) {
                        localFile.setUnifiedStatus(TFile.UNIFIED_MISSING_REMOTE);
                        DiffStatus d = new DiffStatus(localFile, null);
                        d.setStatus(DiffStatus.ADD);
                        if (!isUpdateSyncedFilesOnly()) diffStatus.add(d);
                    }
                    break;
                }
            }
            LogHelper.d(TAG, "processMirrorStatus Pass #2 completed in: "+(System.currentTimeMillis() - tt)+" ms");
        }
        LogHelper.d(TAG, "processMirrorStatus completed");
		return m;
	}

	@Override
	public void processLocalMirror(DiffReport diffReport) {
		// Deletions run only with deleteDiscrepancies and come before folder creation: files first
		// with the flag false, then, with includeDirectories, folders with the flag true.
		if (isDeleteDiscrepancies()) {
			List<TFile> localFilesToDelete = diffReport.getLocalFilesToDelete();
            for(TFile localFileToDelete: localFilesToDelete) {
            	localFS.delete(localFileToDelete, false, TFile.DELETE_REGULAR);
            }
            
            if(isIncludeDirectories()) {
            	List<TFile> localFoldersToDelete = diffReport.getLocalFoldersToDelete();
	            for(TFile localFolder: localFoldersToDelete) {
	            	localFS.delete(localFolder, true, TFile.DELETE_REGULAR);
	            }
            }
        }

        // Folder creation needs only includeDirectories, so it also runs when deleteDiscrepancies
        // is off.
        if(isIncludeDirectories()) {
        	List<TFile> localFoldersToCreate = diffReport.getLocalFoldersToCreate();
            for(TFile localFolderToCreate: localFoldersToCreate) {
            	localFS.mkDir(localFolderToCreate);
            }
        }
	}

	@Override
	public void processRemoteMirror(DiffReport diffReport) {
		// Same order and conditions as processLocalMirror, applied through remoteFS.
		if (isDeleteDiscrepancies()) {
			List<TFile> remoteFilesToDelete = diffReport.getRemoteFilesToDelete();
            for(TFile remoteFileToDelete: remoteFilesToDelete) {
            	remoteFS.delete(remoteFileToDelete, false, TFile.DELETE_REGULAR);
            }

            if(isIncludeDirectories()) {
            	List<TFile> remoteFoldersToDelete = diffReport.getRemoteFoldersToDelete();
	            // The option is put before and removed after each single folder delete, so it
	            // covers only that call.
	            for(TFile remoteFolder: remoteFoldersToDelete) {
	                remoteFS.getOptions().put("changedir.notification", "disabled"); //no change notifications while the folder is deleted
	            	remoteFS.delete(remoteFolder, true, TFile.DELETE_REGULAR);
	                remoteFS.getOptions().remove("changedir.notification");
	            }
            }
        }

        if(isIncludeDirectories()) {
        	List<TFile> remoteFoldersToCreate = diffReport.getRemoteFoldersToCreate();
            for(TFile remoteFolderToCreate: remoteFoldersToCreate) {
            	remoteFS.mkDir(remoteFolderToCreate);
            }
        }
	}

	@Override
	public void processBothMirror(DiffReport diffReport) {
		// Only creates folders, remote first and then local; nothing is deleted here whatever
		// deleteDiscrepancies says, and nothing runs without includeDirectories.
		if(isIncludeDirectories()) {
        	List<TFile> remoteFoldersToCreate = diffReport.getRemoteFoldersToCreate();
            for(TFile remoteFolderToCreate: remoteFoldersToCreate) {
            	remoteFS.mkDir(remoteFolderToCreate);
            }
            
        	List<TFile> localFoldersToCreate = diffReport.getLocalFoldersToCreate();
            for(TFile localFolderToCreate: localFoldersToCreate) {
            	localFS.mkDir(localFolderToCreate);
            }
        }
	}
	
    /**
     * Obtem uma lista com os arquivos que compoem a pasta raiz especificada
     *
     * @param fsi objeto do sistema de arquivos
     * @param rootFolder    pasta raiz
     * @param harvestedFiles list receiving the collected files
     * @param includeDirectoriesTmp whether to add subfolders and descend into them
     * @param excludeFilter filter for skipped entries, may be null
     * @throws Exception
     */
	private void loadFolder(TFileSystem fsi, TFile rootFolder, List<TFile> harvestedFiles, boolean includeDirectoriesTmp, ExcludeFilter excludeFilter) throws Exception {
        // An excluded root is dropped together with everything below it; the filter is checked
        // again on each entry.
        if (excludeFilter != null && !excludeFilter.accept(rootFolder)) return;
        List<TFile> files = fsi.listTFiles(rootFolder);

        // A null or empty listing adds nothing.
        if (files != null && files.size() > 0) {
            for (TFile tfile : files) {
            	// Cancelling breaks this level's loop; each caller's loop checks the same flag on
            	// its next entry and stops too.
            	if(cancelled) break;
                if(tfile == null) continue;

                if (excludeFilter != null && !excludeFilter.accept(tfile)) continue;

                if (tfile.getType() == TFile.FOLDER) {
                    // A folder is added before its contents, so a parent always comes before its
                    // children in harvestedFiles.
                    if (includeDirectoriesTmp) {
                        harvestedFiles.add(tfile);
                        loadFolder(fsi, tfile, harvestedFiles, includeDirectoriesTmp, excludeFilter);
                    }
                    // With keepFolders and no descent, the folder entry is listed on its own; with
                    // neither flag, folders are skipped and only files are collected.
                    if (keepFolders && !includeDirectoriesTmp) harvestedFiles.add(tfile);
                } else {
                    harvestedFiles.add(tfile);
                }
            }
        }
    }
}
