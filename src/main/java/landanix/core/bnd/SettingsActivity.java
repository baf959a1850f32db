/*
 * Shows the main settings screen: a grid of installed configurations and configurations the server
 * lists, all backed by one shared AndroidS3Conf (s3Conf) that most methods reload from the
 * "landanix" shared preferences before they act. onCreate registers a receiver and calls loadUI.
 * loadUI wires the views, calls loadSettings and then handles any browse, sync, open-file or VIEW
 * request carried by the launch intent; onNewIntent copies a new request onto that intent and runs
 * loadUI again. loadSettings fills the grid from a background loadRemoteSettings thread, whose
 * results reach the UI through a Handler. Connecting authenticates off the UI thread before a file
 * chooser opens, and syncing binds SyncService through SyncServiceConnection, which pins the
 * screen orientation until the service reports completion.
 */
package landanix.core.bnd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileUIUtil;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.s3.rest.S3GetMethod;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.s3design.S3SettingsActivity;
import landanix.core.bnd.client.s3design.TrackEventDispatcher;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.client.util.PBE;
import landanix.core.bnd.messaging.MessagesActivity;
import landanix.core.bnd.messaging.RFMessages;
import landanix.core.bnd.remotesettings.GridViewAdapter;
import landanix.core.bnd.remotesettings.RemoteSetting;
import landanix.core.bnd.remotesettings.RemoteSettingFilter;
import landanix.core.bnd.remotesettings.RemoteSettingLoaderContext;
import landanix.core.bnd.remotesettings.RemoteSettingsActivity;

/**
 * Settings Activity.
 */
public class SettingsActivity extends Activity {

	/** Class name */
	private static final String TAG = SettingsActivity.class.getName();

	/** Options menu id */
	public static final int ABOUT_ID = Menu.FIRST;

	/** Options menu id */
	public static final int OPTIONS_ID = Menu.FIRST + 1;

	/** Options menu id */
	public static final int EXIT_ID = Menu.FIRST + 2;

	/** Options menu id */
	public static final int SYNCALL_ID = Menu.FIRST + 3;

	/** Options menu id */
	public static final int ADDNEW_ID = Menu.FIRST + 4;

	/** Options menu id */
	public static final int HELP_ID = Menu.FIRST + 5;

	/** Options menu id */
	public static final int STATUS_ID = Menu.FIRST + 6;

	/** Options menu id */
	public static final int MESSAGES_ID = Menu.FIRST + 7;

	/** Request code */
	public static final int S3_SETTINGS_REQUEST_ADD_CODE = 1;

	/** Request code */
	public static final int S3_SETTINGS_REQUEST_EDIT_CODE = 2;

	/** Request code */
	public static final int S3_SETTINGS_REQUEST_COPY_CODE = 3;

	/** Request code */
	public static final int ABOUT_REQUEST_CODE = 4;

	/** Request code */
	public static final int OPTIONS_REQUEST_CODE = 5;

	/** Request code */
	public static final int IMPORT_REQUEST_CODE = 6;

	/** Request code */
	public static final int MESSAGES_REQUEST_CODE = 97;

	/** Request code */
	public static final int ADDNEW_REQUEST_CODE = 98;

	/** Request code */
	public final static int LOGIN_REQUEST_CODE = 99;

	/** Request code */
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 999;

	/** SyncService connection */
	private SyncServiceConnection syncServiceConnection = null;

	/** Initial orientation: 1 for portrait, 0 for landscape */
	private int initialOrientation = -1;

	/** Action Operation */
	public static final String ACTION_ID = "action_id";

	/** Action Operation */
	public static final String CLOSE_AFTER_ACTION_ID = "close_after_action_id";

	/** Action operation */
	public static final String ACTION_S3SETTINGS_ADDED = SettingsActivity.class
			.getName() + ".action.S3SETTINGS_ADDED";

	/** Action operation */
	public static final String ACTION_S3SETTINGS_REMOVED = SettingsActivity.class
			.getName() + ".action.S3SETTINGS_REMOVED";

	/** Action operation */
	public static final String ACTION_S3SETTINGS_UPDATED = SettingsActivity.class
			.getName() + ".action.S3SETTINGS_UPDATED";

	/** Action operation */
	public static final String ACTION_BROWSE_LOCAL = SettingsActivity.class
			.getName() + ".action.BROWSE_LOCAL";

	/** Action operation */
	public static final String ACTION_BROWSE_REMOTE = SettingsActivity.class
			.getName() + ".action.BROWSE_REMOTE";

	/** Action operation */
	public static final String ACTION_SYNC = SettingsActivity.class.getName()
			+ ".action.SYNC";

	/** Action operation */
	public static final String ACTION_CONFIGURE_SYNC = SettingsActivity.class
			.getName() + ".action.CONFIGURE_SYNC";

	/** Action operation */
	public static final String ACTION_OPEN_TFILE = SettingsActivity.class
			.getName() + ".action.OPEN_TFILE";

	/** AndroidS3Conf */
	private AndroidS3Conf s3Conf = null;

	/** List Adapter */
	private ArrayAdapter<CharSequence> adapter = null;

	/** Spinner */
	private Spinner buckets = null;

	/** GridView adapter */
	private GridViewAdapter gvAdapter = null;

	/** GridView */
	private GridView gridView = null;

	/** Configuration helper (HTTP client) */
	private final Conf cnf = new Conf(null);

	/** Intent received */
	private boolean newIntent = false;

	/** Reset cache */
	private boolean resetCache = false;

	/** Menu item */
	private MenuItem messageMenuItem = null;

	/** Manage support boolean */
	private boolean manageSupport = false;

	/** Wait Spinner */
	private boolean useWaitSpinner = true;

	/** Attempts */
	private int initializationAttempts = 0;

	/** Internal Broadcast receiver */
	private InternalBroadcastReceiver receiver = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// The receiver gets a Handler created here on the main thread, so the UI updates it posts
		// run on that thread. It is registered for the whole life of the activity and unregistered
		// in onDestroy.
		super.onCreate(icicle);
		LogHelper.d(TAG, "onCreate");
		// Create receiver
		receiver = new InternalBroadcastReceiver(new Handler());
		// Register broadcast listener
		IntentFilter filter = new IntentFilter();
		// The three settings actions make the receiver call loadSettings. The network action only
		// refreshes the grid and the menu (see InternalBroadcastReceiver).
		filter.addAction(ACTION_S3SETTINGS_ADDED);
		filter.addAction(ACTION_S3SETTINGS_REMOVED);
		filter.addAction(ACTION_S3SETTINGS_UPDATED);
		filter.addAction(NetworkChangeHandler.NETWORKSTATECHANGED);
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, which limits delivery
		// to broadcasts from this app. Older releases lack that flag and use the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Load UI
		loadUI();
		// Request permissions
		checkPermissions();
	}

	/**
	 * Handle permissions
	 */
	public void checkPermissions() {
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When the permission is already granted, nothing happens. Otherwise a request is made
		// only when the platform reports that no rationale is needed. When a rationale should be
		// shown, that branch is empty and no request is made, so the user sees no prompt on this
		// call. The answer arrives in onRequestPermissionsResult under
		// PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

		} else {
			LogHelper.e(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the storage request code is handled. An empty grantResults array, which the
		// platform delivers when the request is interrupted, counts as a denial and shows the long
		// toast.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				LogHelper.i(TAG, "WRITE_EXTERNAL_STORAGE permission allowed");
			} else {
				// Permission denied, tell the user it is required
				LogHelper.i(TAG, "WRITE_EXTERNAL_STORAGE permission still denied");
				Toast.makeText(SettingsActivity.this, getString(R.string.permissions_write_required), Toast.LENGTH_LONG).show();
			}
			return;
		}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Setting newIntent makes every later loadUI keep the existing layout instead of calling
		// setContentView again. The activity keeps its original launch intent, so the useful
		// extras of the new one are copied onto getIntent(), where loadUI reads them.
		LogHelper.d(TAG, "onNewIntent: " + this);
		newIntent = true;
		// Check for remote request
		String extra = intent.getStringExtra(ACTION_ID);
		// Matching uses endsWith against the full action names, so a caller may send the whole
		// action string or a trailing part of it; for example "action.SYNC" matches ACTION_SYNC.
		// ACTION_OPEN_TFILE is not among the actions accepted here.
		if (extra != null
				&& (ACTION_BROWSE_LOCAL.endsWith(extra)
						|| ACTION_BROWSE_REMOTE.endsWith(extra)
						|| ACTION_SYNC.endsWith(extra) || ACTION_CONFIGURE_SYNC
						.endsWith(extra))) {
			// Remote Intent
			getIntent().putExtra(ACTION_ID, extra);
			// Source extra
			String source = intent.getStringExtra("x-source");
			// x-source and s3_url are copied only when present. A value an earlier request left on
			// the launch intent therefore stays in place when the new intent lacks that extra.
			if (source != null) {
				getIntent().putExtra("x-source", source);
			}
			// S3 URL
			String s3URL = intent.getStringExtra("s3_url");
			if (s3URL != null) {
				getIntent().putExtra("s3_url", s3URL);
			}
			// Reload UI to dispatch
			loadUI();
		} else if (intent.getScheme() != null
				&& Intent.ACTION_VIEW.equals(intent.getAction())) {
			// A VIEW intent without data is ignored. ACTION_ID is overwritten with "none-" plus
			// the current time, which matches no action, so the reload does not repeat a browse or
			// sync request an earlier intent left on the launch intent. loadUI then handles the
			// URI in its VIEW branch.
			if (intent.getData() != null) {
				// VIEW activity
				getIntent().setAction(intent.getAction());
				getIntent().setData(intent.getData());
				getIntent().putExtra(ACTION_ID, "none-" + System.currentTimeMillis());
				loadUI();
			}
		}
		// Handle FCM
		handleFCM(intent);
		// handleFCM reads the new intent itself, not the launch intent the extras were copied to.
		// It runs whichever branch above was taken.
		super.onNewIntent(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		LogHelper.d(TAG, "onStart");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		LogHelper.d(TAG, "onRestart");
		// networkState is read before preferences are reloaded, so the two isAppOnline checks
		// compare the state before and after the load. Going from offline to online triggers a
		// full loadSettings, which fetches the server list again; any other case only redraws the
		// grid with the reloaded configuration. Example: offline before and online after gives a
		// full reload, while online both times gives only notifyDataSetChanged.
		if (gvAdapter != null && s3Conf != null) {
			boolean networkState = Conf.isAppOnline(s3Conf, this);
			s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE));
			gvAdapter.setS3Conf(s3Conf);
			if (networkState == false && Conf.isAppOnline(s3Conf, this)) {
				loadSettings();
			} else {
				gvAdapter.notifyDataSetChanged();
			}
		}
		// Force options menu
		invalidateOptionsMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogHelper.d(TAG, "onResume");
		// Reapplies the background on each resume. If the shared cache Conf.BACKGROUND_IMAGE is
		// still empty, the image is decoded synchronously on the UI thread.
		setBackgroundImage(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogHelper.d(TAG, "onPause");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();
		LogHelper.d(TAG, "onStop");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// drop runs before processUnbind because processUnbind sets syncServiceConnection to null;
		// drop switches the service controller to mode 2 while the binding still exists. If no
		// sync was ever started, both checks are skipped.
		LogHelper.d(TAG, "onDestroy");
		// Unregister receiver
		unregisterReceiver(receiver);
		// Drop service connection
		if (syncServiceConnection != null) {
			syncServiceConnection.drop();
		}
		// SyncService connection
		if (syncServiceConnection != null) {
			syncServiceConnection.processUnbind();
		}
		// Destroy parent
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// initialOrientation is set by SyncServiceConnection when a sync binds, and reset to -1 on
		// unbind or disconnect. During a sync the requested orientation is therefore pinned back
		// to the one in use at bind time; otherwise it is released to unspecified. The grid is
		// then laid out again for the new width, which reads gvAdapter.getCount() and so relies on
		// loadUI having created the adapter.
		LogHelper.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Check for orientation
		if (initialOrientation != -1) {
			// Restore initial orientation
			LogHelper.d(TAG, "Force orientation to: " + initialOrientation);
			setRequestedOrientation(initialOrientation);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// Re-apply display policy
		GridView gridView = (GridView) findViewById(R.id.settings_gridview_id);
		applyGridViewDisplayPolicy(gridView, gvAdapter.getCount(), -1, -1);
	}

	/**
	 * Set background image
	 * 
	 */
	private void setBackgroundImage(boolean wait) {
		// The image is cached in the static Conf.BACKGROUND_IMAGE, so it is decoded once and then
		// reused by every later call and every instance. With wait true the decode runs on a new
		// thread; with wait false it runs on the calling thread. The view's current width and
		// height are passed as the target size.
		final View bgView = findViewById(R.id.settings_background_id);
		if (bgView != null) {
			bgView.setBackgroundDrawable(null);
			bgView.invalidate();
			// Check for background image
			if (Conf.BACKGROUND_IMAGE == null) {
				if (wait) {
					final Handler handler = new Handler();
					Thread thread = new Thread() {
						public void run() {
							Conf.BACKGROUND_IMAGE = TFileUIUtil
									.loadImageDrawable("assets://bgimage.png",
											SettingsActivity.this, true, true,
											false, null, bgView.getWidth(),
											bgView.getHeight());
							// The Handler was created on the calling thread, so
							// setBackgroundDrawable runs on that thread's looper. That is the UI
							// thread when the call comes from a lifecycle method, and views must
							// not be touched from the worker thread.
							handler.post(new Runnable() {
								public void run() {
									if (Conf.BACKGROUND_IMAGE != null) {
										bgView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
									}
								}
							});
						}
					};
					thread.start();
				} else {
					Conf.BACKGROUND_IMAGE = TFileUIUtil.loadImageDrawable("assets://bgimage.png",
							SettingsActivity.this, 
							true, 
							true, 
							false, 
							null,
							bgView.getWidth(),
							bgView.getHeight());
					if (Conf.BACKGROUND_IMAGE != null) {
						bgView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
					}
				}
			} else {
				bgView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
			}
		}
	}

	/**
	 * Set background image
	 * 
	 */
	private void setBackgroundImage(boolean wait, boolean repeat, boolean optimizeFootPrint, String horizontalAlign, 
			boolean scale, Integer bgColor) {
		// Unlike the one-argument overload, this always reloads the image. It overwrites the
		// shared cache with a drawable built from the given repeat, footprint, alignment, scale
		// and color options, and passes 0 for both target dimensions instead of the view size.
		final View bgView = findViewById(R.id.settings_background_id);
		if (bgView != null) {
			bgView.setBackgroundDrawable(null);
			bgView.invalidate();
			// Check for background image
			if (wait) {
				final Handler handler = new Handler();
				Thread thread = new Thread() {
					public void run() {
						Conf.BACKGROUND_IMAGE = TFileUIUtil.loadImageDrawable("assets://bgimage.png",
								SettingsActivity.this, 
								repeat, 
								optimizeFootPrint, 
								horizontalAlign, 
								scale,
								bgColor,
								0,
								0);
						handler.post(new Runnable() {
							public void run() {
								if (Conf.BACKGROUND_IMAGE != null) {
									bgView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
								}
							}
						});
					}
				};
				thread.start();
			} else {
				Conf.BACKGROUND_IMAGE = TFileUIUtil.loadImageDrawable("assets://bgimage.png",
						SettingsActivity.this, 
						repeat, 
						optimizeFootPrint, 
						horizontalAlign, 
						scale,
						bgColor,
						0,
						0);
				if (Conf.BACKGROUND_IMAGE != null) {
					bgView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
				}
			}
		} else {
			bgView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
		}
	}

	/**
	 * Handle FCM
	 * 
	 * @param intent
	 */
	private void handleFCM(Intent intent) {
		// Every extra whose key starts with "fcm_" is copied into a new intent and all other
		// extras are left out, so extras {fcm_id, s3_url} produce an intent carrying only fcm_id.
		// MessagesActivity starts only when at least one such key exists. Values are cast to
		// String, so a non-string value throws ClassCastException, which the catch logs without
		// opening anything. The result returns under MESSAGES_REQUEST_CODE, which refreshes the
		// unread indicator.
		try {
			if (intent != null && intent.getExtras() != null) {
				Intent m = null;
				Set<String> keys = intent.getExtras().keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					Object val = intent.getExtras().get(key);
					if (key.startsWith("fcm_")) {
						// Check Intent
						if (m == null) {
							m = new Intent();
						}
						m.putExtra(key, (String) val);
					}
				}
				// Check Intent
				if (m != null) {
					m.setClass(SettingsActivity.this, MessagesActivity.class);
					startActivityForResult(m, MESSAGES_REQUEST_CODE);
				}
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Disable back button
	 * 
	 */
	public void disableBackButton() {
		// Hide up button
		if (Build.VERSION.SDK_INT >= 14) {
			// loadUI enables home-as-up just before calling this, so these later false settings
			// win and the up arrow is not shown.
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * Load UI
	 * 
	 */
	public void loadUI() {
		// reset flags
		resetCache = false;
		// Set Layout view
		if (!newIntent) {
			// loadUI runs on create, after onNewIntent copies a request, and after the options
			// screen returns OK. The layout is inflated only while newIntent is false; after that
			// the existing views are reused and only their listeners and adapters are replaced.
			// resetCache is cleared just above because loadSettings may set it during a version
			// upgrade, and it is tested right after loadSettings returns.
			setContentView(R.layout.settings_gridview);
		}
		// Check action bar
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// Disable back button
			disableBackButton();
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		// GridView
		gridView = (GridView) findViewById(R.id.settings_gridview_id);
		// Gridview adapter
		if (gridView != null) {
			// A new adapter is made on every pass. It receives s3Conf as it stands, which is still
			// null on the very first pass; loadSettings, called later in this method, builds the
			// configuration and hands it to the adapter.
			gvAdapter = new GridViewAdapter(this);
			gvAdapter.setS3Conf(s3Conf);
			gridView.setAdapter(gvAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// An installed entry becomes current: its alias is loaded from preferences and
					// saved as the active configuration, then it opens in the unified chooser or
					// the local chooser depending on Conf.ISUNIFIEDMODE. An entry the server lists
					// but that is not installed opens RemoteSettingsActivity with the entry
					// serialized into the intent, and only while the app is online; offline the
					// tap does nothing. That result returns under ADDNEW_REQUEST_CODE.
					RemoteSetting rs = (RemoteSetting) gvAdapter
							.getItem(position);
					if (rs.isInstalled()) {
						// Load
						s3Conf.load(getSharedPreferences(
								"landanix",
								MODE_PRIVATE), rs.getName());
						s3Conf.save(getSharedPreferences(
								"landanix",
								MODE_PRIVATE));
						if (Conf.ISUNIFIEDMODE) {
							// Unified mode
							processConnect(s3Conf,
									UnifiedFileChooserActivity.class);
						} else {
							// Process
							processConnect(s3Conf,
									LocalFileChooserActivity.class);
						}
					} else {
						// Start Remote Settings Activity
						if (Conf.isAppOnline(s3Conf, SettingsActivity.this)) {
							Intent in2 = new Intent();
							rs.serializeToIntent(in2);
							in2.putExtra("add_remotesetting",
									"add_remotesetting_serialized");					
							in2.setClass(SettingsActivity.this,
									RemoteSettingsActivity.class);
							startActivityForResult(in2,
									ADDNEW_REQUEST_CODE);
						}
					}
				}
			});
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The dialog is shown only for installed entries. For any other entry the long
					// press is still consumed (true is returned) with no dialog. Guest accounts,
					// recognized by a fixed uid on the entry or by the guest login on the overall
					// account, get edit only. Other accounts always get remove, and edit is added
					// only while online.
					RemoteSetting rSetting = (RemoteSetting) gvAdapter
							.getItem(position);
					final String alias = rSetting.getName();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SettingsActivity.this);
					builder.setTitle(alias);
					builder.setNegativeButton(R.string.settings_cancel_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					boolean isGuest = false;
					if ("o11.p0".equalsIgnoreCase(rSetting
							.getUid())
							|| s3Conf.getAuthLoginOverall().equalsIgnoreCase(
									"guest@files.example")) {
						isGuest = true;
					}
					if (isGuest) {
						if (Conf.isAppOnline(s3Conf,
								SettingsActivity.this) && rSetting.isInstalled()) {
							builder.setMessage(getString(R.string.settings_edit));
							builder.setPositiveButton(
									R.string.settings_edit_button,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											processEdit(alias);
										}
									});
						} else {
							builder.setMessage(getString(R.string.settings_online));
						}
					} else {
						if (Conf.isAppOnline(s3Conf, SettingsActivity.this) && rSetting.isInstalled()) {
							builder.setMessage(getString(R.string.settings_edit_remove));
							builder.setPositiveButton(
									R.string.settings_edit_button,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											processEdit(alias);
										}
									});
						} else {
							builder.setMessage(getString(R.string.settings_remove));
						}
						// Remove goes through processRemove with a null uid, which asks for
						// confirmation before deleting anything.
						builder.setNeutralButton(
								R.string.settings_remove_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										processRemove(alias, null, false);
									}
								});
					}
					// Show
					if (rSetting.isInstalled()) {
						builder.show();
					}
					return true;
				}

			});
		}
		// Remote Settings
		buckets = (Spinner) findViewById(R.id.settings_server_list);
		// Choosing an alias in the spinner loads it into s3Conf, saves it as current, and then
		// refreshes the sync button and last-sync label for that alias. loadSettings calls
		// setSelection on this spinner, which can also fire this listener.
		if (buckets != null) {
			adapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			buckets.setAdapter(adapter);
			buckets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					String alias = (String) adapter.getItem(position);
					s3Conf.load(getSharedPreferences(
							"landanix", MODE_PRIVATE),
							alias);
					s3Conf.save(getSharedPreferences(
							"landanix", MODE_PRIVATE));
					loadSyncSettings();
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		// Processes
		View connectButton = findViewById(R.id.settings_connect_button_id);
		if (connectButton != null) {
			// Add listener for connect button
			connectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// In unified mode the unified chooser opens, otherwise the remote chooser. The
					// button is set to GONE further down, so this listener stays attached but
					// cannot be reached while hidden.
					if (Conf.ISUNIFIEDMODE) {
						// Unified mode
						processConnect(s3Conf,
								UnifiedFileChooserActivity.class);
					} else {
						// Process
						processConnect(s3Conf, S3FileChooserActivity.class);
					}
				}
			});
		}
		View syncButton = findViewById(R.id.settings_sync_button_id);
		if (syncButton != null) {
			// Add listener for sync button
			syncButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processSync();
				}
			});
		}
		// Manage settings
		View importButton = findViewById(R.id.settings_import_button_id);
		if (importButton != null) {
			// Add listener for import button
			importButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without the pro feature the builder is discarded and only the
					// feature-not-available message appears. With it, the neutral button starts
					// PickFileChooserActivity with ACTION_PICK at the home directory, limited to
					// .txt and .xml files. The picked file comes back under IMPORT_REQUEST_CODE
					// and is read by importSettings.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SettingsActivity.this);
					builder.setTitle(R.string.settings_import_button);
					builder.setMessage(getString(R.string.settings_import_label));
					if (!Conf.isPro()) {
						Conf conf = new Conf(null);
						conf.displayFeatureNotAvailable(SettingsActivity.this);
					} else {
						builder.setNeutralButton(R.string.settings_import_file_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent i = new Intent();
										i.setAction(Intent.ACTION_PICK);
										i.setDataAndType(
												Uri.fromFile(new File(Conf
														.getHomeDirectory(
																SettingsActivity.this,
																null)
														.getAbsolutePath())),
												"vnd.android.cursor.dir/lysesoft.andexplorer.file");
										// Set title
										i.putExtra("explorer_title", getString(R.string.settings_import_file_title));
										// Add filter
										i.putExtra(
												"browser_filter_extension_whitelist",
												"*.txt,*.xml");
										// Set background color
										i.putExtra("browser_list_background_color", "99000000");
										// Complete Intent
										i.setClassName(SettingsActivity.this,
												PickFileChooserActivity.class
														.getName());
										startActivityForResult(
												i,
												IMPORT_REQUEST_CODE);
									}
								});
						builder.setNegativeButton(R.string.settings_cancel_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
						// Show
						builder.show();
					}
				}
			});
		}
		// Add button
		View addButton = findViewById(R.id.settings_add_button_id);
		if (addButton != null) {
			// Add listener for add button
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Starts S3SettingsActivity with no alias. On return, onActivityResult calls
					// loadSettings whatever the result code.
					Intent in = new Intent();
					in.setClass(SettingsActivity.this, S3SettingsActivity.class);
					startActivityForResult(in, S3_SETTINGS_REQUEST_ADD_CODE);
				}
			});
		}
		// Edit button
		View editButton = findViewById(R.id.settings_edit_button_id);
		if (editButton != null) {
			// Add listener for edit button
			editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The alias is the spinner's current selection; processEdit passes it on as
					// s3.alias.
					String alias = (String) buckets.getSelectedItem();
					processEdit(alias);
				}
			});
		}
		// Copy button
		View copyButton = findViewById(R.id.settings_copy_button_id);
		if (copyButton != null) {
			// Add listener for copy button
			copyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the selected alias together with s3.copy "true". The result arrives
					// under S3_SETTINGS_REQUEST_COPY_CODE, which reloads settings whatever the
					// result code.
					Intent in = new Intent();
					in.setClass(SettingsActivity.this, S3SettingsActivity.class);
					in.putExtra("s3.alias",
							(String) buckets.getSelectedItem());
					in.putExtra("s3.copy", "true");
					startActivityForResult(in, S3_SETTINGS_REQUEST_COPY_CODE);
				}
			});
		}
		// Remove button
		View removeButton = findViewById(R.id.settings_remove_button_id);
		if (removeButton != null) {
			// Add listener for remove button
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A null uid makes processRemove show a confirmation dialog before removing.
					String bucketName = (String) buckets.getSelectedItem();
					processRemove(bucketName, null, false);
				}
			});
		}

		// These five buttons are wired above and then hidden. Their listeners stay attached, but
		// the user cannot reach them while they are GONE.
		if (importButton != null) {
			importButton.setVisibility(View.GONE);
		}
		if (addButton != null) {
			addButton.setVisibility(View.GONE);
		}
		if (copyButton != null) {
			copyButton.setVisibility(View.GONE);
		}
		if (syncButton != null) {
			syncButton.setVisibility(View.GONE);
		}
		if (connectButton != null) {
			connectButton.setVisibility(View.GONE);
		}
		// The browse buttons ignore ISUNIFIEDMODE and open the local or remote chooser directly,
		// but still go through processConnect and its authentication step.
		View browseLocalButton = findViewById(R.id.settings_browse_local_button_id);
		if (browseLocalButton != null) {
			browseLocalButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processConnect(s3Conf, LocalFileChooserActivity.class);
				}
			});
		}
		View browseRemoteButton = findViewById(R.id.settings_browse_remote_button_id);
		if (browseRemoteButton != null) {
			browseRemoteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processConnect(s3Conf, S3FileChooserActivity.class);
				}
			});
		}
		View syncSingleButton = findViewById(R.id.settings_syncsingle_button_id);
		if (syncSingleButton != null) {
			// Add listener for sync button
			syncSingleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processSync();
				}
			});
		}

		// A null alias makes processSyncNow put syncall "true" on the service intent instead of a
		// single alias.
		View syncAllButton = findViewById(R.id.settings_syncall_button_id);
		if (syncAllButton != null) {
			// Add listener for sync all button
			syncAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processSync(null);
				}
			});
		}
		View listImageView = findViewById(R.id.settings_list_image_id);
		if (listImageView != null) {
			listImageView.setVisibility(View.GONE);
		}
		// Labels view
		TextView welcomeLabel = (TextView) findViewById(R.id.settings_welcome_label_id);
		TextView infoLabel = (TextView) findViewById(R.id.settings_info_label_id);
		TextView bottomLabel = (TextView) findViewById(R.id.settings_bottom_label_id);
		// Both labels are filled from HTML resources with clickable links, but they start hidden.
		if (infoLabel != null) {
			infoLabel.setVisibility(View.GONE);
			infoLabel.setText(Html
					.fromHtml(getString(R.string.settings_info_label)));
			infoLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		if (bottomLabel != null) {
			bottomLabel.setVisibility(View.GONE);
			bottomLabel.setText(Html
					.fromHtml(getString(R.string.settings_bottom_label)));
			bottomLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Load settings
		loadSettings();
		// Change color
		((TextView) findViewById(R.id.settings_server_welcome_id))
				.setTextColor(getResources().getColor(R.color.bnd_title_font));
		// GNA
		dispatchGNA();
		// Reset cache
		if (resetCache) {
			// When loadSettings flagged a cache reset during a version upgrade, the rest of loadUI
			// is skipped. resetCache clears the cache in the background and then finishes the
			// activity, so no launch request, tip or handleFCM call is handled on this pass.
			resetCache();
			return;
		}
		// Check for open TFile
		String aid = getIntent().getStringExtra(ACTION_ID);
		// ACTION_OPEN_TFILE comes with a serialized TFile in tfile_open whose ext holds the alias
		// of the configuration that should open it. That alias is loaded and saved as current
		// before processConnect opens the unified chooser with the file. CLOSE_AFTER_ACTION_ID
		// "true", in any case, finishes this screen after launch, and a null or empty alias skips
		// the request.
		TFile openTFile = (TFile) getIntent().getSerializableExtra(
				"tfile_open");
		if (aid != null && ACTION_OPEN_TFILE.endsWith(aid) && openTFile != null) {
			String pluginAlias = (String) openTFile.getExt();
			LogHelper.d(TAG, "Open TFile for Plugin (" + pluginAlias + "): "
					+ openTFile.getAbsolutePath());
			if (pluginAlias != null && pluginAlias.length() > 0) {
				// Close after action
				String closeAfter = getIntent().getStringExtra(CLOSE_AFTER_ACTION_ID);
				// Load
				s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE),
						pluginAlias);
				s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
				// Process
				processConnect(s3Conf, UnifiedFileChooserActivity.class,
						openTFile, (closeAfter != null && closeAfter.equalsIgnoreCase("true")));
			}
		}
		// Check for remote request
		String extra = getIntent().getStringExtra(ACTION_ID);
		// Only one sync binding is kept at a time. While syncServiceConnection is set, every
		// browse, sync or configure request gets the sync-running toast instead of being handled.
		if ((extra != null && ACTION_BROWSE_LOCAL.endsWith(extra))
				|| (extra != null && ACTION_BROWSE_REMOTE.endsWith(extra))
				|| (extra != null && ACTION_SYNC.endsWith(extra))
				|| (extra != null && ACTION_CONFIGURE_SYNC.endsWith(extra))) {
			// Test the service connection
			if (syncServiceConnection != null) {
				Toast.makeText(this,
						getString(R.string.sync_service_running),
						Toast.LENGTH_LONG).show();
			} else {
				// Check extra
				String close = getIntent().getStringExtra(
						CLOSE_AFTER_ACTION_ID);
				// Check source
				String source = getIntent().getStringExtra(
						"x-source");
				// With an x-source extra, the settings monitor first reloads that source's
				// settings and s3Conf is read again from preferences. Without it, the in-memory
				// configuration is saved. Each request branch returns early, which skips the UID,
				// tip and handleFCM steps below.
				if (extra != null && ACTION_BROWSE_LOCAL.endsWith(extra)) {
					if (source != null) {
						forceReloadSettingMonitor(source);
						// Reload settings
						s3Conf.load(getSharedPreferences(
								"landanix", MODE_PRIVATE));
					} else {
						// Save settings
						saveSettings();
					}
					// Process
					processConnect(s3Conf, LocalFileChooserActivity.class);
					// Close UI
					if (close != null && close.equalsIgnoreCase("true")) {
						closeUI();
					}
					return;
				} else if (extra != null && ACTION_BROWSE_REMOTE.endsWith(extra)) {
					if (source != null) {
						forceReloadSettingMonitor(source);
						// Reload settings
						s3Conf.load(getSharedPreferences(
								"landanix", MODE_PRIVATE));
					} else {
						// Save settings
						saveSettings();
					}
					if (source != null) {
						forceReloadSettingMonitor(source);
					}
					// Process
					processConnect(s3Conf, S3FileChooserActivity.class);
					// Close UI
					if (close != null && close.equalsIgnoreCase("true")) {
						closeUI();
					}
					return;
				} else if (extra != null && ACTION_SYNC.endsWith(extra)) {
					if (source != null) {
						forceReloadSettingMonitor(source);
						// Reload settings
						s3Conf.load(getSharedPreferences(
								"landanix", MODE_PRIVATE));
					} else {
						// Save settings
						saveSettings();
					}
					if (source != null) {
						forceReloadSettingMonitor(source);
					}
					// processSync applies the pro check and the sync directory validation before
					// anything is bound.
					processSync();
					// Close UI
					if (close != null && close.equalsIgnoreCase("true")) {
						closeUI();
					}
					return;
				} else if (extra != null && ACTION_CONFIGURE_SYNC.endsWith(extra)) {
					// Process
					displaySyncConfiguration();
					// Close UI
					if (close != null && close.equalsIgnoreCase("true")) {
						closeUI();
					}
					return;
				}
			}
		} else if (getIntent().getScheme() != null
				&& Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// VIEW Intent
			Uri uri = getIntent().getData();
			// SettingsMonitor.onReceiveURI decides whether the URI can be used. A non-null result
			// opens RemoteSettingsActivity with the URI as data and an action made unique by the
			// current time, returning under ADDNEW_REQUEST_CODE. A null result shows the custom
			// URL error toast.
			if (uri != null) {
				if (SettingsMonitor.onReceiveURI(uri) != null) {					
					Intent in2 = new Intent();
					in2.setAction("addnew-" + System.currentTimeMillis());
					in2.setData(uri);
					in2.setClass(this, RemoteSettingsActivity.class);
					startActivityForResult(in2, ADDNEW_REQUEST_CODE);
				} else {
					Toast.makeText(this,
							getString(R.string.remotesettings_title_custom_url_error),
							Toast.LENGTH_LONG).show();
				}
			}
		}
		// Check for UID
		String uid = getIntent().getStringExtra("s3.uid");
		// s3.uid replaces the stored uid only when it differs ignoring case, so repeated launches
		// with the same uid do not rewrite preferences.
		if (uid != null) {
			LogHelper.d(TAG, "UID: " + uid);
			if (!uid.equalsIgnoreCase(s3Conf.getUid())) {
				s3Conf.setUid(uid);
				saveSettings();
			}
		}
		// Tip
		String tipOfDay = s3Conf.getTip();
		// Tips are off when the stored value is null or "false" in any case; showTip writes
		// "false" when its checkbox is ticked. The download runs off the UI thread, and the dialog
		// is posted 500 ms later through the Handler. showTip returns at once when the download
		// produced nothing.
		if (tipOfDay != null && !tipOfDay.equalsIgnoreCase("false")) {
			final Handler handler = new Handler();
			Thread thread = new Thread() {
				public void run() {
					String tipsFile = "tipofday.txt";
					final String[] tips = loadRemoteTip(tipsFile);
					handler.postDelayed(new Runnable() {
						public void run() {
							showTip(tips);
						}
					}, 500);
				}
			};
			thread.start();
		}
		// Handle FCM
		handleFCM(getIntent());
	}

	/**
	 * Reset Cache
	 * 
	 */
	private synchronized void resetCache() {
		// The dialog cannot be cancelled, so the user waits while OptionsActivity.resetCache runs
		// on the worker thread. The Handler then dismisses it, sets RESULT_OK and finishes this
		// screen. synchronized covers only building the dialog and starting the thread, not the
		// reset itself.
		final Handler handler = new Handler();
		final ProgressDialog waitDialog = new ProgressDialog(
				SettingsActivity.this);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setTitle(getString(R.string.settings_cache_reset_title));
		waitDialog.setMessage(getString(R.string.settings_cache_reset_progress));
		waitDialog.setCancelable(false);
		waitDialog.show();
		Thread t = new Thread() {
			public void run() {
				OptionsActivity.resetCache(
						SettingsActivity.this, s3Conf);
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						// Update result
						setResult(Activity.RESULT_OK);
						// Close and return to main UI
						closeUI();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Apply grid view display policy
	 * 
	 * @param gView
	 * @param itemsNumber
	 * @param forcedColumnWidth
	 * @param horizontalSpacing
	 */
	private void applyGridViewDisplayPolicy(GridView gView, int itemsNumber,
			int forcedColumnWidth, int horizontalSpacing) {
		// Sizes the grid so each column is at least 120 dp wide and the columns together fill the
		// screen width. A positive forcedColumnWidth or horizontalSpacing replaces the 120 dp base
		// or the 6 dp default gap; both are converted to pixels with scaledDensity. Example: a
		// 1080 px screen with scaledDensity 3 and no selector padding gives an 18 px gap and a 360
		// px base. Then max = floor(1098/378) = 2, and the spare 1080 - 738 = 342 px gives deltaW
		// 171, so each column becomes 531 px.
		if (gView != null) {
			// Height
			gView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Retrieve padding
			Rect rect = new Rect();
			gView.getSelector().getPadding(rect);
			// Selector padding on the left and right is counted as extra width the grid must hold.
			int sWidth = rect.left + rect.right;
			// Retrieve screen metrics
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int wWidth = displaymetrics.widthPixels;
			// Horizontal spacing in pixels
			int hSpace = horizontalSpacing <= 0 ? 6 : horizontalSpacing;
			int hSpacingPixels = (int) Math.floor(hSpace
					* displaymetrics.scaledDensity);
			// Compute column(s) width
			int cWidth = -1;
			if (forcedColumnWidth > 0) {
				// Forced column width
				cWidth = (int) Math.floor(forcedColumnWidth
						* displaymetrics.scaledDensity);
			} else {
				// Compute column(s) width from a 120dp base
				cWidth = (int) Math.floor(120 * displaymetrics.scaledDensity);
				// Spread the remaining width over the columns
				int max = (int) Math.floor(1.0f * (wWidth - sWidth + hSpacingPixels)
						/ (cWidth + hSpacingPixels));
				// deltaW spreads the leftover width evenly over max columns. It is applied only
				// when it is positive and smaller than a column, so cells never shrink and never
				// grow by a whole column width.
				int deltaW = (int) Math.floor(1.0f * (wWidth - (max * cWidth + (max - 1) * hSpacingPixels
						+ sWidth)) / max);
				if (deltaW > 0 && deltaW < cWidth) {
					LogHelper.d(TAG, "Increasing cell width (px)=" + cWidth
							+ " by " + deltaW);
					cWidth = cWidth + deltaW;
				}
			}
			// How many columns we can display
			int max = (int) Math.floor(1.0f * (wWidth - sWidth + hSpacingPixels) / (cWidth + hSpacingPixels));
			// max is computed again with the widened column, and the column count is the smaller
			// of the item count and max; in the 1080 px example it stays 2. When every column is
			// used the grid fills its parent. With fewer items it gets an exact width, so one item
			// on that screen gives a 531 px grid instead of a full-width row.
			int cnt = itemsNumber < max ? itemsNumber : max;
			LogHelper.d(TAG, "Max columns=" + max + ",Current colums=" + cnt);
			// Apply
			if (cnt <= max) {
				int gWidth = (int) (cnt * cWidth + (cnt - 1) * hSpacingPixels + sWidth);
				LogHelper.d(TAG, "Grid width(px)=" + gWidth + "/" + wWidth);
				gView.setNumColumns(cnt);
				// Check for fill all the space
				if (cnt == max) {
					gView.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
				} else {
					gView.getLayoutParams().width = gWidth;
				}
			}
		}
	}

	/**
	 * Process Modify
	 * 
	 * @param alias
	 */
	private void processEdit(String alias) {
		// The result returns under S3_SETTINGS_REQUEST_EDIT_CODE. There onActivityResult reloads
		// settings and reacts when the result extras report a changed sync connect mode.
		Intent in = new Intent();
		in.setClass(SettingsActivity.this, S3SettingsActivity.class);
		in.putExtra("s3.alias", alias);
		startActivityForResult(in, S3_SETTINGS_REQUEST_EDIT_CODE);
	}

	/**
	 * Process Remove
	 * 
	 * @param alias
	 * @param uid
	 * @param fromManageSettings
	 */
	private void processRemove(String alias, String uid,
			boolean fromManageSettings) {
		// Check uid
		if (uid != null) {
			// Remove settings
			removeSettings(alias, uid, fromManageSettings);
			// Reinitialize UI
			loadSettings();
		} else {
			// Show confirm
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			// This branch runs when uid is null: the user confirms first and the removal then runs
			// on a worker thread. A non-null uid, handled above, removes at once on the calling
			// thread with that uid forced as the extid, then reloads.
			builder.setTitle(R.string.settings_remove_button);
			String message = MessageFormat.format(
					getString(R.string.settings_remove_full_confirm), alias);
			builder.setMessage(message);
			// Confirm
			builder.setPositiveButton(R.string.settings_ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Progress handler
							final Handler handler = new Handler();
							// Start progress dialog
							final ProgressDialog waitDialog = new ProgressDialog(
									SettingsActivity.this);
							waitDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							waitDialog.setMessage(getString(R.string.settings_remove_progress));
							waitDialog.show();
							// Start thread
							Thread thread = new Thread() {
								public void run() {
									// The topic unsubscribe reads the alias into a separate
									// AndroidS3Conf, so the shared s3Conf is not touched until
									// removeSettings. A failure there is logged and the removal
									// still goes ahead. loadSettings is posted back to the UI
									// thread once removal ends.
									try {
										// Load s3 configuration
										AndroidS3Conf tmpS3Conf = new AndroidS3Conf();
										tmpS3Conf
												.load(getSharedPreferences(
														"landanix",
														MODE_PRIVATE), alias);
										// Unsubscribe from topic
										String topic = tmpS3Conf.getExtid();
										if (topic != null && topic.length() > 0) {
											Conf.subscribeTopic(topic, false,
													SettingsActivity.this);
										}
									} catch (Exception e) {
										LogHelper.e(TAG, e.getMessage(), e);
									}
									// Remove configuration
									removeSettings(alias, uid, fromManageSettings);
									handler.post(new Runnable() {
										public void run() {
											// Close progress dialog
											waitDialog.dismiss();
											// Reinitialize UI
											loadSettings();
										}
									});
								}
							};
							thread.start();
						}
					});
			// Cancel
			builder.setNegativeButton(R.string.settings_cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			// Show dialog
			builder.show();
		}
	}

	/**
	 * Display unlock prompt
	 * 
	 * @param alias
	 */
	private void displayUnlock(String alias) {
		try {
			Intent in2 = new Intent();
			if (alias != null && alias.length() > 0) {
				in2.putExtra("s3_url", "alias://" + alias);
				in2.putExtra("login_action",
						"login_renew");
			}
			in2.setClass(SettingsActivity.this, LoginActivity.class);
			startActivityForResult(in2, LOGIN_REQUEST_CODE);
		} catch (Exception e) {
			LogHelper.d(TAG, e.getMessage(), e);
			Toast.makeText(SettingsActivity.this, e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dynamic Changes
	 * 
	 */
	public void showChanges() {
		// Shows the changelogs.txt asset as HTML in a WebView dialog, but only when the asset text
		// is non-empty. Its exit button stores the fixed version string through setVersion and
		// saves the settings.
		String content = Conf.loadFromAssets(getAssets(), "changelogs.txt");
		if (content.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String title = getString(R.string.changelogs_title_label);
			title = MessageFormat.format(title, "Sales Corner 4.7.1");
			builder.setTitle(title);
			builder.setInverseBackgroundForced(true);
			WebView wv = new WebView(this);
			wv.loadDataWithBaseURL("http://www.files.example", content,
					"text/html", "UTF-8", "http://www.files.example");
			wv.setClickable(true);
			builder.setView(wv);
			builder.setPositiveButton(R.string.changelogs_exit_label,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							s3Conf.setVersion("4.7.1");
							saveSettings();
						}
					});
			builder.show();
		}
	}

	/**
	 * Load remote tip
	 * 
	 * @param tipFileName
	 * @return the tips, or null
	 */
	private String[] loadRemoteTip(String tipFileName) {
		// Runs on a worker thread and returns null when offline, when the server answers anything
		// but 200, or on any exception. The URL is the configured endpoint, then the remote
		// directory (empty when unset), then "/" and the file name, all passed through
		// normalizePath. The body is read as a properties file and only its values are kept.
		// Because Properties is a hash table, the array order does not follow the file order; a
		// body with keys a and b yields a two-element array of their values in either order.
		String[] retVal = null;
		// Check network
		if (Conf.isAppOnline(s3Conf, this) == false) {
			// Return
			return retVal;
		}
		// GET Method
		S3GetMethod method = null;
		InputStream is = null;
		try {
			StringBuffer url = new StringBuffer();
			String remoteDirectory = s3Conf.getRemoteDirectory();
			if (remoteDirectory == null) {
				remoteDirectory = "";
			}
			// Assemble url
			url.append(s3Conf.normalizePath(s3Conf.getS3URI(s3Conf.getUrl())
					+ remoteDirectory + "/" + tipFileName));
			method = new S3GetMethod(url.toString());
			method.setS3Conf(s3Conf);
			// Add headers
			method.addRequestHeaders();
			// Execute method
			HttpResponse response = cnf.getHttpClient().execute(method);
			int statusCode = response.getStatusLine().getStatusCode();
			// Evaluate
			if (statusCode == HttpStatus.SC_OK) {
				// Retrieve entity
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					is = entity.getContent();
					if (is != null) {
						// Properties
						Properties props = new Properties();
						props.load(is);
						retVal = new String[props.size()];
						int i = 0;
						Iterator<Object> it = props.keySet().iterator();
						while (it.hasNext()) {
							String tip = (String) it.next();
							retVal[i] = props.getProperty(tip);
							i++;
						}
					}
				}
			} else {
				LogHelper
						.d(TAG, "Cannot load file: " + url + " (" + statusCode
								+ ")");
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {
			// Release close input stream
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {

			}
			// The stream is closed and the connection released in finally, so both happen on
			// success, on error and on non-200 answers.
			if (method != null) {
				method.releaseConnection();
			}
		}
		return retVal;
	}

	/**
	 * Show tip
	 * 
	 * @param tips
	 */
	public void showTip(String[] tips) {
		// The tip index is round(random × (length − 1)), which stays within 0 to length − 1; for
		// example, four tips and random 0.6 give 1.8, which rounds to index 2. The checkbox is
		// hidden in this dialog. The OK button stores tip "false" when the box is ticked, and that
		// stops loadUI from fetching tips.
		if (tips == null || tips.length <= 0) {
			return;
		}
		View tipView = LayoutInflater.from(this).inflate(R.layout.tip, null);
		CheckBox tipCheckBox = (CheckBox) tipView
				.findViewById(R.id.tip_checkbox_id);
		tipCheckBox.setVisibility(View.GONE);
		TextView text = (TextView) tipView.findViewById(R.id.tip_text_id);
		double random = Math.random();
		random = (tips.length - 1) * random;
		text.setText(tips[(int) Math.round(random)]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon32);
		builder.setTitle(getString(R.string.tip_title_label));
		builder.setView(tipView);
		builder.setPositiveButton(R.string.tip_exit_label,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Check state
						CheckBox ck = (CheckBox) tipView
								.findViewById(R.id.tip_checkbox_id);
						if (ck.isChecked()) {
							s3Conf.setTip("false");
							saveSettings();
						}
					}
				});
		builder.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt on every invalidateOptionsMenu call. The previous messages item's
		// icon is copied onto the new one, so an unread indicator set by loadNewMessages survives
		// the rebuild, and the new item is kept for the next update. The status icon and the
		// presence of sync-all both follow Conf.isAppOnline at build time, which is why network
		// changes and status toggles invalidate the menu.
		super.onCreateOptionsMenu(menu);
		// Messages
		MenuItem msgsMenu = menu.add(0, MESSAGES_ID, 0,
				R.string.menu_messages);
		msgsMenu.setIcon(R.drawable.messages_24dp);
		msgsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (messageMenuItem != null) {
			msgsMenu.setIcon(messageMenuItem.getIcon());
		}
		// Store
		messageMenuItem = msgsMenu;
		// Network state
		boolean networkState = Conf.isAppOnline(s3Conf, this);
		MenuItem nMenu = menu.add(0, STATUS_ID, 0,
				R.string.menu_networkstatus);
		nMenu.setIcon(R.drawable.connected32);
		if (networkState == false) {
			nMenu.setIcon(R.drawable.disconnected32);
		}
		nMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Sync all if network available
		if (networkState) {
			MenuItem mMenu2 = menu.add(0, SYNCALL_ID, 0,
					R.string.menu_syncall);
			mMenu2.setIcon(R.drawable.syncall32);
			mMenu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// Options
		MenuItem mMenu = menu.add(0, OPTIONS_ID, 0,
				R.string.menu_options);
		mMenu.setIcon(R.drawable.options32);
		mMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Help
		mMenu = menu.add(0, HELP_ID, 0, R.string.menu_help);
		mMenu.setIcon(R.drawable.help32);
		mMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// About
		MenuItem mMenu1 = menu.add(0, ABOUT_ID, 0,
				R.string.menu_about);
		// Check Style
		Conf.updateItemStype(this, mMenu1);
		mMenu1.setIcon(R.drawable.details24);
		mMenu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// Exit
		MenuItem mMenu2 = menu.add(0, EXIT_ID, 0, R.string.menu_exit);
		mMenu2.setIcon(R.drawable.exit24);
		// Check Style
		Conf.updateItemStype(this, mMenu2);
		mMenu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// Return
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnValue = true;
		// Every handled item returns true; unknown ids fall through to the platform handler, whose
		// result is returned.
		switch (item.getItemId()) {
		case ABOUT_ID: {
			Intent in = new Intent();
			in.setClass(SettingsActivity.this, AboutActivity.class);
			startActivityForResult(in, ABOUT_REQUEST_CODE);
			break;
		}
		case EXIT_ID: {
			closeUI();
			break;
		}
		case OPTIONS_ID: {
			Intent in = new Intent();
			// manageicons tells OptionsActivity whether the last server list held any entry with
			// manage status, as tracked by loadRemoteSettings.
			in.putExtra("manageicons", manageSupport);
			in.setClass(SettingsActivity.this, OptionsActivity.class);
			startActivityForResult(in, OPTIONS_REQUEST_CODE);
			break;
		}
		// Sync-all from the menu passes a pro check first; processSync(null) then asks SyncService
		// to sync every alias.
		case SYNCALL_ID: {
			// Pro check
			if (!Conf.isPro()) {
				Conf conf = new Conf(null);
				conf.displayFeatureNotAvailable(this);
			} else {
				processSync(null);
			}
			break;
		}
		case ADDNEW_ID: {
			Intent in2 = new Intent();
			in2.setClass(SettingsActivity.this, RemoteSettingsActivity.class);
			startActivityForResult(in2, ADDNEW_REQUEST_CODE);
			break;
		}
		case HELP_ID: {
			// Send email
			try {
				// The support mail body is a resource template filled with the app version and
				// Build.FINGERPRINT, which is empty when null. Any failure to build or send it is
				// logged and shown as a toast naming the support address.
				String subj = getString(R.string.options_support_email_subject);
				String message = getString(R.string.options_support_email_content);
				String deviceDesc = Build.FINGERPRINT;
				if (deviceDesc == null) {
					deviceDesc = "";
				}
				message = MessageFormat.format(message, "4.7.1",
						deviceDesc);
				Conf.sendEmail(SettingsActivity.this,
						"support@files.example", subj, message);
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				String errorMessage = getString(R.string.options_support_error_label);
				errorMessage = MessageFormat.format(errorMessage,
						"support@files.example");
				Toast.makeText(SettingsActivity.this, errorMessage,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case STATUS_ID: {
			// Toggles the app-wide online flag. If it is offline and the device has no data
			// connection, only a toast appears. If it is offline and a connection exists, the flag
			// becomes online, settings reload, and a worker thread syncs the registration and
			// flushes cached track events. If it is online, the flag becomes offline. In every
			// case the grid and the menu then refresh to show the new state.
			if (!Conf.isOverallDataConnectionAvailable(s3Conf)) {
				if (!Conf.isDataConnectionAvailable(this)) {
					Toast.makeText(
							SettingsActivity.this,
							getString(R.string.sync_process_overall_online_error_disconnected),
							Toast.LENGTH_SHORT).show();
				} else {
					Conf.setOverallDataConnectionAvailable(s3Conf,
							SettingsActivity.this, "online");
					loadSettings();
					Toast.makeText(
							SettingsActivity.this,
							getString(R.string.sync_process_overall_online),
							Toast.LENGTH_SHORT).show();
					// Synchronize with server
					Thread thread = new Thread() {
						public void run() {
							// Synchronize registration with server
							Conf.synchronizeRegistrationWithServer(SettingsActivity.this);
							// Flush track events
							TrackEventDispatcher.flushTrackEventsFromCache(s3Conf, SettingsActivity.this);
						}
					};
					thread.start();
				}
			} else {
				Conf.setOverallDataConnectionAvailable(s3Conf,
						SettingsActivity.this, "offline");
				Toast.makeText(SettingsActivity.this,
						getString(R.string.sync_process_overall_offline),
						Toast.LENGTH_SHORT).show();
			}
			// Update gvAdapter
			if (gvAdapter != null) {
				gvAdapter.setS3Conf(s3Conf);
				gvAdapter.notifyDataSetChanged();
			}
			// Force options menu
			invalidateOptionsMenu();
			break;
		}
		case MESSAGES_ID: {
			// Open messages
			Intent in = new Intent();
			in.setClass(this, MessagesActivity.class);
			startActivityForResult(in, MESSAGES_REQUEST_CODE);
			break;
		}
		// The up button closes this screen.
		case android.R.id.home: {
			// Close UI and return to app
			closeUI();
			break;
		}
		default: {
			// Do nothing right now
			returnValue = super.onOptionsItemSelected(item);
		}
		}
		return returnValue;
	}

	/**
	 * Process connect
	 * 
	 * @param conf
	 * @param clazz
	 */
	private void processConnect(final AndroidS3Conf conf,
			@SuppressWarnings("rawtypes") final Class clazz) {
		// Delegates with no file to open and without closing this screen after launch.
		processConnect(conf, clazz, null, false);
	}

	/**
	 * Process connect
	 * 
	 * @param conf
	 * @param clazz
	 * @param optionalTFile
	 * @param closeOnLaunch
	 */
	private void processConnect(final AndroidS3Conf conf,
			@SuppressWarnings("rawtypes") final Class clazz,
			final TFile optionalTFile, final boolean closeOnLaunch) {
		// Check if we can display the file manager, check for authentication
		if (Conf.isAppOnline(s3Conf, this)) {
			// Online, the chooser opens only after authentication on a worker thread behind a
			// dialog that cannot be cancelled. Auth code 1 updates the quota and may switch the
			// key level before connecting. Codes 3, 4 and 6 either remove the configuration with
			// an explanation or show a sign-in failure toast, and in both cases stop. Any other
			// code shows an unreachable-server toast and connects anyway. Offline, an "authplugin"
			// track event is recorded and the chooser opens directly.
			LogHelper
					.d(TAG, "Check permissions for " + conf.getCurrentAlias());
			final Handler handler = new Handler();
			final ProgressDialog waitDialog = new ProgressDialog(
					SettingsActivity.this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.remotesettings_title_loading_asset_label));
			waitDialog.setCancelable(false);
			waitDialog.show();
			Thread t = new Thread() {
				public void run() {
					// Build parameters map
					HashMap<String, String> extraData = new HashMap<String, String>();
					// authurl is the CUSTOM membership URL and uid is the configuration's extid;
					// processAuthentication takes both. toString is called on the membership URL,
					// so it must be non-null.
					extraData.put("authurl", conf
							.getMembershipUrl("CUSTOM").toString());
					// Extra
					extraData.put("uid", conf.getExtid());
					AuthStatus as = conf.processAuthentication(extraData, true);
					if (as.getAuthCode() == 1) {
						// Check quota
						if (as.getAuthQuota() > 0) {
							conf.setUploadQuota("" + as.getAuthQuota());
							conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
						}
						// Check security upgrade
						if (!"o1.p2"
								.equalsIgnoreCase(conf.getExtid())) {
							// Unless the extid is the fixed value tested above, the stored keys
							// follow what the server grants. Manage status "true" with only
							// read-only credentials offered: the read-only pair is decrypted and
							// stored, and the status becomes "false". Status "false" with both
							// pairs offered: the read-write pair is stored and the status becomes
							// "true". Any other combination leaves the keys as they are.
							if ("true".equalsIgnoreCase(conf
									.getSecurityManageStatus())
									&& !as.hasRWCredential()
									&& as.hasROCredential()) {
								// Automatic changes: down for RW keys
								conf.setKeyId(conf.decrypt(as.getAuthROKeyId()));
								conf.setKey(conf.decrypt(as.getAuthROAccessKey()));
								// Adjust security status
								conf.setSecurityManageStatus("false");
								conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
							} else if ("false".equalsIgnoreCase(conf
									.getSecurityManageStatus())
									&& as.hasRWCredential()
									&& as.hasROCredential()) {
								// Check if change level
								conf.setKeyId(conf.decrypt(as.getAuthRWKeyId()));
								conf.setKey(conf.decrypt(as.getAuthRWAccessKey()));
								// Adjust security status
								conf.setSecurityManageStatus("true");
								conf.save(getSharedPreferences("landanix",
										MODE_PRIVATE));
							}
						}
						// Flush events
						TrackEventDispatcher.flushTrackEventsFromCache(s3Conf, SettingsActivity.this);
						// The connect step is posted to the UI thread because it starts an
						// activity and shows a toast.
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								_processConnect(conf, clazz, optionalTFile,
										closeOnLaunch);
							}
						});
					} else if (as.getAuthCode() == 3
							|| as.getAuthCode() == 4
							|| as.getAuthCode() == 6) {
						// Auth action 1, with an extid that is neither of the two fixed values,
						// removes the configuration on this worker thread before the dialog is
						// posted. Code 6 swaps in the plugin-removed wording, and the auth status
						// dump is appended to either message. The dialog's button reloads settings
						// so the removed entry leaves the grid.
						if (as.getAuthAction() == 1
								&& !"o11.p0"
										.equalsIgnoreCase(s3Conf.getExtid())
										&& !"o1.p2"
												.equalsIgnoreCase(s3Conf
														.getExtid())) {
							// Clean cache if any
							removeSettings(conf.getCurrentAlias(), null, false);
							// Prompt UI
							handler.post(new Runnable() {
								public void run() {
									waitDialog.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SettingsActivity.this);
									builder.setTitle(R.string.login_account_removed_title);
									String cMessage = MessageFormat
											.format(getString(R.string.login_account_removed_warning),
													conf.getCurrentAlias());
									if (as.getAuthCode() == 6) {
										cMessage = MessageFormat
												.format(getString(R.string.login_plugin_removed_warning),
														conf.getCurrentAlias(),
														conf.getCurrentAlias());								
									}
									cMessage = cMessage + " (" + as.asDump() + ")"; 
									builder.setMessage(cMessage);
									builder.setPositiveButton(
											R.string.changelogs_exit_label,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Load, clean UI if any
													loadSettings();
												}
											});
									// Display
									builder.show();
								}
							});
							return;
						} else {
							handler.post(new Runnable() {
								public void run() {
									waitDialog.dismiss();
									Toast.makeText(
											SettingsActivity.this,
											MessageFormat
													.format(getString(R.string.options_signin_overall_failure_short),
															""),
											Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
					} else {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(
										SettingsActivity.this,
										getString(R.string.login_auth_server_reach_error),
										Toast.LENGTH_SHORT).show();
								// Connect
								_processConnect(conf, clazz, optionalTFile,
										closeOnLaunch);
							}
						});
					}
				}
			};
			t.start();
		} else {
			// Track event
			S3RemoteTFile s3TFile = new S3RemoteTFile(null, null, -1, -1, TFile.FILE);
			s3TFile.setExt(conf.getCurrentAlias());
			TrackEventDispatcher.fireTrackEvent(
					TrackEventDispatcher.buildTrackEvent(s3TFile, "authplugin", "", this), conf, this);
			// Connect
			_processConnect(conf, clazz, optionalTFile, closeOnLaunch);
		}
	}

	/**
	 * Process connect
	 * 
	 * @param conf
	 * @param clazz
	 */
	@SuppressWarnings("rawtypes")
	private void _processConnect(AndroidS3Conf conf, Class clazz) {
		// Same as the four-argument form, with no file to open and no close after launch.
		_processConnect(conf, clazz, null, false);
	}

	/**
	 * Process connect
	 * 
	 * @param conf
	 * @param clazz
	 * @param optionalTFile
	 * @param closeOnLaunch
	 */
	@SuppressWarnings("rawtypes")
	private void _processConnect(AndroidS3Conf conf, Class clazz,
			TFile optionalTFile, boolean closeOnLaunch) {
		// Reset file chooser helper
		FileChooserHelper.getInstance().reset();
		// The shared FileChooserHelper singleton was reset just above and is now seeded with the
		// start folders the chosen screen reads. In unified mode that is the sync remote directory
		// plus any file to open; otherwise the local and remote directories. A null or empty path
		// leaves that folder as reset. The toast shows s3Conf's alias, which is conf's alias
		// whenever callers pass s3Conf.
		if (Conf.ISUNIFIEDMODE) {
			// Synchronize remote directory path for unified mode
			String remoteDesc = conf.getSyncRemoteDirectory();
			if (remoteDesc != null && remoteDesc.length() > 0) {
				FileChooserHelper.getInstance().setCurrentFolder(
						FileChooserHelper.FILESYSTEMIMPL_UNIFIED, this, remoteDesc);
			}
			// Check for optional tfile
			if (optionalTFile != null) {
				FileChooserHelper.getInstance().setOptionalTFile(
						FileChooserHelper.FILESYSTEMIMPL_UNIFIED, optionalTFile);
			}
		} else {
			// Synchronize local directory path
			String localDesc = conf.getLocalDirectory();
			if (localDesc != null && localDesc.length() > 0) {
				FileChooserHelper.getInstance().setCurrentFolder(
						FileChooserHelper.FILESYSTEMIMPL_LOCAL, this, localDesc);
			}
			// Synchronize remote directory path
			String remoteDesc = conf.getRemoteDirectory();
			if (remoteDesc != null && remoteDesc.length() > 0) {
				FileChooserHelper.getInstance().setCurrentFolder(
						FileChooserHelper.FILESYSTEMIMPL_REMOTE, this, remoteDesc);
			}
		}
		// Develop intent
		Intent in = new Intent();
		in.setClass(this, clazz);
		// Start UI
		startActivity(in);
		// To prompt current alias
		Toast.makeText(this, s3Conf.getCurrentAlias(), Toast.LENGTH_SHORT)
				.show();
		// Close UI if required
		if (closeOnLaunch) {
			// Finishing right after startActivity leaves the chooser on top and removes this
			// screen from the back stack.
			closeUI();
		}
	}

	/**
	 * Process Sync
	 */
	private void processSync() {
		// Without the pro feature only a message appears. Otherwise both sync directories must be
		// non-empty and both locations must report the folder type; if not,
		// displaySyncConfiguration shows a toast and nothing is bound. When the checks pass, the
		// current alias is synced.
		if (!Conf.isPro()) {
			Conf conf = new Conf(null);
			conf.displayFeatureNotAvailable(this);
		} else {
			// Reset file helper
			FileChooserHelper.getInstance().reset();
			// Get sync data
			String localPath = s3Conf.getSyncLocalDirectory();
			String remotePath = s3Conf.getSyncRemoteDirectory();
			// Test access (type 1 is a directory)
			TFile testLocation = LocalTFileSystem.convertAbsolutePathToTFile(localPath, this, null, null);
			TFile testRemoteLocation = new S3RemoteTFile(remotePath, remotePath, -1, -1, TFile.FOLDER);
			if (localPath == null || localPath.length() <= 0 || remotePath == null || remotePath.length() <= 0 
					|| testLocation.getType() != TFile.FOLDER ||
					testRemoteLocation.getType() != TFile.FOLDER) {
				displaySyncConfiguration();
			} else {
				processSync(s3Conf.getCurrentAlias());
			}
		}
	}

	/**
	 * Display sync configuration
	 */
	private void displaySyncConfiguration() {
		// Display toast
		Toast toast = Toast.makeText(SettingsActivity.this,
				getString(R.string.sync_process_directoriesmissing_error),
				Toast.LENGTH_LONG);
		// Only shows a long toast saying the sync directories are missing.
		toast.show();
	}

	/**
	 * Prompt for sync now or later
	 *
	 * @param alias
	 */
	private void promptForSyncOffline(final String alias) {		
		// Asked after an edit switched the alias to offline mode. "Now" starts processSync for the
		// alias and "later" does nothing. A null or empty alias shows no dialog.
		if (alias != null && alias.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setMessage(getString(R.string.sync_process_prompt_nowlater_msg));
			builder.setNegativeButton(R.string.sync_process_prompt_now_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Sync file
					processSync(alias);
				}
			});
			builder.setPositiveButton(R.string.sync_process_prompt_later_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing
				}
			});
			builder.show();
		}
	}

	/**
	 * Prompt for settings
	 * 
	 * @param remoteSetting
	 */
	private void promptForSync(final RemoteSetting remoteSetting) {
		// Check for valid remote setting
		if (remoteSetting == null) {
			return;
		}
		// Check for valid alias
		final String alias = remoteSetting.getName();
		if (alias == null || alias.length() <= 0) {
			return;
		}
		// Shown after a setting is added; a null setting or an empty name returns without a
		// dialog. The first dialog picks offline or online sync connect mode. Each choice leads to
		// a second dialog whose Back button reopens this prompt for the same setting and whose
		// Proceed button applies the mode. A default security level with the CUSTOM category
		// switches to the granted wording.
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		builder.setTitle(R.string.sync_process_prompt_title);
		String message = getString(R.string.sync_process_prompt_message);
		message = MessageFormat.format(message, alias);
		// Check for default apps
		if (remoteSetting.getSecurityLevel() == RemoteSetting.SECURITYLEVEL_DEFAULT) {
			// Get categories
			String categories = remoteSetting.getCategories();
			if (categories != null && categories.equalsIgnoreCase("CUSTOM")) {
				message = getString(R.string.sync_process_prompt_message_granted);
				message = MessageFormat.format(message, alias);
			}
		}
		// Set message
		builder.setMessage(message);
		// sync offline
		builder.setPositiveButton(R.string.sync_process_prompt_syncoffline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingsActivity.this);
				builder2.setTitle(R.string.sync_process_prompt_downloadall_title);
				String message2 = getString(R.string.sync_process_prompt_downloadall_msg);
				message2 = MessageFormat.format(message2, alias);
				// Develop custom message
				View customBuilderView = LayoutInflater.from(SettingsActivity.this)
						.inflate(R.layout.sync_mode_dialog, null);
				TextView message2TextView = (TextView) customBuilderView.findViewById(R.id.title_text_id);
				TextView message3TextView = (TextView) customBuilderView.findViewById(R.id.accessory_text_id);
				ImageView imageView = (ImageView) customBuilderView.findViewById(R.id.image_id);
				// Set texts
				message2TextView.setText(message2);
				message3TextView.setText(getString(R.string.sync_process_prompt_accessory_msg));
				// Image
				imageView.setImageResource(R.drawable.sync_32);
				builder2.setView(customBuilderView);
				// Back
				builder2.setPositiveButton(R.string.sync_process_prompt_back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Prompt
						promptForSync(remoteSetting);
					}
				});
				// Proceed
				builder2.setNegativeButton(R.string.sync_process_prompt_proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirm
						AlertDialog.Builder builder3 = new AlertDialog.Builder(
								SettingsActivity.this);
						builder3.setMessage(getString(R.string.sync_process_prompt_nowlater_msg));
						builder3.setNegativeButton(R.string.sync_process_prompt_now_button, new DialogInterface.OnClickListener() {
							// Both buttons load the alias into s3Conf, store sync connect mode
							// "offline", and mark the passed setting and the grid entry as not
							// online; "now" also starts processSync for the alias. The two
							// settings are updated only when gvAdapter holds an item with this
							// alias.
							public void onClick(DialogInterface dialog, int whichButton) {
								// Reset behaviour to offline
								s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE), alias);
								s3Conf.setSyncConnectMode("offline");
								s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
								// Reload metadata
								RemoteSetting rs = gvAdapter.getItemByAlias(alias);
								if (rs != null) {
									remoteSetting.setOnline(false);
									rs.setOnline(false);
									gvAdapter.notifyDataSetChanged();
								}
								// Sync file
								processSync(alias);
							}
						});
						builder3.setPositiveButton(R.string.sync_process_prompt_later_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Reset behaviour to offline
								s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE), alias);
								s3Conf.setSyncConnectMode("offline");
								s3Conf.save(getSharedPreferences("landanix",MODE_PRIVATE));
								// Reload metadata
								RemoteSetting rs = gvAdapter.getItemByAlias(alias);
								if (rs != null) {
									remoteSetting.setOnline(false);
									rs.setOnline(false);
									gvAdapter.notifyDataSetChanged();
								}
							}
						});
						// Show
						builder3.show();						
					}
				});
				builder2.show();
			}
		});
		// sync online
		builder.setNegativeButton(R.string.sync_process_prompt_synconline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingsActivity.this);
				builder2.setTitle(R.string.sync_process_prompt_partial_title);
				String message2 = getString(R.string.sync_process_prompt_partial_msg);
				message2 = MessageFormat.format(message2, alias);
				// Develop custom message
				View customBuilderView = LayoutInflater.from(SettingsActivity.this)
						.inflate(R.layout.sync_mode_dialog, null);
				TextView message2TextView = (TextView) customBuilderView.findViewById(R.id.title_text_id);
				TextView message3TextView = (TextView) customBuilderView.findViewById(R.id.accessory_text_id);
				ImageView imageView = (ImageView) customBuilderView.findViewById(R.id.image_id);
				// Set texts
				message2TextView.setText(message2);
				message3TextView.setText(getString(R.string.sync_process_prompt_accessory_msg));
				// Image
				imageView.setImageResource(R.drawable.cloud_32);
				builder2.setView(customBuilderView);
				// Back
				builder2.setPositiveButton(R.string.sync_process_prompt_back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Prompt
						promptForSync(remoteSetting);
					}
				});
				// Proceed
				builder2.setNegativeButton(R.string.sync_process_prompt_proceed, new DialogInterface.OnClickListener() {
					// Stores "online" for the alias. Only when the grid holds an item with this
					// alias are it and the passed setting marked online and the unified or local
					// chooser opened; if nothing matches, the mode is saved and nothing opens.
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reset behaviour to online
						s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE), alias);
						s3Conf.setSyncConnectMode("online");
						s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
						// Reload metadata
						RemoteSetting rs = gvAdapter.getItemByAlias(alias);
						if (rs != null) {
							remoteSetting.setOnline(true);
							rs.setOnline(true);
							gvAdapter.notifyDataSetChanged();
							// Unified mode
							if (Conf.ISUNIFIEDMODE) {
								// Browse
								processConnect(s3Conf,
										UnifiedFileChooserActivity.class);
							} else {
								// Process
								processConnect(s3Conf,
										LocalFileChooserActivity.class);
							}
						}
					}
				});
				builder2.show();
			}
		});
		// Show
		builder.show();
	}

	/**
	 * Process Sync
	 * 
	 * @param alias if null process all
	 */
	private void processSync(String alias) {
		// Flush events
		TrackEventDispatcher.flushTrackEventsFromCache(s3Conf, SettingsActivity.this);
		// Check power status
		if ("powerconnected"
				.equals(s3Conf.getSyncPowerOverall())
				&& !Conf.isPowerConnected(this)) {
			// Cached track events are flushed first. When sync is limited to power connected and
			// the device is not charging, a dialog asks whether to force it: yes passes syncforced
			// "true" to processSyncNow, and no drops the request. Otherwise the sync starts with
			// no extra parameters. A null alias means every alias.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			builder.setTitle(R.string.settings_sync_button);
			builder.setMessage(getString(R.string.sync_settings_charging_error_force));
			// OK
			builder.setPositiveButton(R.string.browser_menu_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							HashMap<String, String> props = new HashMap<String, String>();
							props.put("syncforced", "true");
							processSyncNow(alias, props);
						}
					});
			// Cancel
			builder.setNegativeButton(R.string.browser_menu_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Do nothing
						}
					});
			// Display
			builder.show();
		} else {
			processSyncNow(alias, null);
		}
	}

	/**
	 * Process Sync
	 * 
	 * @param alias
	 * @param params
	 */
	private void processSyncNow(String alias, HashMap<String, String> params) {
		// Develop intent
		Intent in = new Intent();
		in.setClass(this, SyncService.class);
		// Specific alias
		if (alias != null) {
			in.putExtra("s3_url", "alias://" + alias);
		} else {
			in.putExtra("syncall", "true");
		}
		// Check additional params
		if (params != null) {
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = params.get(key);
				if (key != null && value != null) {
					in.putExtra(key, value);
				}
			}
		}
		final Handler handler = new Handler();
		// Check if not currently running
		if (FileChooserHelper.getInstance().isServiceRunning()) {
			// Show alert
			Toast.makeText(this, getString(R.string.sync_service_running),
					Toast.LENGTH_LONG).show();
		} else {
			if (alias != null) {
				Toast.makeText(this, alias, Toast.LENGTH_SHORT).show();
			}
			syncServiceConnection = new SyncServiceConnection(handler, in);
			bindService(in, syncServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Close UI
	 * 
	 */
	public void closeUI() {
		// The single exit used by the menu, the home button, close-after-action requests,
		// resetCache and launches that close on open.
		this.finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent intent) {
		// Each request code maps to one follow-up, mostly a loadSettings refresh. Add and copy
		// refresh whatever the result, while options and import act only on RESULT_OK. Codes with
		// no branch, such as the about screen's, are ignored.
		LogHelper.d(TAG, "onActivityResult");
		if (requestCode == S3_SETTINGS_REQUEST_ADD_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				LogHelper.i(TAG, "S3 settings add completed");
			} else {
				LogHelper.i(TAG, "Back from S3 add settings");
			}
			// Refresh UI
			loadSettings();
		} else if (requestCode == S3_SETTINGS_REQUEST_EDIT_CODE) {
			// Refresh UI
			loadSettings();
			// Settings reload before the result is read. When the edit reports a changed sync
			// connect mode for a non-empty alias, "offline" asks whether to sync now and "online"
			// asks whether to delete the local offline content.
			if (resultCode == Activity.RESULT_OK) {
				LogHelper.i(TAG, "S3 settings edit completed");
				if (intent != null) {
					final String r = intent
							.getStringExtra("s3.syncconnectmode.updated");
					final String a = intent
							.getStringExtra("s3.alias");
					if (a != null && a.length() > 0 && r != null
							&& r.length() > 0) {
						if ("offline".equals(r)) {
							promptForSyncOffline(a);
						} else if ("online".equals(r)) {
							// Offline remove
							final Handler handler = new Handler();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SettingsActivity.this);
							builder.setMessage(getString(R.string.sync_process_prompt_delete_msg));
							// Remove
							builder.setNegativeButton(
									R.string.sync_process_prompt_delete_remove,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Start progress dialog
											final ProgressDialog waitDialog = new ProgressDialog(
													SettingsActivity.this);
											waitDialog
													.setProgressStyle(ProgressDialog.STYLE_SPINNER);
											waitDialog
													.setMessage(getString(R.string.settings_remove_progress));
											waitDialog.setCancelable(false);
											waitDialog.show();
											// Start thread
											Thread thread = new Thread() {
												public void run() {
													// Deletion loads the alias into the shared s3Conf on
													// a worker thread and calls removeContent. Errors
													// are logged, and the dialog is always dismissed
													// through the Handler afterwards.
													try {
														// Load s3 configuration
														s3Conf.load(
																getSharedPreferences(
																		"landanix",
																		MODE_PRIVATE),
																a);
														// Remove
														s3Conf.removeContent(SettingsActivity.this);
													} catch (Exception e) {
														LogHelper
																.e(TAG,
																		e.getMessage(),
																		e);
													}
													handler
															.post(new Runnable() {
																public void run() {
																	// Close
																	// progress
																	// dialog
																	waitDialog
																			.dismiss();
																}
															});
												}
											};
											thread.start();
										}
									});
							// Keep
							builder.setPositiveButton(
									R.string.sync_process_prompt_delete_keep,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									});
							// Display
							builder.show();
						}
					}
				}
			} else {
				LogHelper.i(TAG, "Back from S3 edit settings");
			}
		} else if (requestCode == S3_SETTINGS_REQUEST_COPY_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				LogHelper.i(TAG, "S3 settings copy completed");
			} else {
				LogHelper.i(TAG, "Back from S3 copy settings");
			}
			// Refresh UI
			loadSettings();
		} else if (requestCode == OPTIONS_REQUEST_CODE) {
			// open_register "true" sends the user to the welcome screen, which finishes this one;
			// any other OK result rebuilds the whole screen through loadUI.
			if (resultCode == Activity.RESULT_OK) {
				LogHelper.i(TAG, "Options completed");
				// Open registration if/when required
				if (intent != null
						&& intent.getStringExtra("open_register") != null
						&& intent.getStringExtra("open_register")
								.equalsIgnoreCase("true")) {
					displayWelcome(true);
				} else {
					loadUI();
				}
			} else {
				LogHelper.i(TAG, "Back options settings");
			}
		} else if (requestCode == MESSAGES_REQUEST_CODE) {
			// Update icon
			LogHelper.i(TAG, "Back from messages");
			// Returning from messages refreshes the unread indicator on the menu icon.
			loadNewMessages();
		} else if (requestCode == ADDNEW_REQUEST_CODE) {
			// Refresh UI
			LogHelper.i(TAG, "Add new completed");
			// Open registration if/when required
			if (intent != null
					&& intent.getStringExtra("open_register") != null
					&& intent.getStringExtra("open_register").equalsIgnoreCase(
							"true")) {
				displayWelcome(true);
			} else {
				loadSettings();
			}
			// Check for new data
			if (intent != null) {
				// add_succeeded holds the new alias. The setting is rebuilt from the intent extras
				// when add_remotesetting marks them serialized. The topic subscription runs on a
				// worker thread with a separate configuration and is skipped, with an error log,
				// when the new alias has no extid. promptForSync then asks which sync mode to use.
				final String addSucceeded = intent
						.getStringExtra("add_succeeded");
				if (addSucceeded != null && addSucceeded.length() > 0) {
					// Remote Setting event
					RemoteSetting rsSetting = new RemoteSetting();
					rsSetting.setName(addSucceeded);
					// Deserialize
					String serialized = intent.getStringExtra("add_remotesetting");
					if (serialized != null	&& serialized.equals("add_remotesetting_serialized")) {
						rsSetting.deserializeFromIntent(intent);
					}
					// Subscribe to topics
					Thread subscribeThread = new Thread() {
						public void run() {
							// Load s3 configuration
							AndroidS3Conf tmpS3Conf = new AndroidS3Conf();
							tmpS3Conf.load(getSharedPreferences(
									"landanix",
									MODE_PRIVATE), addSucceeded);
							if (tmpS3Conf.getExtid() != null && tmpS3Conf.getExtid().length() > 0) {
								Conf.subscribeTopic(tmpS3Conf.getExtid(), true, SettingsActivity.this);
							} else {
								LogHelper.e(TAG, "Cannot subscribe, no ExtID for " + addSucceeded);
							}
						}
					};
					subscribeThread.start();
					// Prompt
					promptForSync(rsSetting);
				}
			}
		} else if (requestCode == IMPORT_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Check for file
				if (intent != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						LogHelper.i(TAG, "Import from file: " + uri);
						// Import
						String uriPath = uri.toString();
						if (uriPath.toLowerCase().startsWith("file://")) {
							importSettings(new File(URI.create(uriPath)));
						}
					}
					Serializable extra = intent.getSerializableExtra("landanix");
					if (extra != null) {
						LogHelper.i(TAG, "Import from dump");
						importSettings(extra);
					}
				}
				// Refresh UI
				loadSettings();
			} else {
				LogHelper.i(TAG, "Back import settings");
			}
		}
	}

	/**
	 * Import settings
	 * 
	 * @param importOp
	 */
	protected void importSettings(Object importOp) {
		// Does nothing when the argument or s3Conf is null. A File that exists goes to
		// importAsFile, and the count it returns is shown with the file name; a missing file is
		// skipped with no message. A String is read as hex, deciphered with PBE, parsed as
		// properties and merged through update. Other types are ignored, and failures in either
		// path show their message in a toast instead of propagating.
		if (importOp != null && s3Conf != null) {
			if (importOp instanceof File) {
				File f = (File) importOp;
				if (f.exists()) {
					try {
						// Do import
						int cnt = s3Conf.importAsFile(getSharedPreferences(
								"landanix", MODE_PRIVATE),
								f);
						String msg = MessageFormat
								.format(getString(R.string.options_menu_import_completed_label),
										String.valueOf(cnt), f.getName());
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						LogHelper.d(TAG, e.getMessage(), e);
						String msg = MessageFormat
								.format(getString(R.string.options_menu_import_failed_label),
										e.getMessage());
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if (importOp instanceof String) {
				String data = (String) importOp;
				try {
					// Cipher instance
					PBE pbe = new PBE(null);
					byte[] encryptedContent = pbe.hexStringToBytes(data);
					int length = encryptedContent.length;
					byte[] decryptedContent = pbe.decipher(null,
							encryptedContent, 0, length);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							decryptedContent);
					// Load properties
					Properties newProp = new Properties();
					newProp.load(bais);
					bais.close();
					// Update
					s3Conf.update(
							getSharedPreferences(
									"landanix",
									MODE_PRIVATE), newProp);
					String msg = getString(R.string.settings_import_completed_label);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					LogHelper.d(TAG, e.getMessage(), e);
					String msg = MessageFormat.format(
							getString(R.string.settings_import_failed_label),
							e.getMessage());
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Load settings
	 * 
	 * @return true if no error loading settings
	 */
	protected boolean loadSettings() {
		// Force new AndroidS3Conf
		s3Conf = new AndroidS3Conf();
		// A fresh AndroidS3Conf is built on every call and handed to the grid adapter further
		// down. The AlarmSetter broadcast carries syncenabled "true" when any alias has scheduled
		// sync, and "false" otherwise. The method returns false when it launches the welcome
		// screen (first run or no overall login), since the activity is then finishing and the
		// rest is skipped; otherwise it returns true.
		SharedPreferences sharedPrefs = getSharedPreferences(
				"landanix", MODE_PRIVATE);
		// Check if sync scheduling is enabled
		List<String> aliases = s3Conf.getScheduledAliases(sharedPrefs, this,
				false);
		Intent in = new Intent();
		in.setClass(this, AlarmSetter.class);
		LogHelper.d(TAG, "Scheduled aliases: " + aliases);
		if (aliases != null && aliases.size() > 0) {
			in.putExtra("syncenabled", "true");
		} else {
			in.putExtra("syncenabled", "false");
		}
		sendBroadcast(in);
		// Load
		s3Conf.load(sharedPrefs);
		// Check version and update
		String androidVersion = s3Conf.getPackageVersion(this);
		// A migration runs when the package version differs from the stored unlock version. Moving
		// from 1.x to 2.x wipes every setting. Moving to 2.3 from 2.0 to 2.2 turns hidden files
		// off. Moving to 2.7 from 2.0 to 2.6 sets resetCache, which loadUI acts on; for example,
		// stored 2.5.1 with package 2.7.0 sets it. Moving to 3.9 from 3.3 to 3.8 subscribes every
		// topic again on a worker thread. The new version is then saved, and an empty stored
		// version counts as a first run.
		if (androidVersion != null
				&& !androidVersion.equals(s3Conf.getUnlockVersion())) {
			LogHelper.i(TAG, "Updating from " + s3Conf.getUnlockVersion()
					+ " to " + androidVersion);
			// Check for initial setup
			boolean firstRun = false;
			if (s3Conf.getUnlockVersion().length() == 0) {
				firstRun = true;
			}
			// Remove old settings for major version. Update version anyway
			if (s3Conf.getUnlockVersion() != null
					&& androidVersion.startsWith("2.")
					&& s3Conf.getUnlockVersion().startsWith("1.")) {
				// Delete all settings and recreate default one
				LogHelper.i(TAG, "Major update, resetting now");
				s3Conf.removeAll(sharedPrefs);
				// Reinitialize
				s3Conf.load(sharedPrefs);
			} else {
				// Minor updates
				if (s3Conf.getUnlockVersion() != null
						&& androidVersion.startsWith("2.3")) {
					if (s3Conf.getUnlockVersion().startsWith("2.0")
							|| s3Conf.getUnlockVersion().startsWith("2.1")
							|| s3Conf.getUnlockVersion().startsWith("2.2")) {
						LogHelper
								.i(TAG, "Forcing hidden files option to disabled");
						s3Conf.setHiddenFile("false");
					}
				}
				if (s3Conf.getUnlockVersion() != null
						&& androidVersion.startsWith("2.7")) {
					if (s3Conf.getUnlockVersion().startsWith("2.0")
							|| s3Conf.getUnlockVersion().startsWith("2.1")
							|| s3Conf.getUnlockVersion().startsWith("2.2")
							|| s3Conf.getUnlockVersion().startsWith("2.3")
							|| s3Conf.getUnlockVersion().startsWith("2.4")
							|| s3Conf.getUnlockVersion().startsWith("2.5")
							|| s3Conf.getUnlockVersion().startsWith("2.6")) {
						LogHelper.i(TAG, "Reset cache");
						resetCache = true;
					}
				}
				if (s3Conf.getUnlockVersion() != null
						&& androidVersion.startsWith("3.9")) {
					if (s3Conf.getUnlockVersion().startsWith("3.8")
							|| s3Conf.getUnlockVersion().startsWith("3.7")
							|| s3Conf.getUnlockVersion().startsWith("3.6")
							|| s3Conf.getUnlockVersion().startsWith("3.5")
							|| s3Conf.getUnlockVersion().startsWith("3.4")
							|| s3Conf.getUnlockVersion().startsWith("3.3")) {
						LogHelper
								.i(TAG,
										"Forcing topics subscription for installed Plugins");
						Thread thread = new Thread() {
							public void run() {
								// Subscribe to all topics
								Conf.subscribeTopic(null, true,
										SettingsActivity.this);
								Conf.subscribeAllTopics(true,
										SettingsActivity.this);
							}
						};
						thread.start();
					}
				}
			}
			// Save now
			s3Conf.setUnlockVersion(androidVersion);
			saveSettings();
			// Prompt welcome if first run
			if (firstRun) {
				// Display welcome
				displayWelcome(false);
				// Stop
				return false;
			}
		}
		// Check for welcome
		if (s3Conf.getAuthLoginOverall() == null
				|| s3Conf.getAuthLoginOverall().trim().length() == 0) {
			// Without an overall login the user is sent to the welcome screen and this activity
			// finishes.
			displayWelcome(false);
			return false;
		}
		// Check UUID
		String uuid = s3Conf.getUuid();
		// A missing UUID is generated once with Conf.getUUID and saved, so later loads keep the
		// same value.
		if (uuid == null || uuid.length() == 0) {
			s3Conf.setUuid(Conf.getUUID(this));
			// Save
			saveSettings();
		}
		LogHelper.d(TAG, "UUID: " + s3Conf.getUuid());
		// Clean
		if (adapter != null) {
			// Both adapters are emptied before they are refilled, so entries for removed aliases
			// do not linger.
			adapter.clear();
		}
		// Clean UI
		if (gvAdapter != null) {
			gvAdapter.setItems(null);
		}
		// Reset Adapter
		aliases = s3Conf.getAliases();
		// Aliases sort ignoring case, so the spinner lists "alpha", "Beta", "gamma" in that order.
		Collections.sort(aliases, new Comparator<String>() {
			public int compare(String object1, String object2) {
				return object1.compareToIgnoreCase(object2);
			}
		});
		if (gvAdapter != null) {
			gvAdapter.setS3Conf(s3Conf);
			// The grid starts empty and is filled asynchronously by loadRemoteSettings, with a
			// 5000 ms hard timeout on the server request.
			gvAdapter.setItems(new ArrayList<RemoteSetting>());
			gvAdapter.notifyDataSetChanged();
			// Load Remote settings filter
			RemoteSettingFilter filter = new RemoteSettingFilter();
			filter.setMainFilter(RemoteSettingFilter.MAIN_ALL);
			// Load Remote settings
			loadRemoteSettings(sharedPrefs, filter, 5000L);
			// Refresh Messages
			loadNewMessages();
			// Check for guest
			if (s3Conf.getAuthLoginOverall().equalsIgnoreCase("guest@files.example")) {
				// For the guest login a hint appears whose register label is clickable. The span
				// covers the first occurrence of the label in the formatted message and opens the
				// welcome screen with open_register "true" before finishing this one. The message
				// template must contain the label for the span range to be valid.
				final TextView guestRegisterView = (TextView) findViewById(R.id.settings_server_guest_id);
				guestRegisterView.setVisibility(View.VISIBLE);
				final String registerLabel = getString(R.string.options_signin_welcome_guest_register);
				String registerMessage = getString(R.string.options_signin_guest_plain);
				registerMessage = MessageFormat.format(registerMessage,	registerLabel);
				guestRegisterView.setHighlightColor(Color.TRANSPARENT);
				SpannableString spannableString = new SpannableString(registerMessage);
				int start = registerMessage.indexOf(registerLabel);
				int end = start + registerLabel.length();
				spannableString.setSpan(new ClickableSpan() {
					public void onClick(View widget) {
						Intent in = new Intent();
						in.setClass(SettingsActivity.this, WelcomeActivity.class);
						in.putExtra("open_register", "true");
						startActivity(in);
						SettingsActivity.this.finish();
					}
				}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Set spans text
				guestRegisterView.setText(spannableString);
				guestRegisterView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		// GridView Policy
		GridView gView = (GridView) findViewById(R.id.settings_gridview_id);
		// The grid is laid out here for its current item count, which is zero because the list was
		// just reset. It is laid out again when the background load posts its items.
		applyGridViewDisplayPolicy(gView, gvAdapter.getCount(), -1, -1);
		// Reinitialize adapter(s)
		if (adapter != null) {
			for (int i = 0; i < aliases.size(); i++) {
				adapter.add(aliases.get(i));
			}
		}
		// Set current settings in spinner
		boolean enableUI = false;
		if (aliases.size() == 0) {
			enableUI = false;
		} else {
			enableUI = true;
			String currentAlias = s3Conf.getCurrentAlias();
			// Check for alias override
			String s3URL = getIntent().getStringExtra("s3_url");
			if (s3URL != null && s3URL.startsWith("alias://")) {
				currentAlias = s3URL.substring(
						"alias://".length(), s3URL.length());
				// Reload configuration
				s3Conf.load(sharedPrefs, currentAlias);
			}
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).toString().equals(currentAlias)) {
						buckets.setSelection(i);
						break;
					}
				}
			}
		}
		// Update UI
		View connectButton = findViewById(R.id.settings_connect_button_id);
		// Connect, edit, copy, remove and the spinner are enabled only when at least one alias
		// exists.
		if (connectButton != null) {
			connectButton.setEnabled(enableUI);
		}
		View editButton = findViewById(R.id.settings_edit_button_id);
		if (editButton != null) {
			editButton.setEnabled(enableUI);
		}
		View copyButton = findViewById(R.id.settings_copy_button_id);
		if (copyButton != null) {
			copyButton.setEnabled(enableUI);
		}
		View removeButton = findViewById(R.id.settings_remove_button_id);
		if (removeButton != null) {
			removeButton.setEnabled(enableUI);
		}
		if (buckets != null) {
			buckets.setEnabled(enableUI);
		}
		loadSyncSettings();
		if (aliases.size() == 0) {
			View v2 = findViewById(R.id.settings_add_button_id);
			if (v2 != null) {
				v2.requestFocus();
			}
			v2 = findViewById(R.id.settings_sync_button_id);
			if (v2 != null) {
				v2.setEnabled(false);
			}
			// With no aliases, the settings monitor is asked once per activity instance to reload
			// settings. The counter keeps later empty loads from broadcasting again.
			if (initializationAttempts == 0) {
				// Force Reload again
				Intent reloadIntent = new Intent(SettingsMonitor.ACTION_RELOADSETTINGS);
				reloadIntent.setClass(this, SettingsMonitor.class);
				sendBroadcast(reloadIntent);
				initializationAttempts++;
			}
		}
		return true;
	}

	/**
	 * Display welcome
	 * 
	 * @param openRegister
	 */
	private void displayWelcome(boolean openRegister) {
		// Opens WelcomeActivity, with open_register "true" when asked, and finishes this activity.
		// A failure to start it is only logged.
		try {
			Intent in = new Intent();
			in.setClass(SettingsActivity.this, WelcomeActivity.class);
			if (openRegister) {
				in.putExtra("open_register", "true");
			}
			startActivity(in);
			finish();
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Load installed remote settings (for metadata, i.e. icon72.png). Invoke
	 * {@code RemoteSettingsActivity.loadAssets} for dynamic icon loading
	 * 
	 * @param installedRepositories
	 * @param sp
	 * @return the installed remote settings
	 */
	private List<RemoteSetting> loadInstalledRemoteSettings(
			List<String> installedRepositories, SharedPreferences sp) {
		// Builds one RemoteSetting per alias by loading each alias into the shared s3Conf in turn,
		// so s3Conf changes during the loop; afterwards it is restored to the alias current at
		// entry, when there was one. Each entry is marked installed, marked online when its sync
		// connect mode is "online", and copies uid, location, security and category fields from
		// the loaded configuration.
		ArrayList<RemoteSetting> retList = new ArrayList<RemoteSetting>();
		// Current settings
		String currentAlias = s3Conf.getCurrentAlias();
		final String cacheDir = getCacheDir().getAbsolutePath();
		for (int i = 0; i < installedRepositories.size(); i++) {
			String alias = installedRepositories.get(i);
			// Reload settings
			s3Conf.load(sp, alias);
			RemoteSetting rsData = new RemoteSetting();
			rsData.setInstalled(true);
			if ("online".equalsIgnoreCase(s3Conf.getSyncConnectMode())) {
				rsData.setOnline(true);
			}
			rsData.setName(alias);
			rsData.setUid(s3Conf.getExtid());
			String resourceLoc = s3Conf.getResourceDirectory();
			rsData.setLocation(resourceLoc);
			rsData.setSecurityLevel(RemoteSetting.parseSecurityLevel(s3Conf.getSecurityLevel()));
			rsData.setDeliveryPolicy(RemoteSetting.parseDeliveryPolicy(s3Conf.getDeliveryPolicy()));
			rsData.setCategories(s3Conf.getSecurityCategories());
			rsData.setAuthorizationStatus(RemoteSetting.parseSecurityAuthorizationStatus(s3Conf.getSecurityAuthorizationStatus()));
			rsData.setManageStatus(RemoteSetting.parseSecurityManageStatus(s3Conf.getSecurityManageStatus()));
			rsData.setAppCategoryOnInstall(s3Conf.getAppCategoryOnInstall());
			// A BUILTIN resource location keeps the BUILTIN icon marker. Any other location points
			// icon72 at <cache>/private<location>/Android/icon72.png without checking that the
			// file exists, while icon288 is set only when that file already exists. Example:
			// location /apps/x gives <cache>/private/apps/x/Android/icon72.png. An empty location
			// sets no icon path.
			if (resourceLoc != null && resourceLoc.length() > 0) {
				// Set icon72 location for metadata
				String icon72Loc = "BUILTIN";
				rsData.setIcon72LocalLocation(icon72Loc);
				if (!resourceLoc.equalsIgnoreCase("BUILTIN")) {
					icon72Loc = rsData.getLocation() + "/Android";
					String localFilePath = cacheDir + "/private" + icon72Loc + "/" + "icon72.png";
					// Add to cache
					rsData.setIcon72LocalLocation(localFilePath);
					// Check if it's possible to set icon288
					localFilePath = cacheDir + "/private" + icon72Loc + "/" + "icon288.png";
					if ((new File(localFilePath)).exists()) {
						rsData.setIcon288LocalLocation(localFilePath);
					} else {
						rsData.setIcon288LocalLocation(null);
					}
				}
			}
			retList.add(rsData);
		}
		if (currentAlias != null) {
			// Reload current settings
			s3Conf.load(sp, currentAlias);
		}
		return retList;
	}

	/**
	 * Load remote settings
	 * 
	 * @param shared
	 * @param rsFilter
	 * @param hardtimeout
	 */
	private void loadRemoteSettings(final SharedPreferences shared, final RemoteSettingFilter rsFilter, final long hardtimeout) {
		// manageSupport is cleared here and set again by the worker when any server entry has
		// manage status. The progress bar and text are shown when useWaitSpinner is set and hidden
		// only when results are posted. If the server list comes back null nothing is posted, so
		// they stay visible.
		final Handler handler = new Handler();
		manageSupport = false;
		// Init Progress UI
		final ProgressBar pBar = (ProgressBar) findViewById(R.id.settings_server_loading_progress_id);
		final TextView progressTextView = (TextView) findViewById(R.id.settings_server_loading_text_id);
		if (useWaitSpinner) {
			progressTextView.setText("");
			pBar.setVisibility(View.VISIBLE);
			progressTextView.setVisibility(View.VISIBLE);
		}
		// Set location
		final String location = "NEMRA";
		// Start
		Thread thread = new Thread() {
			public void run() {
				// RSLC
				final RemoteSettingLoaderContext rslc = new RemoteSettingLoaderContext();
				// The hard timeout caps the server request, and the status left in rslc is read
				// after the load to detect that the cap was reached. The retry from the timeout
				// dialog passes -1.
				rslc.setHardTimeout(hardtimeout);
				// Load Remote settings
				List<RemoteSetting> rsList = s3Conf.loadRemoteSettings(
						location, rsFilter, SettingsActivity.this, rslc);
				if (rsList != null) {
					// Check assets
					RemoteSettingLoaderContext ctx = new RemoteSettingLoaderContext();
					ctx.setContext(SettingsActivity.this);
					ctx.setS3Conf(s3Conf);
					ctx.setTitleViewTemplate("{0}/{1}");
					ctx.setTitleView(progressTextView);
					ctx.setProgressBarView(pBar);
					// The 288 and 72 icons are fetched for the listed entries, with progress shown
					// on the loading views through the "{0}/{1}" title template.
					RemoteSettingsActivity
							.loadAssets(
									rsList,
									location,
									handler,
									"icon288.png",
									"icon72.png",
									false, ctx);
					// Load local settings
					List<String> aliasList = s3Conf.getAliases();
					List<RemoteSetting> installedList = loadInstalledRemoteSettings(
							aliasList, shared);
					if (installedList == null) {
						installedList = new ArrayList<RemoteSetting>();
					}
					// Installed settings whose manage status changed on the server
					List<RemoteSetting> reverted = new ArrayList<RemoteSetting>();
					List<RemoteSetting> adjusted = new ArrayList<RemoteSetting>();
					// Check all settings for "not installed" settings
					List<RemoteSetting> ninstalledRemoteSettings = new ArrayList<RemoteSetting>();
					// Iterate
					Iterator<RemoteSetting> iter = rsList.iterator();
					// Entries are matched by uid, ignoring case. A server entry with no installed
					// match is marked not installed and appended after the installed ones. For a
					// match, a change in manage status is recorded: installed true but server
					// false goes to reverted, and installed false but server true goes to
					// adjusted.
					while (iter.hasNext()) {
						RemoteSetting rData = iter.next();
						boolean found = false;
						// Check management level and append
						if (rData.isManageStatus()) {
							manageSupport = true;
						}
						// Check for change, up/down
						Iterator<RemoteSetting> iter2 = installedList
								.iterator();
						while (iter2.hasNext()) {
							RemoteSetting rDataI = iter2.next();
							if (rDataI.getUid().equalsIgnoreCase(
									rData.getUid())) {								
								if (rDataI.isManageStatus() && !rData.isManageStatus()) {
									reverted.add(rDataI);
								} 
								if (!rDataI.isManageStatus() && rData.isManageStatus()) {
									adjusted.add(rDataI);
								}
								found = true;
								break;
							}
						}
						if (!found) {
							rData.setInstalled(false);
							ninstalledRemoteSettings.add(rData);
						}
					}
					// Add not installed
					installedList.addAll(ninstalledRemoteSettings);
					// Do reverted
					String newCurrentAlias = s3Conf.getCurrentAlias();
					// Each changed entry gets new keys through updateKey, and only a successful
					// save counts as a change and updates the entry's manage flag. If anything
					// changed, the current alias is loaded again and saved, so s3Conf holds the
					// new keys.
					boolean managementChangesDetected = false;
					Iterator<RemoteSetting> iter4 = reverted.iterator();
					while (iter4.hasNext()) {
						RemoteSetting rDataI = iter4.next();
						// Revert to regular now
						boolean result = false;
						result = updateKey(rDataI, "false");
						LogHelper.d(TAG, rDataI.getUid() + " moved to regular: " + result);
						if (result) {
							managementChangesDetected = true;
							// Update Metadata
							rDataI.setManageStatus(false);
						}
					}
					// Do adjusted
					Iterator<RemoteSetting> iter5 = adjusted.iterator();
					while (iter5.hasNext()) {
						RemoteSetting rDataI = iter5.next();
						// Adjust to "Upload" now
						boolean result = false;
						result = updateKey(rDataI, "true");
						LogHelper.d(TAG, rDataI.getUid() + " moved to editable: " + result);
						if (result) {
							managementChangesDetected = true;
							// Update Metadata
							rDataI.setManageStatus(true);
						}
					}
					// Check for management changes
					if (newCurrentAlias != null	&& managementChangesDetected) {
						// Reload current alias
						s3Conf.load(shared, newCurrentAlias);
						s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));					
					}
					// Remove installed settings of another app category that the server no longer lists
					ListIterator<RemoteSetting> lIter = installedList.listIterator();
					// An installed entry the server no longer lists is dropped from the grid only
					// when it has an install-time app category that differs from the current one.
					// Entries without a category, or with the current category, stay. Nothing is
					// removed from preferences here.
					while (lIter.hasNext()) {
						boolean found = false;
						RemoteSetting rDataI = lIter.next();
						Iterator<RemoteSetting> iter3 = rsList.iterator();
						while (iter3.hasNext()) {
							RemoteSetting rData = iter3.next();
							if (rData.getUid().equalsIgnoreCase(rDataI.getUid())) {
								found = true;
								break;
							}
						}
						if (!found) {
							String rDataICategory = rDataI.getAppCategoryOnInstall();		
							// If another variant of the same app (remove) 
							if (rDataICategory != null && rDataICategory.length() > 0) {
								String currentAppCategory = s3Conf.getAppCategory();
								if (!rDataICategory.equalsIgnoreCase(currentAppCategory)) {
									lIter.remove();
								}
							}
						}
					}
					// Sort items
					synchronized (installedList) {
						// The list is sorted with the adapter's sorter. It reaches the adapter
						// only through the Handler, so the adapter changes on the UI thread.
						Collections.sort(installedList, gvAdapter.getSorter());
					}
					final List<RemoteSetting> itemList = installedList;
					// Update UI
					handler.post(new Runnable() {
						public void run() {
							// Update adapter
							gvAdapter.setItems(itemList);
							gvAdapter.notifyDataSetChanged();
							// GridView Policy
							GridView gView = (GridView) findViewById(R.id.settings_gridview_id);
							applyGridViewDisplayPolicy(gView,
									gvAdapter.getCount(), -1, -1);
							// Hide wait only at this time
							if (useWaitSpinner) {
								pBar.setVisibility(View.GONE);
								progressTextView.setVisibility(View.GONE);
							}
							// Check status
							if (rslc.getStatus() == RemoteSettingLoaderContext.STATUS_HARDTIMEOUTREACHED) {
								// When the hard timeout was reached, the user may switch the app
								// offline (yes) or retry with no timeout (no), which calls this
								// method again.
								LogHelper.i(TAG, "Hard timeout reached: " + rslc.getHardTimeout());
								AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
								builder.setMessage(R.string.sync_process_overall_hardtimeout);
								builder.setPositiveButton(R.string.browser_menu_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Conf.setOverallDataConnectionAvailable(s3Conf, SettingsActivity.this, "offline");
										// Update gvAdapter
										if (gvAdapter != null) {
											gvAdapter.setS3Conf(s3Conf);
											gvAdapter.notifyDataSetChanged();
										}
										// Force options menu
										invalidateOptionsMenu();
									}
								});
								// Cancel
								builder.setNegativeButton(R.string.browser_menu_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Retry
										loadRemoteSettings(shared, rsFilter, -1);
									}
								});
								builder.show();
							}
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Update local keys to reflect remote settings changes
	 * 
	 * @param rData
	 * @param manageStatus
	 * @return true if the keys were updated and saved
	 */
	private boolean updateKey(RemoteSetting rData, String manageStatus) {
		// Returns false for null input, for failed authentication, or when the grant lacks a
		// non-empty key pair for the requested level. manageStatus "true" selects the read-write
		// pair and "false" the read-only pair; any other text selects neither. The pair is
		// decrypted and stored with the new status in a separate configuration for the entry's
		// alias, and the result of that save is returned. It authenticates over the network, which
		// is why the loader thread calls it.
		boolean ret = false;
		// Check parm
		if (rData == null || manageStatus == null) {
			return ret;
		}
		// Create support structure
		AndroidS3Conf tmpConf = new AndroidS3Conf();
		SharedPreferences sharedPrefs = getSharedPreferences("landanix", MODE_PRIVATE);
		tmpConf.load(sharedPrefs, rData.getName());
		String authURL = tmpConf.getMembershipUrl("CUSTOM").toString();
		// Build parameters map
		HashMap<String, String> extraData = new HashMap<String, String>();
		extraData.put("authurl", authURL);
		// Extra
		extraData.put("uid", rData.getUid());		
		AuthStatus as = tmpConf.processAuthentication(extraData, true);
		if (as.getAuthCode() == 1) {
			String keyId = null;
			String accessKey = null;
			if ("true".equalsIgnoreCase(manageStatus)) {
				// Check if just loaded
				if (as.getAuthRWKeyId() != null && as.getAuthRWKeyId().length() > 0
						&& as.getAuthRWAccessKey() != null && as.getAuthRWAccessKey().length() >0) {
					keyId = tmpConf.decrypt(as.getAuthRWKeyId());
					accessKey = tmpConf.decrypt(as.getAuthRWAccessKey());
				}
			} else {
				if ("false".equalsIgnoreCase(manageStatus)) {
					// Check if just loaded
					if (as.getAuthROKeyId() != null && as.getAuthROKeyId().length() > 0
							&& as.getAuthROAccessKey() != null && as.getAuthROAccessKey().length() > 0) {
						keyId = tmpConf.decrypt(as.getAuthROKeyId());
						accessKey = tmpConf.decrypt(as.getAuthROAccessKey());
					}
				}
			}
			if (keyId != null && keyId.length() > 0 && accessKey != null
					&& accessKey.length() > 0) {
				tmpConf.setKeyId(keyId);
				tmpConf.setKey(accessKey);
				// Adjust security status
				tmpConf.setSecurityManageStatus(manageStatus);
				// Update
				ret = tmpConf.save(sharedPrefs);
			}
		}
		return ret;
	}
	
	/**
	 * Load new messages
	 * 
	 */
	public void loadNewMessages() {
		// Create support structure
		final AndroidS3Conf tmpConf = new AndroidS3Conf();
		// Installed extids are collected on the calling thread, then messages load on a worker
		// thread. A positive UNREAD count switches the menu icon to the new-messages variant, and
		// anything else switches it back. A 403 status offers to open OptionsActivity to update
		// the account. Both UI changes are posted through the Handler.
		SharedPreferences sharedPrefs = getSharedPreferences("landanix", MODE_PRIVATE);
		final List<String> uids = tmpConf.getInstalledExtId(sharedPrefs);
		final Handler handler = new Handler();
		// Run as Thread
		Thread thread = new Thread() {
			public void run() {
				final RFMessages msgs = tmpConf.loadMessages(
						"NEMRA",
						uids, SettingsActivity.this, null);
				// Check UNREAD
				final Integer unreadMsgs;
				if (msgs != null && msgs.getStats() != null) {
					unreadMsgs = msgs.getStats().get("UNREAD");
				} else {
					unreadMsgs = null;
				}
				// Update UI
				handler.post(new Runnable() {
					public void run() {
						if (messageMenuItem != null) {
							if (unreadMsgs != null && unreadMsgs > 0) {
								messageMenuItem.setIcon(R.drawable.messagesnew_24dp);
							} else {
								messageMenuItem.setIcon(R.drawable.messages_24dp);
							}
						}
					}
				});
				// Prompt for account update if required
				if (msgs != null && msgs.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					// Update UI
					handler.post(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SettingsActivity.this);
							builder.setMessage(R.string.message_account_error);
							// Update now
							builder.setPositiveButton(R.string.message_account_update,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Open options
											Intent in = new Intent();
											in.putExtra("manageicons", manageSupport);
											in.setClass(SettingsActivity.this, OptionsActivity.class);
											startActivityForResult(in, OPTIONS_REQUEST_CODE);
										}
									});
							builder.show();
						}
					});
				}
			}
		};
		thread.start();
	}

	/**
	 * Force reload Settings monitor
	 * 
	 * @param key
	 */
	private void forceReloadSettingMonitor(String key) {
		// A new SettingsMonitor is made only to call forcePackageReload for the given source key.
		SettingsMonitor sMonitor = new SettingsMonitor();
		sMonitor.forcePackageReload(this, key);
	}

	/**
	 * Load sync settings
	 * 
	 */
	public void loadSyncSettings() {
		// Reload
		TextView lastSyncLabel = (TextView) findViewById(R.id.settings_lastsync_label_id);
		// Check sync local directory
		String syncLocalDirectory = s3Conf.getSyncLocalDirectory();
		// The sync button is enabled only when both sync directories are non-empty. The last-sync
		// label shows the stored date in the device locale when it parses to a positive
		// millisecond value. Otherwise the label becomes INVISIBLE, which keeps its space in the
		// layout.
		String syncRemoteDirectory = s3Conf.getSyncRemoteDirectory();
		View syncButton = findViewById(R.id.settings_sync_button_id);
		if (syncLocalDirectory != null && syncLocalDirectory.length() > 0
				&& syncRemoteDirectory != null
				&& syncRemoteDirectory.length() > 0) {
			if (syncButton != null) {
				syncButton.setEnabled(true);
			}
			// Check last sync label
			String syncLastDate = s3Conf.getSyncLastDate();
			long fDate = Conf.getLong(syncLastDate);
			if (fDate > 0) {
				String label = MessageFormat
						.format(getString(R.string.sync_settings_lastsync_label),
								new Date(fDate).toLocaleString());
				if (lastSyncLabel != null) {
					lastSyncLabel.setText(label);
					lastSyncLabel.setVisibility(View.VISIBLE);
				}
			} else {
				if (lastSyncLabel != null) {
					lastSyncLabel.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (syncButton != null) {
				syncButton.setEnabled(false);
			}
			if (lastSyncLabel != null) {
				lastSyncLabel.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Remove settings
	 * 
	 * @param bucketName
	 * @param uid
	 *            if not null, forces update of the extID
	 * @param fromManageSettings
	 */
	protected void removeSettings(String bucketName, String uid, boolean fromManageSettings) {
		// Loads the alias into the shared s3Conf and makes it current before removing it, so
		// afterwards s3Conf no longer matches what was on screen; the callers reload with
		// loadSettings. A non-null uid overrides the extid used for the removal, and a null name
		// does nothing.
		if (bucketName != null) {
			SharedPreferences prefs = getSharedPreferences("landanix", MODE_PRIVATE);
			// Remove
			s3Conf.load(prefs, bucketName);
			s3Conf.setCurrentAlias(bucketName);
			if (uid != null) {
				// Force extid
				s3Conf.setExtid(uid);
			}
			s3Conf.remove(prefs, fromManageSettings, this);
		}
	}

	/**
	 * Save settings
	 */
	protected void saveSettings() {
		// Writes the shared s3Conf to the landanix preferences. It is skipped while s3Conf is
		// null, before the first loadSettings.
		if (s3Conf != null) {
			s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
		}
	}

	/**
	 * Start service connection thread
	 * 
	 */
	class SyncServiceConnection implements ServiceConnection {

		/** Service instance */
		SyncService serviceInstance = null;

		/** Sync UI */
		SyncUIDelegate syncUI = null;

		/** Listener */
		SyncListener listener = null;

		/** The local intent */
		Intent serviceIntent = null;

		/**
		 * Constructor
		 * 
		 * @param handler
		 * @param serviceIntent
		 */
		SyncServiceConnection(final Handler handler, final Intent serviceIntent) {
			// Every sync event is passed to a SyncUIDelegate built on the activity's Handler. On
			// SYNC_DESTROY the connection unbinds itself and posts loadSettings to the UI thread,
			// so the grid and last-sync label reflect the finished sync.
			this.serviceIntent = serviceIntent;
			this.syncUI = new SyncUIDelegate(SettingsActivity.this, handler);
			this.listener = new SyncListener() {
				public void syncOperation(final SyncEvent event) {
					if (syncUI != null) {
						syncUI.processSyncOperation(event);
					}
					// Destroy service connection after a sync destroy event
					if (event.getEventID() == SyncEvent.SYNC_DESTROY) {
						// Unbind service
						processUnbind();
						handler.post(new Runnable() {
							public void run() {
								// Reload settings
								loadSettings();
							}
						});
					}
				}
			};
		}

		/**
		 * Drop
		 * 
		 */
		public void drop() {
			// Mode 2 is set only while a service instance is known; onDestroy calls this before
			// unbinding.
			if (serviceInstance != null) {
				// Drop (mode 2)
				serviceInstance.getServiceController().setMode(2);
			}
		}

		/**
		 * Process unbind
		 * 
		 */
		public void processUnbind() {
			// Works on the activity's syncServiceConnection field, not on this object, and clears
			// it. After that, processSyncNow and loadUI see no sync running, and a second call
			// does nothing. It also releases the orientation pin.
			if (syncServiceConnection != null) {
				LogHelper.d(TAG, "unbindService: "
						+ String.valueOf(syncServiceConnection));
				// Unbind service
				unbindService(syncServiceConnection);
				// Reset orientation
				initialOrientation = -1;
				// Reset instance
				syncServiceConnection = null;
			}
		}

		/**
		 * Service connected
		 */
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to SyncService.SyncServiceBinder, so only that service may be
			// bound through this connection. The listener, active mode 1 and the intent are set
			// before startService runs with the same intent. The orientation in use now is kept as
			// a portrait or landscape request, which onConfigurationChanged reapplies until
			// unbinding; any other orientation leaves -1.
			SyncService.SyncServiceBinder sBinder = (SyncService.SyncServiceBinder) binder;
			this.serviceInstance = sBinder.getService();
			LogHelper.d(TAG, "onServiceConnected: " + this.serviceInstance);
			// Register settings activity
			serviceInstance.setServiceActivity(SettingsActivity.class);
			// Add listener
			serviceInstance.addListener(listener);
			// Set controller mode to active now (mode 1)
			serviceInstance.getServiceController().setMode(1);
			// Set the service intent
			serviceInstance.getServiceController().setIntent(serviceIntent);
			// Keep the current orientation while syncing
			int originalOrientation = getResources().getConfiguration().orientation;
			if (originalOrientation == Configuration.ORIENTATION_PORTRAIT) {
				initialOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (originalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				initialOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			LogHelper.d(TAG, "Initial orientation:" + initialOrientation);
			startService(serviceIntent);
		}

		/**
		 * Service disconnected
		 */
		public void onServiceDisconnected(ComponentName className) {
			// The platform calls this when the bound service goes away unexpectedly. Removing the
			// listener uses serviceInstance as set in onServiceConnected, and the orientation pin
			// is released.
			LogHelper.d(TAG, "onServiceDisconnected: " + this.serviceInstance);
			// Clean listener
			serviceInstance.removeListener(listener);
			// Reset orientation
			initialOrientation = -1;
			// Reset instance
			this.serviceInstance = null;
		}

	}

	/**
	 * GNA hook
	 * 
	 */
	private void dispatchGNA() {		
	}

	/**
	 * Internal Broadcast receiver
	 */
	class InternalBroadcastReceiver extends BroadcastReceiver {

		/** Handler */
		Handler h = null;

		/**
		 * Constructor
		 */
		public InternalBroadcastReceiver(final Handler handler) {
			// The handler comes from onCreate and is bound to the main thread.
			this.h = handler;
			LogHelper.d(TAG, this + " installed");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Network changes only refresh the grid and the menu through the handler. Any other
			// registered action reloads settings. When that load did not hand off to the welcome
			// screen, an ADDED broadcast whose param_uid equals the fixed value tested here and
			// that carries a non-empty alias switches s3Conf to that alias and saves it.
			// Exceptions are logged, and the elapsed time is logged in every case.
			LogHelper.d(TAG, intent.getAction() + " starting (" + this + ")");
			final long start = System.currentTimeMillis();
			try {
				if (NetworkChangeHandler.NETWORKSTATECHANGED.equals(intent.getAction())) {
					if (h != null) {
						// Update UI
						h.post(new Runnable() {
							public void run() {
								if (gvAdapter != null) {
									gvAdapter.setS3Conf(s3Conf);
									gvAdapter.notifyDataSetChanged();
								}
								// Invalidate menu
								invalidateOptionsMenu();
							}
						});
					}
				} else {
					// Reload settings
					boolean ret = loadSettings();
					// Check if not processed
					if (ret) {
						String action = intent.getAction();
						if (ACTION_S3SETTINGS_ADDED.equals(action)) {
							String uid = intent.getStringExtra("param_uid");
							String alias = intent.getStringExtra("param_alias");
							// Reload new settings if the last one is new
							if (uid != null && uid.equals("o11.p0")) {
								if (alias != null && alias.length() > 0) {
									// Remote Setting event
									RemoteSetting rsSetting = new RemoteSetting();
									rsSetting.setName(alias);
									// Deserialize
									String serialized = intent.getStringExtra("add_remotesetting");
									if (serialized != null	&& serialized.equals("add_remotesetting_serialized")) {
										rsSetting.deserializeFromIntent(intent);
									}
									// Force online
									rsSetting.setOnline(true);
									if (s3Conf != null) {
										// Switch to the new settings
										s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE), rsSetting.getName());
										s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
			long end = System.currentTimeMillis();
			LogHelper.d(TAG, intent.getAction() + "(" + this + ")" + " completed in " + (end - start) + "ms");
		}
	}
}
