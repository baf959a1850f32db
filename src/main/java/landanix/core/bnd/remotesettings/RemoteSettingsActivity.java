/*
 * Lets the user pick a remote setting from a grid, or enter one by custom URL, then downloads its
 * icons and login page into the cache, authenticates it and returns it to the caller. loadUI runs
 * from onCreate: it loads the shared S3 configuration, wires the grid, and takes one of three
 * paths. These are an incoming data URI, a setting serialized into the intent extras, or a
 * background fetch of the whole "NEMRA" list. Network work runs on plain threads and posts UI
 * changes back through Handlers created on the main thread. The rsac field is the loader context
 * that the wait dialog's cancel button flags to stop loadAssets. closeUIWithSuccess writes the
 * chosen setting into the result intent before finishing.
 */
package landanix.core.bnd.remotesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import landanix.core.bnd.LoginActivity;
import landanix.core.bnd.R;
import landanix.core.bnd.SettingsMonitor;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.util.LogHelper;

public class RemoteSettingsActivity extends Activity {
	
	private final static String TAG = RemoteSettingsActivity.class.getName();
	
	/**
	 * Intent extra key. When its value is ADD_REMOTESETTING_SERIALIZED, the same intent also
	 * carries a RemoteSetting written by serializeToIntent, both in the intent loadUI reads and in
	 * results.
	 */
	public final static String ADD_REMOTESETTING = "add_remotesetting";
	public final static String ADD_REMOTESETTING_SERIALIZED = "add_remotesetting_serialized";
	
	/**
	 * Result extra holding the added setting's name. closeUIWithSuccess sets it only for a setting
	 * with a non-empty name.
	 */
	public final static String ADD_SUCCEEDED = "add_succeeded";
	
	/**
	 * General configuration read from the "landanix" preferences by loadSettings. loadUI loads it
	 * before the adapter and the click listener use it.
	 */
	private AndroidS3Conf s3Conf = null;
	
	// UI elements
	private GridView gridView = null;
	private GridViewAdapter gvAdapter = null;
	private TextView titleView = null;
	
	/**
	 * Stays true only when the full list is fetched. A custom URI or a serialized setting clears
	 * it, and then a cancelled login in onActivityResult closes the activity instead of returning
	 * to the grid.
	 */
	private boolean loadManufacturersEnabled = true;
	
	/**
	 * Set by onNewIntent; when true, loadUI skips setContentView so the current views are reused.
	 */
	private boolean newIntent = false;
	
	/**
	 * Request code for the login activity
	 */
	public final static int LOGIN_REQUEST_CODE = 99;
	public final static int ADDCUSTOM_REQUEST_CODE = 1;
	/**
	 * Menu item id that onOptionsItemSelected maps to the custom URL dialog.
	 */
	public final static int ADDCUSTOM_ID = 1;

	/**
	 * Loader context of the most recent background load, replaced each time a load starts. The
	 * cancel button of a wait dialog therefore flags whichever load started last. It is written
	 * from worker threads and read on the UI thread.
	 */
	private RemoteSettingLoaderContext rsac;

	
    /**
     * All setup is delegated to loadUI.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LogHelper.d(TAG, "onCreate");
        
        loadUI();
		
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		LogHelper.d(TAG, "onStart");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		LogHelper.d(TAG, "onRestart");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogHelper.d(TAG, "onResume");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogHelper.d(TAG, "onPause");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		LogHelper.d(TAG, "onStop");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The activity's getIntent() still returns the original intent here, because setIntent is
		// not called.
		LogHelper.d(TAG, "onNewIntent: " + this);
		
		newIntent = true;
		super.onNewIntent(intent);
	}
	
    /**
     * Builds the screen and chooses what to load. Paths are checked in order: data URI, then
     * serialized extras, then the full list when neither cleared loadManufacturersEnabled.
     */
    public void loadUI() {
    	// Inflate the main layout
    	if (!newIntent) {
    		setContentView(R.layout.remotesettings);
    	}
    	
    	// Show the up button in the action bar
    	if (getActionBar() != null) {
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	
    	// Load the existing settings
    	loadSettings();
    	
    	// Associate UI controls
    	titleView = (TextView) findViewById(R.id.remotesettings_title_label_id);
        gridView = (GridView) findViewById(R.id.remotesettings_gridview_id);
        gvAdapter = new GridViewAdapter(this);
        
        gvAdapter.setS3Conf(s3Conf);
        
        gridView.setAdapter(gvAdapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// A guest login, compared case-insensitively, cannot add settings. Its dialog can
				// end the activity with RESULT_OK and open_register=true so the caller can show
				// registration.
				if (s3Conf.getAuthLoginOverall().equalsIgnoreCase("guest@service.example")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RemoteSettingsActivity.this);
					builder.setMessage(getString(R.string.remotesettings_register));
					
			        builder.setNegativeButton(R.string.options_signin_welcome_guest_register, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	Intent result = new Intent();
			            	result.putExtra("open_register", "true");
							setResult(RESULT_OK, result);
							closeUI();
			            }
			        });
			        
			        builder.setPositiveButton(R.string.sync_process_review_close, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            }
			        });
			        
			        builder.show();
				}
				else {
					
					// Icons are not downloaded again (loadIcon false) because the list load
					// already fetched them. Only login.html is loaded, and authentication follows.
					RemoteSetting item = (RemoteSetting) gvAdapter.getItem(position);
				
					loadUICustom(item, getString(R.string.remotesettings_title_loading_asset_label), false);
				}
			}
        });
        
        // Determine if the RemoteSettings comes from Custom URL
        loadManufacturersEnabled = true;
        // SettingsMonitor.onReceiveURI turns the URI into a setting. A null result shows an error
        // but leaves loadManufacturersEnabled true, so the full list still loads.
        Uri uri = getIntent().getData();
        
        if (uri != null) {
        	RemoteSetting rmst = SettingsMonitor.onReceiveURI(uri);
        
	        if (rmst!=null) {
	        	loadManufacturersEnabled = false;
	        	loadUICustom(rmst, getString(R.string.remotesettings_title_custom_loading_label), true);
	        } else {
	        	displayError(getString(R.string.remotesettings_title_custom_url_error), null);
	        }
        }
        
        // Determine if the RemoteSetting comes from the RemoteSettings Activity itself (adding a local one)
        String addOrigin = getIntent().getStringExtra(ADD_REMOTESETTING);
        
        // The caller passed a setting written by serializeToIntent; it is rebuilt from the same
        // intent and loaded directly.
        if (addOrigin!=null && addOrigin.equalsIgnoreCase(ADD_REMOTESETTING_SERIALIZED)) {
        	RemoteSetting rs = new RemoteSetting();
    		rs.deserializeFromIntent(getIntent());
        	
    		loadManufacturersEnabled = false;
        	loadUICustom(rs, getString(R.string.remotesettings_title_loading_asset_label), false);
        }
        
        if (loadManufacturersEnabled) {
	        final Handler handler = new Handler();
	        
	        if (titleView != null) {
	        	titleView.setText(getString(R.string.remotesettings_title_loading_label));
	        }
	        
	        final ProgressDialog waitDialog = getWaitDialog();
	        
	        waitDialog.show();
	        
	    	// The grid stays disabled until the posted update re-enables it, so taps cannot reach
	    	// an adapter whose items are about to be replaced.
	    	gridView.setEnabled(false);
	    	
	    	new Thread() {
				public void run() {
					
					// Load remote settings list
					final RemoteSettingFilter filter = new RemoteSettingFilter();
					// The filter combines the all-authenticated main filter, the ids recorded as
					// removed in s3Conf, and the inverse flag. loadRemoteSettings applies it.
					filter.setMainFilter(RemoteSettingFilter.MAIN_ALL_AUTHENTICATED);
					filter.setUidFilter(s3Conf.getRemovedExtid());
					filter.setInverseFilter(true);
					
					final List<RemoteSetting> manufacturers = new ArrayList<RemoteSetting>();

					// A null result skips asset loading and sorting, leaving manufacturers empty.
					List<RemoteSetting> rslmanufacturers = s3Conf.loadRemoteSettings("NEMRA", filter, RemoteSettingsActivity.this, null);
					
					if (rslmanufacturers != null) {
						final List<String> installedAliases = new AndroidS3Conf().getInstalledAliases(getSharedPreferences("landanix", 0));
						
						// We filter out the manufacturer which are already present as a local one
						if (installedAliases!=null && installedAliases.size()>0) {
							// An entry whose name matches an installed alias is not added to the list.
							for (RemoteSetting rmst : rslmanufacturers) {
								// Matching is by exact, case-sensitive name. An installed alias
								// "Acme" hides a remote "Acme" but not "acme".
								boolean alreadyInstalled = false;
								
								for(String installedAlias : installedAliases) {
									if (rmst.getName().equals(installedAlias)) {
										alreadyInstalled = true;
										break;
									}
								}
								
								if (!alreadyInstalled) {
									manufacturers.add(rmst);
								}
							}
						}
						else {
							manufacturers.addAll(rslmanufacturers);
						}
						
						// We do the loading of the assets
						rsac = new RemoteSettingLoaderContext();
						rsac.setContext(RemoteSettingsActivity.this);
						rsac.setS3Conf(s3Conf);
						rsac.setTitleView(titleView);
						
						// Fetches icon288.png per entry, falling back to icon72.png, and uses
						// cached files (ignoreCache false). Progress is posted to the handler
						// while this worker thread blocks.
						loadAssets(manufacturers, "NEMRA", handler, "icon288.png", "icon72.png", false, rsac);
						
						// In this case, we order the list
						gvAdapter.getSorter().setMyFilesFirst(true);
						// Sorting happens after assets load, so the sorter can use the local icon
						// paths set by loadAssets.
						Collections.sort(manufacturers, gvAdapter.getSorter());
					}
					
					// Update the UI
					handler.post(new Runnable() {
						public void run() {
							// manufacturers is a non-null local list, so a failed fetch ends with
							// an empty list and the empty-list title.
							if (manufacturers != null) {
								gvAdapter.setItems(manufacturers);
							} else {
								gvAdapter.setItems(new ArrayList<RemoteSetting>());
							}
							
							gvAdapter.notifyDataSetChanged();
							
							gridView.setEnabled(true);
							
							if (waitDialog!=null) {
								// Any exception thrown while dismissing the dialog is ignored so
								// the title update still runs.
								try {
									waitDialog.dismiss();
								} catch (Exception _ex) {}
							}
							
							// Displays final message
							if (manufacturers!=null && manufacturers.size()>0) {
								if (titleView != null) {
									titleView.setText(getString(R.string.remotesettings_title_label));
								}
							}
							else {
								if (manufacturers==null) {
									if (titleView != null) {
										titleView.setText(getString(R.string.remotesettings_title_error_label));
									}
								} else {
									if (titleView != null) {
										titleView.setText(getString(R.string.remotesettings_title_error_label_empty));
									}
								}
							}
						}
					});
				}
	    	}.start();
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        return true;
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
	    	
    	// android.R.id.home is the action bar up button enabled in loadUI; it closes the activity
    	// without setting a result here.
    	switch (item.getItemId()) {
        	case android.R.id.home:   
        			closeUI();
	            break;
        	case ADDCUSTOM_ID: 
    				displayAddCustom();
	    		break;
	        default:
	            result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
	
	/**
	 * For each setting, in list order until ctx is cancelled, this posts progress and builds the
	 * cache folder <cacheDir>/private<location>/Android. It skips locations that resolve outside
	 * <cacheDir>/private and points the shared S3 configuration at the decoded bucket and keys. It
	 * then downloads primaryAsset, falling back to secondaryAsset when the first yields no bytes,
	 * and records the local path, or null, on the matching field of the setting.
	 */
	@SuppressWarnings("rawtypes")
	public static void loadAssets(final List manufacturers, final String membership, final Handler handler, final String primaryAsset, final String secondaryAsset, boolean ignoreCache, final RemoteSettingLoaderContext ctx) 
	{
		// We do the loading of the assets
		if (manufacturers!=null) {
			File cacheDir = ctx.getContext().getCacheDir();
			String privPackage = cacheDir.getAbsolutePath();
			String homeLocation;
			String secretKey;
			String keyId;
			String bucket;
			
			String asset;
			
			int cpt = 0;
			bucket = null;
			keyId = null;
			secretKey = null;
			
			// Cancellation is checked only between settings; a download in progress is not
			// interrupted. cpt also advances for settings skipped by continue.
			for (Iterator manufacturerIter = manufacturers.iterator(); manufacturerIter.hasNext() && !ctx.isCancelLoad(); cpt++) {
				// Position is 1-based. For the third of five settings the label gets "3" and "5",
				// and the progress bar gets max 5 and progress 3.
				final int index = cpt + 1;
				handler.post(new Runnable() {
					public void run() {
						if (ctx.getTitleView() != null) {
							String progressLabel = ctx.getContext().getString(R.string.remotesettings_title_loading_progress_label);
							// A non-empty template in ctx replaces the default label.
							// MessageFormat fills {0} with the index and {1} with the total.
							if (ctx.getTitleViewTemplate() != null && ctx.getTitleViewTemplate().length() > 0) {
								progressLabel = ctx.getTitleViewTemplate();
							}
							ctx.getTitleView().setText(MessageFormat.format(progressLabel, String.valueOf(index), String.valueOf(manufacturers.size())));
						}
						
						if (ctx.getProgressBarView() != null) {
							ctx.getProgressBarView().setMax(manufacturers.size());
							ctx.getProgressBarView().setProgress(index);
						}
					}
				});
				
				// The raw list must hold RemoteSetting objects, or this cast fails.
				RemoteSetting setting = (RemoteSetting)manufacturerIter.next();
				setting.setMembership(membership);
				homeLocation = setting.getLocation();
				
				// With location "/acme", iconDir is "/acme/Android" and target is
				// "<cache>/private/acme/Android". A null location gives
				// "<cache>/privatenull/Android", which fails the check below.
				String iconDir = homeLocation + "/Android";
				String target = privPackage + "/private" + iconDir;
				
				String source;
				File fLvl = new File(target);
				// Canonical paths resolve "..", so a location like "/../x" lands outside the
				// private folder and the setting is skipped without downloading.
				if (!isInsideDir(new File(privPackage + "/private"), fLvl)) {
					LogHelper.d(TAG, "Invalid location for " + setting.getName() + ": " + homeLocation);
					continue;
				}
				if (!fLvl.exists())
					fLvl.mkdirs();
				
				// Each value is decoded once per call, from the first setting that reaches this
				// point, and reused for later settings.
				if (bucket == null)
					bucket = setting.decodePBE("{191DB24FE979C22310C6657785642C10347D4D2509CF509D}"); // Bucket name
				if (keyId == null)
					keyId = setting.decodePBE("{AFC22FF25463B14D1EFD9763B5E205121E7C04FD23E1C245}"); // Access key Id
				if (secretKey == null)
					secretKey = setting.decodePBE("{2452861FFADAABBC27C460153A868707CC7141775C34E5916BA05B04528CAEF38BB4AFDA1DBF38550491AFACDE3CD8C7}"); // Secret key
	
				// The shared configuration is updated before every download, so later downloads
				// through ctx use these values too.
				ctx.getS3Conf().setKeyId(keyId);
				ctx.getS3Conf().setBucket(bucket);
				ctx.getS3Conf().setKey(secretKey);
				
				// We download the first asset
				asset = primaryAsset;
				source = iconDir + "/" + asset;
				// target now names the file, for example ".../acme/Android/icon288.png".
				target += "/" + asset;
				
				
				LogHelper.d(TAG, "Loading " + source + " for " + setting.getName() + " into " + target);
				
				long downloadSize = loadIcon(target, source, ignoreCache, ctx);
				
				// We download the second asset
				if (secondaryAsset != null && downloadSize <= 0) {
					asset = secondaryAsset;
					source = iconDir + "/" + asset;
					target = privPackage + "/private" + iconDir + "/" + asset;
					
					LogHelper.d(TAG, "Loading " + source + " for " + setting.getName() + " into " + target);
					
					downloadSize = loadIcon(target, source, ignoreCache, ctx);
				}
				
				if (downloadSize>0) {
					LogHelper.d(TAG, "Download asset completed");
					
					// asset holds the last name tried, so after a fallback only the secondary
					// field is updated. Names outside these four change nothing.
					if ("icon57.png".equals(asset)) {
						setting.setIcon57LocalLocation(target);
					} else if ("icon72.png".equals(asset)){ 
						setting.setIcon72LocalLocation(target);
					} else if ("icon288.png".equals(asset)){ 
						setting.setIcon288LocalLocation(target);
					} else if ("login.html".equals(asset)){
						setting.setLoginHTMLLocalLocation(target);
					}
				} else {
					// When both tries fail, only the secondary asset's field is cleared. For
					// example, icon72 is set to null while icon288 keeps its earlier value.
					LogHelper.d(TAG, "Download asset failed");
					
					if ("icon57.png".equals(asset)) {
						setting.setIcon57LocalLocation(null);
					} else if ("icon72.png".equals(asset)){ 
						setting.setIcon72LocalLocation(null);
					} else if ("icon288.png".equals(asset)){ 
						setting.setIcon288LocalLocation(null);
					} else if ("login.html".equals(asset)){
						setting.setLoginHTMLLocalLocation(null);
					}
				}
			}
		}
	}
	
	/**
	 * Appending the separator stops a sibling such as ".../private2" from passing as inside
	 * ".../private". A path equal to the base counts as inside, and any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			String filePath = file.getCanonicalPath() + File.separator;
			return filePath.startsWith(basePath);
		} catch (IOException _ex) {
			return false;
		}
	}
	
	/**
	 * Returns the cached file length when the file exists, is non-empty, was modified under 432000
	 * seconds (five days) ago and ignoreCache is false. Otherwise it returns downloadFile's
	 * result. A two-day-old file (172800 s) is reused.
	 */
	private static long loadIcon(String target, String source, boolean ignoreCache, RemoteSettingLoaderContext ctx) {
		boolean exist = false;
		
		File fTarget = new File(target);
		long avail = -1;
		long last = 0;
		long diff = 0;
		if (fTarget.exists()) {
			avail = fTarget.length();
			last = fTarget.lastModified();
			
			// Seconds are rounded from milliseconds. A modification time in the future gives a
			// negative diff and counts as fresh.
			diff = Math.round((System.currentTimeMillis() - last)/1000F);
						
			LogHelper.d(TAG, "Last update since " + diff + "/432000 seconds");
			
			// Cached assets are kept for 432000 seconds
			if (avail > 0 && diff < 432000L) {	
				if (ignoreCache) {
					LogHelper.d(TAG, "Ignore cache enabled, force reload");
					exist = false;
				} else {
					exist = true;
				}
			}
		}
		
		long downloadSize = 0;
		
		if (exist) {
			downloadSize = avail;
		} else { 
			// The value returned by downloadFile is passed back unchanged, and loadAssets treats
			// zero or less as a failed download.
			downloadSize = ctx.getS3Conf().downloadFile(source, target);
		}
		
		return downloadSize;
	}
	
	/**
	 * Shows a wait dialog, then on a worker thread loads this one setting under membership
	 * "CUSTOM". Icons are loaded only when loadIcon is set, and login.html always, both bypassing
	 * the cache. A setting with no security level goes to the terms prompt. Otherwise saved
	 * credentials are tried, and success closes with the setting while any other outcome opens
	 * LoginActivity.
	 */
	private void loadUICustom(final RemoteSetting rmst, final String title, final boolean loadIcon) {
		if (rmst!=null) {
			final Handler handler = new Handler();
			
			if (titleView != null && title != null) {
	        	titleView.setText(title);
	        }
			
	        final ProgressDialog waitDialog = getWaitDialog();
	        
	        waitDialog.show();
	        
			new Thread() {
				public void run() {
					List<RemoteSetting> list = new ArrayList<RemoteSetting>();
					list.add(rmst);
					rsac = new RemoteSettingLoaderContext();
					rsac.setContext(RemoteSettingsActivity.this);
					rsac.setS3Conf(s3Conf);
					rsac.setTitleView(titleView);
					
					// We do the loading of secondary and tertiary assets
					if (loadIcon) {
						loadAssets(list, "CUSTOM", handler, "icon288.png", "icon72.png", true, rsac);
					}
					
					loadAssets(list, "CUSTOM", handler, "login.html", null, true, rsac);
					
					// Loading credentials to bypass login
					AuthStatus ret = new AuthStatus();
					// The status starts at a non-success code, so without saved credentials
					// skipLoginScreen is false and the login screen opens.
					ret.setAuthCode(2);
					if (rmst.getSecurityLevel()==RemoteSetting.SECURITYLEVEL_NONE) {
						
						handler.post(new Runnable() {
							public void run() {
								if (waitDialog!=null) {
									waitDialog.dismiss();
								}
								
								promptForTerms(rmst);
							}
						});
					} else {
						AndroidS3Conf rsconf = new AndroidS3Conf();
						// Settings are loaded under the setting's name, so credentials saved for
						// an earlier add of the same name are found.
						rsconf.load(getSharedPreferences("landanix", 0), rmst.getName());
						
						String loginOverall = rsconf.getAuthLoginOverall();
						String pwdBaseOverall = rsconf.getAuthPwdOverall();
						
						if (loginOverall!= null && loginOverall.length() > 0 && pwdBaseOverall != null && pwdBaseOverall.length() > 0) {
							LogHelper.d(TAG, "Try to skip login screen with overall credentials");
							
							HashMap<String, String> ctx = new HashMap<String, String>();
						
							String membership = "CUSTOM";
							String authurl = rsconf.getMembershipUrl(membership).toString();
							ctx.put("authurl", authurl);
							ctx.put("uid", rmst.getUid());
						
							ctx.put("login", loginOverall);
							ctx.put("password", pwdBaseOverall);
							
							// Only authCode 1 counts as success below; any other code falls back
							// to processAdd.
							ret = LoginActivity.authenticateAndLoadAssets(rsconf, rmst, ctx, getCacheDir().getAbsolutePath(), authurl, "", "", false, RemoteSettingsActivity.this);
						}
						
						final boolean skipLoginScreen = (ret.getAuthCode()==1);

						handler.post(new Runnable() {
							public void run() {
								if (waitDialog!=null) {
									waitDialog.dismiss();
								}
								
								if (skipLoginScreen) {
									closeUIWithSuccess(rmst);
								} else {
									processAdd(rmst);
								}
							}
						});
					}
				}
	    	}.start();
			
		}
	}
	
	/**
	 * Must run on the UI thread, because the Handler is bound to the calling thread's looper and
	 * the dialog is shown there. Accepting runs authentication on a worker thread and either
	 * closes with the setting or shows an error. Cancelling ends the activity with
	 * RESULT_CANCELED.
	 */
	public void promptForTerms(final RemoteSetting rmst) {
		final Handler handler = new Handler();
		AlertDialog.Builder builder = new AlertDialog.Builder(RemoteSettingsActivity.this);
		builder.setTitle(R.string.remotesettings_terms_title);
		builder.setMessage(MessageFormat.format(getResources().getString(R.string.remotesettings_terms_details), rmst.getName()));
		
        builder.setNegativeButton(R.string.remotesettings_terms_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	// We will try to bypass username/password request
        		new Thread() {
					public void run() {
						HashMap<String, String> ctx = new HashMap<String, String>();
						
				    	// Gets the current configuration
				    	AndroidS3Conf rsconf = new AndroidS3Conf();
				    	rsconf.load(getSharedPreferences("landanix", 0), rmst.getName());
				    	
				    	String membership = "CUSTOM";
				    	String authurl = rsconf.getMembershipUrl(membership).toString();
						ctx.put("authurl", authurl);
						ctx.put("uid", rmst.getUid());
						
						String loginOverall = rsconf.getAuthLoginOverall();
						String pwdBaseOverall = rsconf.getAuthPwdOverall();
						
						// Without saved credentials, the login and authLogin placeholders are
						// "None" with an empty password. With both saved values non-empty, those
						// are sent and authLogin is empty.
						String login = "None";
						String pwd = "";
						String authLogin = "None";
						
						if (loginOverall!= null && loginOverall.length() > 0 && pwdBaseOverall != null && pwdBaseOverall.length() > 0) {
							login = loginOverall;
							pwd = pwdBaseOverall;
							authLogin = "";
						}
						
						ctx.put("login", login);
						ctx.put("password", pwd);
						
						final AuthStatus ret = LoginActivity.authenticateAndLoadAssets(rsconf, rmst, ctx, getCacheDir().getAbsolutePath(), authurl, authLogin, "", false, RemoteSettingsActivity.this);
						handler.post(new Runnable() {
							public void run() {
								if (ret.getAuthCode()==1) {
									closeUIWithSuccess(rmst);
								} else {
									String title = getResources().getString(R.string.remotesettings_terms_title);
									String msg = MessageFormat.format(getResources().getString(R.string.remotesettings_terms_error), rmst.getName());
									displayError(title, msg);
								}
							}
						});
					}
		    	}.start();
            }
        });
        
        builder.setPositiveButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	setResult(RESULT_CANCELED);
            	closeUI();
            }
        });
        
        builder.show();
	}
	
	/**
	 * Asks for a URL in a single-field dialog; its static text view is hidden. The text is parsed
	 * like an incoming URI; empty input or an unparsable setting shows an error instead of
	 * loading.
	 */
	public void displayAddCustom() {
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.singletext_dialog, null);
		
		((TextView)textEntryView.findViewById(R.id.dialog_text)).setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.remotesettings_custom_label);
		builder.setView(textEntryView);
		
        builder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	EditText tb = (EditText)textEntryView.findViewById(R.id.dialog_edit);
        		String customUrl = tb.getText().toString();
        		
        		if (customUrl!= null && customUrl.length() > 0) {
        			RemoteSetting rmst = SettingsMonitor.onReceiveURI(Uri.parse(customUrl));
        			if (rmst!= null) {
        				// Marked non-external before loading, unlike settings arriving through the
        				// intent's data URI.
        				rmst.setExternal(false);
        				loadUICustom(rmst, getString(R.string.remotesettings_title_custom_loading_label), true);
        			}
        			else {
        				displayError(getString(R.string.remotesettings_title_custom_url_error), null);
        			}
        		}
        		else {
        			displayError(getString(R.string.browser_menu_entry_empty_error), null);
        		}
            }
        });

        builder.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        
        builder.show();
	}
	
	/**
	 * The cancel button only flags the current rsac. loadAssets stops before its next setting, but
	 * authentication steps in loadUICustom still run.
	 */
	protected ProgressDialog getWaitDialog() {
		ProgressDialog dlg = new ProgressDialog(this);
		
		dlg.setMessage(getString(R.string.browser_menu_loading));
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setButton(getString(R.string.browser_menu_cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	if (rsac!=null) {
		    		rsac.setCancelLoad(true);
		    	}
		    }
		});
		
		return dlg;
	}
	
	/**
	 * For convenience
	 * @param title
	 * @param message
	 */
	protected void displayError(String title, String message) {
		// -1 tells displayMessage to show no icon.
		displayMessage(title, message, -1);
	}
	
	protected void displayMessage(final String title, final String msg, final int iconId) {
		// Posting through gridView lets worker threads call this. It requires loadUI to have
		// assigned gridView.
		gridView.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RemoteSettingsActivity.this);
				if (iconId != -1) {
					builder.setIcon(iconId);
				}
				builder.setTitle(title);
				if (msg != null) {
					builder.setMessage(msg);
				}
				
				builder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            }
		        });
		        builder.show();
			}
		});
	}
	
	/**
	 * Starts LoginActivity with "login_new" and the serialized setting. The reply arrives in
	 * onActivityResult under LOGIN_REQUEST_CODE, and any exception is logged and shown as a toast.
	 */
	public void processAdd(RemoteSetting rs) {
		LogHelper.d(TAG, "Adding: " + rs.getName());
		
		try {
			Intent intent = new Intent();
			intent.putExtra("login_action", "login_new");
			
			rs.serializeToIntent(intent);
			
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, LOGIN_REQUEST_CODE);
		}
		catch(Exception _ex) {
			Log.e(TAG, _ex.getMessage());
			Toast.makeText(this, _ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	protected void loadSettings() {
		// Load the general s3 configuration
		s3Conf = new AndroidS3Conf();
		
		SharedPreferences preferences = getSharedPreferences("landanix", 0);
		s3Conf.load(preferences);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LogHelper.d(TAG, "onActivityResult");
		
		if (requestCode == LOGIN_REQUEST_CODE) {
			if (resultCode==RESULT_OK) {
				LogHelper.i(TAG, "Login completed");
				
				RemoteSetting addedRS = null;
				if (intent!=null) {
					String loginSucceeded = intent.getStringExtra("login_succeeded");
					
					addedRS = new RemoteSetting();
					addedRS.setName(loginSucceeded);
					
					// We retrieve the serialized remotesetting
					String action = intent.getStringExtra(ADD_REMOTESETTING);
					if (action!=null && action.equals(ADD_REMOTESETTING_SERIALIZED)) {
						addedRS.deserializeFromIntent(intent);
					}
				}
				
				closeUIWithSuccess(addedRS);
			} else {
				LogHelper.i(TAG, "Back from Login");
				// When the full list is shown, the user returns to the grid; a single custom
				// setting has nothing to return to, so the activity ends.
				if (!loadManufacturersEnabled) {
					setResult(RESULT_CANCELED);
					closeUI();	
				}
			}
		} 
	}
	
	private void closeUIWithSuccess(final RemoteSetting addedRS) {
		final Intent result = new Intent();
		// The name and serialized data are added only for a non-empty name. Otherwise the caller
		// gets RESULT_OK with an empty intent.
		if (addedRS != null && addedRS.getName().length() > 0) {
			result.putExtra(ADD_SUCCEEDED, addedRS.getName());
			result.putExtra(ADD_REMOTESETTING, ADD_REMOTESETTING_SERIALIZED);
			
			addedRS.serializeToIntent(result);
		}
		
		setResult(RESULT_OK, result);
		closeUI();
	}
	
	public void closeUI() {
		finish();
	}
}
