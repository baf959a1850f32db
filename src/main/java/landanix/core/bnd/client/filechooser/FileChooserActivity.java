/*
 * Implements a file browser screen over a pluggable TFileSystem. It lists a folder as a list or a
 * grid, lets the user pick entries, and runs operations such as open, send, delete, rename, copy,
 * clipboard paste, share and details through the inner FileChooserCommand. Every navigation goes
 * through loadDirectory: it disables the view, lists and sorts on a worker thread, then posts the
 * result back to the UI thread and enables the view again. Selection, current folder and back
 * stack are stored in FileChooserHelper under the CURRENTFS key, so a later loadUI can restore
 * them. Most operations follow the same order: a confirmation dialog, a worker thread calling the
 * file system, then updateDirectory to post a reload of the current folder.
 */
package landanix.core.bnd.client.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import landanix.core.bnd.R;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.s3.S3ACP;
import landanix.core.bnd.client.filechooser.s3.S3Grantee;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Subclasses tune the screen through the protected flags below and override the hooks loadAds,
 * displayRemoteView, loadDirectoryPerformed and canExcludeFromSync, which do little or nothing
 * here.
 */
public class FileChooserActivity extends Activity {
	private static final String TAG = FileChooserActivity.class.getName();

	/**
	 * Intent extra keys read by loadUI. FILELIST carries absolute paths to preselect and is also
	 * the result key written by closeUI. INITFOLDER holds an absolute start path. TYPEFILTER is
	 * compared case-insensitively with TYPEFILTER_FOLDERS, and together with the two extension
	 * lists it feeds a TFileFilter. SORTMENU set to "disabled" removes the sort submenu.
	 */
	public static final String FILELIST = "files";
	public static final String INITFOLDER = "initfolder";
	public static final String TYPEFILTER = "typefilter";
	public static final String TYPEFILTER_FOLDERS = "folders_only";
	public static final String EXTENSIONFILTERWL = "extensionfilterwl";
	public static final String EXTENSIONFILTERBL = "extensionfilterbl";
	public static final String SORTMENU = "sortmenu";
	public static final String DISPLAYMENU = "displaymenu";
	
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; dispatch is a switch
	 * on these values, so each one must stay distinct. Some, such as RENAME_ID, DETAILS_ID,
	 * PERMISSION_ID and MKDIR_ID, are handled in onOptionsItemSelected without being added by
	 * onCreateOptionsMenu.
	 */
	public static final int SELECT_ID = 1;
	public static final int UNSELECT_ID = 2;
	public static final int RENAME_ID = 3;
	public static final int DELETE_ID = 4;
	public static final int UPLOAD_ID = 5;
	public static final int DOWNLOAD_ID = 6;	
	public static final int OPEN_ID = 7;
	public static final int MKDIR_ID = 8;
	public static final int PERMISSION_ID = 9;
	public static final int COPY_ID = 10;
	public static final int REFRESH_ID = 11;
	public static final int CLEARSELECTION_ID = 12;
	public static final int SORT_ID = 13;
	public static final int SORT_BY_NAME_ID = 14;
	public static final int SORT_BY_SIZE_ID = 15;
	public static final int SORT_BY_DATE_ID = 16;
	public static final int EDIT_ID = 17;
	public static final int CUT_ID = 18;
	public static final int PASTE_ID = 19;
	public static final int SEND_ID = 20;
	public static final int EXIT_ID = 21;
	public static final int DETAILS_ID = 22;
	public static final int CUSTOM_ID = 23;
	public static final int SEARCH_ID = 24;
	public static final int COMPRESS_ID = 25;
	public static final int SHARE_ID = 26;
	public static final int UNSHARE_ID = 27;
	public static final int EXCLUDE_SYNC_ID = 28;
	public static final int SWITCH_ID = 29;
	public static final int TRANSFER_ID = 30;
	public static final int SYNC_ID = 31;
	public static final int STATUS_ID = 32;
	public static final int REQUESTCONTENT_ID = 33;
	public static final int ADDTOMYFILES_ID = 34;
	public static final int DELETELOCAL_ID = 35;
	public static final int REMOTEVIEW_ID = 36;
	
	/**
	 * Alphabetic menu shortcuts. Only the send, refresh, select, unselect, clear and exit
	 * shortcuts are attached to items in onCreateOptionsMenu.
	 */
	public static final char SELECT_SHORTCUT = 'a';
	public static final char UNSELECT_SHORTCUT = 'u';
	public static final char CLEARSELECTION_SHORTCUT = 'c';
	public static final char REFRESH_SHORTCUT = 'r';
	public static final char SORT_SHORTCUT = 's';
	public static final char SHARE_SHORTCUT = 'l';
	public static final char CUSTOM_SHORTCUT = 't';
	public static final char DETAILS_SHORTCUT= 'd';
	public static final char EXIT_SHORTCUT= 'x';
	public static final char SEND_SHORTCUT = 'e';
	public static final char REMOVE_VIEW_SHORTCUT = 'o';
	
	/**
	 * Request codes for startActivityForResult. onActivityResult reacts only to OPEN_REQUEST_CODE;
	 * SEND_REQUEST_CODE is used by the file send and link send paths.
	 */
	public static final int OPEN_REQUEST_CODE = 0;
	public static final int SEND_REQUEST_CODE = 1;
	public static final int SEARCH_REQUEST_CODE = 2;
	public static final int COMPRESS_REQUEST_CODE = 3;
	public static final int SHARE_REQUEST_CODE = 4;
	
	private static final int INITID=1;
	
	/**
	 * Key under which FileChooserHelper keeps this screen's selection, current folder and back
	 * stack. It is the runtime class name, so each subclass keeps separate state. It is also
	 * passed as an extra when the search screen is started.
	 */
	protected String CURRENTFS=FileChooserActivity.this.getClass().getName();

	/**
	 * String resource shown as the title while the roots are listed; folder listings format
	 * browser_title_label with the filtered path instead.
	 */
	protected int TITLE=R.string.browser_title_label;

	protected TextView titleView=null;
	protected ImageButton upFolderButton=null;
	protected TextView titleLeftView=null;
	protected TextView titleRightView=null;
	protected AbsListView browserView=null;
	protected EditText lineTextFieldView = null;

	/**
	 * Holds the look settings (layout, colours, font scale, divider, background) that
	 * updateBrowserLayout applies after each load. loadUI also stores the view's original
	 * background and divider in it, so they can be restored when no custom one is set.
	 */
	protected TFileViewDecorator decorator=null;
	
	protected TFileSystem fs=null;
	
	/**
	 * Files the user has picked. Membership is always tested with compareTo, not identity, so
	 * picks still match after a reload returns new TFile objects. loadUI may replace this list
	 * with the one stored in FileChooserHelper and then hands the list back to the helper.
	 */
	protected List<TFile> selection=null;
	/**
	 * Folder currently listed, set by loadDir on the load worker; null while the roots are shown.
	 * Refresh, paste, mkdir and the reloads after most operations all return to it.
	 */
	protected TFile current=null;
	/**
	 * Target of the up button; loadDir clears it on every load and sets it again only when the
	 * folder has a usable parent, and the button is hidden while it is null.
	 */
	protected TFile upFolder=null;
	
	protected TFileFilter filter=null;
	protected FileChooserCommand command=null;
	
	/**
	 * Set only when the indeterminate window progress feature was granted, so the title bar
	 * spinner is toggled only when it can appear. largeProgressRequest instead shows a modal
	 * spinner dialog during each load.
	 */
	protected boolean progressRequest=false;
	protected boolean largeProgressRequest=true;
	protected boolean sortMenu=true;
	protected boolean mkdirMenu=true;
	protected boolean searchMenu=true;
	protected boolean compressMenu=true;
	protected boolean refreshMenu=true;
	protected boolean copyMenu=true;
	protected boolean clearMenu=true;
	protected boolean exitMenu=false;
	protected boolean shareMenu = true;
	protected boolean remoteViewMenu = true;
	protected boolean excludeSyncMenu = true;
	/**
	 * Current sort field, one of the SORT_BY_*_ID menu ids. loadDirectory maps it to a
	 * TFileComparator field and takes the direction from the matching ascend flag; any other value
	 * falls back to name order.
	 */
	protected int sort = SORT_BY_NAME_ID;
	protected boolean displayMenu = true;
	protected int display = 0;
	/**
	 * When true, a short tap on a file opens it; when false the tap toggles its selection. Long
	 * taps always toggle selection, for files and folders alike.
	 */
	protected boolean openOnClick=true;
	protected boolean useWaitSpinner = false;
	/**
	 * When true, loadUI ignores the selection, folder and back stack stored in FileChooserHelper:
	 * selection and start folder come from the intent and the back stack starts empty.
	 */
	protected boolean intentOnly=false;
	
	/**
	 * Null by default. When set, copy and cut put items on the clipboard and a paste item appears;
	 * when null, copy works on a single file and asks for the new name.
	 */
	protected TFileClipBoard clipboard=null;
	
	protected boolean useArchiver=false;
	
	protected float titleTextSize=0;
	protected float titleLeftTextSize=0;
	protected float titleRightTextSize=0;
	
	/**
	 * Folders visited, with the folder on screen on top. loadDirectory pushes each new folder
	 * unless it equals the top, and onKeyDown pops entries to go back.
	 */
	protected boolean backStackEnabled=true;
	protected Stack<TFile> backStack=null;
	
	protected boolean crashReportEnabled=false;
	
	/**
	 * When true, delete and folder details first walk the chosen trees with TFileStats to count
	 * items; for delete that count becomes the progress bar maximum.
	 */
	protected boolean recurseBeforeDelete=false;
	
	/**
	 * Gates the status listener installed in loadUI. processDelete clears it while deleting, so
	 * per-file delete events only drive the progress bar and raise no toasts or status lines.
	 */
	protected boolean fsStatusBoxEnabled=true;
	
	/**
	 * Selects the rwx-style permission string in displayDetails instead of the localised read,
	 * write, execute list.
	 */
	protected boolean unixPermissions=false;
	
	/**
	 * Direction flag per sort field. Picking a sort item flips its flag, so picking the same item
	 * twice reverses the order.
	 */
	protected boolean sizeSortAscend=true;
	protected boolean dateSortAscend=true;
	protected boolean nameSortAscend=true;
	
	/**
	 * When true, selecting a file copies its name into the bottom text field.
	 */
	protected boolean lineTextField = false;
	
	/**
	 * When true, loadUI skips the window feature request and setContentView, so it can rebuild
	 * state on a layout that is already in place.
	 */
	protected boolean newIntent = false;
	
	protected Handler uiHandler = null;
	protected boolean displayAds=true;
	
	protected boolean adsLoadedOnce = false;
	
	/**
	 * Enables the background colour and image handling in updateBrowserLayout; when false the view
	 * keeps the background from its layout.
	 */
	protected boolean backgroundDrawableSupport = false;
	
	/**
	 * How getFileUriAfterSAFMode exposes local files backed by a document file: "localcopy" copies
	 * the file into the SAF cache folder, "localmap" uses the underlying local path, and any other
	 * value or null keeps the file's own URI.
	 */
	protected String SAFOpenMode = "localcopy";
	
	private SizeFormatter sizeFormat=null;

//Init for Calendar:
private int mYear=-1;
/**
 * Date and time parts of the share expiry. displayShare fills them with the date one day ahead,
 * the picker listeners overwrite them, and updateDate writes them into the calendar; seconds are
 * always 0.
 */
private int mMonth=-1;
private int mDay=-1;
private int mHour=-1;
private int mMinute=-1;
private int mSecond=-1;

	/**
	 * Builds the collections and helpers before onCreate, so the fields loadUI uses are never null
	 * even when nothing is stored. loadUI may later swap selection and backStack for stored lists.
	 */
	public FileChooserActivity() { 
		selection=new ArrayList<TFile>();
				
		command=new FileChooserCommand();
				
		decorator=new TFileViewDecorator();
				
		backStack=new Stack<TFile>();
	}
	
	/**
	 * The Handler is created here on the UI thread; loadUI then builds the whole screen and starts
	 * the first load.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogHelper.d(TAG, "onCreate: "+this);
		
		uiHandler = new Handler();
		
	loadUI();
}

@Override
public void onStart() {
	super.onStart();
	
	LogHelper.d(TAG, "onStart: "+this);
}

@Override
public void onRestart() {
	super.onRestart();
	
	LogHelper.d(TAG, "onRestart: "+this);
}

@Override
public void onResume() {
	super.onResume();
	
	LogHelper.d(TAG, "onResume: "+this);
}

@Override
public void onPause() {
	super.onPause();
	
	LogHelper.d(TAG, "onPause: "+this);
}

@Override
public void onStop() {
	super.onStop();

	LogHelper.d(TAG, "onStop: "+this);		
}

@Override
public void onDestroy() {
	super.onDestroy();
	
	LogHelper.d(TAG, "onDestroy: "+this);
}
	
	/**
	 * Only the return from an open is handled. A successful return reloads the current folder so
	 * the list shows its state after the open; other request codes are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LogHelper.d(TAG, "onActivityResult");    	
    	
    	switch(requestCode) {
    	case OPEN_REQUEST_CODE:
    		if (resultCode == RESULT_OK) {
    			LogHelper.i(TAG, "Open completed: Update current directory");
    			command.updateDirectory(current);
    		} else {
    			LogHelper.i(TAG, "Back from open");
    		}
    		break;
    	}
    }

	
/**
 * Builds the screen from the intent and stored state in a fixed order: file system, selection,
 * start folder, back stack, filter, status listener, header views, browser layout, and finally the
 * first load. The stored state must be in place before initListView, because that load marks
 * selected entries and pushes onto the back stack.
 */
public void loadUI() {
	if(newIntent == false) {
		// requestWindowFeature has to run before setContentView, so the spinner feature is
		// requested first; its return value records whether the feature was granted.
		if(useWaitSpinner) {
			progressRequest=requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		setContentView(R.layout.browser);   
	}
	
	if(getActionBar() != null) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
	}
    
    Intent intent=getIntent();
    // A file system already set, for example by a subclass, is kept; otherwise the helper derives
    // one from the intent.
    if(fs == null) {
    	fs=FileChooserHelper.getInstance().getFileSystem(intent, this);
    }
    
    // The stored selection wins unless intentOnly is set; otherwise the FILELIST paths are
    // converted, and only when fs exists. With neither, the constructor's empty list stays. Either
    // way the result is stored back under CURRENTFS.
    List<TFile> selectedFiles = FileChooserHelper.getInstance().getSelectedFiles(CURRENTFS);
    if((selectedFiles != null) && (intentOnly==false)) {
    	setSelection(selectedFiles);
    } else {
	    ArrayList<String> files=intent.getStringArrayListExtra(FILELIST);
	    if(files != null && fs != null) {
	    	List<TFile> selectionFiles=fs.convertAbsolutePathListToTFile(files);
	    	setSelection(selectionFiles);
	    }
    }
    FileChooserHelper.getInstance().setSelectedFiles(CURRENTFS, selection); 
    
    TFile initDirectory=FileChooserHelper.getInstance().getCurrentFolder(CURRENTFS);
    // The INITFOLDER extra is used only when nothing was stored or intentOnly is set. If both are
    // missing, initDirectory stays null and is passed to the first load as it is.
    if((initDirectory == null) || intentOnly) {
	    String initFolder=intent.getStringExtra(INITFOLDER);	   
	    if(initFolder != null) {
	    	initDirectory=fs.convertAbsolutePathToTFile(initFolder);
	    }
    }
    
    Stack<TFile> storedBackStack = FileChooserHelper.getInstance().getBackStack(CURRENTFS);
    // A stored back stack is reused unless intentOnly is set; otherwise the current stack is kept
    // and stored, so history continues across screens that share the key.
    if(storedBackStack != null && intentOnly==false) {
    	backStack=storedBackStack;
    }
    FileChooserHelper.getInstance().setBackStack(CURRENTFS, backStack);
    
    String typeFilter=intent.getStringExtra(TYPEFILTER);
    String extensionWlFilter=intent.getStringExtra(EXTENSIONFILTERWL);
    String extensionBlFilter=intent.getStringExtra(EXTENSIONFILTERBL);
    // A filter is built only when at least one filter extra exists, so the list is unfiltered by
    // default. Example: TYPEFILTER "Folders_Only" still matches and restricts the list to folders,
    // and it can be combined with the whitelist and blacklist extensions.
    if((decorator != null) && 
    		(typeFilter!= null || extensionWlFilter != null || extensionBlFilter != null)) {
    	filter=new TFileFilter();
    	
    	if(typeFilter != null && typeFilter.equalsIgnoreCase(TYPEFILTER_FOLDERS)) {
    		//Folders only:
    		filter.setType(TFileFilter.TYPE_FOLDER);
    	}
    	if(extensionWlFilter != null) {
    		filter.setWhitelist(extensionWlFilter);
    	}
    	if(extensionBlFilter != null) {
    		filter.setBlacklist(extensionBlFilter);
    	}
    }
    
    // Any other SORTMENU value, or none, keeps the sort submenu.
    String sortMenuDisabledFlag=intent.getStringExtra(SORTMENU);
    if((sortMenuDisabledFlag != null) && sortMenuDisabledFlag.equalsIgnoreCase("disabled")) {
    	sortMenu=false;
    }
    
    // Each file system event, started or performed, goes to displayStatus. Events with the UNKNOWN
    // action append their status text to the status box; other events show a toast only when they
    // failed with a non-empty status, so successful typed events show nothing.
    final StatusBox status=(StatusBox)findViewById(R.id.status);
	status.setScrollView((ScrollView)findViewById(R.id.scroll_status));
    if(fs != null) {
  	    fs.addListener(new TFileSystemListener() {
  		  @Override
  		  public void commandPerformed(TFileSystemEvent info) {
  			  displayStatus(info);
  		  }	
  		
  		  @Override
  		  public void commandStarted(TFileSystemEvent info) {
  			  displayStatus(info);
  		  }
  		  
  		  public void displayStatus(final TFileSystemEvent info) {
  			if(fsStatusBoxEnabled) {
		  		// File operations run on worker threads, so the listener posts its view work to
		  		// the status view instead of touching it directly.
		  		status.post(new Runnable() {
					@Override
					public void run() {
						if(info != null) {
							if(info.getAction() == TFileSystemEvent.UNKNOWN) {
								status.appendTextValue(info.getStatus(), true);
							} else {
								if(info.isSuccess() == false) {
									if(info.getStatus() != null && info.getStatus().length() > 0) {
										Toast.makeText(FileChooserActivity.this, info.getStatus(), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
		  		});
		  		
		  		// The scroll to the bottom is posted 100 ms later so it runs after the appended
		  		// text has been laid out and the newest line is in view.
		  		status.postDelayed(new Runnable() {
		  			@Override
		  			public void run() {
		  				if(info != null) {
		  					status.getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
		  				}
		  			}
		  		},100);
  			}
  		}
  	  });
    }
    // Size units and number format come from resources; the same formatter renders the header
    // total in applyTitleInfo.
    sizeFormat=new SizeFormatter(getResources().getString(R.string.browser_size_b_label),
    		getResources().getString(R.string.browser_size_kb_label),
    		getResources().getString(R.string.browser_size_mb_label),
    		getResources().getString(R.string.browser_size_gb_label),
    		new DecimalFormat(getResources().getString(R.string.browser_size_format)));
    
    upFolderButton=(ImageButton)findViewById(R.id.browser_title_left_button);
    // Taps are ignored when there is no parent, while a load has disabled the browser view, or
    // before an adapter exists; otherwise upFolder is loaded and the list scrolls to index 0.
    upFolderButton.setOnClickListener(new View.OnClickListener() {
  	  @Override
  	  public void onClick(View v) {
  		if(upFolder == null) {
  			return;
  		}
  		if(browserView.isEnabled() == false) {
  			return;
  		}
  		TFileAdapter adapter=getBrowserViewAdapter(browserView,false);
  		if(adapter == null) {
  			return;
  		}
  		loadDirectory(adapter,upFolder,0);
  	  }
    });
    
    titleView=(TextView)findViewById(R.id.browser_title);
    // Base text sizes are captured only once, while still at their layout size. Font scaling later
    // multiplies these bases, so repeated loadUI calls or loads do not compound the scale.
    if(titleTextSize <= 0) {
    	titleTextSize=titleView.getTextSize();
    }
    titleLeftView=(TextView)findViewById(R.id.browser_title_left);
    if(titleLeftTextSize <= 0) {
    	titleLeftTextSize=titleLeftView.getTextSize();
    }
    titleRightView=(TextView)findViewById(R.id.browser_title_right);
    if(titleRightTextSize <= 0) {
    	titleRightTextSize=titleRightView.getTextSize();
    }
    
    // The first layout follows the decorator; the view's own background is then saved in the
    // decorator so updateBrowserLayout can restore it.
    applyBrowserLayout((decorator.getLayout()==TFileViewDecorator.GRID)?true:false);
    
	decorator.setBackgroundDrawable(browserView.getBackground());
	
	// Lists get a default divider colour, and the resulting divider and height are saved so
	// updateBrowserLayout can return to them when no custom line colour is set.
	if(browserView != null && (browserView instanceof ListView)) {
		Drawable defaultLineDrawable=new ColorDrawable(getResources().getColor(R.color.browser_divider_col));
		((ListView)browserView).setDivider(defaultLineDrawable);
		decorator.setLineSeparatorDrawable(((ListView)browserView).getDivider());
		decorator.setLineSeparatorHeight(((ListView)browserView).getDividerHeight());
	}
	
	lineTextFieldView=(EditText)findViewById(R.id.bottomlinebar_textfield_id);	
    
    // The flag is reset before loadAds so each full UI load counts as a fresh one.
    adsLoadedOnce = false;
	loadAds();
	
    // Starts the first load, which runs through updateDirectory and therefore after this method
    // returns.
    initListView(initDirectory);
}

/**
 * Switches the ViewFlipper to the grid or the list and installs a new adapter with no items, so
 * callers must set items afterwards, as loadDirectory does. Both variants send taps to selectItem:
 * short taps use openOnClick, and long taps always toggle selection and return true so no further
 * handler sees them.
 */
protected void applyBrowserLayout(boolean useGrid) {	
        LogHelper.d(TAG, "applyBrowserLayout:"+useGrid);
        ViewFlipper flipper=(ViewFlipper)findViewById(R.id.browser_viewflipper_id);

	if(useGrid) {
	        browserView=(GridView)findViewById(R.id.browser_grid);
	        if(browserView != null) {
	        	GridView mediaGrid=(GridView)browserView;
				          TFileAdapter adapter=new TFileGridAdapter(FileChooserActivity.this,fs);
				          adapter.setItems(null);
				          adapter.setDecorator(decorator);
				          mediaGrid.setAdapter(adapter);
				          flipper.setDisplayedChild(flipper.indexOfChild(findViewById(R.id.browser_grid)));
				      
				          mediaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {	         
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
								selectItem(position,false,openOnClick);
								
							}
				          });
				
				          mediaGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {	        
								@Override
								public boolean onItemLongClick(AdapterView<?> parent, View view,
										int position, long id) {
									selectItem(position,true,false);
									return true;
								}
					      });
	        }
	} else {
		browserView=(ListView)findViewById(R.id.browser_list);
	        if(browserView != null) {
	        	ListView listView=(ListView)browserView;
				          TFileAdapter adapter=new TFileListAdapter(FileChooserActivity.this,fs);
				          adapter.setItems(null);
				          adapter.setDecorator(decorator);
				          listView.setAdapter(adapter);
				          
				          flipper.setDisplayedChild(flipper.indexOfChild(findViewById(R.id.browser_list)));
				      
				          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	         
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
								selectItem(position,false,openOnClick);
								
							}
				          });
				
				        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {	        
								@Override
								public boolean onItemLongClick(AdapterView<?> parent, View view,
										int position, long id) {
									selectItem(position,true,false);
									return true;
								}
					     });
	        }
	}
}

/**
 * Applies the decorator after each load on the UI thread: swaps list and grid when the layout
 * setting changed, sets the list divider, and replaces the background when
 * backgroundDrawableSupport is on. Any exception is logged and the remaining steps are skipped.
 * The result is the current adapter, rebuilt for a grid, which loadDirectory then fills with the
 * new items.
 */
protected TFileAdapter updateBrowserLayout() {
	try {
		if(decorator != null && browserView != null) {
			if((decorator.getLayout() == TFileViewDecorator.GRID) 
				&& (browserView instanceof ListView)) {
				applyBrowserLayout(true);
			} else if((decorator.getLayout() != TFileViewDecorator.GRID) 
					&& (browserView instanceof GridView)) {
				applyBrowserLayout(false);
			}
			
			//Update list line divider:
			if(browserView instanceof ListView) {
				// An explicit colour gives a 1 px coloured line; otherwise the divider saved in
				// loadUI is restored with its saved height, or 1 px when that height is negative.
				Integer lineColor=decorator.getLineSeparatorColor();
				if(lineColor != null) {
					((ListView)browserView).setDivider(new ColorDrawable(lineColor.intValue()));
					((ListView)browserView).setDividerHeight(1);
				} else {
					((ListView)browserView).setDivider(decorator.getLineSeparatorDrawable());
					int lineHeight=decorator.getLineSeparatorHeight();
					if(lineHeight >= 0) {
						((ListView)browserView).setDividerHeight(lineHeight);
					} else {
						((ListView)browserView).setDividerHeight(1);
					}
				}
			}
			
			if(backgroundDrawableSupport) {
				// The old bitmap background is recycled to free its memory before a new one is
				// set, except when it is the shared Conf.BACKGROUND_IMAGE bitmap, which may be set
				// again below and must stay usable.
				Drawable prevBackgroundDrawable = browserView.getBackground();
				if(prevBackgroundDrawable != null && prevBackgroundDrawable instanceof BitmapDrawable) {
					
					//Make sure it is not the current image:
					Bitmap bitmap = ((BitmapDrawable)prevBackgroundDrawable).getBitmap();
					if(bitmap != null) {
						if(Conf.BACKGROUND_IMAGE != null) {
							if(bitmap != Conf.BACKGROUND_IMAGE.getBitmap()) {
								LogHelper.d(TAG, "Recycling: "+bitmap);
								bitmap.recycle();
							}
						} else {
							LogHelper.d(TAG, "Recycling: "+bitmap);
							bitmap.recycle();
						}
					}
				}

				//Apply background:
				Integer backgroundColorCode=decorator.getBackgroundColor();
				// A colour is applied first, so it shows when there is no image and is also passed
				// to the image loader.
				if(backgroundColorCode != null) {
					browserView.setBackgroundColor(backgroundColorCode.intValue());
				}			
				
				String backgroundImageFile=decorator.getBackgroundImagePath();
				if(backgroundImageFile != null) {
					//Image layout 2 fits horizontally, 3 tiles:
					boolean fitHorizontal=false;
					boolean tile=false;
					if(decorator.getBackgroundImageLayout()==2) {
						fitHorizontal=true;
					} else if(decorator.getBackgroundImageLayout()==3) {
						tile=true;
					}
					
					BitmapDrawable bgDrawable=null;
					if(backgroundImageFile.startsWith("content://")) {
							bgDrawable=TFileUIUtil.loadImageDrawable(backgroundImageFile,FileChooserActivity.this,fitHorizontal,true,tile,backgroundColorCode,browserView.getWidth(),browserView.getHeight());
					} else {
						bgDrawable=TFileUIUtil.loadImageDrawable("file://"+backgroundImageFile,FileChooserActivity.this,fitHorizontal,true,tile,backgroundColorCode,browserView.getWidth(),browserView.getHeight());
					}
	
					browserView.setBackgroundDrawable(bgDrawable);
					// A cache colour hint of 0 stops the list from painting a solid colour over
					// the image while scrolling.
					browserView.setCacheColorHint(0);
				} else if(Conf.BACKGROUND_IMAGE != null) {	
					browserView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
					browserView.setCacheColorHint(0);
				} else if(backgroundColorCode == null) {				
					browserView.setBackgroundDrawable(decorator.getBackgroundDrawable());
				}
			}
		}
	} catch(Exception e) {
		LogHelper.e(TAG,e.getMessage(),e);
	}
	
	return getBrowserViewAdapter(browserView,true);
}

/**
 * Returns the adapter of a list or a grid, or null for any other view or null. For a grid with
 * refresh true, a new TFileGridAdapter is built with the old items and the current decorator and
 * installed in place of the old one; lists always get their existing adapter back.
 */
protected TFileAdapter getBrowserViewAdapter(View view,boolean refresh) {
	if(view != null) {
		if(view instanceof ListView) {
			return (TFileAdapter)((ListView)view).getAdapter();
		} else if(view instanceof GridView) {
			GridView gridView=(GridView)view;
			TFileAdapter existingAdapter=(TFileAdapter)gridView.getAdapter();
			if(refresh) {
				TFileAdapter newAdapter=new TFileGridAdapter(FileChooserActivity.this,this.fs);
				newAdapter.setItems(existingAdapter.getItems());
				newAdapter.setDecorator(this.decorator);
				gridView.setAdapter(newAdapter);
				return newAdapter;
			} else {
				return existingAdapter;
			}
		}
	}
	return null;
}

/**
 * The initial load goes through updateDirectory, so it is posted to the browser view and starts
 * with scroll index -1.
 */
protected void initListView(TFile directory) {
	command.updateDirectory(directory);	
  }

/*
 * Options Menu
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	
	LogHelper.d(TAG, "onCreateOptionsMenu: "+this);
	
	// Without a file system the menu stays empty but is still shown. Items below appear only for
	// operations that fs reports as supported; refresh, select, unselect and clear are always
	// added.
	if(fs == null) {
		return true;
	}
	
	if(fs.isSupported(TFileSystem.SEND_OPERATION)) {
		MenuItem sendContentItem=menu.add(Menu.NONE, SEND_ID, Menu.NONE, R.string.browser_menu_send);
		sendContentItem.setIcon(R.drawable.send24);
		sendContentItem.setAlphabeticShortcut(SEND_SHORTCUT);
		sendContentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	//Sort menu
	if(sortMenu) {
		// Sort entries share group 2 and edit entries group 1; dispatch in onOptionsItemSelected
		// uses only the item ids, not the groups.
		SubMenu sortMenu=menu.addSubMenu(Menu.NONE, SORT_ID,Menu.NONE, R.string.browser_menu_sort);
		sortMenu.setIcon(R.drawable.sortasc24);
		sortMenu.add(2,SORT_BY_NAME_ID, Menu.NONE, R.string.browser_menu_sort_by_name);
		sortMenu.add(2,SORT_BY_SIZE_ID, Menu.NONE, R.string.browser_menu_sort_by_size);
		sortMenu.add(2,SORT_BY_DATE_ID, Menu.NONE, R.string.browser_menu_sort_by_date);
	}

	if(fs.isSupported(TFileSystem.DELETE_LOCAL_OPERATION)) {	
		MenuItem deleteLocalItem=menu.add(Menu.NONE, DELETELOCAL_ID, Menu.NONE, R.string.browser_menu_delete_local);
		deleteLocalItem.setIcon(R.drawable.cloud32);
	}

	if(fs.isSupported(TFileSystem.DELETE_OPERATION)) {
		MenuItem deleteItem=menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.browser_menu_delete);
		deleteItem.setIcon(R.drawable.delete32);
	}

	if(fs.isSupported(TFileSystem.COPY_OPERATION)) {
		// With a clipboard, copy becomes a submenu with cut, copy and paste; without one, a single
		// copy item is added that copies one file under a new name.
		if(clipboard != null) {
			SubMenu editMenu=menu.addSubMenu(Menu.NONE, EDIT_ID,Menu.NONE, R.string.browser_menu_edit);
			editMenu.setIcon(R.drawable.copy24);
			editMenu.add(1,CUT_ID, Menu.NONE, R.string.browser_menu_cut);
			editMenu.add(1,COPY_ID, Menu.NONE, R.string.browser_menu_copy);
			editMenu.add(1,PASTE_ID, Menu.NONE, R.string.browser_menu_paste);			
		} else {
			MenuItem editItem=menu.add(Menu.NONE, COPY_ID, Menu.NONE, R.string.browser_menu_copy);
			editItem.setIcon(R.drawable.copy24);
		}
	}

	if(fs.isSupported(TFileSystem.OPEN_OPERATION)) {
		MenuItem openItem=menu.add(Menu.NONE, OPEN_ID, Menu.NONE, R.string.browser_menu_open);
		openItem.setIcon(R.drawable.play32);		
		openItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	if(fs.isSupported(TFileSystem.SEARCH_OPERATION)) {
		if(searchMenu) {
			MenuItem searchItem=menu.add(Menu.NONE, SEARCH_ID, Menu.NONE, R.string.browser_menu_search);	
			searchItem.setIcon(R.drawable.search32);
		}
	}
	
	if(exitMenu) {
		MenuItem exitItem=menu.add(Menu.NONE, EXIT_ID, Menu.NONE, R.string.browser_menu_exit);
		exitItem.setAlphabeticShortcut(EXIT_SHORTCUT);
		exitItem.setIcon(R.drawable.exit24);
	}

	if(fs.isSupported(TFileSystem.EXCLUDESYNC_OPERATION)) {	
		MenuItem excludeSyncItem=menu.add(Menu.NONE, EXCLUDE_SYNC_ID, Menu.NONE, R.string.browser_menu_excludesync);
		excludeSyncItem.setIcon(R.drawable.syncall24);
	}
	
	//Generic, e.g. "refresh:
	MenuItem refreshItem=menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, R.string.browser_menu_refresh);	
	refreshItem.setIcon(R.drawable.refresh24);
	refreshItem.setAlphabeticShortcut(REFRESH_SHORTCUT);
	
	//Generic, e.g. "select:
	MenuItem selectItem=menu.add(Menu.NONE, SELECT_ID, Menu.NONE, R.string.browser_menu_select);	
	selectItem.setIcon(R.drawable.selectall24);
	selectItem.setAlphabeticShortcut(SELECT_SHORTCUT);
	MenuItem unselectItem=menu.add(Menu.NONE, UNSELECT_ID, Menu.NONE, R.string.browser_menu_unselect);	
	unselectItem.setAlphabeticShortcut(UNSELECT_SHORTCUT);
	MenuItem clearItem=menu.add(Menu.NONE, CLEARSELECTION_ID, Menu.NONE, R.string.browser_menu_clear);	
	clearItem.setAlphabeticShortcut(CLEARSELECTION_SHORTCUT);

	return true;
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// Runs before each display and again after invalidateOptionsMenu from loadDirectoryPerformed,
	// so item states follow the clipboard, the current folder and the selection.
	super.onPrepareOptionsMenu(menu);
	
	if(clipboard != null) {
		MenuItem pasteItem=menu.findItem(PASTE_ID); 
		if(pasteItem != null) {
			int clipboardItems=clipboard.getItems().size();
			// With 3 clipboard items the paste title is the clipboard_content pattern filled with
			// the paste label and "3", and the item is enabled; with none it shows the plain label
			// and is disabled.
			if(clipboardItems > 0) {
				pasteItem.setTitle(MessageFormat.format(this.getString(R.string.browser_menu_clipboard_content), this.getString(R.string.browser_menu_paste),String.valueOf(clipboardItems)));
        		Conf.updateItemStype(this,pasteItem);
				pasteItem.setEnabled(true);
			} else {
				pasteItem.setTitle(this.getString(R.string.browser_menu_paste));
        		Conf.updateItemStype(this,pasteItem);				
				pasteItem.setEnabled(false);
			}
		}
	}
	MenuItem searchItem=menu.findItem(SEARCH_ID); 
	if(searchItem != null) {
		// Search is offered only inside a real folder: it is hidden on the roots list, where
		// current is null, and for external-form entries.
		if(current != null && current.isExternalForm()==false) {
			searchItem.setEnabled(true);
			searchItem.setVisible(true);
		} else {
			searchItem.setEnabled(false);
			searchItem.setVisible(false);
		}
		Conf.updateItemStype(this,searchItem);
	}	
	
	MenuItem excludeSyncItem=menu.findItem(EXCLUDE_SYNC_ID); 
	if(excludeSyncItem != null) {
		// canExcludeFromSync decides whether the item is enabled; here it always allows it, but a
		// subclass can make it depend on the selection.
		excludeSyncItem.setEnabled(canExcludeFromSync(selection));
		Conf.updateItemStype(this,excludeSyncItem);
	}
	
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Each case checks the selection size its command needs: single-item commands require exactly
	// one entry, batch commands at least one. A wrong size is reported through displayError and
	// the command does not run.
	switch(item.getItemId()) {
	case SELECT_ID:
            selectAll();
            return true;
	case UNSELECT_ID:
			 unselectAll();
			 return true;
    case RENAME_ID:
            if((selection == null) || selection.size() != 1) {
				displayError(getString(R.string.browser_menu_selection_onlyone_error),null);
			} else {
				command.displayRename(selection.get(0));
			}
            return true;
    case DETAILS_ID:
            if((selection == null) || selection.size() != 1) {
				displayError(getString(R.string.browser_menu_selection_onlyone_error),null);
			} else {
				command.displayDetails(selection.get(0));
			}
            return true;
    case DELETE_ID:
    	 if((selection == null) || selection.size() <= 0) {
             displayError(getString(R.string.browser_menu_selection_empty_error),null);
    	 } else {
             command.displayDelete(selection,false);
    	 }
         return true;
    case DELETELOCAL_ID:
   	 if((selection == null) || selection.size() <= 0) {
            displayError(getString(R.string.browser_menu_selection_empty_error),null);
   	 } else {
            command.displayDelete(selection,true);
   	 }
        return true;
    case PERMISSION_ID:
        if((selection == null) || selection.size() != 1) {
			displayError(getString(R.string.browser_menu_selection_onlyone_error),null);
		} else {
			command.displayPermission(selection.get(0));
		}
        return true;
    // With a clipboard, copy puts any number of entries on it; without one, copy needs exactly one
    // entry and asks for the new name.
    case COPY_ID:
        if(clipboard != null) {
	        if((selection == null) || selection.size() <= 0) {
	            displayError(getString(R.string.browser_menu_selection_empty_error),null);
	    	 } else {
	             command.displayCopyToClipboard(selection,getString(R.string.browser_menu_copy),true);
	    	 }
        } else {
        	if((selection == null) || selection.size() != 1) {
    			displayError(getString(R.string.browser_menu_selection_onlyone_error),null);
    		} else {
    			command.displayCopy(selection.get(0));
    		}
        }
        return true;    
    case CUT_ID:
        if(clipboard != null) {
	        if((selection == null) || selection.size() <= 0) {
	            displayError(getString(R.string.browser_menu_selection_empty_error),null);
	    	 } else {
	             command.displayCopyToClipboard(selection,getString(R.string.browser_menu_cut),false);
	    	 }
        }
        return true;
	case PASTE_ID:
		if(clipboard != null) {
			// Paste targets the current folder; displayFromClipboard does nothing when that is
			// null, as on the roots list, or when the clipboard is empty.
			command.displayFromClipboard(current,getString(R.string.browser_menu_paste));
		}
		return true;
    case SEND_ID:
        if((selection == null) || selection.size() <= 0) {
			displayError(getString(R.string.browser_menu_selection_empty_error),null);
		} else {
			command.processSend(selection);
		}
        return true;
    case REMOTEVIEW_ID:
        if(selection == null || selection.size() != 1) {
			displayError(getString(R.string.browser_menu_selection_onlyone_error),null);
		} else {
			// The remote view gets the selected entry together with every item of the shown list
			// and the file system.
			displayRemoteView(selection.get(0),getBrowserViewAdapter(browserView,false).getItems(),fs);
		}
		return true;
	case SHARE_ID:
		if(selection == null || selection.size() <= 0) {
			displayError(getString(R.string.browser_menu_selection_empty_error),null);
		} else {
			command.displayShare(selection);
		}
		return true;
	case UNSHARE_ID:
		if(selection == null || selection.size() <= 0) {
			displayError(getString(R.string.browser_menu_selection_empty_error),null);
		} else {
			command.displayUnShare(selection);
		}
		return true;
	case EXCLUDE_SYNC_ID:
		if(selection == null || selection.size() <= 0) {
			displayError(getString(R.string.browser_menu_selection_empty_error),null);
		} else {
			 command.processExcludeSync(selection);
		}
		return true;
    case OPEN_ID:
        if((selection == null) || selection.size() != 1) {
			displayError(getString(R.string.browser_menu_selection_onlyone_error),null);
		} else {
			TFile openFile=selection.get(0);
			command.processOpen(openFile);		
		}
        return true;
    case SEARCH_ID:
		command.processSearch(current);
    	return true;
    case EXIT_ID:
    	finish();
    	return true;
    case MKDIR_ID:
    	command.displayMkDir();
    	return true;
    case CUSTOM_ID:
    	command.displayCustom();
    	return true;
    case REFRESH_ID:
    	command.updateDirectory(current);
    	return true;
    case CLEARSELECTION_ID:
    	clearSelection();
    	return true;
    // Picking a sort item records the field, posts a reload and flips that field's direction flag.
    case SORT_BY_SIZE_ID:
    	this.sort=SORT_BY_SIZE_ID;
    	command.updateDirectory(current);
    	sizeSortAscend=!sizeSortAscend;
    	return true;
    case SORT_BY_DATE_ID:
    	this.sort=SORT_BY_DATE_ID;
    	command.updateDirectory(current);
    	dateSortAscend=!dateSortAscend;
    	return true;
    case SORT_BY_NAME_ID:
    	this.sort=SORT_BY_NAME_ID;
    	nameSortAscend=!nameSortAscend;    	
    	command.updateDirectory(current);
    	return true;
	// The action bar home button closes the screen, since loadUI enables it as an up arrow.
	case android.R.id.home:
		finish();
		return true;
    }

	return super.onOptionsItemSelected(item);
}

/**
 * With the back stack enabled, Back returns to the previous folder. The top of the stack is the
 * folder on screen, so it is popped; if an entry remains, that one is popped too and reloaded, and
 * loadDirectory pushes it back as the new top. Example: stack [root, A, B] with B shown becomes
 * [root], A is reloaded, and the stack ends as [root, A]. With at most one entry the default Back
 * handling runs. Either way the first Back press is consumed.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	if(backStackEnabled) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	if(backStack.isEmpty()) {
	    		//Normal:
	    		super.onKeyDown(keyCode, event);
	    	} else {
		        backStack.pop();
		        if(backStack.isEmpty()) {
		    		//Exit:
		    		super.onKeyDown(keyCode, event);
		    	} else {
		    		TFile backDirectory=backStack.pop();
		    		LogHelper.d(TAG, "Back to: "+backDirectory);
		    		command.updateDirectory(backDirectory);
		    	}
	    	}
	    	return true;
	    }
	}
	return super.onKeyDown(keyCode, event);
}

/**
 * An error is a message dialog without an icon; -1 is the value displayMessage reads as "no icon".
 */
protected void displayError(final String title,final String msg) {
	  displayMessage(title,msg,-1);
  }
  
/**
 * Posted to the browser view so worker threads can call it while the dialog is still built on the
 * UI thread. A null title or message leaves that part out, and OK only closes the dialog.
 */
protected void displayMessage(final String title,final String msg,final int iconId) {
	browserView.post(new Runnable() {
		@Override
		public void run() {
			AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		    if(iconId != -1) {
		    	builder.setIcon(iconId);
		    }
		    if(title != null) {
		    	builder.setTitle(title);
		    }
	      if(msg != null) {
	    	  builder.setMessage(msg);
	      }
	      builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
		@Override
		public void onClick(DialogInterface dialog,int which){
	            		//Nothing, User dismiss
	    		   }
	      });
	      builder.show();
		}
	  });
}
  
/**
 * Stores the selection in FileChooserHelper, returns it to the caller as absolute paths under
 * FILELIST with RESULT_OK, and closes the screen.
 */
private void closeUI() {
	FileChooserHelper.getInstance().setSelectedFiles(CURRENTFS, getSelection());	  
	Intent intent=new Intent();
	intent.putStringArrayListExtra(FILELIST, fs.convertTFileListToAbsolutePathList(getSelection()));	          
    setResult(Activity.RESULT_OK,intent);
    finish();
  }

public List<TFile> getSelection() {
	return selection;
}

public void setSelection(List<TFile> selection) {
	this.selection = selection;
}

/**
 * Handles taps from both the grid and the list, and ignores them while a load has disabled the
 * view. Files, and folders on a long tap, are selectable: they open when openOnClick is set,
 * otherwise they toggle in the selection and the view redraws. Anything else, such as a folder on
 * a short tap, is loaded as a directory. Example: with openOnClick false, tapping a selected file
 * removes it and clears its mark; tapping again adds it back and, with lineTextField on, writes
 * its name in the text field.
 */
private void selectItem(int position,boolean longClick,boolean openOnClick) {
	if(browserView.isEnabled() == false) {
		return;
	}
	TFileAdapter adapter=getBrowserViewAdapter(browserView,false);
	if(adapter == null) {
		return;
	}	
	TFile selected=(TFile)adapter.getItem(position);
	
	//Type 0 is a file, type 1 a folder (selectable on long click only):
	boolean isFile=((selected.getType()==TFile.FILE)||(longClick&&(selected.getType()==TFile.FOLDER)));
	
	if(isFile) {	
		if(openOnClick) {			
			command.processOpen(selected);
		} else {
			if(isInList(selection,selected) != null) {		
				removeFromList(selection,selected);
				selected.setSelected(false);
			} else {
				selection.add(selected);
				selected.setSelected(true); 
				if(lineTextField && (lineTextFieldView != null)) {
					lineTextFieldView.setText(selected.getName());
				}
			}
			
			adapter.notifyDataSetChanged();
		}		
	} else {
		loadDirectory(adapter,selected,0);
	}
}
  
/**
 * Adds each file of the shown list that is not yet selected; folders are skipped, and the
 * compareTo check keeps duplicates out of the selection.
 */
private void selectAll() {
	TFileAdapter adapter=getBrowserViewAdapter(browserView,false);
	if(adapter == null) {
		return;
	}	
	
	for(int i=0;i<adapter.getCount();i++) {
		TFile listItem=(TFile)adapter.getItem(i);
					
		if(listItem.getType()==TFile.FILE) {			
			if(isInList(selection,listItem) == null) {
				selection.add(listItem);		
				listItem.setSelected(true);
			}
		}
	}     	
	adapter.notifyDataSetChanged();
}

/**
 * Removes only the files and folders of the shown list; entries picked in other folders stay
 * selected.
 */
private void unselectAll() {
	TFileAdapter adapter=getBrowserViewAdapter(browserView,false);
	if(adapter == null) {
		return;
	}	

	for(int i=0;i<adapter.getCount();i++) {
		TFile listItem=(TFile)adapter.getItem(i);
					
		if((listItem.getType()==TFile.FILE)||(listItem.getType()==TFile.FOLDER)) {			
			if(isInList(selection,listItem) != null) {
				removeFromList(selection,listItem);					
				listItem.setSelected(false);
			}
		}
	}

	adapter.notifyDataSetChanged();
}
  
/**
 * Loads a folder without blocking the UI. The view is disabled so item taps and the up button are
 * ignored, a progress indicator is shown, the worker lists and sorts the entries, and a posted
 * runnable fills the adapter, scrolls and enables the view again. The int parameter is a scroll
 * position, not the file selection; a negative value skips the scroll.
 */
protected void loadDirectory(final TFileAdapter adapter,final TFile file,final int selection) {  	
	// The start hook runs first so a subclass can react before the view is disabled.
	loadDirectoryPerformed(false); 	
	
	browserView.setEnabled(false);
	
	if(progressRequest) {
		setProgressBarIndeterminateVisibility(true);
	}

	ProgressDialog progress=null;
	if(largeProgressRequest) {
		 progress = new ProgressDialog(FileChooserActivity.this);
		 progress.setMessage(getString(R.string.browser_menu_loading));
		 progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 progress.show();
	}
	final ProgressDialog progressDialog=progress;
	
	// Listing can touch slow storage or the network, so it runs on a new thread and all view
	// updates are posted back.
	new Thread() {
		public void run() {
			final List<TFile> loaded = loadDirectory(file);		
			
			// The adapter's sorter takes the field and the direction chosen through the menu; name
			// order is the default for any other sort value.
			if(sort==SORT_BY_SIZE_ID) {
				adapter.getSorter().setSortField(TFileComparator.SIZE_SORT);
				adapter.getSorter().setAscending(sizeSortAscend);
			} else if(sort==SORT_BY_DATE_ID) {
				adapter.getSorter().setSortField(TFileComparator.DATE_SORT);
				adapter.getSorter().setAscending(dateSortAscend);
			} else {
				adapter.getSorter().setSortField(TFileComparator.FILENAME_SORT);
				adapter.getSorter().setAscending(nameSortAscend);
			}

			// The comparator orders ascending, and descending order is produced by reversing
			// afterwards. If sorting throws, the error is logged and the list is shown as it
			// stands.
			try { 				
				Collections.sort(loaded,adapter.getSorter());	
				if((adapter.getSorter().isAscending() == false) ) {
					Collections.reverse(loaded);
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}

				  	//Update UI:
				  	browserView.post(new Runnable() {
						@Override
						public void run() {
							loadDirectoryPerformed(true); 
							
							// updateBrowserLayout may have installed a new grid adapter, so the
							// items go to the adapter it returns; the captured adapter is used
							// only when it returns null.
							TFileAdapter newBrowserViewAdapter=updateBrowserLayout();
							loadAds();
							if(newBrowserViewAdapter != null) {
								newBrowserViewAdapter.setItems(loaded);
								newBrowserViewAdapter.notifyDataSetChanged();
							} else {
								adapter.setItems(loaded);
								adapter.notifyDataSetChanged();
							}
							
							if(selection >= 0) {
								browserView.setSelection(selection);
							}	
							if(progressRequest) {
								setProgressBarIndeterminateVisibility(false);
							}
							if(largeProgressRequest) {
								if((progressDialog != null) && progressDialog.isShowing()) {
										progressDialog.dismiss();
								}
							}		
					  		
							// The view is enabled last, so taps stay blocked until items, scroll
							// position and progress indicators are all settled.
							browserView.setEnabled(true);
						}
				  	});				
						
		 	  }
	        }.start();
    }
  
  /**
   * Hook called with false when a load starts and true when it ends. Here the end invalidates the
   * options menu, so onPrepareOptionsMenu checks paste, search and exclude again for the new
   * folder.
   */
  protected void loadDirectoryPerformed(boolean finished) {
	  if(finished) {
		  invalidateOptionsMenu();
	  }
  }
  
/**
 * Runs on the load worker. It records the folder on the back stack, then lists it. The push is
 * skipped when the folder equals the top by compareTo, so reloading the shown folder, as refresh
 * and the operations do, leaves the stack unchanged. An empty stack accepts even a null folder.
 */
private List<TFile> loadDirectory(TFile directory) {
	List<TFile> files=new ArrayList<TFile>();
	
	if(backStackEnabled) {
		if(backStack.isEmpty() == false) {
			TFile lastBack=backStack.peek();
			
			if(lastBack != null) {
				if(lastBack.compareTo(directory) != 0) {
				    	backStack.push(directory);
				}
			} else if(directory != null) {
				backStack.push(directory);
			}
		} else {
			backStack.push(directory);
		}
	}
	
	if(directory != null) {		
		LogHelper.v(TAG, "Selecting: "+directory.getAbsolutePath());		
		// Only entries of type FOLDER or with the raw type values 2, 3 or -1 are listed; any other
		// type, such as a plain file, gives an empty list.
		if((directory.getType()==TFile.FOLDER)||(directory.getType()==2)||(directory.getType()==3)||(directory.getType()==-1)) {
			files=loadDir(directory);
		}
	} else {
		LogHelper.v(TAG, "Selecting roots");
    	files=loadDir(directory);
    }
	return files;
  }
  
/**
 * Called from the load worker, so every view change is posted. A folder with a parent is listed:
 * the up button points to fs.getUpDirectory(parent) unless the folder is top-level, entries found
 * in the selection are marked so picks survive reloads, and the filter drops rejected entries. A
 * folder without a parent switches to the roots list and sets current to null. The new current is
 * stored in FileChooserHelper for the next loadUI.
 */
protected List<TFile> loadDir(TFile directory) {
	  // The up target is cleared and the button hidden first, so the roots list never keeps the
	  // previous folder's parent.
	  upFolder=null;
	  upFolderButton.post(new Runnable(){
			public void run() {
				upFolderButton.setVisibility(View.GONE);
			 }					  
	  });
	  List<TFile> files=null;
  
	  TFile parent=fs.getParent(directory);
	  if(parent != null) {
		files=new ArrayList<TFile>();
		
		  if(fs.isTopDirectory(directory)==false) {
			  TFile up=fs.getUpDirectory(parent);

		  	 // The up button appears only when the up folder exists and has an absolute path.
		  	 if(up != null && up.getAbsolutePath() != null) {
		  		 upFolder=up;
		  		upFolderButton.post(new Runnable(){
					public void run() {
						upFolderButton.setVisibility(View.VISIBLE);
					 }					  
			  	});
		      }
		  }
		  // Entries found in the selection are marked before filtering, so a selected entry that
		  // the filter hides is still counted as selected.
		  List<TFile> list=fs.listFiles(directory);
		  for(TFile file : list) {
			if(isInList(selection,file)!=null) {
				file.setSelected(true);
			}
			
			if(filter != null) {
				if(filter.isAccepted(file)) {
					files.add(file); 
				}
			} else {
				files.add(file); 
			}
		  }
		  this.current=directory;
		  final List<TFile> finalFiles = files;
		  titleView.post(new Runnable() {
			@Override
			public void run() {		
				 if((titleView != null) && (current != null)) {
					 // The title shows the path as shortened by the file system, or an empty
					 // string when it gives none.
					 String pathValue=fs.filterTopDirectory(current);
					 if(pathValue == null) { 
						 pathValue="";
					 }
					 titleView.setText(MessageFormat.format(getResources().getString(R.string.browser_title_label),pathValue));
					 
					 if(decorator != null) {
						 // Scaled from the base size captured in loadUI. Example: a 40 px base
						 // with font scale 1.5 gives 60 px.
						 titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize*decorator.getFontscale());
					 }
					 if(finalFiles != null) {
						 // The header total gets its own copy of the listed entries.
						 applyTitleInfo(new ArrayList<TFile>(finalFiles));
					 }
				 }
		      }  
		    });
	} else {
		//List Roots:
		files=loadRoots();
		this.current=null;
		final List<TFile> rootFiles = files;
		titleView.post(new Runnable() {
			@Override
		    public void run() {		
				 if((titleView != null) ) {
					 // The roots list uses the TITLE resource, which a subclass can change,
					 // instead of a path.
					 titleView.setText(getResources().getString(TITLE));
					 if(decorator != null) {
						 titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize*decorator.getFontscale());
					 }
					 if(rootFiles != null) {
						 applyTitleInfo(new ArrayList<TFile>(rootFiles));
					 }
				 }
		    }  
		  });
	}
	// Stored after every listing, including the roots as null, so a later loadUI starts in this
	// folder.
	FileChooserHelper.getInstance().setCurrentFolder(CURRENTFS, this.current);
    return files;
  }
  
/**
 * Writes the summed size of the listed non-folder entries in the right header and scales both
 * header texts from their base sizes. Negative sizes count as 0. Example: entries of 100, -1 and
 * 50 bytes plus a folder give 150 bytes, formatted through sizeFormat.
 */
private void applyTitleInfo(List<TFile> files) {
	if((titleLeftView == null) || (titleRightView == null)) {
		return;
	}

	long size = 0;
	if(files != null && files.size() > 0) {
		for(int i = 0;i < files.size();i++) {
			TFile childFile=files.get(i);
			if(childFile.getType() != TFile.FOLDER) {
				long childSize=childFile.getSize();				
				if(childSize < 0) {
					childSize=0;
				} 
				size+= childSize;
			}
		}
		String countText=getString(R.string.browser_title_label_left);
		if(files.size() == 1) {
			countText=getString(R.string.browser_title_label_left_one);
		}
	}

	String sizeText=MessageFormat.format(getString(R.string.browser_title_label_right), sizeFormat.getUnit(size));  		
	
	if(size <= 0) {  			
		sizeText=sizeText.replace('0', '-');
	}

	titleRightView.setText(sizeText);

	if(decorator != null) {
		titleLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLeftTextSize*decorator.getFontscale());
		titleRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleRightTextSize*decorator.getFontscale());
	}
}
  
/**
 * The root list comes straight from the file system, without the filter or selection marks that
 * loadDir applies to folders.
 */
private List<TFile> loadRoots() {
	return fs.listRoots();
}

/*
 * Navigation
 */
public void clearSelection() {
	// Clears the whole selection, including entries picked in other folders, then reloads the
	// current folder without changing the scroll position.
	selection.clear();
	
	TFileAdapter adapter=getBrowserViewAdapter(browserView,false);
	if(adapter == null) {
		return;
	}
	
	loadDirectory(adapter,current,-1);
}

/**
 * Posts a reload of the current folder; the back stack is unchanged because the folder equals its
 * top.
 */
public void refresh() {
	command.updateDirectory(current);
}

/**
 * Finds the entry equal to file by compareTo, not identity, and returns the list's own object.
 * Returns null when either argument is null or nothing matches.
 */
private TFile isInList(List<TFile> list,TFile file) {
	if((file == null)|| (list == null)) {
		return null;
	}
	
	for(TFile currentFile : list) {			
		if(currentFile.compareTo(file) == 0) {
        	return currentFile;
        }
	}
	return null;	
}

/**
 * Removes only the first entry equal by compareTo and reports whether one was found. Removing
 * through the iterator keeps the loop valid after the removal.
 */
private boolean removeFromList(List<TFile> list,TFile file) {
	if((file == null)|| (list == null)) {
		return false;
	}

	for(ListIterator<TFile> iterator=list.listIterator();iterator.hasNext();) {
		TFile currentFile=iterator.next();			
		if(currentFile.compareTo(file) == 0) {
        	iterator.remove();
        	return true;
        }
	}	
	return false;	
}

/**
 * Collapses the doubled slashes that come from joining paths. Example: "/" + "/" + "Docs" gives
 * "//Docs", which becomes "/Docs"; "/a///b" becomes "/a/b". Null passes through.
 */
private String normalizePath(String path) {
	if(path == null) {
		return path;
	}
	
	return path.replaceAll("///","/").replaceAll("//","/");
}

/**
 * Opens a file in another activity with ACTION_VIEW. External-form files use their path parsed as
 * a URI, with no type. Other files need a MIME type and use the URI from getFileUriAfterSAFMode.
 * With useArchiver set, supported archives go to a fixed archiver activity in this app. A file
 * with neither external form nor type only shows the open error.
 */
protected void _processOpen(TFile file) {
	String mimeType=file.getMimeType();
	LogHelper.i(TAG, "Open: "+file.getAbsolutePath()+" ("+file.getMimeType()+")");
	Intent intent=new Intent(Intent.ACTION_VIEW);
	boolean canOpen=false;
	if(file.isExternalForm()) {
		intent.setData(Uri.parse(file.getAbsolutePath()));
		canOpen=true;
	} else if(mimeType != null) {
		intent.setDataAndType(getFileUriAfterSAFMode(file),mimeType);
		canOpen=true;
	}
	if(canOpen) {
		try {
			if(CustomFileNameMap.isSupportedArchive(mimeType) && useArchiver) {
				intent.putExtra("archiver_title","archiver_uncompress");
				intent.setClassName(FileChooserActivity.this,"lysesoft.andexplorer.ArchiverActivity");
			}
			// Started for a result, so onActivityResult can reload the folder afterwards; a launch
			// failure, such as no activity able to handle it, is logged and shown as an error.
			startActivityForResult(intent,OPEN_REQUEST_CODE);
		} catch(Exception e) {
			LogHelper.e(TAG, "Cannot open",e);
			displayError(getString(R.string.browser_menu_open_error),e.getMessage());
		}
	} else {
		displayError(getString(R.string.browser_menu_open_error),null);
	}
}

/**
 * Sends files through the system chooser. A single entry must be a plain file and goes as one
 * EXTRA_STREAM. Several entries go as a URI list that skips non-files and fails only when no file
 * is left. Example: one folder and two files send two URIs. Returns false after an error is shown,
 * true once the chooser has started.
 */
protected boolean _processSend(List<TFile> files) {
	if(files.size() == 1) {
		TFile file=files.get(0);
		if(file.getType() != TFile.FILE) {
			displayError(getString(R.string.browser_menu_send_error),null);
			return false;
		}
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_SEND);
		Uri uri=getFileUriAfterSAFMode(file);
		LogHelper.i(TAG, "Send: "+uri+" (*/*)");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("*/*");
		try {
			startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.browser_menu_send)), SEND_REQUEST_CODE);
		} catch(Exception e) {
			LogHelper.e(TAG, "Cannot send",e);
			displayError(getString(R.string.browser_menu_send_error),e.getMessage());
			return false;
		}
	} else {
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris=new ArrayList<Uri>();
		for(TFile file : files) {
			if(file.getType() == TFile.FILE) {
				uris.add(getFileUriAfterSAFMode(file));
			}
		}
		if(uris.size() <= 0) {
			displayError(getString(R.string.browser_menu_send_error),null);
			return false;
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("*/*");
		try {
			startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.browser_menu_send)), SEND_REQUEST_CODE);
		} catch(Exception e) {
			LogHelper.e(TAG, "Cannot send",e);
			displayError(getString(R.string.browser_menu_send_error),e.getMessage());
			return false;
		}
	}
	return true;
}

/**
 * Builds the URI handed to other apps, starting from the file's own URI. Only a LocalTFile backed
 * by a document file is converted, according to SAFOpenMode; in every other case the original URI
 * is returned.
 */
private Uri getFileUriAfterSAFMode(TFile file) {
	Uri uri=Uri.parse(file.toURI());
	if(SAFOpenMode != null && (file instanceof LocalTFile)) {
		LocalTFile localFile=(LocalTFile)file;
		if(localFile.getDocumentFile() != null) {
			if(SAFOpenMode.equals("localcopy")) {
				//Copy the document into the SAF cache folder:
				String cachePath=Conf.normalizeLocalPath(Conf.getSAFCacheFolder().getAbsolutePath()+"/"+file.getName());
				TFile cachedFile=new LocalTFile(cachePath,file.getName(),file.getLastModified(),file.getSize(),
						file.getType(),file.getIcon(),file.isExternalForm(),file.getMimeType());
				// An old cached file with the same name is deleted first so the copy starts clean;
				// when the copy fails, the original URI is kept.
				if(cachedFile.exists()) {
					fs.delete(cachedFile,false,TFile.DELETE_REGULAR);
				}
				if(fs.copy(file,cachedFile)) {
					uri=Uri.parse(cachedFile.toURI());
				}
			} else if(SAFOpenMode.equals("localmap")) {
				// In map mode the document's underlying local path becomes a file URI; without
				// such a path the original URI is kept.
				String localPath=localFile.getDocumentFile().getUnderlyingLocalPath();
				if(localPath != null) {
					uri=Uri.parse(Uri.fromFile(new File(localPath)).toString());
				}
			}
		}
	}
	return uri;
}

/**
 * Hook for the exclude item's enabled state in onPrepareOptionsMenu; here every selection is
 * accepted.
 */
protected boolean canExcludeFromSync(List<TFile> selection) {
	return true;
}
  
/*
* Inner classes
*/
public class FileChooserCommand {
  /**
   * Progress dialog of the running operation. Each operation assigns a new dialog here before it
   * starts its worker, and the worker dismisses whatever dialog the field holds when it ends.
   */
  private ProgressDialog waitDialog=null;
  
  FileChooserCommand() {}
  	
  public void processOpen(TFile file) {
	  _processOpen(file);
  }
  
  /**
   * Starts the search screen without waiting for a result. The folder to search is passed
   * serialized and left out on the roots list; CURRENTFS goes along as the file system key.
   */
  public void processSearch(TFile root) {
	  	  	  
	  Intent intent=new Intent();
	  if(root != null) {
		  intent.putExtra("search_location_serialized", root);
	  }
	  intent.setClassName(FileChooserActivity.this, "landanix.core.bnd.SearchActivity");
	  intent.putExtra("filesystemimpl", CURRENTFS);	         
      startActivity(intent);
  }
  
  public void processSend(List<TFile> selection) {
	  _processSend(selection);
  }
  
  /**
   * Entry point for delete and local delete. With recurseBeforeDelete, a worker first counts files
   * and folders under every selected entry behind a spinner, then posts the confirmation with
   * those totals; otherwise the confirmation follows at once.
   */
  public void displayDelete(final List<TFile> selection,final boolean localDestroy) {
	  if(recurseBeforeDelete) {
		  waitDialog=createProgressDialog(getString(R.string.browser_menu_count_wait),ProgressDialog.STYLE_SPINNER);
		  waitDialog.show();	  
		  new Thread() {
				public void run() { 
					int totalFiles=0;
		  			int totalFolders=0;
					// Each selected tree is counted by its own TFileStats and the totals are
					// summed across the selection.
					if((selection != null) && selection.size() > 0) {						
						for(TFile toDelete : selection) {
							TFileStats stats=new TFileStats(fs);
						  	stats.countFiles(toDelete);
						  	totalFiles+=stats.getFileItems();
			  			  	totalFolders+=stats.getFolderItems();
						}  			  			  	
					}
					if(waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					final int finalTotalFiles = totalFiles;
			  		final int finalTotalFolders = totalFolders;
			  		browserView.post(new Runnable() {
			  		    public void run() {
			  		    	displayDelete(selection,finalTotalFiles,finalTotalFolders,localDestroy);
			  		    }
			  		});
				}
		  }.start();
	  } else {
		  // Without counting, the progress total is the number of selected entries, all counted as
		  // files.
		  displayDelete(selection, selection.size(),0,localDestroy);
	  }
  }
  
  /**
   * Asks for confirmation with the item total and, on OK, runs processDelete on a worker behind a
   * horizontal progress bar. Example: 3 files and 2 folders give a maximum of 5, which the
   * listener in processDelete advances once per successful delete event.
   */
  private void displayDelete(final List<TFile> selection,int totalFiles,int totalFolders,final boolean localDestroy) {	
	  final int total= totalFiles+totalFolders;
	  
	  AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
	  if(localDestroy) {
		  builder.setTitle(getString(R.string.browser_menu_delete_local));
		  builder.setMessage(MessageFormat.format(getString(R.string.browser_menu_delete_local_confirm),String.valueOf(total)));
	  } else {
		  builder.setTitle(getString(R.string.browser_menu_delete));
		  builder.setMessage(MessageFormat.format(getString(R.string.browser_menu_delete_confirm),String.valueOf(total)));
	  }
	  builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){
				// The local flag picks the titles and wait texts here and the TFile.DELETE_LOCAL
				// mode later; otherwise TFile.DELETE_REGULAR is used.
				if(localDestroy) {
					waitDialog=createProgressDialog(getString(R.string.browser_menu_delete_local_wait),ProgressDialog.STYLE_HORIZONTAL);
				} else {
					waitDialog=createProgressDialog(getString(R.string.browser_menu_delete_wait),ProgressDialog.STYLE_HORIZONTAL);
				}
				waitDialog.setMax(total);
				
				waitDialog.show();
				
				new Thread() {
					public void run() {
						processDelete(selection, localDestroy);
					}
				}.start();
		    }
	  });
	  builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){
					//Nothing, User dismiss
		   }
	  });
	  builder.show();
  }

  /**
   * Deletes the selection in order and stops at the first failure, reporting that entry's name.
   * The status box is switched off meanwhile, and a temporary listener moves the progress bar; the
   * finally block removes the listener and turns the status box on again even after an exception.
   * The selection is then cleared and the folder reloaded whatever the outcome.
   */
  private void processDelete(List<TFile> selection,boolean localDestroy) {
	  if(selection != null) {
		  fsStatusBoxEnabled=false;
		    String lastDeletedName="";
			boolean success=false;
			
			TFileSystemListener listener=null;
			try {
				listener=new TFileSystemListener() {
							@Override
							public void commandPerformed(TFileSystemEvent info) {
								// Only successful DELETE events advance the bar, so failures and
								// other event types leave it unchanged.
								if((info.getAction() == TFileSystemEvent.DELETE) && (waitDialog != null) && info.isSuccess()) {
									waitDialog.incrementProgressBy(1);
								}
							}
							
							@Override
							public void commandStarted(TFileSystemEvent info) {
							}
				};
				fs.addListener(listener);
				
					int count=0;
				    // success stays false for an empty selection, so the loop body never runs and
				    // no error is reported only because the guard below sees false; the error text
				    // then names the last entry tried.
				    for(count=0;count<selection.size();count++) {
						lastDeletedName=selection.get(count).getName();
						success=fs.delete(selection.get(count),true,localDestroy?TFile.DELETE_LOCAL:TFile.DELETE_REGULAR);
						if(success==false) {
							break;
						}
					}
					if(success==false) {
						String unableToDeleteTitle=null;
						String unableToDeleteMsg=null;
						if(localDestroy) {
							unableToDeleteTitle=getString(R.string.browser_menu_delete_local);
							unableToDeleteMsg=getString(R.string.browser_menu_delete_local_error);		
							unableToDeleteMsg=MessageFormat.format(unableToDeleteMsg, lastDeletedName);
						} else {
							unableToDeleteTitle=getString(R.string.browser_menu_delete);
							unableToDeleteMsg=getString(R.string.browser_menu_delete_error);
							unableToDeleteMsg=MessageFormat.format(unableToDeleteMsg, lastDeletedName);
						}
						displayError(unableToDeleteTitle, unableToDeleteMsg);
					}
			} catch(Exception e) {
				LogHelper.e(TAG,"Cannot delete",e);
			} finally {
				fs.removeListener(listener);
				
				fsStatusBoxEnabled=true;
			}
			// Cleared and reloaded whether or not every delete succeeded, since some entries may
			// already be gone.
			FileChooserActivity.this.selection.clear();
					
			updateDirectory(current);
	  }


	  if(waitDialog != null && waitDialog.isShowing()) {
		  waitDialog.dismiss();
	  }
  }

  /**
   * Asks for a folder name and creates it in the current folder on a worker thread behind a
   * spinner. An empty name shows an error and creates nothing.
   */
  public void displayMkDir() {
		LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View textEntryView = inflater.inflate(R.layout.singletext_dialog,null);
		((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(FileChooserActivity.this.getString(R.string.browser_menu_mkdir_name));			
		
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(R.string.browser_menu_mkdir);		
	    builder.setView(textEntryView);
           
        builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
		public void onClick(DialogInterface dialog,int which){
        	 ((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(R.string.browser_menu_mkdir_name);
    		 final String input=((EditText)textEntryView.findViewById(R.id.dialog_edit)).getText().toString();
    		 if((input != null) && (input.length() > 0)) {  			 
    			 waitDialog=createProgressDialog(getString(R.string.browser_menu_mkdir_wait),ProgressDialog.STYLE_SPINNER);
    			 waitDialog.show();
    			 
    			 new Thread() {
       				  public void run() { 
       					  // On the roots list the start path is the separator. Example: current
       					  // "/sdcard" and name "new" give "/sdcard//new" before normalizePath
       					  // turns it into "/sdcard/new".
       					  String startPath = current != null ? current.getAbsolutePath() : File.separator;
       					  LocalTFile toMkDir=new LocalTFile(normalizePath(startPath+File.separator+input),
				    				input,System.currentTimeMillis(),-1,1);
       					  
       					  // A current folder backed by a document file gets a target built from
       					  // that document file, with the typed name set as its alternate name,
       					  // instead of the plain path.
       					  if((current != null) && (current instanceof LocalTFile) && ((LocalTFile)current).getDocumentFile()!=null) {
       						 toMkDir=new LocalTFile(((LocalTFile)current).getDocumentFile());
       						 toMkDir.setAlternateName(input);
       					  }
				    	 	 processMkDir(toMkDir);
       				  }
       			 }.start();
    		 } else {
	       	    displayError(getString(R.string.browser_menu_entry_empty_error),null);
    		 }
		}});	    
	    builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
				public void onClick(DialogInterface dialog,int which){
						//Nothing, User dismiss
			   }
	    });	    
	    builder.show();	
	}
	
	/**
	 * Creates the folder through the file system, reports a failure with the folder name, and
	 * reloads the current folder only on success; the spinner is dismissed in both cases.
	 */
	private void processMkDir(TFile file) {
		if(file != null) {
			boolean success=fs.mkDir(file);
	       	if(success==false) {
	       	  displayError(getString(R.string.browser_menu_mkdir),MessageFormat.format(getString(R.string.browser_menu_mkdir_error),file.getName()));	       	
	       } else {
				updateDirectory(current);
	       }
			if(waitDialog != null && waitDialog.isShowing()) {
				  waitDialog.dismiss();
			}
		}
	}

	/**
	 * Asks for a free-text operation and runs it against the current folder on a worker thread
	 * behind a spinner; an empty entry shows an error instead.
	 */
	public void displayCustom() {
		LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View textEntryView = inflater.inflate(R.layout.singletext_dialog,null);
		((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(FileChooserActivity.this.getString(R.string.browser_menu_custom_name));			
		
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(R.string.browser_menu_custom);		
	    builder.setView(textEntryView);
           
        builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
		public void onClick(DialogInterface dialog,int which){
        	 ((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(R.string.browser_menu_custom_name);
    		 final String input=((EditText)textEntryView.findViewById(R.id.dialog_edit)).getText().toString();    		 
    		 if((input != null) && (input.length() > 0)) {  			 
    			 waitDialog=createProgressDialog(getString(R.string.browser_menu_custom_wait),ProgressDialog.STYLE_SPINNER);
    			 waitDialog.show();   			 
    			 new Thread() {
       				  public void run() { 
				    	 	 processCustom(current,input);
       				  }
       			 }.start();
    		 } else {
	       	    displayError(getString(R.string.browser_menu_entry_empty_error),null);
    		 }
		}});	    
	    builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
				public void onClick(DialogInterface dialog,int which){
						//Nothing, User dismiss
			   }
	    });	    
	    builder.show();	
	}
	
	/**
	 * Runs the operation through fs.custom and shows the result, cast to String, in a message
	 * dialog; a null result gives a dialog with a title only.
	 */
	private void processCustom(TFile file,String operation) {
		if(operation ==null) {
			return;
		}
		
		Object result=fs.custom(file, operation);		
       	displayMessage(getString(R.string.browser_menu_custom),(String)result,-1);	       		
		if(waitDialog != null && waitDialog.isShowing()) {
			  waitDialog.dismiss();
		}
	}

	/**
	 * Asks for a new name. For files the extension, from the last dot when that dot is not the
	 * first character, is kept out of the edit field and appended to the input again. Example:
	 * "report.pdf" shows "report", and typing "final" renames it to "final.pdf"; ".bashrc" is
	 * shown whole because its dot is at position 0.
	 */
	public void displayRename(final TFile fromFile) {
		LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View textEntryView = inflater.inflate(R.layout.singletext_dialog,null);
		((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_rename_name),fromFile.getName()));			
		final EditText editText=(EditText)textEntryView.findViewById(R.id.dialog_edit);
		String originalFilename=fromFile.getName();
		String filenameExt="";
		if(fromFile.getType() == TFile.FILE) {
			int pos=originalFilename.lastIndexOf(".");
			if(pos > 0) {
				filenameExt=originalFilename.substring(pos);
				originalFilename=originalFilename.substring(0, pos); 
			}
		}	
		editText.setText(originalFilename);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(R.string.browser_menu_rename);		
	    builder.setView(textEntryView);
	    final String finalFilenameExt = filenameExt;
        builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
		public void onClick(DialogInterface dialog,int which){
    		 final String input= editText.getText().toString() + finalFilenameExt;
    		 if((input != null) && (input.length() > 0)) {  			 
    			 waitDialog=createProgressDialog(getString(R.string.browser_menu_rename_wait),ProgressDialog.STYLE_SPINNER);
    			 waitDialog.show();   			 
    			 new Thread() {
       				  public void run() {
       					  // On the roots list the parent is cut from the file's own path. Example:
       					  // "/a/b/c.txt" has length 10 and name length 5, so the cut is at 4 and
       					  // the parent is "/a/b". Folders, and cuts at 0 or below, fall back to
       					  // "/".
       					  String alternateParentDir= "/";
       					  if(fromFile.getType() == TFile.FILE) {
       						  int fileCutPos= fromFile.getAbsolutePath().length()-fromFile.getName().length()-1;
       						  if(fileCutPos > 0) {
       							  alternateParentDir= fromFile.getAbsolutePath().substring(0,fileCutPos);
       						  }
       					  }
       					  String startPath = current != null ? current.getAbsolutePath() : alternateParentDir;
       					  LocalTFile toRename=new LocalTFile(normalizePath(startPath+File.separator+input),
				    				input,System.currentTimeMillis(),fromFile.getSize(),fromFile.getType());
				    	 	 processRename(fromFile,toRename);
       				  }
       			 }.start();
    		 } else {
	       	    displayError(getString(R.string.browser_menu_entry_empty_error),null);
    		 }
		}});	    
	    builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
				public void onClick(DialogInterface dialog,int which){
						//Nothing, User dismiss
			   }
	    });	    
	    builder.show();	
	}
	
	/**
	 * Renames through the file system. Success clears the selection, since the old entry no longer
	 * exists, and reloads; failure shows the old name. The spinner is dismissed either way.
	 */
	private void processRename(TFile fromFile,TFile toFile) {
		if((fromFile != null) && (toFile != null)) {
			boolean success=fs.rename(fromFile,toFile);
	       	if(success==false) {
	       	  displayError(getString(R.string.browser_menu_rename),MessageFormat.format(getString(R.string.browser_menu_rename_error),fromFile.getName()));	       	
	       } else {
				selection.clear();
				updateDirectory(current);        	   
	       }
			if(waitDialog != null && waitDialog.isShowing()) {
				  waitDialog.dismiss();
			}
		}
	}
	
	/**
	 * Asks for the copy's name, prefilled with the source name, and copies into the current
	 * folder, or under the separator on the roots list, on a worker behind a spinner.
	 */
	public void displayCopy(final TFile fromFile) {
		LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View textEntryView = inflater.inflate(R.layout.singletext_dialog,null);
		((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_copy_name),fromFile.getName()));			
		final EditText editText=(EditText)textEntryView.findViewById(R.id.dialog_edit);
		editText.setText(fromFile.getName());
		
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(R.string.browser_menu_copy);		
	    builder.setView(textEntryView);
           
        builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
		public void onClick(DialogInterface dialog,int which){
    		 final String input=  editText.getText().toString();
    		 if((input != null) && (input.length() > 0)) {  			 
    			 waitDialog=createProgressDialog(getString(R.string.browser_menu_copy_wait),ProgressDialog.STYLE_SPINNER);
    			 waitDialog.show();   			 
    			 new Thread() {
       				  public void run() { 
       					  String startPath = current != null ? current.getAbsolutePath() : File.separator;
       					  LocalTFile toFile=new LocalTFile(normalizePath(startPath+File.separator+input),
				    				input,System.currentTimeMillis(),fromFile.getSize(),fromFile.getType());
				    	 	 processCopy(fromFile,toFile);
       				  }
       			 }.start();
    		 } else {
	       	    displayError(getString(R.string.browser_menu_entry_empty_error),null);
    		 }
		}});	    
	    builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
				public void onClick(DialogInterface dialog,int which){
						//Nothing, User dismiss
			   }
	    });	    
	    builder.show();	
	}
	
	/**
	 * Confirms a copy or cut of the given entries, showing their count, then puts them on the
	 * clipboard on a worker; copy true copies and false cuts.
	 */
	public void displayCopyToClipboard(final List<TFile> fromFile,String operation,final boolean copy) {	
		 int total=fromFile.size();
		 AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		 builder.setTitle(operation);
		 builder.setMessage(MessageFormat.format(getString(R.string.browser_menu_copy_clipboard_confirm),operation,String.valueOf(total)));
		  
		 builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){			
			       new Thread() {
				    	 	 public void run() {			    			    		 
				    	 		 processCopyToClipboard(fromFile,copy);
				    	 	 }
				    }.start();	
			    }
		  });
		  builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
				@Override
				public void onClick(DialogInterface dialog,int which){
						//Nothing, User dismiss
			   }
		  });
		  
		  builder.show();
	}
		
	/**
	 * Only the clipboard state changes here; files move when paste runs. The selection is cleared
	 * and the folder reloaded afterwards.
	 */
	private void processCopyToClipboard(List<TFile> fromFile,boolean copy) {
		if(clipboard == null) {
			return;
		}
		
	   if(copy==false) {
		   clipboard.cut(fromFile);
	   } else {
		   clipboard.copy(fromFile);
	   }
	   
	   selection.clear();
	   updateDirectory(current);
	}

	/**
	 * Confirms a paste of all clipboard items into the target, naming the target by its filtered
	 * path, then pastes on a worker behind a spinner. It returns silently without a clipboard,
	 * target or items.
	 */
	public void displayFromClipboard(final TFile toFile,String operation) {
		if(clipboard == null) {
			return;
		}
		
		int total=clipboard.getItems().size();		
		if(toFile == null || total <= 0) {
			return;
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(operation);
		toFile.toPATH();
		String shortPathValue=fs.filterTopDirectory(toFile);
		builder.setMessage(MessageFormat.format(getString(R.string.browser_menu_paste_clipboard_confirm),operation,String.valueOf(total),shortPathValue));
		  
		builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){			
				 waitDialog=createProgressDialog(getString(R.string.browser_menu_paste_clipboard_wait),ProgressDialog.STYLE_SPINNER);
				 waitDialog.show();		    	 	    
			 	 new Thread() {
			 		 public void run() {			    			    		 
			 			 processPasteClipboard(toFile);
			 		 }
			 	 }.start();	
			 }
		});
	  builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){
					//Nothing, User dismiss
		   }
	  });
	  
	  builder.show();
	}
	
	/**
	 * Pastes items in order. A cut item is copied and its source deleted only after a successful
	 * copy; a copied item is only copied. Each item that succeeds is removed from the clipboard,
	 * and the first failure stops the loop, so the failed item and all later ones stay for another
	 * paste. The folder is reloaded in every case.
	 */
	private void processPasteClipboard(TFile file) {
		if(clipboard == null) {
			return;
		}
		
		List<TFile> items=clipboard.getItems();
		for(ListIterator<TFile> iterator=items.listIterator();iterator.hasNext();) {
			TFile item=iterator.next();
			boolean success=true;
			if(clipboard.isCut()) {
				success=fs.copy(item, file);
				if(success) {
					success=fs.delete(item,true,TFile.DELETE_REGULAR);
				}
			
			} else {
				success=fs.copy(item, file);
			}
			
			if(success==false) {
				displayError(getString(R.string.browser_menu_paste),MessageFormat.format(getString(R.string.browser_menu_paste_clipboard_error),item.getName()));
				break;
			}
			
			iterator.remove();
		}
		updateDirectory(current);
		
		if(waitDialog != null && waitDialog.isShowing()) {
			  waitDialog.dismiss();
		}

	}
	
    /**
     * Copies one file and reports failure with its name; success clears the selection and reloads.
     * The spinner is dismissed either way.
     */
    private void processCopy(TFile fromFile,TFile toFile) {
		if((fromFile != null) && (toFile != null)) {
			boolean success=fs.copy(fromFile,toFile);
	       	if(success==false) {
	       	  displayError(MessageFormat.format(getString(R.string.browser_menu_copy_error),fromFile.getName()),null);	       	
	       } else {
				selection.clear();
				updateDirectory(current);       	   
	       }
			if(waitDialog != null && waitDialog.isShowing()) {
				  waitDialog.dismiss();
			}
		}
	}
    
    /**
     * Shows a share dialog whose optional expiry is set with a date picker and a time picker. Both
     * start disabled and are enabled by the checkbox; without a tick no expiry date is passed. One
     * button shows the resulting links in a dialog, another sends them as text through the
     * chooser.
     */
    public void displayShare(final List<TFile> fromFile) {
    	LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View dateEntryView = inflater.inflate(R.layout.date_dialog,null);
		final DatePicker datePicker=(DatePicker)dateEntryView.findViewById(R.id.dialog_date_picker_id);
		final TimePicker timePicker=(TimePicker)dateEntryView.findViewById(R.id.dialog_time_picker_id);		
		datePicker.setEnabled(false);
		timePicker.setEnabled(false);
		
		// The default expiry is one day ahead at the current hour and minute with seconds 0; for
		// example, a dialog opened at 14:35 proposes 14:35:00 the next day.
		final Calendar calendar=Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		mYear=calendar.get(Calendar.YEAR);
		mMonth=calendar.get(Calendar.MONTH);
		mDay=calendar.get(Calendar.DAY_OF_MONTH);
		
		mHour=calendar.get(Calendar.HOUR_OF_DAY);
		mMinute=calendar.get(Calendar.MINUTE);
		mSecond=0;	

		datePicker.init(mYear,mMonth,mDay
				, new DatePicker.OnDateChangedListener() {
		    public void onDateChanged(DatePicker view, int year,
		                              int monthOfYear, int dayOfMonth) {
		    	mYear = year;
		    	mMonth = monthOfYear;
		    	mDay = dayOfMonth;
		    	updateDate(calendar);
		    }
		    
		});
		
		timePicker.setCurrentHour(mHour);
		timePicker.setCurrentMinute(mMinute);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
		    public void onTimeChanged(TimePicker view, int hour, int minute) {
		    	mHour = hour;
		    	mMinute = minute;
		    	updateDate(calendar);
		    }
		});
		    	
		// Ticking the box enables both pickers and writes their current values into the calendar
		// at once, so a ticked box is never left with a stale date.
		final CheckBox dateBox=(CheckBox)dateEntryView.findViewById(R.id.dialog_date_checkbox_id);
		dateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				datePicker.setEnabled(isChecked);
				timePicker.setEnabled(isChecked);
				
				if(isChecked) {
			    	updateDate(calendar);					
				}
			}			
		});
		    	
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(R.string.browser_menu_share);		
	    builder.setView(dateEntryView);
           
        builder.setPositiveButton(R.string.browser_menu_share_link_view,new DialogInterface.OnClickListener() {           	  
		public void onClick(DialogInterface dialog,int which) {
			waitDialog=createProgressDialog(getString(R.string.browser_menu_share_wait),ProgressDialog.STYLE_SPINNER);
			waitDialog.show();   			 
			new Thread() {
	  				  public void run() {
	  					  Object data=null;
	  					  String text=null;
  		    			 // Shares on the worker, joins the returned links into one text and shows
  		    			 // it in a dialog posted to the UI thread; nothing is shown when the text
  		    			 // is null or empty.
  		    			 data=processShare(fromFile,dateBox.isChecked()?calendar.getTime():null);
	  			    	 text=serializeShare(data);
						  if(text != null && text.length() >0) {
							  final String txt=text;
							  browserView.post(new Runnable() {
								  public void run() {
									  View textEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.singletext_dialog,null);
	  		    					 	((TextView)textEntryView.findViewById(R.id.dialog_text)).setText(txt);
	  		    					 	EditText editText=(EditText)textEntryView.findViewById(R.id.dialog_edit);
	  		    						editText.setText(txt);
	  		    						editText.setVisibility(View.GONE);
	  								
	  		    						AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
	  		    						builder.setTitle(getString(R.string.browser_menu_share));		
	  		    						builder.setView(textEntryView);
	  		    						
	  		    						builder.setPositiveButton(R.string.settings_ok_button,new DialogInterface.OnClickListener(){    
	  		    							@Override
	  		    							public void onClick(DialogInterface dialog,int which){
	  		    								//Nothing
	  		    							}});	 
	  		    						builder.show();
								  }
							  });
						  }
	  				  }
	  			 }.start();
			}
		});	
		
        builder.setNeutralButton(R.string.browser_menu_share_link_send,new DialogInterface.OnClickListener(){           	  
		public void onClick(DialogInterface dialog,int which){
			waitDialog=createProgressDialog(getString(R.string.browser_menu_share_wait),ProgressDialog.STYLE_SPINNER);
			waitDialog.show();   			 
			new Thread() {
	  				  public void run() {
	  					 Object data=null;
						 String text=null;
  		    			 data=processShare(fromFile,dateBox.isChecked()?calendar.getTime():null);
	  			    	 text=serializeShare(data);
						  // The joined links are sent as plain text through the chooser; launch
						  // errors are logged and shown.
						  if(text != null && text.length() >0) {
							  try { 								  
				     			//Intents:
				      			Intent intent=new Intent();	    
				      			intent.setAction("android.intent.action.SEND");

				      			LogHelper.i(TAG, "Send: "+text+" (text/*)");
			      				intent.putExtra(Intent.EXTRA_TEXT, text);
			      			
			      				intent.setType("text/*");
			      				startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.browser_menu_send)), SEND_REQUEST_CODE);
				      		} catch(Exception e) {
					       	  LogHelper.e(TAG, "Cannot send",e);
					          displayError(getString(R.string.browser_menu_send_error),e.getMessage());	       	
				      		}
						  }
	  				  }
	  			 }.start();
			}
		});
        
	    builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
				public void onClick(DialogInterface dialog,int which){
						//Nothing, User dismiss
			   }
	    });	    
	    builder.show();	
	}
    
    /**
     * Writes the stored date and time fields into the shared calendar and returns the resulting
     * time; seconds always come from mSecond, which displayShare sets to 0.
     */
    private Date updateDate(Calendar calendar) {
		calendar.set(Calendar.YEAR, mYear);
    	calendar.set(Calendar.MONTH, mMonth);
    	calendar.set(Calendar.DAY_OF_MONTH, mDay);
    	
    	calendar.set(Calendar.HOUR_OF_DAY, mHour);    		
    	calendar.set(Calendar.MINUTE, mMinute);
    	calendar.set(Calendar.SECOND, mSecond);
    	
    	return calendar.getTime();
	}
    
    /**
     * Asks the file system to share the entries until the given date, or without one when it is
     * null. A null result is reported as an error. The selection is cleared, the folder reloaded
     * and the spinner dismissed, and the raw result is returned for serializeShare.
     */
    private Object processShare(List<TFile> fromFile,Date date){
        Object data = null;
		   if(fromFile != null) {
			   data=fs.share(fromFile,date);
			   if(data == null) {
				   displayError(getString(R.string.browser_menu_share),getString(R.string.browser_menu_share_error));
			   }
			   selection.clear();
			   updateDirectory(current);
			   if(waitDialog != null && waitDialog.isShowing()) {
				   waitDialog.dismiss();
			   }
		  }
		   return data;
	   }
    
	/**
	 * Confirms removal of the shares of the given entries, showing their count, then runs it on a
	 * worker behind a spinner. A null or empty list returns without a dialog.
	 */
	public void displayUnShare(final List<TFile> fromFile) {
		if(fromFile == null) {
			return;
		}
		
		int total=fromFile.size();				
		if(total <= 0) {
			return;
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
		builder.setTitle(R.string.browser_menu_unshare);
		builder.setMessage(MessageFormat.format(getString(R.string.browser_menu_unshare_confirm),String.valueOf(total)));
		  
		builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){
			    waitDialog=createProgressDialog(getString(R.string.browser_menu_unshare_wait),ProgressDialog.STYLE_SPINNER);
				waitDialog.show();      			 
				new Thread() {
	  				public void run() {			    			    		 
	  					processUnShare(fromFile);
	  				}
	  			}.start();
			}
		});
		
	  builder.setNegativeButton(R.string.browser_menu_cancel,new DialogInterface.OnClickListener(){           	  
			@Override
			public void onClick(DialogInterface dialog,int which){
					//Nothing, User dismiss
		   }
	  });
	  builder.show();
	}	
    
    /**
     * A null result from fs.unshare counts as failure and is reported; otherwise the selection is
     * cleared and the folder reloaded. The spinner is dismissed either way.
     */
    private void processUnShare(List<TFile> fromFile) {
		if(fromFile != null) {
			Object ret=fs.unshare(fromFile,null);
			if(ret == null) {
	       	  displayError(getString(R.string.browser_menu_unshare),getString(R.string.browser_menu_unshare_error));	       	
	       } else {
				selection.clear();
				updateDirectory(current);       	   
	       }
			if(waitDialog != null && waitDialog.isShowing()) {
				  waitDialog.dismiss();
			}
		}
	}
    
    /**
     * Toggles sync exclusion for the entries on a worker behind a spinner, then clears the
     * selection and reloads; no success check is made.
     */
    public void processExcludeSync(final List<TFile> fromFile) {
    	waitDialog=createProgressDialog(getString(R.string.browser_menu_excludesync_wait),ProgressDialog.STYLE_SPINNER);
		waitDialog.show();   	
			 
		new Thread() {
			  public void run() {
				  fs.toggleExcludeSync(fromFile);
				  selection.clear();
				  updateDirectory(current);
				  
				  if(waitDialog != null && waitDialog.isShowing()) {
					  waitDialog.dismiss();
				  }
			  }
		 }.start();
	}
    
	/**
	 * For a folder with recurseBeforeDelete set, a worker first counts its tree and posts the
	 * details with the counted size and item counts. Otherwise the file's own size is shown and
	 * both counts are -1, which hides the usage row.
	 */
	public void displayDetails(final TFile file) {
		if(file.getType() == TFile.FOLDER && recurseBeforeDelete) {
			waitDialog=createProgressDialog(getString(R.string.browser_menu_count_wait),ProgressDialog.STYLE_SPINNER);
			waitDialog.show();
			
			new Thread() {
					public void run() {
				  		final TFileStats stats=new TFileStats(fs);
				  		stats.countFiles(file);
				  		
				  		if(waitDialog != null && waitDialog.isShowing()) {
				  			waitDialog.dismiss();
				  		}
				  		browserView.post(new Runnable() {
				  			public void run() {
				  				displayDetails(file,stats.getSize(),stats.getFileItems(),stats.getFolderItems());
				  			}
				  		});
				  	}
			}.start();
		} else {
			displayDetails(file,file.getSize(),-1,-1);
		}
	}
	
	/**
	 * Fills the details layout and shows it in a dialog. Rows without data are hidden: owner and
	 * group when null, MIME type for folders, usage when counts are -1. The share rows are always
	 * hidden here.
	 */
	private void displayDetails(final TFile file,long size,long fileItems,long folderItems) {
		LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View detailsView = inflater.inflate(R.layout.details,null);
		
		((TextView)detailsView.findViewById(R.id.browser_menu_details_name_label_id)).setText(file.getName());
		
		TextView pathLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_path_label_id);
		String path=file.toPATH();
		// With a parent, the path is the parent's filtered path followed by the name; otherwise,
		// or when filtering gives null, the value from toPATH is kept.
		TFile parent=fs.getParent(file);
		if(parent != null) {
			path= fs.filterTopDirectory(parent);
			if(path != null) {
				path=path + file.getName();	
			}
		}		
		pathLabel.setText(path);

		((TextView)detailsView.findViewById(R.id.browser_menu_details_lastmodified_label_id)).setText((new Date(file.getLastModified())).toLocaleString());
				
		TextView sizeLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_size_label_id);
		SizeFormatter format=new SizeFormatter(getResources().getString(R.string.browser_size_b_label),
		    		getResources().getString(R.string.browser_size_kb_label),
		    		getResources().getString(R.string.browser_size_mb_label),
		    		getResources().getString(R.string.browser_size_gb_label),
		    		new DecimalFormat(getResources().getString(R.string.browser_size_format)));
		// The size is given both through the unit formatter and as the raw number.
		sizeLabel.setText(MessageFormat.format(getString(R.string.browser_menu_details_size_value),format.getUnit(size),size));
		
		TextView permissionsLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_permissions_label_id);
		String securityValue="";
		//Permission classes: 0 owner, 1 group, 2 everyone; rights: 0 read, 1 write, 2 execute
		if(unixPermissions) {			
			// Builds an ls-like string: a type character, "-" for files, "d" for folders and "l"
			// for linked folders, then owner, group and other rwx triples separated by spaces.
			// Example: a readable, writable folder that group and others can read gives "drw- r--
			// r--".
			String prefix="-";
				if(file.getType()==TFile.FOLDER) {
					if(file.isLink()) {
						prefix="l";
					} else {
						prefix="d";
					}
				}
				if(file.hasPermission(TFile.OWNER_ACCESS,TFile.READ_PERMISSION)) {
					securityValue=prefix+"r";
				} else {
					securityValue=prefix+"-";
				}
				if(file.hasPermission(TFile.OWNER_ACCESS,TFile.WRITE_PERMISSION)) {
					securityValue=securityValue+"w";
				} else {
					securityValue=securityValue+"-";
				}
				if(file.hasPermission(TFile.OWNER_ACCESS,TFile.EXECUTE_PERMISSION)) {
					securityValue=securityValue+"x";
				} else {
					securityValue=securityValue+"-";
				}
				securityValue=securityValue+" ";
				
				if(file.hasPermission(TFile.GROUP_ACCESS,TFile.READ_PERMISSION)) {
					securityValue=securityValue+"r";
				} else {
					securityValue=securityValue+"-";
				}
				if(file.hasPermission(TFile.GROUP_ACCESS,TFile.WRITE_PERMISSION)) {
					securityValue=securityValue+"w";
				} else {
					securityValue=securityValue+"-";
				}
				if(file.hasPermission(TFile.GROUP_ACCESS,TFile.EXECUTE_PERMISSION)) {
					securityValue=securityValue+"x";
				} else {
					securityValue=securityValue+"-";
				}
				securityValue=securityValue+" ";
				
				if(file.hasPermission(TFile.OTHER_ACCESS,TFile.READ_PERMISSION)) {
					securityValue=securityValue+"r";
				} else {
					securityValue=securityValue+"-";
				}
				if(file.hasPermission(TFile.OTHER_ACCESS,TFile.WRITE_PERMISSION)) {
					securityValue=securityValue+"w";
				} else {
					securityValue=securityValue+"-";
				}
				if(file.hasPermission(TFile.OTHER_ACCESS,TFile.EXECUTE_PERMISSION)) {
					securityValue=securityValue+"x";
				} else {
					securityValue=securityValue+"-";
				}
		} else {
			// Without Unix style only the owner's rights are listed, joined with commas; no rights
			// leave an empty string.
			if(file.hasPermission(TFile.OWNER_ACCESS, TFile.READ_PERMISSION)) {
				securityValue=getString(R.string.browser_menu_permission_read);
			}
			if(file.hasPermission(TFile.OWNER_ACCESS, TFile.WRITE_PERMISSION)) {
				if(securityValue.length() > 0) {
					securityValue=securityValue+", "+getString(R.string.browser_menu_permission_write);
				} else {
					securityValue=getString(R.string.browser_menu_permission_write);
				}
			}
			if(file.hasPermission(TFile.OWNER_ACCESS, TFile.EXECUTE_PERMISSION)) {
				if(securityValue.length() > 0) {
					securityValue=securityValue+", "+getString(R.string.browser_menu_permission_execute);
				} else {
					securityValue=getString(R.string.browser_menu_permission_execute);
				}
			}
		}
		permissionsLabel.setText(securityValue);
		
		String owner=file.getOwner();
		TextView ownerLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_owner_label_id);
		if(owner != null) {
			ownerLabel.setText(owner);			
		} else {
			ownerLabel.setVisibility(View.GONE);
			((TextView)detailsView.findViewById(R.id.browser_menu_details_owner_title_label_id)).setVisibility(View.GONE);
		}
		
		String group=file.getGroup();
		TextView groupLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_group_label_id);
		if(group != null) {
			groupLabel.setText(group);
		} else {
			groupLabel.setVisibility(View.GONE);
			((TextView)detailsView.findViewById(R.id.browser_menu_details_group_title_label_id)).setVisibility(View.GONE);
		}
		
		TextView mimeLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_mimetype_label_id);
		mimeLabel.setText(file.getMimeType());
		if(file.getType() == TFile.FOLDER) {
			mimeLabel.setVisibility(View.GONE);
			((TextView)detailsView.findViewById(R.id.browser_menu_details_mimetype_title_label_id)).setVisibility(View.GONE);
		}
		
		TextView usageLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_usage_label_id);
		// Usage shows the file count and the folder count minus one. Example: counts of 10 files
		// and 4 folders show 10 and 3.
		if(fileItems != -1 && folderItems != -1 ) {
			usageLabel.setText(MessageFormat.format(getString(R.string.browser_menu_details_usage_value),fileItems,(folderItems-1)));	
		} else {
			((TextView)detailsView.findViewById(R.id.browser_menu_details_usage_title_label_id)).setVisibility(View.GONE);
      		usageLabel.setVisibility(View.GONE);
		}
		
		TextView hiddenLabel=(TextView)detailsView.findViewById(R.id.browser_menu_details_hidden_label_id);
		if(file.isHidden()) {
			hiddenLabel.setText(getString(R.string.browser_menu_yes));
		} else {
			hiddenLabel.setText(getString(R.string.browser_menu_no));
		}
		
		View sharedView=detailsView.findViewById(R.id.browser_menu_details_shared_id);
		View expirationView=detailsView.findViewById(R.id.browser_menu_details_expiration_id);		
		View hitsView=detailsView.findViewById(R.id.browser_menu_details_hits_id);
			
		//Hide share details:
		expirationView.setVisibility(View.GONE);
		hitsView.setVisibility(View.GONE);		
		sharedView.setVisibility(View.GONE);   	
		
	    AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
	    // The file's own icon wins; -1 means none, and a default folder or file icon is used
	    // instead.
	    int iconId=file.getIcon();
	    if(iconId != -1) {
			builder.setIcon(iconId);
	    } else {
	    	if(file.getType()==TFile.FOLDER) {
	    		builder.setIcon(R.drawable.folder32);
	    	} else {
	    		builder.setIcon(R.drawable.file32);
	    	}	
	    }
		String title=getString(R.string.browser_menu_details);
		title=file.getType()==TFile.FOLDER?getString(R.string.browser_menu_details_title_folder):getString(R.string.browser_menu_details_title_file);
	    builder.setTitle(title);
	    
        builder.setView(detailsView);
		           
        builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
		public void onClick(DialogInterface dialog,int which){
			//Nothin to do but dispose()
		}});
        
        builder.show();
	}
	
	/**
	 * Shows the access control list of an entry. The file system is cast to S3RemoteTFileSystem,
	 * so this works only for that file system. The list is fetched on a worker thread and the
	 * dialog is built through a Handler created here on the UI thread.
	 */
	public void displayPermission(final TFile file) {
		LayoutInflater inflater=LayoutInflater.from(FileChooserActivity.this);
		final View permissionView = inflater.inflate(R.layout.s3permissions,null);

		final Handler uiHandler = new Handler();
		new Thread() {
			public void run() {
		  		final S3ACP acp=((S3RemoteTFileSystem)fs).getACP(file);
		  		
		  		uiHandler.post(new Runnable() {
		  			public void run() {
						// The owner shows as its display name, or its id when the name is null, or
						// an empty string when there is no owner.
						String ownerName="";
						if(acp.getOwner() != null) {
							String displayName=acp.getOwner().getDisplayName();
							String id=acp.getOwner().getId();
							if(displayName == null) {
								displayName=id;
							}
							if(displayName != null) {
								ownerName=displayName;
							}
						}
								
						TableLayout tableLayout=(TableLayout)permissionView.findViewById(R.id.browser_menu_permission_table_id);
						List<S3Grantee> grantees=acp.getGrantees();
						if(grantees != null) {
							for(int i=0;i<grantees.size();i++) {
								S3Grantee grantee=grantees.get(i);
								
								TableRow row=new TableRow(FileChooserActivity.this);
								
								TextView granteeNameText=new TextView(FileChooserActivity.this);
								granteeNameText.setHorizontallyScrolling(true);
								granteeNameText.setSingleLine();
								// A grantee without a display name is shown by the last segment of
								// its URI. Example: "groups/global/Everyone" shows "Everyone"; a
								// URI with no slash after position 0 is shown whole.
								String name=grantee.getDisplayName();
								if(name == null || name.length() ==0) {
									String uri=grantee.getUri();
									if(uri!=null) {
										int pos=uri.lastIndexOf("/");
										if(pos>0) {
											name=uri.substring(pos+1,uri.length());
										} else {
											name=uri;
										}
									}									
								}
								granteeNameText.setText(name);
								granteeNameText.setGravity(Gravity.CENTER);
							
								TextView permissionText=new TextView(FileChooserActivity.this);
								permissionText.setHorizontallyScrolling(true);
								permissionText.setSingleLine();
								permissionText.setText(grantee.getPermission());					
								
								TableRow.LayoutParams params=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
								params.weight=1.0f;					
								row.addView(granteeNameText,params);
								
								params=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
								params.weight=1.0f;					
								permissionText.setGravity(Gravity.CENTER);
								row.addView(permissionText,params);
								
								// Rows alternate between two background colours by index, even
								// rows first.
								if(i%2==0) {
									row.setBackgroundResource(R.color.solid_even);
								} else {
									row.setBackgroundResource(R.color.solid_odd);
								} 
								tableLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
							}
						}
						
						((TextView)permissionView.findViewById(R.id.browser_menu_permission_owner_id)).setText(MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_permission_owner),ownerName));
						((TextView)permissionView.findViewById(R.id.browser_menu_permission_name_id)).setText(MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_permission_name),file.getName()));
						
						AlertDialog.Builder builder=new AlertDialog.Builder(FileChooserActivity.this);
						builder.setTitle(R.string.browser_menu_permission);
						
					    builder.setView(permissionView);
					           
				        builder.setPositiveButton(R.string.browser_menu_ok,new DialogInterface.OnClickListener(){           	  
						public void onClick(DialogInterface dialog,int which){
							//Nothin to do but dispose()
						}});
				       
				        builder.show();
		  			}
		  		});
		  	}
		}.start();
	}
	
	/**
	 * Posts a load of the given folder to the browser view, so operations on worker threads can
	 * call it; the scroll position is left as it is.
	 */
	public void updateDirectory(final TFile directory) { 
		browserView.post(new Runnable() {
		    public void run() {
		    	loadDirectory(getBrowserViewAdapter(browserView,false),directory,-1);
		    }
		});
	}
	
	/**
	 * Builds, without showing, a dialog with no title, the given message and the given spinner or
	 * horizontal style.
	 */
	private ProgressDialog createProgressDialog(String msg,int style) {
		ProgressDialog progress = new ProgressDialog(FileChooserActivity.this);
		  progress.setTitle(null);
          progress.setMessage(msg);
          progress.setProgressStyle(style);
          return progress;
     }

}

/**
 * Does nothing here; subclasses provide the remote view for the chosen entry.
 */
public void displayRemoteView(TFile file,List<TFile> items,TFileSystem fs) {
	//Abstract
}

/**
 * Does nothing here; it is called on every load and by loadUI, so subclasses can show or refresh
 * ads.
 */
protected void loadAds() {
	//Abstract
}


/*
 * Builder and Accessors
 */
public static String serializeShare(Object data) {
	  // Joins a list of links with CRLF line breaks. Example: ["a", "b"] gives "a\r\nb", and an
	  // empty list gives "". Null or any non-list value gives null, which the share callers treat
	  // as nothing to show or send.
	  String text=null;
	  if(data != null) {
		  if (data instanceof List) {
	    		List<String> links=(List<String>)data;
	    		Iterator<String> i=links.iterator();
	    		text="";
	    		while(i.hasNext()) {
	    			if(text.length() >0 ) {
	    				text+="\r\n";
	    			}
	    			String link=i.next();
	    			text+= link;
	    		}
		  }
	  }
	  return text;
}
}
