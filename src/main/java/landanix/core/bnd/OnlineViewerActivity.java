/*
 * Shows one file from a file list inside the app, using a time-limited share link that the file
 * system object creates for it. Documents go through an online document viewer in a WebView,
 * images go into a small HTML page, and video plays in a VideoView. The caller passes the file
 * system, the file list and the starting file as serializable intent extras. Swipes and the
 * previous/next buttons move through the supported files in that list. Add-to-files, share,
 * download and up navigation hand an action code and the current file back to the caller as the
 * activity result, then finish.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileUIUtil;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class OnlineViewerActivity extends Activity {
	
	/**
	 * Intent extra keys shared with the calling activity: OV_FS, OV_FILES and OV_FILE are read in
	 * loadUI, and OV_ACTION with OV_ACTION_FILE carry the chosen action back in the result intent.
	 */
	public static final String OV_ACTION = "onlineviewer_action";
	public static final String OV_ACTION_ADDTOMYFILES = "onlineviewer_action_addtomyfiles";
	public static final String OV_ACTION_REFRESH = "onlineviewer_action_refresh";
	public static final String OV_ACTION_DOWNLOAD = "onlineviewer_action_download";
	public static final String OV_ACTION_SHARE = "onlineviewer_action_share";
	public static final String OV_ACTION_FILE = "onlineviewer_action_file";
	public static final String OV_FS = "onlineviewer_fs";
	public static final String OV_FILE = "onlineviewer_file";
	public static final String OV_FILES = "onlineviewer_files";
	
	private static final String TAG = OnlineViewerActivity.class.getName();
	/**
	 * Menu ids start above Menu.FIRST, so the first custom item is Menu.FIRST+1.
	 */
	private static final int INITID = Menu.FIRST;
	public static final int TRANSFER_ID = INITID+1;
	public static final int SHARE_ID = INITID+2;
	public static final int ADDTOMYFILES_ID = INITID+3;
	public static final int RELOAD_ID = INITID+4;
	
	/**
	 * Document viewer endpoint; the share link goes in the "url" query parameter, and
	 * "embedded=true" is appended so the page renders for embedding.
	 */
	private static final String GOOGLEDOCS_ONLINE_SERVICE = "https://docs.google.com/viewer";
	private static final String GOOGLEDOCS_ONLINE_SERVICE_PARAM = "url";
	private static final String GOOGLEDOCS_ONLINE_SERVICE_EMBED_PARAMVALUE = "embedded";
	public static final long GOOGLEDOCS_ONLINE_MAXSIZE = 20 * 1024 * 1024;
	
	private static final String OFFICE_ONLINE_SERVICE="https://view.officeapps.live.com/op/embed.aspx";
	private static final String OFFICE_ONLINE_SERVICE_PARAM = "src";

	/**
	 * At most one loading spinner exists at a time; enableLoadingProgress creates it, and
	 * dismisses it and resets this field to null.
	 */
	private ProgressDialog wDlg = null;

	/**
	 * Filled from the launching intent in loadUI; currentFile changes on each navigation and is
	 * what every menu action returns to the caller.
	 */
	private TFile currentFile = null;
	private List<TFile> allFiles = null;
	private TFileSystem currentFs = null;
	/**
	 * Counts failed document viewer loads detected in injectJS; only the fling navigation paths
	 * set it back to 0.
	 */
	private int reloadAttempt = 0;
	/**
	 * Null until onCreateOptionsMenu runs, so updateTitle only changes its icon once the menu
	 * exists.
	 */
	private MenuItem downloadItem = null;

	
	//Supported mime type for online viewer
	public static final String[] SUPPORTED_MIME_TYPES = new String[]{
		"application/pdf", 
		"image/", 
		"video/", 
		"application/vnd.ms-powerpoint",
		"application/vnd.ms-excel",
		"application/msword",
		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
	
	// Called when the activity is first created
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG,"onCreate");
        // loadUI reads the intent extras that the menu and display code depend on, so it must run
        // before any of them.
        loadUI();
	}

    @Override
    public void onStart() {
    	super.onStart();
        LogHelper.d(TAG,"onStart");
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
        LogHelper.d(TAG,"onRestart");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        LogHelper.d(TAG,"onResume");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        LogHelper.d(TAG,"onPause");
        // Only below API 24 does pausing stop playback; from 24 on, the video keeps playing while
        // paused and is stopped in onStop.
        if (Build.VERSION.SDK_INT < 24) {
	        //Pause video playback when app becomes inactive
	        VideoView videoView = (VideoView)this.findViewById(R.id.online_viewer).findViewById(R.id.online_video);
	        if (videoView != null && videoView.getVisibility() == View.VISIBLE){
	        	videoView.pause();
	        }
        }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        LogHelper.d(TAG,"onStop");
        
        //Stop video playback when activity is in stopping state
        VideoView videoView = (VideoView)this.findViewById(R.id.online_viewer).findViewById(R.id.online_video);
        if (videoView != null && videoView.getVisibility() == View.VISIBLE){
        	videoView.stopPlayback();
        }
    }
     
    @Override
    public void onDestroy() {
    	super.onDestroy();
        LogHelper.d(TAG,"onDestroy");
    }
            
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		LogHelper.d(TAG, "onCreateOptionsMenu: "+this);
		
		// Kept in a field so updateTitle can switch this icon between download and cloud when the
		// file's sync status changes.
		downloadItem = menu.add(0, TRANSFER_ID, 0, R.string.browser_menu_download);
		downloadItem.setIcon(R.drawable.download32);
		downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem mShare = menu.add(0, SHARE_ID, 0, R.string.online_viewer_share_button);
		mShare.setIcon(R.drawable.baseline_share_24);
		mShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	    // The configuration comes from whichever file system was passed in, and getS3ConfFromFS
	    // may attach this activity as that file system's context as a side effect.
	    HashMap<String,Boolean> controls = Conf.checkAddToPlugin(getS3ConfFromFS(currentFs),this);
	    boolean myfiles = controls.get("addToMyFiles");
	    boolean myplugin = controls.get("addToPlugin");
	    // Both labels use ADDTOMYFILES_ID, so the handler is the same; the plugin label wins when
	    // both flags are true, and no item is added when neither is set.
	    if (myplugin){
	    	menu.add(0, ADDTOMYFILES_ID, 0, R.string.browser_menu_addtoplugin).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    }else if (myfiles){
	    	menu.add(0, ADDTOMYFILES_ID, 0, R.string.browser_menu_addtomyfiles).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    }
	    
	    // Called again now that downloadItem exists, so the icon matches the status of the file
	    // that was already shown from loadUI.
	    updateTitle(currentFile);
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each result action puts OV_ACTION and OV_ACTION_FILE into this intent and finishes
		// through closeUI; the caller performs the actual work.
		final Intent intent = new Intent();
		
		switch (item.getItemId()) {
			case ADDTOMYFILES_ID:
				intent.putExtra(OV_ACTION, OV_ACTION_ADDTOMYFILES);
				intent.putExtra(OV_ACTION_FILE, currentFile);
				closeUI(intent);
				return true;
			case RELOAD_ID:
				displayFile(currentFile);
				return true;
			case SHARE_ID:
				intent.putExtra(OV_ACTION, OV_ACTION_SHARE);
				intent.putExtra(OV_ACTION_FILE, currentFile);
				closeUI(intent);
				return true;
			case android.R.id.home:
				intent.putExtra(OV_ACTION,OV_ACTION_REFRESH);
				intent.putExtra(OV_ACTION_FILE, currentFile);
				closeUI(intent);
				return true;
			case TRANSFER_ID:
				// When a local copy exists (synced, or missing remotely), the download button
				// instead offers to delete that local copy; otherwise the download request goes
				// back to the caller.
				if (currentFile.getUnifiedStatus() == TFile.UNIFIED_SYNCED || currentFile.getUnifiedStatus() == TFile.UNIFIED_MISSING_REMOTE){
					//Offer to remove local copy
					final View mainView = this.findViewById(R.id.online_viewer);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        		alertDialog.setTitle(getString(R.string.browser_menu_delete_local));
	        		alertDialog.setMessage(MessageFormat.format(getString(R.string.browser_menu_delete_local_confirm), String.valueOf(1)));
	        		alertDialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int which) {
	        		      new Thread() {
	        	            public void run() {
	        	            	try {
	        	            		// The delete runs off the UI thread; the third argument limits
	        	            		// it to the local copy, and an exception is only logged, with
	        	            		// no message to the user.
	        	            		if (currentFs.delete(currentFile,true,TFile.DELETE_LOCAL)) {
		        		              	// On success the status becomes local-missing, and the
		        		              	// posted updateFolderContent copies it into the list and
		        		              	// refreshes the title icon on the UI thread.
		        		              	currentFile.setUnifiedStatus(TFile.UNIFIED_MISSING_LOCAL);
		        		              	mainView.post(new Runnable() {		
	        	      				        public void run() {
	        	      				        	updateFolderContent(allFiles);
	        	      					    }
	        	      	        		});
	        	            		}else{
	        	            			//Toasts must be shown from the UI thread
	        	            			mainView.post(new Runnable() {
	        	            				public void run() {
	        	            					Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(getString(R.string.browser_menu_delete_local_error), currentFile.getName()), Toast.LENGTH_LONG).show();
	        	            				}
	        	            			});
	        	            		}
	        	            	} catch(Exception e) {
	        	          	  		LogHelper.e(TAG,"Cannot delete",e);
	        	            	}
	        	      		 }
	        	        }.start();
	        		      
	        		   }
	        		});
	        		alertDialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int which) {
	        		   }
	        		});
	        		alertDialog.show();
				}else{
					intent.putExtra(OV_ACTION, OV_ACTION_DOWNLOAD);
					intent.putExtra(OV_ACTION_FILE, currentFile);
					closeUI(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);			
		}
	}
	
	//Refresh status of the current file in the file list
    public void updateFolderContent(List<TFile> fileList) {
	    // Matches by name rather than absolute path and updates only the first match; the status
	    // is copied from currentFile so the list entry agrees with what the title shows.
	    for (TFile file: fileList) {
	      	if (file.getName().equals(currentFile.getName())) {
	      		file.setUnifiedStatus(currentFile.getUnifiedStatus());
	      		updateTitle(currentFile);
	      		break;
	      	}
	    }
    }
    
    /**
     * Returns the configuration object for the three known file system types, and null for any
     * other type or a null fs. When the file system has no context yet, the key is set to its own
     * value to initialise the configuration, and this activity becomes the context.
     */
    public AndroidS3Conf getS3ConfFromFS(TFileSystem fs){
		AndroidS3Conf s3conf = null;
		if (fs instanceof S3RemoteTFileSystem) {
			S3RemoteTFileSystem cfs = (S3RemoteTFileSystem)fs;
			s3conf = (AndroidS3Conf)cfs.getS3Conf();
			if (cfs.getContext() == null) {
				s3conf.setKey(s3conf.getKey()); //Init the conf to be used by TFileSystem
				fs.setContext(this);
			}
		} else if (fs instanceof LocalTFileSystem) {
			LocalTFileSystem cfs = (LocalTFileSystem)fs;
			s3conf = (AndroidS3Conf)cfs.getS3Conf();
			if (cfs.getContext() == null) {
				s3conf.setKey(s3conf.getKey()); //Init the conf to be used by TFileSystem
				fs.setContext(this);
			}
		} else if (fs instanceof UnifiedTFileSystem) {
			UnifiedTFileSystem cfs = (UnifiedTFileSystem)fs;
			s3conf = (AndroidS3Conf)cfs.getS3Conf();
			if (cfs.getContext() == null) {
				s3conf.setKey(s3conf.getKey()); //Init the conf to be used by TFileSystem
				fs.setContext(this);
			}
		}
		return s3conf;
    }
 

	/**
	 * Null files or files with no MIME type are unsupported; the test is a prefix match against
	 * SUPPORTED_MIME_TYPES, so "image/" accepts every image subtype.
	 */
	public static boolean isSupported(TFile file) {
		if (file == null || file.getMimeType() == null)
			return false;
		
		for (String mimeType:SUPPORTED_MIME_TYPES) {
			if (file.getMimeType().startsWith(mimeType))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Finds the file's position by absolute path, then returns the first supported file after it;
	 * for [a.pdf, b.txt, c.jpg], the next of a.pdf skips b.txt and returns c.jpg.
	 */
	private TFile nextFile(TFile file) {
		TFile nextFile = null;
		
		for (int k=0;k<allFiles.size();k++) {
			if (allFiles.get(k).getAbsolutePath().equals(file.getAbsolutePath())) {
				int i = k+1;
				
				// Null is returned when the file is last, is not found in the list, or has no
				// supported file after it; displayFile uses that null to disable the next button.
				while (i < allFiles.size()) {
					if (isSupported(allFiles.get(i)))
						nextFile = allFiles.get(i);
					
					if (nextFile != null)
						break;
					i++;
				}
				
				break;
			}
		}
		
		return nextFile;
	}
	
	/**
	 * Mirror of nextFile, scanning backward from the file's position to the nearest supported
	 * file, or returning null at the start of the list.
	 */
	private TFile previousFile(TFile file) {
		TFile previousFile = null;
		
		for (int k=0;k<allFiles.size();k++) {
			if (allFiles.get(k).getAbsolutePath().equals(file.getAbsolutePath())) {
				int i = k-1;
				
				while (i >= 0) {
					if (isSupported(allFiles.get(i)))
						previousFile = allFiles.get(i);
					
					if (previousFile != null)
						break;
					i--;
				}
				
				break;
			}
		}		
		
		return previousFile;
	}
	
	public void loadUI() {
	    final Intent intent = getIntent();
	    // The list and file are cast without checks; the views and listeners below need these
	    // fields set before displayFile runs at the end.
	    currentFs = (TFileSystem)intent.getSerializableExtra(OV_FS);
	    allFiles = (List<TFile>)intent.getSerializableExtra(OV_FILES);
	    currentFile = (TFile)intent.getSerializableExtra(OV_FILE);
	    
		setContentView(R.layout.online_viewer);
		
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		
		final View mainView = this.findViewById(R.id.online_viewer);
		View nextBtn = mainView.findViewById(R.id.online_viewer_next);
		// The button only moves when a supported neighbour exists, and unlike the fling path it
		// leaves reloadAttempt unchanged.
		nextBtn.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				TFile next = null;
				if ((next = nextFile(currentFile)) != null) {
					currentFile = next;
					displayFile(currentFile);
				}
			}
		});		
		
		View prevBtn = mainView.findViewById(R.id.online_viewer_previous);
		prevBtn.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				TFile previous = null;
				if ((previous = previousFile(currentFile)) != null) {
					currentFile = previous;
					displayFile(currentFile);
				}
			}
		});
		
		//Init web view
		WebView webview = (WebView)mainView.findViewById(R.id.online_viewer_webview);
		webview.setBackgroundColor(Color.TRANSPARENT);
		
		// Configure additional settings
		WebSettings webSettings = webview.getSettings();
	    // JavaScript stays enabled because the embedded viewers need it and because injectJS runs
	    // a script after every page load.
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true); //Scale contents page to device screen size
		webSettings.setUseWideViewPort(true); //Ensure that the viewport width is taken
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportMultipleWindows(true); //Need for popup
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    webview.setWebViewClient(new AppWebViewClient());
	    // The touch listener returns the detector's result, so touches that are not a recognised
	    // fling return false and the WebView still scrolls and zooms normally.
	    final GestureDetector gestureDetector = new GestureDetector(this, new CustomGestureDetector(webview));
	    webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
	    
	    //Init video view
	    VideoView videoView = (VideoView)mainView.findViewById(R.id.online_video);
	    videoView.setBackgroundColor(Color.WHITE);
	    MediaController mediaController = new MediaController(this);
	    mediaController.setMediaPlayer(videoView);
	    videoView.setMediaController(mediaController);
	    // The spinner started in displayFile stays up until the player is prepared, and the white
	    // background becomes transparent at that point.
	    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	         @Override
	         public void onPrepared(MediaPlayer mp) {
	        	 videoView.setBackgroundColor(Color.TRANSPARENT);
	        	 enableLoadingProgress(false);
	             // Now video is ready to play
	         }
	     });
	    
	    displayFile(currentFile);
	}
	
	/**
	 * The parameter shadows the field; the sync icon is set only when the lookup returns something
	 * other than -1, so an earlier icon stays on the title otherwise.
	 */
	private void updateTitle(TFile currentFile) {
		final View mainView = this.findViewById(R.id.online_viewer);
		TextView txt = (TextView)mainView.findViewById(R.id.online_viewer_title);
		txt.setText(currentFile.getName());
	    int id = TFileUIUtil.getUnifiedSyncResource(currentFile, this, getS3ConfFromFS(currentFs));
	    if (id != -1) {
	      	txt.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
	    }
	    
	    if (downloadItem != null) {
		    // Same status test as the download menu handler, so the cloud icon appears exactly
		    // when pressing it offers to delete the local copy.
		    if (currentFile.getUnifiedStatus() == TFile.UNIFIED_SYNCED || currentFile.getUnifiedStatus() == TFile.UNIFIED_MISSING_REMOTE) {
		    	downloadItem.setIcon(R.drawable.cloud32);
		    }else {
			    downloadItem.setIcon(R.drawable.download32);
		    }
	    }
	}
	
	/**
	 * Does nothing for null. Prev/next enablement and the title are computed from the currentFile
	 * field, so callers set the field before calling with it.
	 */
	private void displayFile(TFile file) {
		if (file != null) {
			
			//Init view
			final View mainView = this.findViewById(R.id.online_viewer);
			WebView webview = (WebView)mainView.findViewById(R.id.online_viewer_webview);
			VideoView videoView = (VideoView)mainView.findViewById(R.id.online_video);
			View prevBtn = mainView.findViewById(R.id.online_viewer_previous);
			View nextBtn = mainView.findViewById(R.id.online_viewer_next);
			TextView txt = (TextView)mainView.findViewById(R.id.online_viewer_title);
			// Resets to the WebView on every call, so moving from a video to a document hides the
			// player again.
			videoView.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			if (previousFile(currentFile) != null) {
				prevBtn.setEnabled(true);
			}else {
				prevBtn.setEnabled(false);
			}
			
			if (nextFile(currentFile) != null) {
				nextBtn.setEnabled(true);
			}else {
				nextBtn.setEnabled(false);
			}
			
			updateTitle(currentFile);
			
			//Generate share link (valid for 1 hour for a single file)
			Calendar cal = Calendar.getInstance();
			// The expiry is one hour after the current local time, and the share covers only this
			// single file.
			cal.add(Calendar.HOUR_OF_DAY,1);
			Date utcExp = cal.getTime();
			List<TFile> toBeShared = new ArrayList<TFile>();
			toBeShared.add(file);
			// A null or empty serialized link leaves the view as it was, with nothing loaded.
			String shareLn = FileChooserActivity.serializeShare(currentFs.share(toBeShared, utcExp));

			
			if (shareLn != null && shareLn.length() > 0) {
				LogHelper.i(TAG,"Shared link: "+ shareLn);
				//Display link in app
				String url = null;
				if (file.getMimeType().startsWith("application/")) {
					// For example, a 5 MB spreadsheet goes to the document viewer; a 25 MB PDF
					// gets the static message page; a 25 MB spreadsheet goes to Office Online.
					if (file.getSize() < GOOGLEDOCS_ONLINE_MAXSIZE) {
						//Use Google docs (only small files)
						List <NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair(GOOGLEDOCS_ONLINE_SERVICE_PARAM, shareLn));
						params.add(new BasicNameValuePair(GOOGLEDOCS_ONLINE_SERVICE_EMBED_PARAMVALUE, "true"));
						url = GOOGLEDOCS_ONLINE_SERVICE + "?" + URLEncodedUtils.format(params, "UTF8");
					}else {
						if (file.getMimeType().startsWith("application/pdf")) {
							//Too large to be displayed online, offer to download
							webview.loadDataWithBaseURL("http://s3.amazonaws.com", 
									"<html><head><meta name='viewport' content='width=device-width, user-scalable=yes'/></head>"
									+ "<body bgcolor='#FFFFFF'>"
									+ "<center><p>Document too large to be viewed online, please download it.</p></body></html>", 
								"text/html",  "UTF-8", "http://s3.amazonaws.com");						
						}else {
							//Use Office Online
							List <NameValuePair> params = new ArrayList<NameValuePair>();
							// Parameters are URL-encoded, so the share link's own query string
							// survives as a single parameter value.
							params.add(new BasicNameValuePair(OFFICE_ONLINE_SERVICE_PARAM, shareLn));
							url = OFFICE_ONLINE_SERVICE + "?" + URLEncodedUtils.format(params, "UTF8");
						}
					}
					LogHelper.i(TAG,"Open link: "+ url);
					// The large-PDF branch leaves url null, so this check skips loading and keeps
					// the message page that branch already loaded.
					if (url!=null && url.length() > 0) {
						webview.loadUrl(url);
					}
				}else if (file.getMimeType().startsWith("image/")) {
					//Display the image in the webview
					LogHelper.i(TAG,"Open link: "+ shareLn);
					// The link is HTML-escaped before it is placed in the src attribute; max-width
					// 100% scales wide images down to the screen width.
					webview.loadDataWithBaseURL("http://s3.amazonaws.com", "<html><meta name='viewport' content='width=device-width, user-scalable=yes'/></head>"
							+ "<body>"
							+ "<center><img style='max-width: 100%;' src='"+TextUtils.htmlEncode(shareLn)+"'/></center>"
							+ "</body></html>", "text/html",  "UTF-8", "http://s3.amazonaws.com");
				}else if (file.getMimeType().startsWith("video/") || file.getMimeType().startsWith("audio/")){
					//Pass the share link to the media player
					String mediaUrl = shareLn;
					LogHelper.i(TAG,"Open link: "+ mediaUrl);
					videoView.setVisibility(View.VISIBLE);
					webview.setVisibility(View.GONE);
					// The spinner is dismissed by the onPrepared listener set in loadUI.
					enableLoadingProgress(true);
					videoView.setVideoURI(Uri.parse(mediaUrl));
					videoView.start();
				}
			}
		}
	}
	
	
	/**
	 * Repeated enable calls while a spinner is showing do nothing, so page-start and URL-override
	 * callbacks do not stack dialogs.
	 */
	private void enableLoadingProgress(boolean enable) {
		if (enable) {
			if (wDlg == null) {
				wDlg = new ProgressDialog(this);
				wDlg.setMessage(getString(R.string.browser_menu_loading));
				wDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				wDlg.show();
			}
		}else { 
			if (wDlg!=null){
				wDlg.dismiss();
				wDlg = null;
			}
		}
	}
	
	
	
	/**
	 * Turns horizontal flings on the WebView into previous/next navigation.
	 */
	private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		private WebView webView=null;
		
		public CustomGestureDetector(WebView w) {
			this.webView = w;
		}
		
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Multi-touch gestures are ignored so pinch zoom does not trigger navigation.
			if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
				try {
			
					// A fling needs more than 100 px of horizontal travel and more than 800 px/s
					// of horizontal speed; for example, x going from 600 to 400 at -1200 px/s
					// shows the next file, and the reverse direction shows the previous one.
					if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
						TFile next = null;
						if ((next = nextFile(currentFile)) != null) {
							currentFile = next;
							reloadAttempt = 0;
							displayFile(currentFile);
						}
						// The fling is consumed even when there is no neighbour to move to;
						// exceptions during navigation are swallowed and the method falls through
						// to return false.
						return true;
					} else if (e2.getX()  - e1.getX() > 100 && Math.abs(velocityX) > 800) {
						TFile previous = null;
						if ((previous = previousFile(currentFile)) != null) {
							currentFile = previous;
							reloadAttempt = 0;
							displayFile(currentFile);
						}
						return true;
					}
					
				}catch (Exception e) {
						
				}

			}
			
			return false;
		}

	}
	
	
	//WebView client managing loading progress status
	public class AppWebViewClient extends WebViewClient {
		
		public AppWebViewClient() {
			LogHelper.i(TAG, "WebView instantied");

		}
	
		/**
		 * Loads the requested URL itself and starts the spinner, which onPageFinished or
		 * onReceivedError later dismisses.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			LogHelper.i(TAG, "WebView shouldOverrideUrlLoading");
		    view.loadUrl(url);
		    enableLoadingProgress(true);
		    return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogHelper.i(TAG, "WebView onPageStarted");
			super.onPageStarted(view, url, favicon);
			view.setBackgroundColor(Color.TRANSPARENT);
			// Each new page start shows the spinner again; enableLoadingProgress keeps it to one
			// dialog.
			enableLoadingProgress(true);
		}
		
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		LogHelper.i(TAG, "WebView onPageFinished");
    		// Dismissing first means the spinner is gone even when the script injection below
    		// throws.
    		enableLoadingProgress(false);
    		super.onPageFinished(view, url);
    		
			//Remove the first button element from the loaded page
    		try {
    			// The script removes the first element with role="button" and returns 'ok'. When
    			// no such element exists, remove() throws, no 'ok' comes back, and injectJS treats
    			// the page as not loaded.
    			String hideConfigurationJs = "javascript:(function() { document.querySelector('[role=\"button\"]').remove();return 'ok';})()";
    			injectJS(view, hideConfigurationJs, url);
    		} catch(Exception e){
    			LogHelper.e(TAG, "Cannot inject JavaScript on " + e.getMessage());
    		}
    	}
    	
    	/**
    	 * From API 19 the script's return value is checked; on older versions the javascript: URL
    	 * runs without a result, so no retry happens there.
    	 */
    	public void injectJS(WebView view, String js, String url) {
    		if (Build.VERSION.SDK_INT >= 19) //kitkat is enabled
    		    view.evaluateJavascript(js, new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String value) {
						LogHelper.i(TAG, "Value callback " + value);
	    				// The returned value is JSON-encoded, so a successful run arrives as "ok"
	    				// including the quotes.
	    				if (value == null || !value.equalsIgnoreCase("\"ok\"")) {
	    					if (url!=null && url.startsWith(GOOGLEDOCS_ONLINE_SERVICE)) {
		    					//Page not loaded, try to load again
	    						reloadAttempt++;
	    						// Retries happen only for document viewer URLs and up to 10
	    						// attempts, each delayed by 750 ms; after that the attempt count
	    						// is shown in a toast instead.
	    						if (reloadAttempt <= 10) {
	    							//Try to reload the file
	    							try {
	    								//wait for 0.75s before retry
	    								LogHelper.i(TAG,"Try to reload (attempt "+reloadAttempt+") " + url);
	    								// A retry re-runs displayFile, which requests a fresh
	    								// share link and loads it again.
	    								view.postDelayed(new Runnable() {
	    									public void run() {
	    										displayFile(currentFile);
	    									}
	    								}, 750);
	    							}
	    							catch(Exception e) {
	    								LogHelper.e(TAG, e.getMessage());
	    							}
	    						}else {
	    							Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(OnlineViewerActivity.this.getString(R.string.browser_menu_remote_view_loading_error), reloadAttempt), Toast.LENGTH_SHORT).show();
	    						}
	    					}
	    				}else {
	    					LogHelper.i(TAG, "Page loaded successfully ");
	    				}
	    			}		    	
    		    });
    		else {
    			view.loadUrl(js);
    		}
    	}
    	
    	@Override
    	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
    		LogHelper.i(TAG, "WebView onReceivedError");
    		// The spinner is dismissed so a failed load does not leave it on screen; the
    		// description is included in the toast.
    		enableLoadingProgress(false);
    		LogHelper.e(TAG,"Error("+errorCode+"): "+description);
    		Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(OnlineViewerActivity.this.getString(R.string.browser_menu_remote_view_loading_error), description), Toast.LENGTH_SHORT).show();
    	}
    	
    	@Override
    	public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
    		LogHelper.i(TAG, "WebView onReceivedSslError");
            // The user chooses: proceed lets the load continue despite the certificate error, and
            // cancel stops it.
            AlertDialog.Builder builder = new AlertDialog.Builder(OnlineViewerActivity.this);
            builder.setMessage(R.string.online_viewer_notification_error_ssl_cert_invalid);
            builder.setPositiveButton(R.string.toolbar_download_prompt_proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
    	}
	}
	
	  
	
	
	
	/**
	 * The result is always RESULT_OK, with the action extras when an intent is given, and the
	 * activity finishes right after.
	 */
	public void closeUI(Intent intent) {
	  	if (intent !=null) {
	  		this.setResult(RESULT_OK, intent);
	  	} else {
	  		this.setResult(RESULT_OK);
	  	}
	  	this.finish();
	  	return;
	}
	
}
