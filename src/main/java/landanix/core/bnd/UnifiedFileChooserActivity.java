/*
 * Hosts a file browser that merges a remote bucket view with a local mirror folder into one
 * unified file system, and moves files between the two as the user opens, shares or copies them.
 * onCreate loads the configuration, builds the remote and local file systems and plugs both into
 * the unified one before the base activity starts. Actions on a file that has no local copy go
 * through processTransfer, which may prompt and then launches S3TransferActivity for a download.
 * onActivityResult then finishes the open, send or copy using tmpCurrentFile or tmpSelectedFiles,
 * so those fields must be set before the transfer starts. A network-state receiver, registered in
 * onCreate and unregistered in onDestroy, rebuilds the menu and refreshes the listing whenever
 * connectivity changes.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.SizeFormatter;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileFilter;
import landanix.core.bnd.client.filechooser.TFileStats;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileViewDecorator;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.http.HTTPTransfer;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.TrackEventDispatcher;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class UnifiedFileChooserActivity extends FileChooserActivity {
    private static final String TAG = UnifiedFileChooserActivity.class.getName();
    
    /**
     * Intent extra keys that override the font scale and list layout stored in the configuration;
     * applyDefaultDecorator reads them.
     */
    public static final String BROWSER_LIST_FONTSCALE = "browser_list_fontscale";
	public static final String BROWSER_LIST_LAYOUT = "browser_list_layout";
	/**
	 * Request code for a plain download from the toolbar; its result only triggers a refresh.
	 */
	public final static int DOWNLOAD_REQUEST_CODE = 4;
	
	/**
	 * Request codes for transfers started as a step of another action; each one selects a branch
	 * in onActivityResult that finishes that action (open, send, add to my files) or handles the
	 * return from the online viewer.
	 */
	public final static int DOWNLOAD_CACHE_REQUEST_CODE = 41;
	public final static int DOWNLOAD_FOR_SEND_CACHE_REQUEST_CODE = 42;
	public final static int DOWNLOAD_FOR_MYFILES_REQUEST_CODE = 43;
	public final static int ADD_TO_MYFILES_REQUEST_CODE = 44;
	public final static int ONLINEVIEWER_REQUEST_CODE = 45;

	/**
	 * Built and loaded from the "landanix" preferences in loadSettings; most other methods read it
	 * without a null check, so they rely on loadFS having been true during onCreate.
	 */
	protected AndroidS3Conf s3Conf = null;
	/**
	 * File waiting to be opened once its download for DOWNLOAD_CACHE_REQUEST_CODE ends; set in
	 * performUnifiedOpen and cleared in onActivityResult and loadUI.
	 */
	private TFile tmpCurrentFile = null;
	/**
	 * Copy of the selection kept across a download started for sending or adding to my files;
	 * onActivityResult marks these files as synced and replays the action on them.
	 */
	private List<TFile> tmpSelectedFiles = null;
	
	/**
	 * When false, onCreate skips all file-system and configuration setup and onCreateOptionsMenu
	 * adds none of its items.
	 */
	protected boolean loadFS=true;
	
	private InternalBroadcastReceiver receiver = null;
	
	/**
	 * Sets the file-system key, title and clipboard in the constructor, so they are ready before
	 * onCreate and any base-class code that reads them.
	 */
	public UnifiedFileChooserActivity() {
		super();
		CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_UNIFIED;
		TITLE = R.string.browser_title_device_init_label;
		clipboard = FileChooserHelper.getInstance().getClipBoard(CURRENTFS);
		this.backgroundDrawableSupport = true;
		this.recurseBeforeDelete = true;
	}
	
	@Override
	public void onCreate(Bundle optionalSavedInstanceState) {
		// The Handler is created on the thread running onCreate, which is the UI thread, so the
		// receiver's posted work can touch the menu and the views.
		receiver = new InternalBroadcastReceiver(new Handler());
		IntentFilter filter = new IntentFilter();
       	filter.addAction(NetworkChangeHandler.NETWORKSTATECHANGED);
       	this.registerReceiver(receiver, filter);
       	
		// Both file systems receive the same s3Conf and the same mime-type map from
		// Conf.MIMETYPES, so remote and local entries get the same content types for the same file
		// names.
		if(loadFS) {
			loadSettings();
			//Transform client parameters into s3tags ones
			HashMap<String, String> parameters = S3FileChooserActivity.initS3Props(s3Conf, this.getIntent(), this.getSharedPreferences("landanix", 0));
			
			// The remote file system is cast to both S3UploadTransfer and HTTPTransfer, so the
			// remote implementation returned here must be both.
			TFileSystem remoteFS = FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_REMOTE, UnifiedFileChooserActivity.this, parameters);
			((S3UploadTransfer)remoteFS).setS3Conf(s3Conf);
			((HTTPTransfer)remoteFS).getCustomFilenameMap().updateMap(Conf.MIMETYPES);
			loadRemoteTopFolder(remoteFS);
			
			TFileSystem localFS = FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_LOCAL, UnifiedFileChooserActivity.this, null);
			((LocalTFileSystem)localFS).setS3Conf(s3Conf);
			((LocalTFileSystem)localFS).getMimeTypes().updateMap(Conf.MIMETYPES);
			loadLocalTopFolder(localFS);
			
			// The unified file system is set up last, because it needs the remote and local file
			// systems built above; the clipboard is fetched again for the same key.
			fs = FileChooserHelper.getInstance().getFileSystem(CURRENTFS, UnifiedFileChooserActivity.this, null);
			this.clipboard = FileChooserHelper.getInstance().getClipBoard(CURRENTFS);
			((UnifiedTFileSystem)fs).setRemoteFS(remoteFS);
			((UnifiedTFileSystem)fs).setLocalFS(localFS);
			((UnifiedTFileSystem)fs).setS3Conf(s3Conf);
			((UnifiedTFileSystem)fs).setContext(this);
			((UnifiedTFileSystem)fs).setHandler(new Handler());
			// A non-empty SAF open mode in the configuration replaces the inherited default; null
			// or empty keeps it.
			if(s3Conf.getSAFOpenMode()!=null && s3Conf.getSAFOpenMode().length()>0) {
				SAFOpenMode = s3Conf.getSAFOpenMode();
			}
			
		}
		
		// An optional target passed through FileChooserHelper decides the starting folder: a
		// folder is opened directly, while a file starts the view in its parent folder.
		TFile defaultPath = FileChooserHelper.getInstance().getOptionalTFile(CURRENTFS);
		if(defaultPath != null) {
			if(defaultPath.getType() == TFile.FILE) {
				//Cannot be open, redirect on parent
				FileChooserHelper.getInstance().setCurrentFolder(CURRENTFS, ((UnifiedTFileSystem)fs).getParent(defaultPath));
				// A mirror copy that exists and is larger than zero bytes marks the entry as
				// synced, so opening it later uses the local copy without a download prompt.
				LocalTFile checkfile = ((UnifiedTFileSystem)fs).asMirrorLocalTFile(defaultPath);
				if(checkfile != null && checkfile.exists() && checkfile.getSize()>0) {
					//Mark as already downloaded
					defaultPath.setUnifiedStatus(TFile.UNIFIED_SYNCED);
				}
			}else {
				FileChooserHelper.getInstance().setCurrentFolder(CURRENTFS, defaultPath);
			}
		}
		
		// Called only after the file systems and the current folder have been set up above.
		super.onCreate(optionalSavedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if(loadFS) {
			// The status item is always added and its icon shows whether the app is online; the
			// download, sync and request-content items are added only while connected.
			boolean connected = Conf.isAppOnline(s3Conf, this);
			
			MenuItem m = menu.add(Menu.NONE, STATUS_ID, Menu.NONE, R.string.menu_networkstatus);
			m.setIcon(R.drawable.connected32);
			if(!connected) {
				m.setIcon(R.drawable.disconnected32);
			}
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if(connected) {
				m = menu.add(Menu.NONE, TRANSFER_ID, Menu.NONE, R.string.browser_menu_download);
				m.setIcon(R.drawable.download32);
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			s3Conf.getSyncConnectMode();
			
			if(connected) {
				m = menu.add(Menu.NONE, SYNC_ID, Menu.NONE, R.string.settings_sync_button);
				m.setIcon(R.drawable.syncmi32);
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if(connected) {
				m = menu.add(Menu.NONE, REQUESTCONTENT_ID, Menu.NONE, R.string.browser_menu_requestcontent);
				m.setIcon(R.drawable.edit32);
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				m.setVisible(true);
				
				// The plugin entry wins over the my-files entry when both settings are on; both
				// use ADDTOMYFILES_ID, so at most one of them is added.
				HashMap<String, Boolean> settings = Conf.checkAddToPlugin(s3Conf, this);
				boolean addtomyfiles = settings.get("addToMyFiles").booleanValue();
				boolean addtoplugin = settings.get("addToPlugin").booleanValue();
				
				if(addtoplugin) {
					menu.add(Menu.NONE, ADDTOMYFILES_ID, Menu.NONE, R.string.browser_menu_addtoplugin).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}else if(addtomyfiles) {
					menu.add(Menu.NONE, ADDTOMYFILES_ID, Menu.NONE, R.string.browser_menu_addtomyfiles).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				
				// File-management items appear when the extid is "o1.p2" or the configuration's
				// security manage status is "true".
				if(s3Conf != null && (s3Conf.getExtid().equalsIgnoreCase("o1.p2") || "true".equalsIgnoreCase(s3Conf.getSecurityManageStatus()))) {
					menu.add(Menu.NONE, RENAME_ID, Menu.NONE, R.string.browser_menu_rename).setIcon(R.drawable.rename24);
					menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.browser_menu_delete).setIcon(R.drawable.delete32);
					menu.add(Menu.NONE, MKDIR_ID, Menu.NONE, R.string.browser_menu_mkdir).setIcon(R.drawable.mkdir24);
					
					// The edit submenu is added only when a clipboard was obtained for this file
					// system.
					if(clipboard != null) {
						SubMenu sm1 = menu.addSubMenu(Menu.NONE, EDIT_ID, Menu.NONE, R.string.browser_menu_edit);
						sm1.setIcon(R.drawable.copy24);
						sm1.add(1, CUT_ID, Menu.NONE, R.string.browser_menu_cut);
						sm1.add(1, COPY_ID, Menu.NONE, R.string.browser_menu_copy);
						sm1.add(1, PASTE_ID, Menu.NONE, R.string.browser_menu_paste);
					}
					// When the management items are shown, the request-content item added above is
					// hidden.
					m.setVisible(false);
				}
			}
		}
			
    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The exclude-from-sync item is shown only when the sync mode is not "online".
		MenuItem m = menu.findItem(EXCLUDE_SYNC_ID);
		if(m != null) {
			if("online".equals(s3Conf.getSyncConnectMode())) {
				m.setVisible(false);
			}else {
				m.setVisible(true);
			}
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case OPEN_ID:
        		performUnifiedOpen(selection, null);
            	return true;
        	case TRANSFER_ID:
        		transferClicked();
				return true;
        	case SYNC_ID:
				processSync();
				return true;
				
			case STATUS_ID:
			{
				// Toggles the app between online and offline. Going online needs an actual data
				// connection, flushes the track events cached while offline, and refreshes with a
				// remote permission check; going offline or failing to connect refreshes without
				// it.
				boolean appOnline = Conf.isOverallDataConnectionAvailable(s3Conf);
				boolean refresh = false;
				
				if(!appOnline) {
					if(Conf.isDataConnectionAvailable(this)) {
						Conf.setOverallDataConnectionAvailable(s3Conf, this, "online");
						Toast.makeText(this, getString(R.string.sync_process_overall_online), Toast.LENGTH_SHORT).show();
						TrackEventDispatcher.flushTrackEventsFromCache(s3Conf, this);
						refresh = true;
					}else {
						Toast.makeText(this, getString(R.string.sync_process_overall_online_error_disconnected), Toast.LENGTH_SHORT).show();
					}
				}else {
					Conf.setOverallDataConnectionAvailable(s3Conf, this, "offline");
					Toast.makeText(this, getString(R.string.sync_process_overall_offline), Toast.LENGTH_SHORT).show();
				}
				
				hardRefresh(refresh);
				// Rebuilds the menu so the status icon and the connected-only items match the new
				// state.
				invalidateOptionsMenu();
				return true;
			}
			
        	case REQUESTCONTENT_ID:
        		performRequestContent(selection);
        		return true;
        	case ADDTOMYFILES_ID:
        		addToMyFilesClicked();
        		return true;
        	default:
            	return super.onOptionsItemSelected(item);
    	}
    }
	
    private void transferClicked() {
    	((UnifiedTFileSystem)fs).getMirrorLocalFolder().toPATH();
    	processTransfer(null, UnifiedFileChooserActivity.DOWNLOAD_REQUEST_CODE, false, 
    			getString(R.string.toolbar_download_label),
    			getString(R.string.toolbar_download_prompt),
    			getString(R.string.toolbar_download_prompt_proceed),
    			getString(R.string.toolbar_download_prompt_cancel));
    }
    
    /**
     * Adding to my files accepts only plain files: an empty selection and a selection with any
     * folder each show their own error dialog.
     */
    private void addToMyFilesClicked() {
    	if(selection != null && selection.size()>0) {
    		boolean hasfolders = false;
    		for (TFile remoteFile : selection) {
				if(remoteFile.getType() != TFile.FILE) {
					hasfolders = true;
					break;
				}
			}
    		
    		if(!hasfolders) {
    			performLocalCopyToMyFiles(selection);
    		}else {
        		displayError(getResources().getString(R.string.sync_process_prompt_message_myfiles_error_title), 
        				getResources().getString(R.string.sync_process_prompt_message_myfiles_folder_error_content));
        	}
    	}else {
    		displayError(getResources().getString(R.string.sync_process_prompt_message_myfiles_error_title), 
    				getResources().getString(R.string.sync_process_prompt_message_myfiles_error_content));
    	}
    }

    /**
     * After the base class loads a folder, a local current folder is swapped for the mirror's
     * remote folder, and that value is stored in FileChooserHelper so later screens reopen there.
     */
    @Override
    protected List<TFile> loadDir(TFile f) {
    	List<TFile> items =  super.loadDir(f);
    	
    	if(current != null && current instanceof LocalTFile && fs != null) {
    		current = ((UnifiedTFileSystem)fs).getMirrorRemoteFolder();
			FileChooserHelper.getInstance().setCurrentFolder(CURRENTFS, current);
    	}
    	
    	return items;
    }
    
	/**
	 * With explicitsyncwithremote true and extid "o1.p2", signs in again on a background thread
	 * with a non-cancelable spinner shown. The listing refreshes only when the auth code is 1; any
	 * other code shows a sign-in failure toast without refreshing. In every other case refresh
	 * runs right away.
	 */
	public void hardRefresh(boolean explicitsyncwithremote) {
		if(explicitsyncwithremote) {
			if(s3Conf != null && s3Conf.getExtid().equalsIgnoreCase("o1.p2")) {
				//check signin here
				LogHelper.d(TAG, "Check permissions again for "+s3Conf.getCurrentAlias());
				final Handler handler = new Handler();
				final ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitDialog.setMessage(getString(R.string.remotesettings_title_loading_asset_label));
				waitDialog.setCancelable(false);
				waitDialog.show();
				new Thread() {
		     		public void run() {
		     			//check signin now
		     			HashMap<String, String> parameters = new HashMap<String, String>();
		 		    	parameters.put("authurl", s3Conf.getMembershipUrl("CUSTOM").toString());
		 		    	parameters.put("uid", s3Conf.getExtid());
		 		    	if(s3Conf.processAuthentication(parameters, true).getAuthCode() == 1) {
		 		    		// Dialog and UI work go back through the handler created on the UI
		 		    		// thread.
		 		    		handler.post(new Runnable() {
		                         public void run() {
		                        	 waitDialog.dismiss();
		                        	 refresh();
		                         }
		                    });
		 		    	}else {
		 		    		handler.post(new Runnable() {
	                            public void run() {
	                            	waitDialog.dismiss();
	                            	Toast.makeText(UnifiedFileChooserActivity.this, 
	                            			(MessageFormat.format(getString(R.string.options_signin_overall_failure_short), "")),
	                            			Toast.LENGTH_SHORT).show();
	                            }
	                        });
		 		    	}
		     		}
				}.start();
			}else {
				refresh();
			}
		}else {
			refresh();
		}
	}

	/**
	 * Splits the selection by unified status. If every file is UNIFIED_NONE (local only), the base
	 * send runs on the whole selection. Synced or missing-remote files are sent through their
	 * mirror copies. A mirror that does not exist on disk is logged and dropped, and any other
	 * file must be downloaded first. Example: one synced file and one not-synced file gives a
	 * download prompt for the second, and the send happens later in onActivityResult.
	 */
	@Override
    protected boolean _processSend(List<TFile> selection){
        List<TFile> localfiles = new ArrayList<TFile>();
        List<TFile> initialSet = new ArrayList<TFile>();
        List<TFile> otherfiles = new ArrayList<TFile>();
        
        boolean local = true;
        for (TFile aSelection : selection) {
        	TFile remoteFile = aSelection;
        	// UNIFIED_NONE entries are skipped, so they leave local unchanged and are not added to
        	// any list.
        	if(remoteFile.getUnifiedStatus() == TFile.UNIFIED_NONE) {
        		continue;
        	}
        	
        	if(remoteFile.getUnifiedStatus() == TFile.UNIFIED_SYNCED || remoteFile.getUnifiedStatus() == TFile.UNIFIED_MISSING_REMOTE) {
        		LocalTFile localFile = ((UnifiedTFileSystem)fs).asMirrorLocalTFile(remoteFile);
        		if (localFile != null) {
        			if(localFile.exists()) {
        				localfiles.add(localFile);
        				initialSet.add(remoteFile);
        			}else {
        				LogHelper.e(TAG, "Missing file:"+localFile.getAbsolutePath());
        			}
        		} else {
        			otherfiles.add(remoteFile);
        		}
        		local = false;
        	}else {
        		otherfiles.add(remoteFile);
        		local = false;
        	}
        }
        
        
        if(local) {
        	//Local files only: no prompt
        	return super._processSend(selection);
        }else {
        	//Prompt to sync if need be
	        if(otherfiles.size()>0) {
	        	// Copies this.selection, not the parameter; onActivityResult marks these copies as
	        	// synced and calls this method again, which then takes the mirror path.
	        	tmpSelectedFiles = new ArrayList<TFile>(this.selection);
	        	processTransfer(otherfiles, UnifiedFileChooserActivity.DOWNLOAD_FOR_SEND_CACHE_REQUEST_CODE, true, 
	        			getString(R.string.toolbar_download_label),
	        			getString(R.string.sync_process_prompt_message_send),
	        			getString(R.string.browser_menu_yes),
	        			getString(R.string.browser_menu_no));
	        	// Returning false reports that nothing was sent yet; the send is retried after the
	        	// download result.
	        	return false;
	        }else {
	        	boolean ok = super._processSend(localfiles);
	        	if(ok) {
	            	// A fileshare track event is fired for each original entry, not for its mirror
	            	// copy, and only when the base send reports success.
	            	for (TFile f : initialSet) {
	            		TrackEventDispatcher.fireTrackEvent(TrackEventDispatcher.buildTrackEvent(f, "fileshare", "", UnifiedFileChooserActivity.this), s3Conf, UnifiedFileChooserActivity.this); 
	        		}
	        	}
	        	tmpSelectedFiles = null;
	        	return ok;
	        }
        }
    }
    
    /**
     * Picks between the online viewer, a download-then-open flow and the base open. isMI is set
     * when the unified configuration has extid "o1.p2", and it turns the online viewer off. A PDF
     * of 20 MiB (20971520 bytes) or more skips the viewer: a file known to the unified view goes
     * to a download prompt with the large-file message, while a UNIFIED_NONE file goes to the base
     * open.
     */
    @Override
    protected void _processOpen(TFile file) {
    	boolean isMI = false;
    	if(fs != null && fs instanceof UnifiedTFileSystem ) {
    		AndroidS3Conf s3Conf = (AndroidS3Conf)((UnifiedTFileSystem)fs).getS3Conf();
    		String extid = s3Conf.getExtid();
    		if(extid != null && extid.equals("o1.p2")) {
    			isMI = true;
    		}
    	}
    	if (file != null && file.getUnifiedStatus() != TFile.UNIFIED_NONE) {
    		// The online viewer is used only for an S3 remote file of a supported type, and only
    		// when the adapter has an item list to pass as siblings.
    		List<TFile> items = getBrowserViewAdapter(browserView, false).getItems();
    		if(items != null && file instanceof S3RemoteTFile && OnlineViewerActivity.isSupported(file) && isMI == false) {
    			if(file.getMimeType()!=null && file.getMimeType().startsWith("application/pdf") && file.getSize()>=20971520L) {
    				List<TFile> cfiles = new ArrayList<TFile>();
    				cfiles.add(file);
    				performUnifiedOpen(cfiles, getString(R.string.sync_process_prompt_message_open_large));
    			}else {
    				displayRemoteView(file, items, fs);
    			}
			}else {
    			List<TFile> cfiles = new ArrayList<TFile>();
				cfiles.add(file);
				performUnifiedOpen(cfiles, null);
    		}
        }else {
        	List<TFile> items = getBrowserViewAdapter(browserView, false).getItems();
        	if(items != null && file instanceof S3RemoteTFile && OnlineViewerActivity.isSupported(file) && isMI == false) {
	        	if(file.getMimeType()!=null && file.getMimeType().startsWith("application/pdf") && file.getSize()>=20971520L) {
	        		super._processOpen(file);
	        	}else {
	        		displayRemoteView(file, items, fs);
	        	}
	    	}else {
	    		super._processOpen(file);
	    	}
        }
    }
    
	/**
	 * Works like _processSend for the my-files copy. Only files that are synced or missing
	 * remotely and whose mirror exists are copied directly. Folders, entries with no mirror and
	 * entries not yet downloaded go to a download prompt for DOWNLOAD_FOR_MYFILES_REQUEST_CODE. A
	 * selection of only UNIFIED_NONE entries is passed on unchanged.
	 */
	protected void performLocalCopyToMyFiles(List<TFile> selection) {
		List<TFile> localfiles = new ArrayList<TFile>();
		List<TFile> otherfiles = new ArrayList<TFile>();
		boolean local = true;
		for (TFile localFile : selection) {
			if(localFile.getUnifiedStatus() != TFile.UNIFIED_NONE) {
				local = false;
				if(localFile.getType() == TFile.FILE && (localFile.getUnifiedStatus() == TFile.UNIFIED_SYNCED || localFile.getUnifiedStatus() == TFile.UNIFIED_MISSING_REMOTE)) {
	        		LocalTFile localFileUploading = ((UnifiedTFileSystem)fs).asMirrorLocalTFile(localFile);
	        		if (localFileUploading != null) {
	        			if(localFileUploading.exists()) {
	        				localfiles.add(localFileUploading);
	        			}else {
	        				// A mirror path that does not exist is logged and dropped, not
	        				// downloaded again.
	        				LogHelper.e(TAG, "Missing file:"+localFileUploading.getAbsolutePath());
	        			}
	        		} else {
	        			otherfiles.add(localFile);
	        		}
				}else {
					otherfiles.add(localFile);
				}
			}
		}
		
		if(local) {
			_performLocalCopyToMyFiles(selection);
		}else {
			if(otherfiles.size()>0) {
				tmpSelectedFiles = new ArrayList<TFile>(this.selection);
				processTransfer(otherfiles, UnifiedFileChooserActivity.DOWNLOAD_FOR_MYFILES_REQUEST_CODE, true, 
	        			getString(R.string.toolbar_download_label),
	        			getString(R.string.sync_process_prompt_message_myfiles),
	        			getString(R.string.browser_menu_yes),
	        			getString(R.string.browser_menu_no));
			}else {
				_performLocalCopyToMyFiles(localfiles);
				tmpSelectedFiles = null;
			}
		}
	}
	/**
	 * Builds a SEND_MULTIPLE intent from the mirror URIs of the given files and sends it to
	 * PickS3TransferActivity inside this app. Entries that have no mirror are skipped, and if none
	 * remain no activity is started.
	 */
	protected void _performLocalCopyToMyFiles(List<TFile> selection) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (TFile localFile : selection) {
			LocalTFile localFileUploading = ((UnifiedTFileSystem)fs).asMirrorLocalTFile(localFile);
			if(localFileUploading != null)
				uris.add(Uri.parse(localFileUploading.toURI()));
		}
		
		if(uris.size()>0) {
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// Marks the intent as coming from inside this app.
			shareIntent.putExtra("internalCall", true);
			
			shareIntent.setClassName(this, PickS3TransferActivity.class.getName());
			startActivityForResult(shareIntent, ADD_TO_MYFILES_REQUEST_CODE);
		}
	}

	/**
	 * Copies plain files from the selection into a remote folder named after the overall login.
	 * This happens only when exactly one stored alias has extid "o1.p2"; that alias is set as the
	 * target's ext. Zero or several aliases do nothing.
	 */
	private void performRemoteCopyToMyFiles(List<TFile> selection) {
	    	final S3RemoteTFileSystem rfs = (S3RemoteTFileSystem)((UnifiedTFileSystem)fs).getRemoteFS(); 
			S3RemoteTFile remoteFolderTarget = new S3RemoteTFile(Conf.normalizeRemotePath(("/"+s3Conf.getAuthLoginOverall()+"/")), ("/"), -1, -1, TFile.FOLDER);
			List<String> settings = (new AndroidS3Conf()).getAliasesByExtId(getSharedPreferences("landanix", 0), "o1.p2");
			if(settings != null && settings.size()==1) {
				remoteFolderTarget.setExt(settings.get(0));
				//Keep files only
				final List<TFile> filteredFiles = new ArrayList<TFile>();
				for (TFile file : selection) {
					if(file.getType()==TFile.FILE) {
						filteredFiles.add(file);
					}
				}
				if(filteredFiles.size() > 0) {
					final S3RemoteTFile remoteFolderTargetFinal = remoteFolderTarget;
					final Handler handler = new Handler();
					final ProgressDialog waitDialog = new ProgressDialog(this);
					waitDialog.setMessage(getString(R.string.browser_menu_addtomyfiles_wait));
					// A horizontal bar whose maximum is the file count; it advances only for
					// copies that return true, so after failures it ends short of the maximum
					// before the dialog closes.
					waitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					waitDialog.setMax(filteredFiles.size());
					waitDialog.show();
					new Thread() {
			     		public void run() {
			     			for (TFile file : filteredFiles) {
			     				final boolean ret = rfs.copyUniqueFile(file, remoteFolderTargetFinal);
			     				handler.post(new Runnable() {
	                                public void run() {
        	                   		if(ret) {
        	                   			waitDialog.incrementProgressBy(1);
        	                   		}
	                                }
			     				});
	                    	}
			     			handler.post(new Runnable() {
                                public void run() {
                                	if(waitDialog != null)
                                		waitDialog.dismiss();
                                }
			     			});
			     		}
					}.start();
				}else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
			}
	}

	/**
	 * Finds recipients on a background thread, then composes a request-content email on the UI
	 * thread. Extid "o11.p0" uses a fixed single-address list, and every other extid loads the
	 * list through loadPMEmails. A null or empty list shows a toast and sends nothing.
	 */
	private void performRequestContent(List<TFile> selection) {
		final Handler handler = new Handler();
		final ProgressDialog waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.browser_menu_loading));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		new Thread() {
     		public void run() {
     			String currentUID = s3Conf.getExtid();
     			List<String> PMEmails = null;
     			if("o11.p0".equals(currentUID)) {
     				PMEmails = new ArrayList<String>();
     				PMEmails.add("support@helpdesk.example");
     			}else {
        			PMEmails = s3Conf.loadPMEmails("NEMRA", currentUID, UnifiedFileChooserActivity.this, null);
     			}
     			final List<String> PMEmailsFinal = PMEmails;
     			handler.post(new Runnable() {
                    public void run() {
        				if(waitDialog != null)
    	               		waitDialog.dismiss();
        				if(PMEmailsFinal == null || PMEmailsFinal.size()<=0) {
        					//Display error
        					Toast.makeText(UnifiedFileChooserActivity.this, UnifiedFileChooserActivity.this.getString(R.string.options_requestcontent_norecipient_label), Toast.LENGTH_LONG).show();
        					return;
        				}
        				
        				try {
        					// A null current alias becomes an empty string, so the subject and
        					// body templates still format.
        					String p = s3Conf.getCurrentAlias();
        				    if(p == null) {
        				    	p = "";
        				    }
        					String body = MessageFormat.format(UnifiedFileChooserActivity.this.getString(R.string.options_requestcontent_email_content), new Object[]{p, "Sales Corner"});
        					String[] toEmailsArray = new String[PMEmailsFinal.size()];
        					PMEmailsFinal.toArray(toEmailsArray);
        					Conf.sendEmail(UnifiedFileChooserActivity.this, toEmailsArray, null, MessageFormat.format(UnifiedFileChooserActivity.this.getString(R.string.options_requestcontent_email_subject), new Object[]{p}), body);
        				}catch(Exception e) {
	    					LogHelper.e(TAG, e.getMessage(), e);
	    					Toast.makeText(UnifiedFileChooserActivity.this, UnifiedFileChooserActivity.this.getString(R.string.options_requestcontent_error_label), Toast.LENGTH_LONG).show();
        				}
                    }
                 });
     		}
		}.start();
	}
	
	/**
	 * Passes the file, its sibling list and the file system to OnlineViewerActivity as extras. The
	 * list is cast to ArrayList for the intent, and any exception from building or starting the
	 * intent is logged and shown in an error dialog.
	 */
	@Override
	public void displayRemoteView(TFile file, List<TFile> items, TFileSystem fs) {
		try {
			Intent shareIntent = new Intent();
			shareIntent.putExtra("onlineviewer_file", file);
			shareIntent.putExtra("onlineviewer_files", (ArrayList<TFile>)items);
			shareIntent.putExtra("onlineviewer_fs", fs);
			
			shareIntent.setClassName(this, OnlineViewerActivity.class.getName());
			startActivityForResult(shareIntent, ONLINEVIEWER_REQUEST_CODE);
		}catch(Exception e) {
			LogHelper.e(TAG, "Cannot open file remotely", e);
			displayError(getString(R.string.browser_menu_remote_view_error), e.getMessage());
		}
	}

    /**
     * Needs exactly one selected file. If that file is missing locally or not synced, it is stored
     * in tmpCurrentFile and a download prompt starts (initialMsg, when given, replaces the default
     * message); the open then happens in onActivityResult. Otherwise the mirror copy is opened at
     * once.
     */
    private void performUnifiedOpen(List<TFile> selection, String initialMsg) {
		if(selection != null && selection.size() == 1) {
			tmpCurrentFile = null;
			TFile cfile = selection.get(0);
			if(cfile.getUnifiedStatus() == TFile.UNIFIED_MISSING_LOCAL || cfile.getUnifiedStatus() == TFile.UNIFIED_NOT_SYNCED) {
				tmpCurrentFile = cfile;
				String msg = getString(R.string.sync_process_prompt_message_open);
				if(initialMsg != null) {
					msg = initialMsg;
				}
				processTransfer(selection, UnifiedFileChooserActivity.DOWNLOAD_CACHE_REQUEST_CODE, true, 
						getString(R.string.toolbar_download_label),
						msg,
						getString(R.string.browser_menu_yes),
						getString(R.string.browser_menu_no));
			}else {
				openLocalFile(cfile);
			}
		}else {
			displayError(getString(R.string.browser_menu_selection_onlyone_error), null);
		}
    }
    
    /**
     * Checks that there is something to move (an explicit source or a current selection) and that
     * a mirror folder exists, shows a dialog for either error, then confirms and starts the
     * download.
     */
    private void processTransfer(List<TFile> source, int requestCode, boolean performExit, String title, String msg, String positiveLabel, String negativeLabel) {
    	if((source != null && source.size() > 0 )|| (selection != null && selection.size()>0)) {
    		final TFile target = ((UnifiedTFileSystem)fs).getMirrorLocalFolder();
    		if(target != null) {
    			final List<TFile> src = source;
    			final int reqCode = requestCode;
    			final boolean exit = performExit;
    			
    			// Stores the target folder and the current selection in FileChooserHelper's shared
    			// state for the remote and local keys before S3TransferActivity starts.
    			FileChooserHelper.getInstance().setCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_LOCAL, target);
    			FileChooserHelper.getInstance().setSelectedFiles(FileChooserHelper.FILESYSTEMIMPL_REMOTE, selection);
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			View dv = View.inflate(this, R.layout.alert_checkbox, null);
    			final CheckBox cb = (CheckBox)dv.findViewById(R.id.alert_checkbox);
    			cb.setText(getString(R.string.toolbar_download_prompt_checkbox));
    			boolean confirm = true;
    			// The "don't ask again" checkbox is shown only for the generic download prompt,
    			// and that prompt alone can be skipped when the saved flag is "true"; open, send
    			// and my-files prompts always ask.
    			if(getString(R.string.toolbar_download_prompt).equals(msg)) {
    				builder.setView(dv);
    				if(s3Conf.getDownloadPromptOverall() != null && s3Conf.getDownloadPromptOverall().equals("true")) {
    					confirm = false;
    	    		}
    			}
    			
    			builder.setTitle(title);
				builder.setMessage(msg);
				builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {

				    	// A checked box saves the flag to preferences at once, so later generic
				    	// downloads start without a dialog.
				    	if (cb.isChecked()) {
				    		s3Conf.setDownloadPromptOverall("true");
				    		s3Conf.save(getSharedPreferences("landanix", 0));
				    	}
				    	processTransferNow(src, reqCode, exit, target);
				    }
				});
				// Cancel does nothing, so tmpCurrentFile or tmpSelectedFiles stays set until the
				// next loadUI or matching result clears it.
				builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    }
				});
				
				if(confirm) {
					builder.show();
				}else {
					processTransferNow(src, reqCode, exit, target);
				}
    		}else {
    			displayError(getString(R.string.toolbar_download_target_error), null);
    		}
    	}else {
    		displayError(getString(R.string.browser_menu_selection_empty_error), null);
    	}
    }
    
    /**
     * Starts S3TransferActivity for a download from the remote file system to the local one. With
     * close_ui the transfer screen is asked to close when done.
     */
    private void processTransferNow(List<TFile> source, int requestCode, boolean performExit, TFile target) {
		Intent ptransferIntent = new Intent();
    	ptransferIntent.setClass(this, S3TransferActivity.class);
    	ptransferIntent.putExtra("filesystemimplsrc", FileChooserHelper.FILESYSTEMIMPL_REMOTE);
    	ptransferIntent.putExtra("filesystemimpltarget", FileChooserHelper.FILESYSTEMIMPL_LOCAL);
    	ptransferIntent.putExtra("transfercontrollerimpl", FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD);
    	if(performExit) {
    		ptransferIntent.putExtra("close_ui", "true");
    	}
    	
		// Each source file is serialized under its own key, numbered from 1 up, e.g. two files
		// give remote_file1 and remote_file2. With no source, no file extras are written, and only
		// the selection stored in FileChooserHelper by processTransfer names the files.
		int i = 1;
		if(source!= null && source.size()>0) {
			ptransferIntent.putExtra("command_type", "download");
			ptransferIntent.putExtra("ta_options", "ta_copy_extra");
			
	    	ptransferIntent.putExtra("command_transfer_type", "command_transfer_type_serialized");
	    	ptransferIntent.putExtra("local_folder", Conf.serializeTFile(target));
			for (TFile file : source) {
				ptransferIntent.putExtra("remote_file"+i, Conf.serializeTFile(file));
				i++;
			}
		}
		
		startActivityForResult(ptransferIntent, requestCode);
    }

	/**
	 * Opens SettingsActivity with the sync action for the current alias and then closes this
	 * browser. The timestamp in the action makes each sync intent distinct from earlier ones. A
	 * failure is logged and shown as a toast, and the browser stays open.
	 */
	private void processSync() {
		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction("sync-"+System.currentTimeMillis());
			shareIntent.putExtra("action_id", SettingsActivity.ACTION_SYNC);
			shareIntent.putExtra("s3_url", "alias://"+s3Conf.getCurrentAlias());
			shareIntent.setClassName(this, SettingsActivity.class.getName());
			startActivity(shareIntent);
	
			finish();
		}catch(Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


    /**
     * Reacts only to NETWORKSTATECHANGED broadcasts: it rebuilds the menu and refreshes, checking
     * with the remote side when the app is online. Work is posted to the handler, so it runs on
     * the UI thread; exceptions are logged, not thrown.
     */
    class InternalBroadcastReceiver extends BroadcastReceiver  {
		Handler handler = null;
		
		public InternalBroadcastReceiver(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
    			if (NetworkChangeHandler.NETWORKSTATECHANGED.equals(intent.getAction())) {
    	            if (handler != null) {
						handler.post(new Runnable() {
						    public void run() {
						    	invalidateOptionsMenu();
						    	boolean onlineMode = Conf.isAppOnline(s3Conf, context);
						    	hardRefresh(onlineMode);
						    }
		    			});
    	            } 
    			}
			}catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
	}
    
	/**
	 * Resets the shared decorator to the font scale and layout from the intent extras, or from the
	 * configuration when an extra is absent, and clears its colors and background image. A
	 * non-null decorator argument is then merged over these defaults. Nothing happens when the
	 * activity has no decorator or no configuration yet.
	 */
	private void applyDefaultDecorator(TFileViewDecorator decorator) {
		if(this.decorator==null || s3Conf==null)
			return;
		
		String fontscale = null;
		if(getIntent() != null) {
			fontscale = (getIntent().getStringExtra(BROWSER_LIST_FONTSCALE));
		}
		fontscale  = ((fontscale == null)?s3Conf.getFontscale():fontscale);
		
		String layout = null;
		if(getIntent() != null) {
			layout = (getIntent().getStringExtra(BROWSER_LIST_LAYOUT));
		}
    	layout = ((layout == null)?s3Conf.getLayout():layout);
    	
    	this.decorator.setFontscale(fontscale);
    	this.decorator.setLayout(layout);
    	this.decorator.setBackgroundColor(null);
    	this.decorator.setFontColor(null);
	    this.decorator.setLineSeparatorColor(null);
	    this.decorator.setBackgroundImagePath(null);
    	
		//Override if recent has tmp definition
	    if(decorator != null) {
	    	this.decorator.updateFromDecorator(decorator);
	    }
	}
	
	/**
	 * Clears the pending transfer state and applies the default look before the base UI builds.
	 * Afterward it hides the status area (by giving it a height of zero), both bottom bars and the
	 * toolbar.
	 */
	@Override
	public void loadUI() {
		tmpCurrentFile = null;
		tmpSelectedFiles=null;
		
		applyDefaultDecorator(null);
		
		super.loadUI();
		
		TextView content = ((TextView)findViewById(R.id.browser_title));
		content.setText(TITLE);
		
		ScrollView sv = (ScrollView)findViewById(R.id.scroll_status);
		sv.getLayoutParams().height=0;
		
		TableLayout bottomLineTb = (TableLayout)findViewById(R.id.browser_bottomlinebar);
		bottomLineTb.setVisibility(View.GONE);
		
		TableLayout bottomtb = (TableLayout)findViewById(R.id.browser_bottombar);
		bottomtb.setVisibility(View.GONE);

		View o = findViewById(R.id.browser_toolbar);
		o.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the configuration from the "landanix" preferences, then sets the hidden-file filter
	 * only when the intent gives none of the three filter extras. A null or "true" hidden-file
	 * setting shows all files; any other value hides dot files, common system files and executable
	 * or script extensions.
	 */
	protected void loadSettings() {
		s3Conf = new AndroidS3Conf();
		SharedPreferences prefs = getSharedPreferences("landanix", 0);
		s3Conf.load(prefs);
		
		String extensionfiltertxt = getIntent().getStringExtra("extensionfilterwl");
		String extensionfilterbl = getIntent().getStringExtra("extensionfilterbl");
		String filtertxt = getIntent().getStringExtra("typefilter");
		//If none, load from settings and default is to exclude hidden files
		if(extensionfiltertxt == null && extensionfilterbl == null && filtertxt == null) {
			String showHiddenset = s3Conf.getHiddenFile();
			if(showHiddenset == null || showHiddenset.equalsIgnoreCase("true")) {
				this.filter = null;//All
			}else {
				this.filter = new TFileFilter();
				this.filter.setBlacklist(".*");
				this.filter.setBlacklist(".*,thumbs.db,desktop.ini,System Volume Information,*.exe,*.inf,*.vbs,*.wsf,*.bat,*.cmd,*.reg,*.ocx,*.dll,*.tlb,*.tmp");
			}
		}
	}
	
	/**
	 * A non-empty remote or local directory in the configuration becomes that file system's
	 * OPTION_TOPFOLDER; an empty or null value leaves the option untouched.
	 */
	protected void loadRemoteTopFolder(TFileSystem remoteFS) {
		if(remoteFS != null) {
			String topFolder = s3Conf.getRemoteDirectory();
			if(topFolder != null && topFolder.length()>0) {
				remoteFS.getOptions().put("OPTION_TOPFOLDER", topFolder);
			}
		}
	}
	
	protected void loadLocalTopFolder(TFileSystem localFS) {
		if(localFS != null) {
			String topFolder = s3Conf.getLocalDirectory();
			if(topFolder != null && topFolder.length()>0) {
				localFS.getOptions().put("OPTION_TOPFOLDER", topFolder);
			}
		}
	}

    /**
     * After each folder load, a temporary decorator from the configuration is applied on success
     * and dropped on failure. The subtitle shows a disconnected notice while offline.
     */
    @Override
    protected void loadDirectoryPerformed(boolean success) {
    	super.loadDirectoryPerformed(success);
    	
    	if(!success) {
    		s3Conf.setTmpDecorator(null);
    	}else {
    		applyDefaultDecorator(s3Conf.getTmpDecorator());
    	}
    	
    	TextView content = ((TextView)findViewById(R.id.browser_subtitle_id));
		boolean isonline = Conf.isAppOnline(s3Conf, this);
		if(!isonline) {
			content.setText(getString(R.string.browser_menu_disconnected));
			content.setVisibility(View.VISIBLE);
		}else {
			content.setVisibility(View.GONE);
		}
    	
    	//Apply usage stats
    	if(success) {
    		applyTFileStats();
    		// The optional file is read and then reset, so a file passed in at start is opened
    		// once after the first successful load and not on later refreshes.
    		TFile txfile = FileChooserHelper.getInstance().getOptionalTFile(CURRENTFS);
			FileChooserHelper.getInstance().resetOptionalTFile();
			if(txfile != null && txfile.getType() == TFile.FILE) {
				_processOpen(txfile);
			}
    	}
    }

    /**
     * Only for extid "o1.p2": counts the remote top folder's usage on a background thread, then
     * shows the percentage and sizes in the left title bar. The limit is Conf.BUCKETQUOTA unless
     * the configured upload quota parses to more than zero. Example: 800 MB used of 1000 MB gives
     * a ratio of 0.8, shown as "80%" with an orange bar; 1 or more is red, and below 0.8 is green.
     */
    private void applyTFileStats() {
    	String extid = s3Conf.getExtid();
    	if(extid != null && extid.equals("o1.p2")) {
    		final Handler handler = new Handler();
            new Thread() {
	     		public void run() {
		           	//Count from server (might be long)
	     			String topFolder = s3Conf.getRemoteDirectory();
	 				final TFile topRemoteFolder = new S3RemoteTFile(Conf.normalizeRemotePath(topFolder+"/"), topFolder, -1, -1, TFile.FOLDER);
		           	final TFileStats stats = new TFileStats(((UnifiedTFileSystem)fs).getRemoteFS());
		           	
					stats.countFiles(topRemoteFolder);
					
		           	//Update UI
		        	handler.post(new Runnable() {
	                   public void run() {
	           			SizeFormatter formatter = new SizeFormatter(getResources().getString(R.string.browser_size_b_label), getResources().getString(R.string.browser_size_kb_label), getResources().getString(R.string.browser_size_mb_label), getResources().getString(R.string.browser_size_gb_label), new DecimalFormat("0"));
	           			long currentSize = stats.getSize();
	           			long maxSize = Conf.BUCKETQUOTA;
	           			long overallMaxSize = Conf.getLong(s3Conf.getUploadQuota());
	           			if(overallMaxSize>0) {
	           				maxSize = overallMaxSize;
	           			}
	           			DecimalFormat xformat = new DecimalFormat("0.#");
	           			double dratio = 1.0*currentSize/maxSize;
	           			double dpercent = 100.0*dratio;
	           			String msg = MessageFormat.format("{0}% ({1}/{2})", new Object[]{xformat.format(Math.round(dpercent)), formatter.getUnit(currentSize), formatter.getUnit(maxSize)});
	           			TextView content = ((TextView)findViewById(R.id.browser_title_left));
	           			content.setText(msg);
	           			ProgressBar leftProgressBar = (ProgressBar)findViewById(R.id.browser_progressbar_left);
	           			leftProgressBar.setProgress((int)dpercent);
	           			if(dratio >= 1) {
	           				leftProgressBar.getProgressDrawable().setColorFilter(Color.argb(255, 255, 0, 0), PorterDuff.Mode.SRC_IN);
	           			}else if(dratio >= 0.8) {
	           				leftProgressBar.getProgressDrawable().setColorFilter(Color.argb(255, 255, 140, 0), PorterDuff.Mode.SRC_IN);
	           			}else {
	           				leftProgressBar.getProgressDrawable().setColorFilter(Color.argb(255, 34, 123, 34), PorterDuff.Mode.SRC_IN);
	           			}
	           			View vg = findViewById(R.id.browser_titlebar_left);
	           			vg.setVisibility(View.VISIBLE);
	                   }
	        		});
	     		}
            }.start();
    	}
    }
    
    @Override
	protected boolean canExcludeFromSync(List<TFile> selection) {
		return (s3Conf != null)?s3Conf.canExcludeFromSync(selection, fs):false;
	}
    
    /**
     * Looks for an entry in the current listing with the same absolute path, because the file
     * returned by the viewer is a different object. On a match the selection is replaced by that
     * single entry, which is then returned; with no match the selection is left as it was and null
     * is returned.
     */
    private TFile selectFileInSelection(TFile file) {
    	List<TFile> items = getBrowserViewAdapter(browserView, false).getItems();
    	for (TFile tFile : items) {
			if(tFile.getAbsolutePath().equals(file.getAbsolutePath())) {
				selection.clear();
				tFile.setSelected(true);
				selection.add(tFile);
				return tFile;
			}
		}
    	
    	return null;
    }

	/**
	 * Routes each result by request code. Download-for-action codes resume the open, send or
	 * my-files copy only on RESULT_OK, and they always refresh. Share, open and send returns clear
	 * both the shared selection and the activity's own selection.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.d(TAG, "onActivityResult");
    	
    	if(requestCode == ONLINEVIEWER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				LogHelper.i(TAG, "Back from online viewer: RESULT_OK");
			
				if(data != null) {
					String action = data.getStringExtra("onlineviewer_action");
					TFile file = (TFile)data.getSerializableExtra("onlineviewer_action_file");
					
					// Viewer actions reselect the file in this listing first, so download, share
					// and add-to-my-files act on the viewer's file through the same paths as menu
					// actions.
					if(action != null && file != null) {
						if(action.equals("onlineviewer_action_download")) {
							TFile download = selectFileInSelection(file);
							if(download != null) {
								transferClicked();
							}
						}else if(action.equals("onlineviewer_action_share")) {
							TFile share = selectFileInSelection(file);
							if(share != null) {
								_processSend(selection);
							}
						}else if(action.equals("onlineviewer_action_addtomyfiles")) {
							TFile pick = selectFileInSelection(file);
							if(pick != null) {
								addToMyFilesClicked();
							}
						}else if(action.equals("onlineviewer_action_refresh")) {
							refresh();
						}
					}
				}
			}
    	}else if(requestCode == DOWNLOAD_REQUEST_CODE) {
	    	if(resultCode == Activity.RESULT_OK) {
	    		LogHelper.i(TAG, "Back from download: RESULT_OK");
	    	}else {
	    		LogHelper.i(TAG, "Back from download");
	    	}
	    	
	    	refresh();
    	}else if(requestCode == DOWNLOAD_CACHE_REQUEST_CODE) {
	    	if(resultCode == Activity.RESULT_OK) {
	    		LogHelper.i(TAG, "Back from cache download: RESULT_OK");
	    		openLocalFile(tmpCurrentFile);
	    	}else {
	    		LogHelper.i(TAG, "Back from cache download: RESULT_KO");
	    	}
	    	tmpCurrentFile = null;
	    	refresh();
    	}else if(requestCode == DOWNLOAD_FOR_SEND_CACHE_REQUEST_CODE) {
	    	if(resultCode == Activity.RESULT_OK) {
	    		LogHelper.i(TAG, "Back from cache download: RESULT_OK");
	    		if(tmpSelectedFiles != null) {
		    		for (TFile file : tmpSelectedFiles) {
						// The files are marked synced before the replay so _processSend or the
						// copy uses their mirror copies instead of prompting for another download.
						file.setUnifiedStatus(TFile.UNIFIED_SYNCED);
					}
		    		_processSend(tmpSelectedFiles);
		    		tmpSelectedFiles = null;
	    		}
	    	}else {
	    		LogHelper.i(TAG, "Back from cache download: RESULT_KO");
	    	}
	    	refresh();
    	}else if(requestCode == DOWNLOAD_FOR_MYFILES_REQUEST_CODE) {
	    	if(resultCode == Activity.RESULT_OK) {
	    		LogHelper.i(TAG, "Back from cache download: RESULT_OK");
	    		if(tmpSelectedFiles != null) {
		    		for (TFile file : tmpSelectedFiles) {
						file.setUnifiedStatus(TFile.UNIFIED_SYNCED);
					}
		    		_performLocalCopyToMyFiles(tmpSelectedFiles);
		    		tmpSelectedFiles = null;
	    		}
	    	}else {
	    		LogHelper.i(TAG, "Back from cache download: RESULT_KO");
	    	}
	    	refresh();
	    }else if(requestCode == ADD_TO_MYFILES_REQUEST_CODE) {
			LogHelper.i(TAG, "Back from MyFiles share");
	    	FileChooserHelper.getInstance().resetSelection();
			this.clearSelection();
		}else if(requestCode == OPEN_REQUEST_CODE) {
        	LogHelper.i(TAG, "Back from open file");
        	FileChooserHelper.getInstance().resetSelection();
        	this.clearSelection();
		}else if(requestCode == SEND_REQUEST_CODE) {
			LogHelper.i(TAG, "Back from send files");
			FileChooserHelper.getInstance().resetSelection();
			this.clearSelection();
		}
    }
    
	/**
	 * Opens the mirror copy of a file, only when both the file and the mirror report that they
	 * exist. The mime type is worked out from the file's name, and a fileview track event is fired
	 * after the open is handed to the command.
	 */
	private void openLocalFile(TFile file) {
		if(file != null && file.exists()) {
			LocalTFile localFile = ((UnifiedTFileSystem)fs).asMirrorLocalTFile(file);
			if(localFile != null && localFile.exists()) {
				localFile.setMimeType(fs.getMimeTypes().getContentTypeFor(file.getName()));
				command.processOpen(localFile);
				TrackEventDispatcher.fireTrackEvent(TrackEventDispatcher.buildTrackEvent(file, "fileview", "", UnifiedFileChooserActivity.this), s3Conf, UnifiedFileChooserActivity.this);
		        
			}
		}
	}
}
