package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Interface for file system operations.
 */

public interface TFileSystem extends Serializable
{
	public static String OPTION_TOPFOLDER      = "OPTION_TOPFOLDER";

	/**
	 * Operation indices passed to isSupported; MKDIR uses 0.
	 */
	public static int RENAME_OPERATION     		= 1;
	public static int RENAMEDIR_OPERATION  		= 2;
	public static int COPY_OPERATION      		= 3;
	public static int COPYDIR_OPERATION       	= 4;
	public static int DELETE_OPERATION         	= 5;
	public static int RMDIR_OPERATION          	= 6;
	public static int CHMOD_OPERATION          	= 7;
	public static int CHMODDIR_OPERATION       	= 8;
	public static int MKDIR_OPERATION          	= 0;
	public static int OPEN_OPERATION          	= 9;
	public static int CUSTOM_OPERATION         	= 10;
	public static int EXT_OPERATION            	= 11;
	public static int SEND_OPERATION           	= 12;
	public static int SEARCH_OPERATION         	= 13;
	public static int COMPRESS_OPERATION       	= 14;
	public static int SHARE_OPERATION       	= 15;
	public static int UNSHARE_OPERATION       	= 16;
	public static int EXCLUDESYNC_OPERATION     = 17;
	public static int DELETE_LOCAL_OPERATION    = 18;
	public static int VIEW_REMOTE_OPERATION		= 19;

	/**
	 * Mode strings passed to getOutputStream.
	 */
	public static String READ_WRITE			= "rw";
	public static String WRITE_ERASE		= "w";
	public static String WRITE_APPEND		= "wa";
	
	// exclude folders metadata files from the TFile listing
	public static final String CUSTOMFOLDERLAYOUT    = ".layout.txt";
	// exclude folders icons files from the TFile listing (regular expression)
	public static final String CUSTOMFOLDERICONS	 = "^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$";
	public static final String CUSTOMNOTEXT		     = "notext";
	// exclude system files from the TFile search and counters
	public static final String SYSTEMFILES           = "thumbs.db,desktop.ini";
	// exclude forbidden extensions from the TFile search
	public static final String FORBIDDENEXTENSIONS   = "*.exe,*.inf,*.vbs,*.wsf,*.bat,*.cmd,*.reg,*.ocx,*.dll,*.tlb,*.tmp";
	// exclude forbidden folder names from the TFile search
	public static final String FORBIDDENFOLDERS      = "System Volume Information";
	// exclude ignored folders icons / files from the TFile listing
	public static final String IGNOREFILES           = "thumbs.db,desktop.ini,System Volume Information";

	/*
	 * set the Context to be used
	 * @param context the Context
	 */
	public void setContext(Context context);
	
	/*
	 * set the Handler to be used from within new threads
	 * @param handler the Handler
	 */
	public void setHandler(Handler handler);
	
	/**
	 * @return the default start directory
	 */
	public TFile getDefaultDirectory();
	
	/**
	 * @return the home directory
	 */
	public TFile getHomeDirectory();
	
	/**
	 * Get a TFile list with the available root points 
	 * @return List<TFile> with the root elements 
	 */
	public List<TFile> listRoots();

	/**
	 * Get a TFile list of items in the root folder
	 * @param root the root element of the filesystem 
	 * @return List<TFile> the sorted list with the folder items 
	 */
	public List<TFile> listTFiles(TFile root) throws Exception;

	/**
	 * Get a TFile list of items in the root folder
	 * @param root the root element of the filesystem 
	 * @return List<TFile> the list with the folder items 
	 */
	public List<TFile> listFiles(TFile root);

	/**
	 * Create an empty file in the given directory
	 * @param dir the directory
	 * @param filename the file name
	 * @return the TFile which represents the created file
	 */
	public TFile createEmptyFile(TFile dir, String filename) throws FileNotFoundException;
	
	/**
	 * Find with the specified name in given local or remote file system
	 * @param file the folder to seek in
	 * @param name the file name
	 * @return TFile if the file was found 
	 */
	public TFile findFile(TFile file, String name);
	
	/**
	 * Create a new directory
	 * @param item the directory to create
	 * @return boolean if the command was successful 
	 */
	public boolean mkDir(TFile item);

	/**
	 * Remove a given element
	 * @param item the element to delete
	 * @param recursive if folders should be deleted recursively
	 * @param deletionType the type of deletion
	 * @return boolean if the command was successful 
	 */
	public boolean delete(TFile item, boolean recursive, int deletionType);

	/**
	 * Copy the source to the destination
	 * @param source the item to be copied 
	 * @param destination the destination where the item has to be copied 
	 * @return boolean if the command was successful 
	 */
	public boolean copy(TFile source, TFile destination);

	/**
	 * Change the attributes of a file
	 * @param item the item the change the attributes for 
	 * @param mode the mode of the attributes which has to be change 
	 * @return boolean if the command was successful 
	 */
	public boolean chmod(TFile item, Object mode);
	
	/**
	 * Change the name of a given item
	 * @param item the item to change the name for
	 * @param name the renamed item 
	 * @return boolean if the command was successful 
	 */
	public boolean rename(TFile item, TFile name);

	/**
	 * Extract the elements of a given element
	 * @param item the item which has to be extracted 
	 * @return the extraction result
	 */
	public Object ext(TFile item);
	
	/**
	 * Unique custom operation implementation
	 * @param item the item to perform a custom operation for 
	 * @param newName the new name of the item 
	 * @return the custom operation item result
	 */
	public Object custom(TFile item, String newName);
	
	/**
	 * Unique share operation implementation
	 * @param items the items to share the properties for
	 * @return the share properties implementation
	 */
	public Object share(List<TFile> items, Object properties);
	
	/**
	 * Unique unshare operation implementation
	 * @param items the items to unshare the properties for
	 * @return the unshare properties implementation
	 */
	public Object unshare(List<TFile> items, Object properties);
	
	/**
	 * Unique exclude sync operation implementation
	 * @param items the items to toggle the sync exclusion for 
	 * @return the exclude sync operation result
	 */
	public Object toggleExcludeSync(List<TFile> items);
	
	/**
	 * Returns the system icon for the given item
	 * @param tfile the TFile to check for icons
	 * @return the icon as resource id
	 */
	public int getSystemIcon(TFile tfile);
	
	/**
	 * Returns the custom icon bitmap
	 * @param tfile the TFile to check for icons
	 * @return the icon bitmap
	 */
	public Bitmap getCustomIcon(TFile tfile);
	
	/**
	 * Returns a known extension type
	 * @param tfile the TFile to check the extension for
	 * @return the extension type
	 */
	public String getSystemTypeDescription(TFile tfile);
	
	/**
	 * Get Label for the given item
	 * @param tfile the TFile to check the label for
	 * @return the label for this item
	 */
	public String getSystemDisplayName(TFile tfile);
	
	/**
	 * Abort the current operation
	 */
	public boolean abort();
	
	/**
	 * Cancel the current search
	 */
	public void cancelSearch();
	
	/**
	 * Disconnect the file system
	 * @return boolean if the command was successful
	 */
	public boolean disconnect();
	
	/**
	 * Check if the operation is supported 
	 * @param index the operation index to check for
	 * return true if the operation is supported
	 */
	public boolean isSupported(int index);
	
	/**
	 * Search for files in a given folder
	 * @param folder the folder to search in
	 * @param name the name to search for
	 * @param text the text to search for
	 * @param whole if the text is matching the whole word
	 * @param exts the extension to search for
	 * @return List<TFile> the list with the found files 
	 */
	public List<TFile> searchFiles(TFile folder, String name, String text, boolean whole, String exts, List searchTypes, String options);
	
	/**
	 * Get the mime types
	 * @return the CustomFileNameMap with the mime types
	 */
	public CustomFileNameMap getMimeTypes();
	
	/**
	 * Get InputStream out of the file
	 * @param file the TFile object
	 * @return the InputStream linked with the TFile 
	 */
	public InputStream getInputStream(TFile file) throws FileNotFoundException;

	/**
	 * Get OutputStream out of the file
	 * @param file the TFile object
	 * @param mode the mode (inc. update type like read, read-write, write, etc)
	 * @return the OutputStream linked with the TFile 
	 */
	public OutputStream getOutputStream(TFile file, String mode) throws FileNotFoundException;

	/**
	 * Returns default TFile instance for absolute path
	 * @param absolutePath the absolute path which points to the item
	 * @return the TFile instance which points to the file
	 */
	public TFile convertAbsolutePathToTFile(String absolutePath);
	
	/**
	 * Returns default TFile instances for absolute path list
	 * @param absolutePathList the absolute paths which point to the items
	 * @return the list of TFile instances which points to the file
	 */
	public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> absolutePathList);
	
	/**
	 * Converts a TFile list to an Absolute Path String list
	 * @param selection the list of files
	 * @return the absolute path position list
	 */
	public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> selection);
	
	/**
	 * Filter the top directory
	 * @param topfolder the current top folder
	 * @return the filtered top folder
	 */
	public String filterTopDirectory(TFile topfolder);
	
	/**
	 * Get the current up directory
	 * @param tfile the item
	 * @return TFile the directory of this item
	 */
	public TFile getUpDirectory(TFile tfile);
	
	/**
	 * Check if the item is the top directory
	 * @param tfile the item
	 * @return true if the item is the top directory
	 */	
	public boolean isTopDirectory(TFile tfile);
	
	/**
	 * Get the current (virtual) parent directory
	 * @param item the item
	 * @return the parent folder
	 */
	public TFile getParent(TFile item);
	
	/**
	 * Get the options
	 * @return the option map
	 */
	public Map<String, String> getOptions();

	/**
	 * Add FileSystemListener to the list
	 * @param listener the listener to add
	 */
	public void addListener(TFileSystemListener listener);
	
	/**
	 * Remove FileSystemListener from the list
	 * @param listener the listener to remove
	 */
	public void removeListener(TFileSystemListener listener);
	
}
