/*
 * Presents device storage to a file chooser through the TFileSystem interface, covering plain
 * java.io paths, Storage Access Framework trees wrapped in DocumentFile, and MediaStore content
 * URIs that report isExternalForm. Nearly every operation branches three ways: content resolver
 * for external-form entries, the DocumentFile API when a LocalTFile carries one, and java.io
 * otherwise, where Conf.isWriteProtected diverts writes to the API19 helpers. Listing, searching,
 * mkdir and delete report to registered listeners, and listing also consults an optional S3Conf to
 * tag entries, pick folder icons and layout decorators, and drop entries it disallows. Copy is
 * built from getUniqueFile and copyStream, and recursive delete from listFiles, so the three
 * storage kinds flow through the same paths. A Context must be set before any call that reads
 * resources or uses the content resolver.
 */
package landanix.core.bnd.client.filechooser.local;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import landanix.core.bnd.R;
import landanix.core.bnd.client.filechooser.CustomFileNameMap;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileSystemEvent;
import landanix.core.bnd.client.filechooser.TFileSystemListener;
import landanix.core.bnd.client.filechooser.TFileViewDecorator;
import landanix.core.bnd.client.filechooser.local.saf.DocumentFile;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.bnd.client.util.API19;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Serializable, but context and handler are transient, so after deserialization setContext must be
 * called again before anything touches resources or the content resolver.
 */
public class LocalTFileSystem implements TFileSystem, Serializable {

	private static final String TAG = LocalTFileSystem.class.getName();
	/**
	 * Options key read in two places: when its value is "true", copyFile appends a preferred
	 * extension to extension-less external-form sources; when it is "false", convertUriToTFile
	 * prefers the display name over the title.
	 */
	private static String CPEXTENSION = "cpextension";
	private String CUSTOM = "custom";
	private String EXT = "ext"; 

	private transient Context context;
	private transient Handler handler;

	/**
	 * Backing map of getOptions; besides CPEXTENSION the only key read here is "OPTION_TOPFOLDER",
	 * used by isTopDirectory and filterTopDirectory.
	 */
	private HashMap<String, String> parameters;

	/**
	 * Kept free of duplicates by addListener and notified in insertion order.
	 */
	private List<TFileSystemListener> listeners;
	
	/**
	 * Seeded from Conf.MIMETYPES in the constructor and used to map names to content types,
	 * content types to icons and content types back to extensions.
	 */
	private CustomFileNameMap mimeTypes;

	/**
	 * Cleared at the start of every searchFiles and set by cancelSearch; searchFolder checks it
	 * before each entry, so a cancel stops the remaining entries at every recursion level.
	 */
	private boolean searchCancelled;

	/**
	 * Optional; every use casts it to AndroidS3Conf, so any other S3Conf subtype set here fails
	 * with a ClassCastException on the first listing.
	 */
	private S3Conf s3Conf;

	/**
	 * A new instance has empty options, no listeners, no context and no S3Conf; only the MIME map
	 * is ready for use.
	 */
	public LocalTFileSystem() {
		super();

		this.context = null;
		this.handler = null;

		this.parameters = null;
		
		this.listeners = null;

		this.mimeTypes = null;
		
		this.searchCancelled = false;

		this.s3Conf = null;
		
		this.parameters = new HashMap<String, String>();
		
		this.listeners = new ArrayList<TFileSystemListener>();
		
		this.mimeTypes = new CustomFileNameMap();
		this.mimeTypes.updateMap(Conf.MIMETYPES);
	}

	/**
	 * Needed before getUpDirectory, listRoots, external-form listing, stream access on content
	 * URIs, and any write-protected path, all of which read this context without a null check.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}
	
	public void setS3Conf(S3Conf s3Conf) {
		this.s3Conf = s3Conf;
	}
	
	public S3Conf getS3Conf() {
		return this.s3Conf;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Membership is tested with equals, so adding the same listener twice leaves one registration.
	 */
	public void addListener(TFileSystemListener listener) {
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	public void removeListener(TFileSystemListener listener) {
		if (this.listeners.contains(listener))
			this.listeners.remove(listener);
	}

	/**
	 * The completed flag picks commandPerformed over commandStarted. The list is walked with an
	 * ArrayList iterator, so a listener must not add or remove listeners from inside a callback or
	 * the iterator throws ConcurrentModificationException.
	 */
	private void notifyListener(TFileSystemEvent event, boolean completed) {
		Iterator<TFileSystemListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			TFileSystemListener listener = it.next();
			if (completed)
				listener.commandPerformed(event);
			else
				listener.commandStarted(event);
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers set "OPTION_TOPFOLDER" and CPEXTENSION
	 * by writing into it directly.
	 */
	public Map<String, String> getOptions() {
		return this.parameters;
	}

	public CustomFileNameMap getMimeTypes() {
		return this.mimeTypes;
	}

	/**
	 * Wraps the JVM user.home property; returns null when the property is missing or empty.
	 */
	public TFile getUserDirectory() {
		
		TFile aTFile = null;
		
		String userHomeDirectory = System.getProperty("user.home");
		if ((userHomeDirectory != null) && (userHomeDirectory.length() > 0)) {
			File userHomeDirectoryAsFile = new File(userHomeDirectory);
			aTFile = new LocalTFile(userHomeDirectoryAsFile);
		}
		
		return aTFile;
	}
	
	/**
	 * The file must be non-null; the bitmap is whatever listing attached, such as a folder's
	 * custom icon.
	 */
	public Bitmap getCustomIcon(TFile aFile) {
		return aFile.getIconBitmap();
	}
	
	/**
	 * An icon already set on the file wins unless it is -1; otherwise the type decides: folder, 3
	 * for the up entry built by getUpDirectory, 2 for the root entry from listRoots, plain file,
	 * or -1 for unknown. A null file or any other type yields -1.
	 */
	public int getSystemIcon(TFile aFile) {
		
		int icon = -1;
		
		if (aFile != null) {

			if (aFile.getIcon() != -1) {
				icon = aFile.getIcon();
			}
			else {
				
				if (aFile.getType() == TFile.FOLDER) {
					icon = R.drawable.folder32;
				}
				else if (aFile.getType() == 3) {
					icon = R.drawable.up32;
				}
				else if (aFile.getType() == 2) {
					icon = R.drawable.root32;
				}
				else if (aFile.getType() == TFile.FILE) {
					icon = R.drawable.file32;
				}
				else if (aFile.getType() == -1) {
					icon = R.drawable.fileunknown32;
				}
			}
		}

		return icon;
	}

	/**
	 * Returns null for a null file or a null path. Non-external files must be LocalTFile because
	 * of the casts; the parent comes from DocumentFile.getParentFile or java.io getParentFile, and
	 * external-form entries get a LocalTFile built from a null File. In every case the parent
	 * inherits the child's ext value.
	 */
	public TFile getParent(TFile file) {
		
		TFile aParent = null;
		
		if (file != null) {

			String filePath = file.getAbsolutePath();
			if (filePath != null) {
				
				if (!file.isExternalForm()) {

					if (((LocalTFile) file).getDocumentFile() != null) {
						
						aParent = new LocalTFile(((LocalTFile) file).getDocumentFile().getParentFile());
					}
					else {
		
						File aFileAtPath = new File(filePath);
						File aFileAtPathParent = aFileAtPath.getParentFile();
						aParent = new LocalTFile(aFileAtPathParent);
					}
					
					((LocalTFile) aParent).setExt(file.getExt());
				}
				else {

					aParent = new LocalTFile((File) null);
					
					((LocalTFile) aParent).setExt(file.getExt());
				}
			}
		}

		return aParent;
	}

	/**
	 * Builds the pseudo entry with type 3 that getSystemIcon shows with the up icon. It wraps the
	 * given directory itself rather than its parent, relabelled with the localized up label; for
	 * DocumentFile entries size and date are forced to -1, and the path form passes -1 for both
	 * directly.
	 */
	public TFile getUpDirectory(TFile file) {
		
		TFile aUpDirectory = null;
		
		if (file != null) {

			if (((LocalTFile) file).getDocumentFile() != null) {
				aUpDirectory = new LocalTFile(((LocalTFile) file).getDocumentFile());
				((LocalTFile) aUpDirectory).setType(3);
				((LocalTFile) aUpDirectory).setAlternateName(this.context.getResources().getString(R.string.browser_up_label));
				((LocalTFile) aUpDirectory).setAlternateSize(-1);
				((LocalTFile) aUpDirectory).setAlternateLastModified(-1);
			}
			else {
				
				aUpDirectory = new LocalTFile(file.getAbsolutePath(), file.getName(), -1, -1, 3);
				((LocalTFile) aUpDirectory).setAlternateName(this.context.getResources().getString(R.string.browser_up_label));
			}
		}

		return aUpDirectory;
	}

	/**
	 * True only when "OPTION_TOPFOLDER" is set and equals the directory path after both get a
	 * leading and trailing slash, compared case-insensitively. Example: option "sdcard" and path
	 * "/SDCARD" both become "/sdcard/" in case-insensitive terms, so the result is true.
	 */
	public boolean isTopDirectory(TFile aCurrentDirectory) {

		boolean isTopDirectory = false;

		if (aCurrentDirectory != null) {
			
			String aTopFolder = this.getOptions().get("OPTION_TOPFOLDER");
			String aPath = aCurrentDirectory.getAbsolutePath();

			if ((aTopFolder != null) && (aTopFolder.length() > 0) && (aPath != null) && (aPath.length() > 0)) {

				if (!aPath.startsWith("/")) {
					aPath = "/" + aPath;
				}

				if (!aPath.endsWith("/")) {
					aPath = aPath + "/";
				}

				if (!aTopFolder.startsWith("/")) {
					aTopFolder = "/" + aTopFolder;
				}

				if (!aTopFolder.endsWith("/")) {
					aTopFolder = aTopFolder + "/";
				}

				if (aTopFolder.equalsIgnoreCase(aPath)) {
					isTopDirectory = true;
				}
			}
		}

		return isTopDirectory;
	}
	
	/**
	 * Produces the path shown to the user. A null directory throws here because getAbsolutePath is
	 * called before any check.
	 */
	public String filterTopDirectory(TFile aCurrentDirectory) {
		
		String aDirectoryName = aCurrentDirectory.getAbsolutePath();
		
		if (aCurrentDirectory instanceof LocalTFile) {
			if (((LocalTFile) aCurrentDirectory).getDocumentFile() != null) {
				
				// For SAF entries the name is rebuilt by prepending ancestor names, stopping at
				// the first parent that is null or has an empty name. The counter allows seventeen
				// ancestors at most. Example: document "b" whose parent is "a" and whose
				// grandparent is null gives "a/b".
				DocumentFile f = ((LocalTFile) aCurrentDirectory).getDocumentFile();
				aDirectoryName = f.getName();
				int i = 0;
				do {
					f = f.getParentFile();
					if ((f != null) && (f.getName() != null) && (f.getName().length() > 0)) {
						aDirectoryName = f.getName() + "/" + aDirectoryName;
					}
					else {
						break;
					}
					i++;
				} while (i <= 16);
				return aDirectoryName;
			}
		}
		
		// Otherwise the top-folder prefix is stripped with a case-sensitive startsWith, unlike the
		// case-insensitive test in isTopDirectory. Example: top "/storage/x" and path
		// "/storage/x/docs" give "/docs"; a path equal to the top gives "/".
		String aTopFolder = this.getOptions().get("OPTION_TOPFOLDER");
		if ((aTopFolder != null) && (aTopFolder.length() > 0) && (aDirectoryName != null) && (aDirectoryName.length() > 0)) {
			if (aDirectoryName.startsWith(aTopFolder)) {
				aDirectoryName = aDirectoryName.substring(aTopFolder.length(), aDirectoryName.length());
				if (aDirectoryName.length() == 0) {
					aDirectoryName = "/";
				}
			}
		}
		
		return aDirectoryName;
	}

	/**
	 * Never throws: exceptions become an empty list. It still returns null when the inner call
	 * does, that is for a null directory or one of type FILE.
	 */
	public List<TFile> listFiles(TFile aCurrentDirectory) {
		
		List<TFile> aChildren;
		try {
			aChildren = this.listFiles(aCurrentDirectory, false);
		} catch (Exception e) {
			aChildren = new ArrayList<TFile>();
		}
		
		return aChildren;
	}
	
	/**
	 * Same listing as listFiles but lets exceptions reach the caller.
	 */
	public List<TFile> listTFiles(TFile aCurrentDirectory) throws Exception {
		
		return this.listFiles(aCurrentDirectory, true);
	}

	/**
	 * Returns null for a null directory or a FILE, an empty list when the path is null, and
	 * otherwise the children from whichever of the three storage kinds the directory belongs to.
	 */
	protected List<TFile> listFiles(TFile aCurrentDirectory, boolean includeAllFiles) throws Exception {

		List<TFile> aChildren = null;
		if ((aCurrentDirectory != null) && (aCurrentDirectory.getType() != TFile.FILE)) {
			aChildren = new ArrayList<TFile>();

			// Ask for the directory path to list the files
			String aCurrentDirectoryPath = aCurrentDirectory.getAbsolutePath();
			if (aCurrentDirectoryPath != null) {
				
				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTSTARTED, true, aCurrentDirectoryPath, aCurrentDirectory), false);

				// The completed event below fires only if this whole block finishes, so an
				// exception leaves listeners with a started event and no matching completion.
				if (!aCurrentDirectory.isExternalForm()) {

					// SAF branch: each child becomes a LocalTFile wrapping its DocumentFile.
					if ((aCurrentDirectory instanceof LocalTFile) && (((LocalTFile) aCurrentDirectory).getDocumentFile() != null)) {
						DocumentFile[] aDocumentFiles = (((LocalTFile) aCurrentDirectory).getDocumentFile()).listFiles();
						if (aDocumentFiles != null) {
							for (int i = 0; i < aDocumentFiles.length; i++) {
								TFile aChild = new LocalTFile(aDocumentFiles[i]);
								
								if (this.s3Conf != null) {
									((LocalTFile) aChild).setExt(((AndroidS3Conf) this.s3Conf).getCurrentAlias());
								}
								
								// Files get a content type and icon from the MIME map; folders may
								// get a custom bitmap instead.
								if (aDocumentFiles[i].isFile()) {
									((LocalTFile) aChild).setMimeType(this.mimeTypes.getContentTypeFor(aChild.getName()));
									((LocalTFile) aChild).setIcon(this.mimeTypes.getIconFor(aChild.getMimeType()));
									
									// Special for layout decorator files
									if (aDocumentFiles[i].getName().equalsIgnoreCase(".layout.txt") && (this.s3Conf != null)) {
										TFileViewDecorator aTmpDecorator = new TFileViewDecorator();
										aTmpDecorator.loadCSS(aChild, this);
										((AndroidS3Conf) this.s3Conf).setTmpDecorator(aTmpDecorator);
									}
								}
								else if (aDocumentFiles[i].isDirectory()) {
									// Custom folder icons are looked up only when the S3Conf's
									// syncCustomIconsOverall value is "true".
									List<TFile> aCustomIcon = null;
									if ((this.s3Conf != null) && (((AndroidS3Conf) this.s3Conf).getSyncCustomIconsOverall() != null) && (((AndroidS3Conf) this.s3Conf).getSyncCustomIconsOverall().equalsIgnoreCase("true"))) {
										// Passing includeDirectories false makes searchFiles
										// non-recursive, so only this folder's own entries are
										// tested. Each call also clears searchCancelled and fires
										// its own search events to listeners.
										aCustomIcon = this.searchFiles(aChild, null, "^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$", false, null, null, null);
									}
									// The first match is used. A match whose name contains
									// "notext" also blanks the alternate name and sets alternate
									// size and date to -1.
									if ((aCustomIcon != null) && (aCustomIcon.size() >= 1)) {
										InputStream is = null;
										try {
											is =  getInputStream(aCustomIcon.get(0));
											Bitmap aBitmap = BitmapFactory.decodeStream(is);
											if (aBitmap != null) {
												((LocalTFile) aChild).setIconBitmap(aBitmap);
											}
											if (aCustomIcon.get(0).getName().indexOf("notext") != -1) {
												((LocalTFile) aChild).setAlternateName("");
												((LocalTFile) aChild).setAlternateLastModified(-1);
												((LocalTFile) aChild).setAlternateSize(-1);
											}
										} finally {
											// The stream is closed whether or not decoding
											// succeeded; close errors are only logged.
											if (is != null) {
												try {
													is.close();
												} catch(IOException e) {
													LogHelper.e(TAG, e.getMessage(), e);
												}
											}
										}
									}
								}
								
								// Check if it should be added to the list of files
								boolean addToResults = true;
								// checkSyncFolder runs before checkAllowedFile, and only entries
								// the S3Conf allows are returned; without an S3Conf every entry is
								// kept.
								if (this.s3Conf != null) {
									
									// Check if sync folder or whole sync folder
									(((AndroidS3Conf) this.s3Conf)).checkSyncFolder(aChild, getContext());
									
									// Check if it should be added to the results
									addToResults = (((AndroidS3Conf) this.s3Conf)).checkAllowedFile(aChild);
								}

								if (addToResults) {
									aChildren.add(aChild);
								}
							}
						}
					}
					else {
						// java.io branch; File.listFiles returns null when the path is not a
						// readable directory, which yields an empty result.
						File aFile = new File(aCurrentDirectoryPath);
						File[] aFiles = aFile.listFiles();
						if (aFiles != null) {
							for (int i = 0; i < aFiles.length; i++) {
								TFile aChild = new LocalTFile(aFiles[i]);
								
								if (this.s3Conf != null) {
									((LocalTFile) aChild).setExt(((AndroidS3Conf) this.s3Conf).getCurrentAlias());
								}
								
								if (aFiles[i].isFile()) {
									((LocalTFile) aChild).setMimeType(this.mimeTypes.getContentTypeFor(aChild.getName()));
									((LocalTFile) aChild).setIcon(this.mimeTypes.getIconFor(aChild.getMimeType()));
									
									// Special for layout decorator files
									if (aFiles[i].getName().equalsIgnoreCase(".layout.txt") && (this.s3Conf != null)) {
										TFileViewDecorator aTmpDecorator = new TFileViewDecorator();
										aTmpDecorator.loadCSS(aFiles[i]);
										((AndroidS3Conf) this.s3Conf).setTmpDecorator(aTmpDecorator);
									}
								}
								else if (aFiles[i].isDirectory()) {
									// The filter excludes directories and keeps only the
									// folder-icon names; the first hit is decoded straight from
									// its path.
									LocalFileFilter aCustomIconFileFilter = new LocalFileFilter();
									aCustomIconFileFilter.setIncludeDirectories(false);
									aCustomIconFileFilter.setRegExp("^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$");
									File[] aCustomIcons = aFiles[i].listFiles(aCustomIconFileFilter);
									
									if ((aCustomIcons != null) && (aCustomIcons.length >= 1)) {
										
										Bitmap aBitmap = BitmapFactory.decodeFile(aCustomIcons[0].getAbsolutePath());
										if (aBitmap != null) {
											((LocalTFile) aChild).setIconBitmap(aBitmap);
										}
										if (aCustomIcons[0].getName().indexOf("notext") != -1) {
											((LocalTFile) aChild).setAlternateName("");
											((LocalTFile) aChild).setAlternateLastModified(-1);
											((LocalTFile) aChild).setAlternateSize(-1);
										}
									}
								}
								
								// Check if it should be added to the list of files
								boolean addToResults = true;
								if (this.s3Conf != null) {
									
									// Check if sync folder or whole sync folder
									(((AndroidS3Conf) this.s3Conf)).checkSyncFolder(aChild, getContext());
									
									// Check if it should be added to the results
									addToResults = (((AndroidS3Conf) this.s3Conf)).checkAllowedFile(aChild);
								}

								if (addToResults) {
									aChildren.add(aChild);
								}
							}
						}
					}
				}
				else {

					// External-form branch: the directory path is a MediaStore collection URI
					// queried for id, title, MIME type and modification time.
					String[] projections = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_MODIFIED };
					Uri anExternalFormBaseUri = Uri.parse(aCurrentDirectoryPath);
					
					// Rows are sorted ascending by title; the Audio constant names the same
					// "title" column as the Images one in the projection.
					Cursor aCursor = this.context.getContentResolver().query(anExternalFormBaseUri, projections, null, null, MediaStore.Audio.Media.TITLE + " ASC");
					if ((aCursor != null) && (aCursor.moveToFirst())) {
						int columnID = aCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
						int columnNAME = aCursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
						int columnType = aCursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
						int columnModified = aCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
						do {
							String anID = aCursor.getString(columnID);
							String aFilename = aCursor.getString(columnNAME);
							String aMimeType = aCursor.getString(columnType);
							// MediaStore stores modification time in seconds, so it is scaled to
							// milliseconds, e.g. 5 becomes 5000.
							long aLastModified = aCursor.getLong(columnModified) * 1000;
							
							// Each row's URI is the collection URI with the row id appended as a
							// last segment, e.g. id "42" appended after ".../media".
							Uri anExternalFormUri = Uri.withAppendedPath(anExternalFormBaseUri, anID);
							long aSize = -1;
							InputStream anIS = null;
							try {
								anIS = this.context.getContentResolver().openInputStream(anExternalFormUri);
								if (anIS != null) {
									// Size is what available() reports on a freshly opened stream;
									// it stays -1 when opening fails, and the error is logged.
									aSize = anIS.available();
								}
							} catch(Exception e) {
								LogHelper.e(TAG, e.getMessage(), e);
							} finally {
								if (anIS != null) {
									try {
										anIS.close();
									} catch(IOException e) {
										LogHelper.e(TAG, e.getMessage(), e);
									}
								}
							}
							
							// Entries are built with type 0, an icon chosen from the row's MIME
							// type, and the external-form flag set.
							TFile aChild = new LocalTFile(anExternalFormUri.toString(), aFilename, aLastModified, aSize, 0, this.mimeTypes.getIconFor(aMimeType), true, aMimeType);
							aChildren.add(aChild);

						} while (aCursor.moveToNext());
					}
					// The cursor is closed whether or not it had rows.
					if (aCursor != null) {
						aCursor.close();
					}
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, true, aCurrentDirectoryPath, aCurrentDirectory), true);
			}
		}

		return aChildren;
	}
	
	/**
	 * Takes effect only until the next searchFiles call clears the flag; a listing that looks up
	 * folder icons calls searchFiles and clears it too.
	 */
	public void cancelSearch() {

		this.searchCancelled = true;
	}

	/**
	 * Returns null when nothing exists at the relative path. The directory must be a LocalTFile
	 * because of the cast.
	 */
	public TFile findFile(TFile aCurrentDirectory, String aRelativeFilename) {
		
		TFile aFound = null;
		
		if ((aCurrentDirectory != null) && (aRelativeFilename != null) && (aRelativeFilename.length() > 0)) {
			
			if (((LocalTFile) aCurrentDirectory).getDocumentFile() != null) {
				
				// For SAF one leading and one trailing slash are removed. Example: "/" becomes "",
				// no lookup is made, and the directory itself is returned.
				if (aRelativeFilename.startsWith("/")) {
					aRelativeFilename = aRelativeFilename.substring(1);
				}

				if (aRelativeFilename.endsWith("/")) {

					aRelativeFilename = aRelativeFilename.substring(0, aRelativeFilename.length() - 1);
				}
				
				DocumentFile f = ((LocalTFile) aCurrentDirectory).getDocumentFile();
				// Nested paths are resolved one segment at a time with DocumentFile.findFile,
				// stopping at the first missing segment. Example: "a/b.txt" looks up "a" and then
				// "b.txt" inside it.
				if (aRelativeFilename.indexOf("/") > 0) {
					
					// Look into sub-folders
					String[] tokens = aRelativeFilename.split("/");
					if ((tokens != null) && (tokens.length > 0)) {
						for (String aTokenDirectory : tokens) {
							f = f.findFile(aTokenDirectory);
							if (f == null) {
								break;
							}
						}
					}
					else {
						f = null;
					}
				}
				else if (aRelativeFilename.length() > 0) {
					f = f.findFile(aRelativeFilename);
				}

				if (f != null) {
					aFound = new LocalTFile(f);
				}
			}
			else {
				// java.io branch: the joined path is normalised and must exist; found entries also
				// get content type and icon, which the SAF branch does not set.
				File aFile = new File(Conf.normalizeLocalPath(aCurrentDirectory.getAbsolutePath() + "/" + aRelativeFilename));
				if (aFile.exists()) {
					aFound = new LocalTFile(aFile);
					String aContentType = this.mimeTypes.getContentTypeFor(aFound.getName());
					((LocalTFile) aFound).setMimeType(aContentType);
					((LocalTFile) aFound).setIcon(this.mimeTypes.getIconFor(aFound.getMimeType()));
				}
			}
		}
		
		return aFound;
	}

	/**
	 * Clears searchCancelled, then fills a list only for non-external directories; external-form
	 * directories produce an empty list between the start and completion events. The
	 * includeDirectories flag controls both whether the filter accepts folders and whether
	 * searchFolder descends into them, while folders themselves never enter the results.
	 */
	public List<TFile> searchFiles(TFile aCurrentDirectory, String aMimeType, String aRegExp, boolean includeDirectories, String aRegExpAdditionalFilter, List aBlacklist, String anExtensionToBeAdded) {
		
		// Set flag
		this.searchCancelled = false;
		
		List<TFile> aChildren = null;
		if ((aCurrentDirectory != null) && (aCurrentDirectory.getType() != TFile.FILE)) {
			aChildren = new ArrayList<TFile>();

			// Ask for the directory path to list the files
			String aCurrentDirectoryPath = aCurrentDirectory.getAbsolutePath();
			if (aCurrentDirectoryPath != null) {
				
				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHSTARTED, true, aCurrentDirectoryPath, aCurrentDirectory), false);

				if (!aCurrentDirectory.isExternalForm()) {

					LocalFileFilter aFileFilter = new LocalFileFilter();
					aFileFilter.setIncludeDirectories(includeDirectories);
					aFileFilter.setRegExp(aRegExp);
					aFileFilter.setMimeType(aMimeType);
					aFileFilter.setAdditionalRegexpFilter(aRegExpAdditionalFilter);
					aFileFilter.setBlacklistFilter(aBlacklist);

					this.searchFolder(aChildren, aCurrentDirectory, aFileFilter, includeDirectories);
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHCOMPLETED, true, aCurrentDirectoryPath, aCurrentDirectory), true);
			}
		}

		return aChildren;
	}

	/**
	 * Works in two passes: first it collects the entries the filter accepts, using processAccept
	 * for SAF documents and listFiles with the filter for java.io, and then it classifies each
	 * one. Results are appended to the shared aChildren list, so recursion accumulates depth-first
	 * into one list.
	 */
	private void searchFolder(List<TFile> aChildren, TFile aCurrentDirectory, LocalFileFilter aFileFilter, boolean aIsRecursive) {
		
		List<TFile> aFolderEntries = new ArrayList<TFile>();

		if (((LocalTFile) aCurrentDirectory).getDocumentFile() != null) {
			
			DocumentFile[] aDocumentFiles = (((LocalTFile) aCurrentDirectory).getDocumentFile()).listFiles();
			if ((aDocumentFiles != null) && (aDocumentFiles.length > 0)) {
				for (int i = 0; i < aDocumentFiles.length; i++) {
					
					boolean accept = aFileFilter.processAccept(aDocumentFiles[i]);
					if (accept) {
						TFile aChild = new LocalTFile(aDocumentFiles[i]);
						aFolderEntries.add(aChild);
					}
				}
			}
		}
		else {
			
			File[] aFiles = new File(aCurrentDirectory.getAbsolutePath()).listFiles(aFileFilter);
			if ((aFiles != null) && (aFiles.length > 0)) {
				for (int i = 0; i < aFiles.length; i++) {
					TFile aChild = new LocalTFile(aFiles[i]);
					aFolderEntries.add(aChild);
				}
			}
		}

		if (aFolderEntries.size() > 0) {
			for (int i = 0; (i < aFolderEntries.size()) && (!this.searchCancelled); i++) {
				TFile f = aFolderEntries.get(i);

				if (this.s3Conf != null) {
					((LocalTFile) f).setExt(((AndroidS3Conf) this.s3Conf).getCurrentAlias());
				}

				// Folders are only descended into, never added to the results.
				if (f.getType() == TFile.FOLDER) {
					if (aIsRecursive) {
						searchFolder(aChildren, f, aFileFilter, aIsRecursive);
					}
				}
				else {
					String aContentType = this.mimeTypes.getContentTypeFor(f.getName());
					((LocalTFile) f).setMimeType(aContentType);
					((LocalTFile) f).setIcon(this.mimeTypes.getIconFor(f.getMimeType()));

					// With a MIME filter set, a file is kept only when its content type starts
					// with the filter. Example: filter "image/" keeps "image/png" and drops files
					// whose type is unknown.
					if ((aFileFilter.getMimeType() != null) && (aFileFilter.getMimeType().length() > 0)) {
						if ((aContentType != null) && (aContentType.length() > 0)) {
							if (aContentType.startsWith(aFileFilter.getMimeType())) {
								aChildren.add(f);
							}
						}
					}
					else {
						aChildren.add(f);
					}
				}
			}
		}
	}

	/**
	 * Returns null unless the file has type FILE. The stream is wrapped in an 8 KiB buffer, and
	 * FileNotFoundException from the resolver or file system reaches the caller.
	 */
	public InputStream getInputStream(TFile aFile) throws FileNotFoundException {

		InputStream inStream = null;
		if ((aFile != null) && (aFile.getType() == TFile.FILE)) {

			if (aFile.isExternalForm()) {
				inStream = new BufferedInputStream(this.context.getContentResolver().openInputStream(Uri.parse(aFile.getAbsolutePath())), 8192);
			}
			else {
				
				LocalTFile f = (LocalTFile) aFile;
				
				if (f.getDocumentFile() != null) {
					inStream = new BufferedInputStream(this.context.getContentResolver().openInputStream((f.getDocumentFile()).getUri()), 8192);
				}
				else {
				
					inStream = new BufferedInputStream(new FileInputStream(aFile.getAbsolutePath()), 8192);
				}
			}
		}
		
		return inStream;
	}
	
	/**
	 * The SAF branch creates an empty document with MIME type application/octet-stream and returns
	 * null if that fails. The java.io branch only builds a LocalTFile for the joined path and
	 * creates nothing on disk.
	 */
	public TFile createEmptyFile(TFile f, String filename) throws FileNotFoundException {

		TFile aResult = null;
		
		if (((LocalTFile) f).getDocumentFile() != null) {
			DocumentFile aNewFile = ((LocalTFile) f).getDocumentFile().createFile("application/octet-stream", filename);
			if (aNewFile != null) {
				aResult = new LocalTFile(aNewFile);
			}
		}
		else {
		
			aResult = new LocalTFile(new File(Conf.normalizeLocalPath(f.getAbsolutePath() + "/" + filename)));
		}
		
		return aResult;
	}

	/**
	 * Accepts type FILE or -1 and returns null otherwise. For content URIs and SAF documents the
	 * mode string goes to the content resolver unchanged.
	 */
	public OutputStream getOutputStream(TFile aFile, String aMode) throws FileNotFoundException {

		OutputStream outStream = null;

		if ((aFile != null) && ((aFile.getType() == TFile.FILE) || (aFile.getType() == -1))) {

			if (aFile.isExternalForm()) {
				outStream = new BufferedOutputStream(this.context.getContentResolver().openOutputStream(Uri.parse(aFile.getAbsolutePath()), aMode), 8192);
			}
			else {

				LocalTFile f = (LocalTFile) aFile;
				
				if (f.getDocumentFile() != null) {
					outStream = new BufferedOutputStream(this.context.getContentResolver().openOutputStream((f.getDocumentFile()).getUri(), aMode), 8192);
				}
				else {

					File dest = new File(aFile.getAbsolutePath());
					// Write-protected paths are opened through API19 first.
					if (Conf.isWriteProtected(dest, getContext())) {
						outStream = API19.getOutputStream(getContext(), dest, aMode);
						if (outStream != null) {
							outStream = new BufferedOutputStream(outStream, 8192);
						}
					}

					// Falls back to a FileOutputStream when the path is not write-protected or
					// API19 gave no stream; mode "wa", in any case, appends and every other mode
					// truncates.
					if (outStream == null) {
						if ((aMode != null) && (aMode.equalsIgnoreCase("wa"))) {
							outStream = new BufferedOutputStream(new FileOutputStream(dest, true), 8192);
						}
						else {
							outStream = new BufferedOutputStream(new FileOutputStream(dest), 8192);
						}
					}
				}
			}
		}

		return outStream;
	}

	/**
	 * Builds the root list in a fixed order: the "/" entry of type 2, then the system, data and
	 * download-cache directories that exist, then default external storage, then secondary
	 * storage. The media collections come last. An exception in the first part is logged, and the
	 * entries added before it are kept.
	 */
	public List<TFile> listRoots() {

		List<TFile> children = new ArrayList<TFile>();

		boolean externalStorageFound = false;

		try {

			File aFile = null;

			children.add(new LocalTFile("/", this.context.getResources().getString(R.string.browser_root_label), -1, -1, 2));

			aFile = Environment.getRootDirectory();
			if ((aFile != null) && (aFile.exists())) {
				children.add(new LocalTFile(aFile));
			}
			aFile = Environment.getDataDirectory();
			if ((aFile != null) && (aFile.exists())) {
				children.add(new LocalTFile(aFile));
			}
			aFile = Environment.getDownloadCacheDirectory();
			if ((aFile != null) && (aFile.exists())) {
				children.add(new LocalTFile(aFile));
			}

			aFile = Conf.getDefaultExternalStorage();
			if ((aFile != null) && (aFile.exists())) {
				// The default external storage gates only the external media collections further
				// down; the internal ones are always added.
				children.add(new LocalTFile(aFile));
				// The default external storage gates the external media-store entries below.
				externalStorageFound = true;
			}

			aFile = Conf.getDefaultSecondaryExternalStorage(this.context);
			if (aFile != null) {

				// Secondary external/sdcard storage on Android 4.4 and
				// superior has no write permissions
				if (MediaScannerConnectionWrapper.APILEVEL >= 19) {

					String anExtStorageLabel = MessageFormat.format(this.context.getResources().getString(R.string.browser_externalsd_readonly_label), aFile.getName());
					LocalTFile anExtDirectory = new LocalTFile(aFile.getAbsolutePath(), anExtStorageLabel, -1, -1, 1);
					anExtDirectory.setIcon(R.drawable.mcard32);
					children.add(anExtDirectory);

					File aWritableDirectory = Conf.getExternalApplicationCacheFolder(this.context);
					if (aWritableDirectory != null) {
						anExtStorageLabel = MessageFormat.format(this.context.getResources().getString(R.string.browser_externalsd_readwrite_label), aFile.getName());
						anExtDirectory = new LocalTFile(aWritableDirectory.getAbsolutePath(), anExtStorageLabel, -1, -1, 1);
						anExtDirectory.setIcon(R.drawable.mcard32);
						children.add(anExtDirectory);
					}
				}
				else {

					LocalTFile anExtDirectory = new LocalTFile(aFile);
					anExtDirectory.setIcon(R.drawable.mcard32);
					children.add(anExtDirectory);
				}
			}

		} catch (Exception e) {
			LogHelper.e(TAG, "File roots error: " + e.getMessage(), e);
		}

		// Consider external storages when available
		Uri anExternalStorage = null;
		if ((anExternalStorage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI) != null) {
			if (externalStorageFound) {
				children.add(new LocalTFile(anExternalStorage.toString(), this.context.getResources().getString(R.string.browser_images_external_label), -1, -1, 1, R.drawable.ifolder32, true, null));
			}
		}
		// Consider the internal storage when is available
		Uri anInternalStorage = null;
		if ((anInternalStorage = MediaStore.Images.Media.INTERNAL_CONTENT_URI) != null) {
			children.add(new LocalTFile(anInternalStorage.toString(), this.context.getResources().getString(R.string.browser_images_internal_label), -1, -1, 1, R.drawable.ifolder32, true, null));
		}

		// Consider external storages when available
		if ((anExternalStorage = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) != null) {
			if (externalStorageFound) {
				children.add(new LocalTFile(anExternalStorage.toString(), this.context.getResources().getString(R.string.browser_audios_external_label), -1, -1, 1, R.drawable.afolder32, true, null));
			}
		}
		// Consider the internal storage when is available
		if ((anInternalStorage = MediaStore.Audio.Media.INTERNAL_CONTENT_URI) != null) {
			children.add(new LocalTFile(anInternalStorage.toString(), this.context.getResources().getString(R.string.browser_audios_internal_label), -1, -1, 1, R.drawable.afolder32, true, null));
		}

		// Consider external storages when available
		if ((anExternalStorage = MediaStore.Video.Media.EXTERNAL_CONTENT_URI) != null) {
			if (externalStorageFound) {
				children.add(new LocalTFile(anExternalStorage.toString(), this.context.getResources().getString(R.string.browser_videos_external_label), -1, -1, 1, R.drawable.vfolder32, true, null));
			}
		}
		// Consider the internal storage when is available
		if ((anInternalStorage = MediaStore.Video.Media.INTERNAL_CONTENT_URI) != null) {
			children.add(new LocalTFile(anInternalStorage.toString(), this.context.getResources().getString(R.string.browser_videos_internal_label), -1, -1, 1, R.drawable.vfolder32, true, null));
		}

		return children;
	}

	/**
	 * Neither a default directory nor a home directory is provided, so both return null.
	 */
	public TFile getDefaultDirectory() {
		return null;
	}

	public TFile getHomeDirectory() {
		return null;
	}

	/**
	 * Static so it can run without an instance. SAF directories delegate to DocumentFile.mkDirs.
	 * For java.io an empty relative path targets the directory itself, write-protected paths go
	 * through API19, and any path that already exists, file or directory, is returned as is.
	 */
	public static TFile mkDirs(Context aContext, TFile aCurrentDirectory, String aRelativePath) {

		TFile aCreatedDirectory = null;

		if ((aCurrentDirectory != null) && (aCurrentDirectory.getType() != TFile.FILE)) {

			String aCurrentDirectoryPath = aCurrentDirectory.getAbsolutePath();
			if (aCurrentDirectoryPath != null) {

				if (((LocalTFile) aCurrentDirectory).getDocumentFile() != null) {

					DocumentFile aNewDirectory = DocumentFile.mkDirs(((LocalTFile) aCurrentDirectory).getDocumentFile(), aRelativePath);
					if (aNewDirectory != null) {
						aCreatedDirectory = new LocalTFile(aNewDirectory);
					}
				}
				else {

					File aDirectoryAtPath;
					if ((aRelativePath != null) && (aRelativePath.length() > 0)) {
						aDirectoryAtPath = new File(Conf.normalizeLocalPath(aCurrentDirectoryPath + "/" + aRelativePath));
					}
					else {
						aDirectoryAtPath = new File(Conf.normalizeLocalPath(aCurrentDirectoryPath));
					}

					if (Conf.isWriteProtected(aDirectoryAtPath, aContext)) {
						if (API19.mkDirs(aContext, aDirectoryAtPath)) {
							aCreatedDirectory = new LocalTFile(aDirectoryAtPath);
						}
					}
					else if (aDirectoryAtPath.exists()) {
						aCreatedDirectory = new LocalTFile(aDirectoryAtPath);
					}
					else if (aDirectoryAtPath.mkdirs()) {
						aCreatedDirectory = new LocalTFile(aDirectoryAtPath);
					}
				}
			}
		}

		return aCreatedDirectory;
	}

	/**
	 * Accepts folder, up (3) or root (2) entries only. A non-empty alternate name is the name of a
	 * new folder created under the container; without one the container's own path is created.
	 * Either way listeners receive a MKDIR event carrying the result.
	 */
	public boolean mkDir(TFile aCurrentDirectoryContainer) {

		boolean bOperationPerformed = false;

		if ((aCurrentDirectoryContainer != null) && ((aCurrentDirectoryContainer.getType() == TFile.FOLDER) || (aCurrentDirectoryContainer.getType() == 3) || (aCurrentDirectoryContainer.getType() == 2))) {

			String aCurrentDirectoryContainerPath = aCurrentDirectoryContainer.getAbsolutePath();
			if (aCurrentDirectoryContainerPath != null) {

				if ((aCurrentDirectoryContainer.getAlternateName() != null) && (aCurrentDirectoryContainer.getAlternateName().length() > 0)) {
					bOperationPerformed = mkDirs(getContext(), aCurrentDirectoryContainer, aCurrentDirectoryContainer.getAlternateName()) != null;
				}
				else {

					File aFileAtPath = new File(aCurrentDirectoryContainerPath);

					if (Conf.isWriteProtected(aFileAtPath, getContext())) {
						bOperationPerformed = API19.mkDirs(getContext(), aFileAtPath);
					}
					else {
						bOperationPerformed = aFileAtPath.mkdirs();
					}
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, bOperationPerformed, null, aCurrentDirectoryContainer), true);
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Returns false when either path is null or both are equal. For SAF the document is renamed in
	 * place to the target's name, and the target's folder is ignored.
	 */
	public boolean rename(TFile aCurrentFile, TFile aTargetFile) {

		boolean bOperationPerformed = false;

		if ((aCurrentFile != null) && (aTargetFile != null)) {

			String aSourcePath = aCurrentFile.getAbsolutePath();
			String aTargetPath = aTargetFile.getAbsolutePath();

			if ((aSourcePath != null) && (aTargetPath != null) && (!aSourcePath.equals(aTargetPath))) {

				if (((LocalTFile) aCurrentFile).getDocumentFile() != null) {
					bOperationPerformed = ((LocalTFile) aCurrentFile).getDocumentFile().renameTo(aTargetFile.getName());
				}
				else {
				
					File aCurrentFileAtPath = new File(aSourcePath);
					File aTargetFileAtPath = new File(aTargetPath);
					// Moving into an existing directory keeps the source name. Example: "/a/x.txt"
					// with target directory "/b" becomes "/b/x.txt".
					if (((aCurrentFileAtPath.isFile() || aCurrentFileAtPath.isDirectory()) && (aTargetFileAtPath.isDirectory()))) {
						if (aTargetPath.endsWith("/") == false) {
							aTargetPath = aTargetPath + "/";
						}
						aTargetFileAtPath = new File(aTargetPath + aCurrentFile.getName());
					}
					
					// Write-protected sources are copied and then deleted through API19; the
					// result is the copy result, and the delete outcome does not change it.
					if (Conf.isWriteProtected(aCurrentFileAtPath, getContext())) {
						bOperationPerformed = copyFile(new LocalTFile(aCurrentFileAtPath), new LocalTFile(aTargetFileAtPath));
						if (bOperationPerformed) {
							API19.deleteFile(getContext(), aCurrentFileAtPath);
						}
					}
					else {
						bOperationPerformed = aCurrentFileAtPath.renameTo(aTargetFileAtPath);
					}
				}
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Files go to copyFile and folders to recurseCopy; any other type returns false.
	 */
	public boolean copy(TFile aCurrentFile, TFile aTargetFileContainer) {

		boolean bOperationPerformed = false;

		if ((aCurrentFile != null) && (aTargetFileContainer != null)) {

			String aSourcePath = aCurrentFile.getAbsolutePath();
			String aTargetPath = aTargetFileContainer.getAbsolutePath();
			if ((aSourcePath != null) && (aTargetPath != null)) {

				if (aCurrentFile.getType() == TFile.FILE) {
					bOperationPerformed = this.copyFile(aCurrentFile, aTargetFileContainer);
				}
				else if (aCurrentFile.getType() == TFile.FOLDER) {
					bOperationPerformed = this.recurseCopy(aCurrentFile, aTargetFileContainer);
				}
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Creates a uniquely named copy of the folder in the target, then copies its children
	 * depth-first. The result is the outcome of the last child processed: with children a
	 * succeeding and b failing it is false, and reversed it is true. An empty folder reports
	 * whether the new directory exists.
	 */
	private boolean recurseCopy(TFile aCurrentFile, TFile aTargetFileContainer) {

		boolean bOperationPerformed = false;

		if ((aCurrentFile != null) && (aTargetFileContainer != null)) {

			TFile aTargetDirectory = this.getUniqueFile(aTargetFileContainer, aCurrentFile.getName(), aCurrentFile.getMimeType(), true);

			List<TFile> aChildren = this.listFiles(aCurrentFile);
			if (aChildren != null) {
				if (aChildren.size() > 0) {

					Iterator<TFile> it = aChildren.iterator();
					while (it.hasNext()) {

						TFile aChildFile = it.next();
						if (aChildFile.getType() == TFile.FOLDER) {
							bOperationPerformed = this.recurseCopy(aChildFile, aTargetDirectory);
						}
						else if (aChildFile.getType() == TFile.FILE) {
							bOperationPerformed = this.copyFile(aChildFile, aTargetDirectory);
						}
					}
				}
				else {
					bOperationPerformed = aTargetDirectory.exists();
				}
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Finds an unused name by probing "x", then "Copy - x", then "Copy (1) - x", "Copy (2) - x"
	 * and so on, where count starts at 0 and each loop adds one. SAF targets are created at once,
	 * as a directory or an empty octet-stream file. java.io creates only directories and leaves
	 * files to be written by the stream. External-form containers yield null.
	 */
	private TFile getUniqueFile(TFile aTargetFileContainer, String aSourceName, String aSourceMimeType, boolean aDirectory) {

		TFile aUniqueTargetContainer = null;

		if ((aTargetFileContainer != null) && (aSourceName != null)) {

			int count = 0;
			
			if (((LocalTFile) aTargetFileContainer).getDocumentFile() != null) {
				
				DocumentFile aTargetDirectory = ((LocalTFile) aTargetFileContainer).getDocumentFile();
				String aUniqueName = aSourceName;
				while (aTargetDirectory.findFile(aUniqueName) != null) {

					String prefix = "Copy";
					if (count > 0) {
						prefix = prefix + " (" + count + ")";
					}
					prefix = prefix + " - ";

					aUniqueName = prefix + aSourceName;

					count++;
				}
				
				// Return the unique container
				if (aDirectory) {
					aUniqueTargetContainer = new LocalTFile(aTargetDirectory.createDirectory(aUniqueName));
				}
				else {
					aUniqueTargetContainer = new LocalTFile(aTargetDirectory.createFile("application/octet-stream", aUniqueName));
				}
			}
			else if (!aTargetFileContainer.isExternalForm()) {
			
				String aTargetPath = aTargetFileContainer.getAbsolutePath();
		
				File aUniqueFile = new File(Conf.normalizeLocalPath(aTargetPath + "/" + aSourceName));

				while (aUniqueFile.exists()) {

					String prefix = "Copy";
					if (count > 0) {
						prefix = prefix + " (" + count + ")";
					}
					prefix = prefix + " - ";

					aUniqueFile = new File(Conf.normalizeLocalPath(aTargetPath + "/" + prefix + aSourceName));

					count++;
				}

				if (aDirectory) {
					if (Conf.isWriteProtected(aUniqueFile, getContext())) {
						API19.mkDirs(getContext(), aUniqueFile);
					}
					else {
						aUniqueFile.mkdirs();
					}
				}

				aUniqueTargetContainer = new LocalTFile(aUniqueFile);
				((LocalTFile) aUniqueTargetContainer).setMimeType(aSourceMimeType);
			}
		}
		
		return aUniqueTargetContainer;
	}

	/**
	 * A folder, up or root target receives a uniquely named copy inside it. Any other target is
	 * treated as a file path, so the unique name is chosen in the target's parent using the
	 * target's own name.
	 */
	private boolean copyFile(TFile aCurrentFile, TFile aTargetFileContainer) {
		
		TFile aTargetFile;

		if ((aTargetFileContainer.getType() == TFile.FOLDER) || (aTargetFileContainer.getType() == 3) || (aTargetFileContainer.getType() == 2)) {

			String anExtension = "";
			if (aCurrentFile.isExternalForm() && (this.getOptions() != null) && (this.getOptions().get(CPEXTENSION) != null) && (this.getOptions().get(CPEXTENSION).equalsIgnoreCase("true"))) {
				
				String aContentType = aCurrentFile.getMimeType();
				String aPreferredExtension = this.mimeTypes.getExtensionFor(aContentType);
				if (aPreferredExtension != null) {
					String aOriginalFilename = aCurrentFile.getName();
					// The preferred extension is appended only when the name has no dot or starts
					// with one, and it is appended as returned by getExtensionFor. Example:
					// "photo" gets it, ".hidden" gets it, "a.jpg" does not.
					int indexorg = aOriginalFilename.lastIndexOf(".");
					if ((indexorg <= 0) || (indexorg >= aOriginalFilename.length())) {
						anExtension = aPreferredExtension;
					}
				}
			}

			aTargetFile = this.getUniqueFile(aTargetFileContainer, aCurrentFile.getName() + anExtension, aCurrentFile.getMimeType(), false);
		}
		else {

			aTargetFile = this.getUniqueFile(this.getParent(aTargetFileContainer), aTargetFileContainer.getName(), aTargetFileContainer.getMimeType(), false);
		}

		return this.copyStream(aCurrentFile, aTargetFile);
	}

	/**
	 * Copies in 8 KiB chunks with the destination opened in mode "w". The result is true only when
	 * both streams open and the loop reaches end of stream. A failing close on the output turns
	 * the result false, since buffered bytes are flushed at close; close errors on the input are
	 * ignored. Other exceptions are logged and give false.
	 */
	protected boolean copyStream(TFile aSourceFile, TFile aDestinationFile) {

		boolean bOperationPerformed = false;

		InputStream in = null;
		OutputStream out = null;
		try {
			in = getInputStream(aSourceFile);
			out = getOutputStream(aDestinationFile, "w");

			if ((in != null) && (out != null)) {

				// Transfer bytes from in to out
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > -1) {
					out.write(buf, 0, len);
				}

				bOperationPerformed = true;
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (Exception e2) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e2) {
					LogHelper.e(TAG, e2.getMessage(), e2);
					bOperationPerformed = false;
				}
			}
		}

		return bOperationPerformed;
	}

	/**
	 * A null argument returns true; otherwise the result starts false. Entries that are already
	 * missing count as deleted in both the SAF and java.io branches. Every non-null path ends with
	 * a DELETE event carrying the result.
	 */
	public boolean delete(TFile aCurrentFileContainer, boolean recurse, int deletionType) {

		boolean bOperationPerformed = true;

		if (aCurrentFileContainer != null) {

			// Ask for the file path to be deleted
			String aCurrentFileContainerPath = aCurrentFileContainer.getAbsolutePath();

			bOperationPerformed = false;

			if (aCurrentFileContainerPath != null) {

				if (aCurrentFileContainer.isExternalForm()) {

					if (aCurrentFileContainerPath.toLowerCase().startsWith("content://")) {

						Uri anExternalPath = Uri.parse(aCurrentFileContainerPath);
						Cursor aCursor = this.context.getContentResolver().query(anExternalPath, new String[] { MediaStore.Audio.Media._ID }, null, null, null);
						if (aCursor != null) {
							if (aCursor.getCount() <= 1) {

								aCursor.close();
								int countRecords = this.context.getContentResolver().delete(anExternalPath, null, null);
								if (countRecords == 1) {
									bOperationPerformed = true;
								}
							}
							else {
								// Multiple entries URI found, do nothing
							}
						}
					}
				}
				else {

					if (((LocalTFile) aCurrentFileContainer).getDocumentFile() != null) {

						if (((LocalTFile) aCurrentFileContainer).getDocumentFile().exists()) {
							bOperationPerformed = ((LocalTFile) aCurrentFileContainer).getDocumentFile().delete();
						}
						else {
							bOperationPerformed = true;
						}
					}
					else {

						File aFile = new File(aCurrentFileContainerPath);
						// A directory is emptied recursively only when recurse is set; otherwise a
						// single delete is attempted, which fails for a non-empty directory.
						if (aFile.isDirectory() && recurse) {
							bOperationPerformed = recurseDelete(aCurrentFileContainer);
						}
						else {
							if (aFile.exists()) {
								if (Conf.isWriteProtected(aFile, getContext())) {
									bOperationPerformed = API19.deleteFile(getContext(), aFile);
								}
								else {
									bOperationPerformed = (aFile).delete();
								}
							}
							else {
								bOperationPerformed = true;
							}
						}
					}
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, bOperationPerformed, aCurrentFileContainerPath, aCurrentFileContainer), true);
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Deletes children depth-first and ignores their individual results; the returned value is the
	 * delete of the directory itself, which fails if anything was left inside. Each delete along
	 * the way fires its own DELETE event.
	 */
	private boolean recurseDelete(TFile aCurrentFile) {

		boolean bOperationPerformed = false;

		if (aCurrentFile != null) {

			List<TFile> aChildren = this.listFiles(aCurrentFile);
			if ((aChildren != null) && (aChildren.size() > 0)) {

				Iterator<TFile> it = aChildren.iterator();
				while (it.hasNext()) {

					TFile aChildFile = it.next();
					if (aChildFile.getType() == TFile.FOLDER) {
						this.recurseDelete(aChildFile);
					}
					else if (aChildFile.getType() == TFile.FILE) {

						// deletionType is not used by this delete.
						this.delete(aChildFile, false, TFile.DELETE_REGULAR);
					}
				}
			}

			// Delete directory
			bOperationPerformed = this.delete(aCurrentFile, false, TFile.DELETE_REGULAR);
		}

		return bOperationPerformed;
	}

	/**
	 * Always returns false.
	 */
	public boolean abort() {

		boolean bOperationPerformed = false;

		return bOperationPerformed;
	}

	/**
	 * Always returns false.
	 */
	public boolean disconnect() {
		return false;
	}

	/**
	 * Always returns false.
	 */
	public boolean chmod(TFile f, Object targets) {
		return false;
	}

	/**
	 * Always returns null.
	 */
	public Object share(List<TFile> files, Object users) {
		return null;
	}

	/**
	 * Always returns null.
	 */
	public Object unshare(List<TFile> files, Object users) {
		return null;
	}

	/**
	 * Always returns null.
	 */
	public Object ext(TFile file) {

		return null;
	}

	/**
	 * Always returns null.
	 */
	public Object custom(TFile file, String value) {

		return null;
	}

	/**
	 * For each entry with a non-empty path, toggles that path in the S3Conf's local exclude list,
	 * then saves the configuration to the private "landanix" preferences when a context is set.
	 * Nothing happens without an S3Conf or with an empty list, and the return value is always
	 * null.
	 */
	public Object toggleExcludeSync(List<TFile> itemsFlag) {

		Object aResult = null;
		
		if ((itemsFlag != null) && (itemsFlag.size() > 0) && (this.s3Conf != null)) {
			AndroidS3Conf aS3Conf = (AndroidS3Conf) this.s3Conf;
			Iterator<TFile> it = itemsFlag.iterator();
			while (it.hasNext()) {
				TFile anItem = it.next();

				String aPath = anItem.getAbsolutePath();
				if ((aPath != null) && (aPath.length() > 0)) {

					aS3Conf.toogleExcludeSync(aS3Conf.getSyncExcludeLocalDirectory(), aPath);
				}
			}

			if (this.context != null) {
				aS3Conf.save(this.context.getSharedPreferences("landanix", Context.MODE_PRIVATE));
			}
		}

		return aResult;
	}

	public void setCustom(String aCustom) {
		
		this.CUSTOM = aCustom;
	}

	public void setExt(String aExt) {
		
		this.EXT = aExt;
	}
	
	public String getSystemTypeDescription(TFile file) {
		return null;
	}

	public String getSystemDisplayName(TFile file) {
		return null;
	}
	
	/**
	 * Reports false for exactly the eleven features listed and true for every other feature.
	 */
	public boolean isSupported(int feature) {
		
		// Not all file system functions are supported
		return (feature != CHMOD_OPERATION) && (feature != COPYDIR_OPERATION) && (feature != CUSTOM_OPERATION) && (feature != EXT_OPERATION) && (feature != SHARE_OPERATION) && (feature != UNSHARE_OPERATION)
				&& (feature != DELETE_LOCAL_OPERATION) && (feature != RENAME_OPERATION) && (feature != RENAMEDIR_OPERATION) && (feature != MKDIR_OPERATION) && (feature != EXCLUDESYNC_OPERATION);
	}
	
	/**
	 * Entries with a null path are skipped; a null list gives an empty list.
	 */
	public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> aFileList) {
		
		ArrayList<String> anAbsoluteFilenameList = new ArrayList<String>();
		
		if (aFileList != null) {
			Iterator<TFile> it = aFileList.iterator();
			while (it.hasNext()) {
				TFile aFile = it.next();
				String aFileAbsolutePath = aFile.getAbsolutePath();
				if (aFileAbsolutePath != null) {
					anAbsoluteFilenameList.add(aFileAbsolutePath);
				}
			}
		}
		
		return anAbsoluteFilenameList;
	}
	
	/**
	 * Paths that convert to null are skipped; a null list gives an empty list.
	 */
	public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> anAbsoluteFilenamePathList) {
		
		ArrayList<TFile> aFileList = new ArrayList<TFile>();
		
		if (anAbsoluteFilenamePathList != null) {
			Iterator<String> it = anAbsoluteFilenamePathList.iterator();
			while (it.hasNext()) {
				TFile aFile = this.convertAbsolutePathToTFile(it.next());
				if (aFile != null) {
					aFileList.add(aFile);
				}
			}
		}
		
		return aFileList;
	}
	
	public TFile convertAbsolutePathToTFile(String anAbsoluteFilenamePath) {
		
		// Delegates to the static form with this instance's context, MIME map and live options.
		return LocalTFileSystem.convertAbsolutePathToTFile(anAbsoluteFilenamePath, this.context, this.mimeTypes, this.getOptions());
	}
	
	public static TFile convertAbsolutePathToTFile(String anAbsoluteFilenamePath, Context aContext, CustomFileNameMap aMimeTypes, Map<String, String> anOptionHash) {
		
		LocalTFile aFile = null;
		
		if ((anAbsoluteFilenamePath != null)) {

			// Filename
			if (anAbsoluteFilenamePath.toLowerCase().startsWith("content://")) {
				
				aFile = LocalTFileSystem.convertUriToTFile(aContext, Uri.parse(anAbsoluteFilenamePath), anOptionHash);
			}
			else if (anAbsoluteFilenamePath.toLowerCase().startsWith("file://")) {

				final File aFileAtPath = new File(URI.create(anAbsoluteFilenamePath));
				if (aFileAtPath != null) {
					
					aFile = new LocalTFile(aFileAtPath);
				}
			}
			else {

				// Construct the file object from local path
				final File aFileAtPath = new File(Conf.normalizeLocalPath(anAbsoluteFilenamePath));
				if (aFileAtPath != null) {
					
					aFile = new LocalTFile(aFileAtPath);
				}
			}
			
			if ((aFile != null) && (aMimeTypes != null)) {
				if (aFile.getMimeType() == null) {
					aFile.setMimeType(aMimeTypes.getContentTypeFor(aFile.getName()));
				}
				aFile.setIcon(aMimeTypes.getIconFor(aFile.getMimeType()));
			}
			
		}
		
		return aFile;
	}
	
	public static LocalTFile convertUriToTFile(Context aContext, Uri anUri, Map<String, String> anOptionHash) {
		
		LocalTFile aFileFromUri = null;
		
		if (anUri != null) {

			// Filename
			if (DocumentFile.isDocumentUri(aContext, anUri) || DocumentFile.isTreeUri(aContext, anUri)) {

				// Document URIs are opened with fromFullTreeUri and tree URIs with fromTreeUri.
				if (DocumentFile.isDocumentUri(aContext, anUri)) {

					aFileFromUri = new LocalTFile(DocumentFile.fromFullTreeUri(aContext, anUri));
				}
				else {

					aFileFromUri = new LocalTFile(DocumentFile.fromTreeUri(aContext, anUri));
				}
			}
			else if (anUri.toString().startsWith("file://")) {

				final File aFileAtPath = new File(URI.create(anUri.toString()));
				if (aFileAtPath != null) {
					
					aFileFromUri = new LocalTFile(aFileAtPath);
				}
			}
			else {
	
				// Try to query the external form
				Cursor aCursor = null;
				try {
					aCursor = aContext.getContentResolver().query(anUri, null, null, null, null);
				} catch (Exception e) {
					LogHelper.e(TAG, e.getMessage(), e);
				}
				// Only the first row is read, and each column is used only if the provider exposes
				// it.
				if ((aCursor != null) && (aCursor.moveToFirst())) {
					
					int fileNameIndex = aCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
					int displayNameIndex = aCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					int mimeTypeIndex = aCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

					String aFilename = fileNameIndex >= 0 ? aCursor.getString(fileNameIndex) : null;
					String aDisplayName = displayNameIndex >= 0 ? aCursor.getString(displayNameIndex) : null;
					String aMimeType = mimeTypeIndex >= 0 ? aCursor.getString(mimeTypeIndex) : null;
					
					long aSize = -1;
					InputStream anIS = null;
					try {
						anIS = aContext.getContentResolver().openInputStream(anUri);
						if (anIS != null) {
							aSize = anIS.available();
						}
					} catch(Exception e) {
						LogHelper.e(TAG, e.getMessage(), e);
					} finally {
						if (anIS != null) {
							try {
								anIS.close();
							} catch(IOException e) {
								LogHelper.e(TAG, e.getMessage(), e);
							}
						}
					}
					
					// The title is the default name. With CPEXTENSION "false" a display name takes
					// over. Example: title "song" and display name "song.mp3" give "song.mp3" with
					// the option set to "false", and "song" when the option is absent.
					if ((anOptionHash != null) && (anOptionHash.get(CPEXTENSION) !=null) && (anOptionHash.get(CPEXTENSION).equalsIgnoreCase("false"))) {
						if (aDisplayName != null) {
							aFilename = aDisplayName;
						}
					}
					if (aFilename != null) {
						aDisplayName = aFilename;
					}
					// Without title or display name the last URI segment is used. Example:
					// ".../media/42" gives "42"; a URI whose only slash is at index 0, or that has
					// none, gives "file".
					if (aDisplayName == null) {
						aDisplayName = anUri.toString();
						int indexOfName = aDisplayName.lastIndexOf("/");
						if (indexOfName > 0) {
							aDisplayName = aDisplayName.substring(indexOfName + 1, aDisplayName.length());
						}
						else {
							aDisplayName = "file";
						}
					}

					// Built with type 0, lastModified -1 and icon -1; convertAbsolutePathToTFile
					// replaces the icon when it has a MIME map.
					aFileFromUri = new LocalTFile(anUri.toString(), aDisplayName, -1, aSize, 0, -1, true, aMimeType);
				}
				if (aCursor != null) {
					aCursor.close();
				}
			}
		}
		
		return aFileFromUri;
	}
}
