package landanix.core.bnd.client.filechooser;

import java.util.Iterator;
import java.util.List;

import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Statistics for selected filechooser folder.<br>
 * Use countFiles(folder) to get statistics for a folder and consider filter by getFileItems(), getFolderItems() or getSize().
 */
public class TFileStats {
	
	public static final String TAG = "landanix.core.bnd.client.filechooser.TFileStats";
	
	private long items = 0;
	private long fileItems = 0;
	private long folderItems = 0;
	private long size  = 0;
	private long maxsize  = 0;
	private TFile folder = null;
	private TFileSystem fs = null;
	
	/**
	 * Stats for file system
	 * @param fs the TFileSystem
	 */
	public TFileStats(TFileSystem fs)
	{
		super();
		this.fs = fs;
	}

	/**
	 * @return the items */
	public long getItems() {return items;}
	
	/**
	 * @return the file items */
	public long getFileItems() {return fileItems;}
	
	/**
	 * @return the folder items */
	public long getFolderItems() {return folderItems;}

	/**
	 * @return the size */
	public long getSize() {return size;}
	
	/**
	 * @return the maxsize */
	public long getMaxSize() {return maxsize;}

	/**
	 * @return the folder */
	public TFile getFolder() {return folder;}
	
	/**
	 * Reset all counters
	 */
	public void reset()
	{
		items = 0;
		fileItems = 0;
		folderItems = 0;
		size = 0;
		maxsize = 0;
	}
	
	/**
	 * @param folder the folder to calculate the statistics for
	 */
	public void countFiles(TFile folder)
	{
		reset();
		this.folder = folder;
		// For S3, folder simulation is switched off for a single flat listing and always restored
		// in finally, even when listing throws.
		if (fs instanceof S3RemoteTFileSystem){
			((S3RemoteTFileSystem)fs).setSimulateFolders(false);
			try {
				List<TFile> files = fs.listTFiles(folder);
				Iterator<TFile> iter = files.iterator();
				while(iter.hasNext()){
					TFile file = iter.next();
					items++;
					if (file.getType() == TFile.FOLDER) {
						folderItems++;
					}else{
						fileItems++;
					}
					long nsize = file.getSize();
					size += nsize;
					// Using >= means a zero-size list still yields a maxsize of 0.
					if (nsize >= maxsize){maxsize = nsize;}
				}
			}catch(Exception x){
				LogHelper.e(TAG, x.getMessage(), x);
			}finally{
				((S3RemoteTFileSystem)fs).setSimulateFolders(true);
			}
		}else{
			countFilesRecursively(folder);
		}
		// folder must be non-null here, since its path is logged after counting.
		LogHelper.d(TAG, "Folder size: " + getSize() + " bytes, " + getFileItems() + " files, " + getFolderItems() + " folders in " + folder.getAbsolutePath());
	}
	
	/**
	 * @param list the TFile list to calculate total size
	 */
	public void countFiles(List<TFile> list) {
		reset();
		if (list != null) {
			Iterator<TFile> iter = list.iterator();
			while(iter.hasNext()){
				TFile file = iter.next();
				// Folders in the list count themselves and everything below them; files count
				// once.
				if (file.getType() == TFile.FOLDER) {
					countFilesRecursively(file);
				}else{
					items++;
					fileItems++;
					long nsize = file.getSize();
					size += nsize;
					if (nsize >= maxsize){maxsize = nsize;}
				}
			}
			LogHelper.d(TAG, "Size: " + getSize() + " bytes, " + getFileItems() + " files, " + getFolderItems() + " folders for " + list.size() + " items");
		}
	}
	
	/**
	 * @param folder the item to count, folders are counted recursively
	 */
	private void countFilesRecursively(TFile folder) {
		if (folder.getType() == TFile.FOLDER){
			// Folders add to both items and folderItems; only files add to size.
			items++;
			folderItems++;
			List<TFile> files = fs.listFiles(folder);
			if (files != null && files.size() > 0) {
				Iterator<TFile> iter = files.iterator();
				while(iter.hasNext()){
					TFile file = iter.next();
					if(file.getType() == TFile.FOLDER){
						countFilesRecursively(file);
					}else{
						items++;
						fileItems++;
						size += file.getSize();
						if (file.getSize() >= maxsize){maxsize = file.getSize();}
					}
				}
			}
		}else{
			items++;
			fileItems++;
			size += folder.getSize();
			if (folder.getSize() >= maxsize){maxsize = folder.getSize();}
		}
	}

}
