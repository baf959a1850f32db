/*
 * Shows a settings form for one stored S3 profile, selected by an alias intent extra, and writes
 * the edited values back to the "landanix" shared preferences. onCreate calls loadUI, which builds
 * the spinners and listeners, hides many rows, and then calls loadSettings; loadSettings creates
 * the AndroidS3Conf held in s3Conf, and every later handler reads or changes that one object. A
 * save runs as a chain: a bucket-name check, then either displaySave (which asks for a new alias)
 * or displaySaveStatusConfirm (which warns when the connect mode changes), then displaySaveStatus
 * (the sdcard mirror warning), then proceedSaveStatus. proceedSaveStatus calls saveSettings and
 * hands the alias back with RESULT_OK. Folder pickers and the expert screen report back through
 * onActivityResult, which either fills text fields or copies values into s3Conf.
 */
package landanix.core.bnd.client.s3design;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import landanix.core.bnd.PickFileChooserActivity;
import landanix.core.bnd.PickS3FileChooserActivity;
import landanix.core.bnd.R;
import landanix.core.bnd.SyncService;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.bnd.client.util.API19;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.widget.SyncMediumAppWidgetProvider;

/**
 * s3Conf stays null until loadSettings runs near the end of loadUI. The listeners registered
 * before that point only dereference it when the user triggers them later, so loadSettings must
 * keep running inside loadUI.
 */
public class S3SettingsActivity extends Activity {
    
	/**
	 * Log tag passed to every LogHelper call in this activity.
	 */
	private static final String TAG = S3SettingsActivity.class.getName();
	/**
	 * Intent extra naming the profile to edit. When it is absent, a new profile is created.
	 * proceedSaveStatus also puts the saved alias under this key in the result intent.
	 */
	public static final String ALIAS = "s3.alias";
	/**
	 * Intent extra marking a copy. When it is non-null, the loaded settings are saved under a new
	 * name from displaySave, and the widget id is cleared so the copy is not tied to the source
	 * profile's widget.
	 */
	public static final String COPY = "s3.copy";
	/**
	 * Extra that may request the sync tab. With only one tab added, both outcomes select index 0.
	 */
	public static final String CURRENTTAB = "s3.currenttab";
	public static final String SYNCTAB = "s3.synctab";
	/**
	 * Result extra holding the new connect mode. proceedSaveStatus adds it only when the saved
	 * mode differs from the mode the profile had before.
	 */
	public static final String SYNCCONNECTMODEUPDATED = "s3.syncconnectmode.updated";
	/**
	 * Request codes that onActivityResult uses to tell the pickers and the expert screen apart.
	 * Each value must stay unique within this activity.
	 */
	public static final int PICK_SYNCLOCALDIR_REQUEST_CODE = 5;
	public static final int PICK_SYNCREMOTEDIR_REQUEST_CODE = 6;
	public static final int PICK_LOCALDIR_REQUEST_CODE = 7;
	public static final int PICK_REMOTEDIR_REQUEST_CODE = 8;
	public static final int PICK_EXPERTSETTINGS_REQUEST_CODE = 9;
	public static final int PICK_LOCALDIR_EXTERNAL_REQUEST_CODE = 10;
	public static final int PICK_SYNCLOCALDIR_EXTERNAL_REQUEST_CODE = 11;
	
	
	/**
	 * Profile being edited. loadSettings replaces it with a fresh instance, and the spinner
	 * listener, dialogs, expert result and saveSettings all mutate it.
	 */
	private AndroidS3Conf s3Conf = null;
	/**
	 * Each spinner's adapter is kept as a field so loadSettings can search its items or positions
	 * to restore the stored selection.
	 */
	private ArrayAdapter<CharSequence> aclAdapter = null;
	private Spinner aclSpinner = null;
	private ArrayAdapter<CharSequence> locationAdapter = null;
	private Spinner locationSpinner = null;
	private ArrayAdapter<CharSequence> syncTypesAdapter = null;
	private Spinner syncTypes = null;
	private ArrayAdapter<CharSequence> syncConnectmodesAdapter = null;
	private Spinner syncConnectmodes = null;
	/**
	 * Positions in this adapter follow the iteration order of RETRIES. loadSettings and
	 * saveSettings both treat a spinner position as a RETRIES key, so the two only line up while
	 * keys run 0, 1, 2 in that order.
	 */
	private ArrayAdapter<CharSequence> retriesAdapter = null;
	private Spinner retries = null;
	private SyncTimeArrayAdapter syncSchedulesAdapter = null;
	private AlertDialog syncSchedulesDialog = null;
	private Button syncSchedulesButton = null;
	

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Everything is rebuilt from the intent extras and stored preferences. savedInstanceState
    	// is only handed to the superclass.
    	super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "onCreate");
		loadUI();
	 }
    
    /**
     * The lifecycle callbacks below only log. No state is held or released in them.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	LogHelper.d(TAG, "onStart");
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	LogHelper.d(TAG, "onRestart");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	LogHelper.d(TAG, "onResume");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	LogHelper.d(TAG, "onPause");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	LogHelper.d(TAG, "onStop");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LogHelper.d(TAG, "onDestroy");
    }
    
    /**
     * The home arrow, enabled in loadUI, finishes through closeUI without saving and without
     * setting a result.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ok = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			closeUI();
			ok = true;
			break;
		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
	
    /*
     * Load and display UI components.
     */
	public void loadUI() {
		// Blur behind the window is applied only when the global Conf flag is on.
		if (Conf.FLAG_BLUR_BEHIND_ENABLED) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
        setContentView(R.layout.s3settings);
        // The window is forced to fill the screen after the content view is set, so the layout's
        // own size is overridden.
        WindowManager.LayoutParams layoutParameters = getWindow().getAttributes();
        layoutParameters.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParameters.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(layoutParameters);
        final TabHost s3TabHost = (TabHost)findViewById(R.id.s3_tabhost);
        // A TabHost looked up by id must be set up before addTab is called further down.
        s3TabHost.setup();
        // getActionBar returns null when the theme has no action bar, hence the check.
        final ActionBar ab = getActionBar();
        if (ab != null) {
        	ab.setDisplayHomeAsUpEnabled(true);
        	ab.setDisplayShowTitleEnabled(true);
        }
        setTitle(R.string.s3_settings_title_label);
		aclSpinner = (Spinner)findViewById(R.id.s3_acl);
		// ACL items come from a string array. loadSettings restores the selection by matching item
		// text to the stored value, and saveSettings stores the selected text itself.
		aclAdapter = ArrayAdapter.createFromResource(this, R.array.settings_acl, android.R.layout.simple_spinner_item);
		aclAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aclSpinner.setAdapter(aclAdapter);
		
		retries = (Spinner)findViewById(R.id.s3_retry);
		retriesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		retriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The retry spinner gets one label per RETRIES entry. The value "0" shows the disabled
		// label; any other value is formatted into the retry label with the value and the literal
		// "20", so "3" becomes the text of s3_settings_retry_value filled with "3" and "20".
		Set<Integer> retriesKeySet = AndroidS3Conf.RETRIES.keySet();
		for (Integer i : retriesKeySet) {
			String el = AndroidS3Conf.RETRIES.get(i);
			if (el.equalsIgnoreCase("0")) {
				retriesAdapter.add(getString(R.string.s3_settings_retry_disabled));
			} else {
				retriesAdapter.add(MessageFormat.format(getString(R.string.s3_settings_retry_value), el, "20"));
			}
		}
		retries.setAdapter(retriesAdapter);
		
		syncTypes = (Spinner)findViewById(R.id.sync_type);
		// Sync type and connect mode items come from arrays. Their positions are mapped to stored
		// values through SYNCTYPES and SYNCCONNECTMODES keys.
		syncTypesAdapter = ArrayAdapter.createFromResource(this, R.array.sync_types, android.R.layout.simple_spinner_item);
		syncTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncTypes.setAdapter(syncTypesAdapter);
		
		syncConnectmodes = (Spinner)findViewById(R.id.sync_connectmode);
		syncConnectmodesAdapter = ArrayAdapter.createFromResource(this, R.array.sync_connectmodes, android.R.layout.simple_spinner_item);
		syncConnectmodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncConnectmodes.setAdapter(syncConnectmodesAdapter);
		
		locationSpinner = (Spinner)findViewById(R.id.s3_location);
		// The spinner shows the values of S3LOCATIONS, which are display names. The stored
		// location is the map key, so both the listener and saveSettings convert back by searching
		// for the matching value.
		Collection<String> locations = AndroidS3Conf.S3LOCATIONS.values();
		locationAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, locations.toArray(new String[0]));
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(locationAdapter);
		// Spinner callbacks arrive after loadUI returns, which includes the selection made by
		// loadSettings, so s3Conf exists by the time this runs.
		locationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
				String item = (String)locationSpinner.getItemAtPosition(pos);
				// Looks up the region key whose display name equals the selected item. The name is
				// matched again for each key, because the map is keyed by region.
				Set<String> locs = S3Conf.S3LOCATIONS.keySet();
				for (String l : locs) {
					String value = S3Conf.S3LOCATIONS.get(l);
					if (value.equals(item)) {
						// Each listed region turns V4 signing on. Selecting any other region
						// leaves the current setting as it is, so once enabled it stays on until
						// changed through the expert screen. For example, the display name for
						// "eu-central-1" sets V4Signature to "true".
						if ("eu-central-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("us-east-2".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("me-south-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("eu-north-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("eu-west-3".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("cn-northwest-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("cn-north-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("ap-northeast-3".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("ap-east-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("ap-northeast-2".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("ap-south-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("ca-central-1".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						} else if ("eu-west-2".equals(l)) {
							s3Conf.setV4Signature("true");
							LogHelper.i(TAG, "Signature V4 enabled for " + l);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
         });
		
		// A null alias means a new profile; loadSettings then loads under a timestamp key instead.
		final String alias = getIntent().getStringExtra(ALIAS);
		final String copyAlias = getIntent().getStringExtra(COPY);
		
		// Opens a single-choice dialog of known endpoints and preselects the entry whose text
		// matches the URL field. The match ignores case but not surrounding spaces, and -1 leaves
		// no entry checked.
		View urlSelectionButton = findViewById(R.id.s3_url_button);
		urlSelectionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String selectedVal = ((EditText) findViewById(R.id.s3_url)).getText().toString();
				int selection = -1;
				if(selectedVal != null){
					if(selectedVal.equalsIgnoreCase("http://s3.amazonaws.com"))
						selection = 0;
					else if(selectedVal.equalsIgnoreCase("https://s3.amazonaws.com"))
						selection = 1;
					else if(selectedVal.equalsIgnoreCase("http://cs.hosteurope.de"))
						selection = 2;
					else if(selectedVal.equalsIgnoreCase("https://cs.hosteurope.de"))
						selection = 3;
					else if(selectedVal.equalsIgnoreCase("https://s3.hidrive.strato.com"))
						selection = 4;
					else if(selectedVal.equalsIgnoreCase("https://s3.wasabisys.com"))
						selection = 5;
					else if(selectedVal.equalsIgnoreCase("https://s3.us-east-2.wasabisys.com "))
						selection = 6;
					else if(selectedVal.equalsIgnoreCase("https://s3.us-west-1.wasabisys.com"))
						selection = 7;
					else if(selectedVal.equalsIgnoreCase("https://s3.eu-central-1.wasabisys.com"))
						selection = 8;
					else if(selectedVal.equalsIgnoreCase("https://s3.us-west-000.backblazeb2.com"))
						selection = 9;
					else if(selectedVal.equalsIgnoreCase("https://s3.us-west-001.backblazeb2.com"))
						selection = 10;
					else if(selectedVal.equalsIgnoreCase("https://s3.us-west-002.backblazeb2.com"))
						selection = 11;
					else if(selectedVal.equalsIgnoreCase("https://s3.eu-central-003.backblazeb2.com"))
						selection = 12;
					else if(selectedVal.equalsIgnoreCase("http://storage.googleapis.com"))
						selection = 13;
					else if(selectedVal.equalsIgnoreCase("https://storage.googleapis.com"))
						selection = 14;
				}
				// Items come from R.array.settings_url, so the index order in both the matching
				// chain above and the handler below must follow that array.
				AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
				builder.setTitle(R.string.s3_settings_url_storage_label);
				builder.setSingleChoiceItems(R.array.settings_url, selection, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	// Any index from 0 to 14 writes that endpoint into the URL field. Indices
				    	// 9 to 12 also set V4 signing to "true", and the other indices leave it
				    	// unchanged. For example, which 10 writes the URL and enables V4.
				    	if(which>=0 && which<=14){
				    		EditText urlText = (EditText) findViewById(R.id.s3_url);
				    		if(which==14){
				    			urlText.setText("https://storage.googleapis.com");
				    		} else if(which==13){
				    			urlText.setText("http://storage.googleapis.com");
				    		} else if(which==12){
				    			urlText.setText("https://s3.eu-central-003.backblazeb2.com");
				    			s3Conf.setV4Signature("true");
				    		} else if(which==11){
				    			urlText.setText("https://s3.us-west-002.backblazeb2.com");
				    			s3Conf.setV4Signature("true");
				    		} else if(which==10){
				    			urlText.setText("https://s3.us-west-001.backblazeb2.com");
				    			s3Conf.setV4Signature("true");
				    		} else if(which==9){
				    			urlText.setText("https://s3.us-west-000.backblazeb2.com");
				    			s3Conf.setV4Signature("true");
				    		} else if(which==8){
				    			urlText.setText("https://s3.eu-central-1.wasabisys.com");
				    		} else if(which==7){
				    			urlText.setText("https://s3.us-west-1.wasabisys.com");
				    		} else if(which==6){
				    			urlText.setText("https://s3.us-east-2.wasabisys.com ");
				    		} else if(which==5){
				    			urlText.setText("https://s3.wasabisys.com");
				    		} else if(which==4){
				    			urlText.setText("https://s3.hidrive.strato.com");
				    		} else if(which==3){
				    			urlText.setText("https://cs.hosteurope.de");
				    		} else if(which==2){
				    			urlText.setText("http://cs.hosteurope.de");
				    		} else if(which==1){
				    			urlText.setText("https://s3.amazonaws.com");
				    		} else {
				    			urlText.setText("http://s3.amazonaws.com");
				    		}
				    	}
				        // The dialog closes on the first tap, so choosing an item both sets the
				        // value and dismisses the dialog.
				        dialog.dismiss();
				    }
				});
				builder.show();
			}
		});
		
		View saveButton = findViewById(R.id.s3_settings_button_save);
		View saveButton2 = findViewById(R.id.s3_settings_button_save2);
		View saveButton3 = findViewById(R.id.s3_settings_button_save3);
		// All three save buttons share this listener. If the bucket name fails isValidBucketName,
		// a warning appears: OK continues the save anyway, and Cancel stops it. The OK path skips
		// the connect-mode confirmation and the widget-id reset that the valid path performs.
		OnClickListener saveListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText s3EditText = (EditText) findViewById(R.id.s3_bucket);
				if (!s3Conf.isValidBucketName(s3EditText.getText().toString())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
					builder.setTitle(R.string.s3_settings_save_button);
					builder.setMessage(R.string.s3_settings_alert_bucket);
					builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) {
					    	if (alias != null && alias.length() > 0) {
					    		if (copyAlias == null) {
									displaySaveStatus(alias);
					    		} else {
					    			displaySave();
					    		}
					    	} else {
					    		displaySave();
					    	}
					    }
					});
					builder.setNegativeButton(R.string.s3_settings_alert_cancel, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) { }
					});
					builder.show();
				} else if (alias != null && alias.length() > 0) {
		    		if (copyAlias == null) {
		        		displaySaveStatusConfirm(alias);
		    		} else {
		    			if (s3Conf != null) {
		    				s3Conf.setWidgetid("");
		    			}
		    			displaySave();
		    		}
		    	} else {
		    		// A new profile has no widget yet, so the id is blanked before asking for its
		    		// name.
		    		if (s3Conf != null) {
		    			s3Conf.setWidgetid("");
		    		}
		    		displaySave();
		    	}
			}
		};
		saveButton.setOnClickListener(saveListener);
		saveButton2.setOnClickListener(saveListener);
		saveButton3.setOnClickListener(saveListener);
		
		View backButton = findViewById(R.id.s3_settings_button_back);
		View backButton2 = findViewById(R.id.s3_settings_button_back2);
		View backButton3 = findViewById(R.id.s3_settings_button_back3);
		// The back buttons are wired but hidden below, so leaving without saving happens through
		// the home arrow or the system back key.
		OnClickListener backListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeUI();
			}
		};
		backButton.setOnClickListener(backListener);
		backButton2.setOnClickListener(backListener);
		backButton3.setOnClickListener(backListener);
		backButton.setVisibility(View.GONE);
		backButton2.setVisibility(View.GONE);
		backButton3.setVisibility(View.GONE);
		
		View localPathBrowseInternalButton = findViewById(R.id.s3_settings_localpath_browseinternal_id);
		localPathBrowseInternalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts the internal folder chooser at the profile's home directory. Its answer
				// returns under PICK_LOCALDIR_REQUEST_CODE.
				Intent pickIntent = new Intent();
				pickIntent.setAction(Intent.ACTION_PICK);
				pickIntent.setDataAndType(Uri.parse(Conf.getHomeDirectory(S3SettingsActivity.this, s3Conf).toURI()), "vnd.android.cursor.dir/lysesoft.andexplorer.directory");
				pickIntent.putExtra("explorer_title", getString(R.string.sync_settings_localdir_title));
				pickIntent.putExtra("browser_list_background_color", "99000000");
				pickIntent.setClassName(S3SettingsActivity.this, PickFileChooserActivity.class.getName());
				startActivityForResult(pickIntent, PICK_LOCALDIR_REQUEST_CODE);
			}
		});
		View localPathBrowseExternalButton = findViewById(R.id.s3_settings_localpath_browseexternal_id);
		localPathBrowseExternalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Uses the system document-tree picker. onActivityResult keeps read/write access
				// to the returned tree URI.
				Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(pickIntent, PICK_LOCALDIR_EXTERNAL_REQUEST_CODE);
			}
		});
		// The external picker button is shown only when Conf reports external roots as supported,
		// and in that case the internal button is relabelled to tell the two apart.
		localPathBrowseExternalButton.setVisibility(View.GONE);
		if (Conf.isExternalRootSupported(this)) {
			localPathBrowseExternalButton.setVisibility(View.VISIBLE);
			((Button)localPathBrowseInternalButton).setText(R.string.options_homedir_browseinternal_button);
		}
		
		View localClearButton = findViewById(R.id.s3_settings_localpath_clear_id);
		localClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty string clears the field and its label through
				// Conf.loadLocalDirForBrowse.
				loadLocalS3Dir("");
			}
		});
		
		final TextView localdirTextView = (TextView) findViewById(R.id.s3_local_dir);
		final View syncLocalPathBrowseInternalButton = findViewById(R.id.sync_settings_localdir_browseinternal_id);
		syncLocalPathBrowseInternalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent pickIntent = new Intent();
		        pickIntent.setAction(Intent.ACTION_PICK);
		        // Starts at the home directory unless the s3 local directory field has text. In
		        // that case loadLocalS3Dir re-applies the text to that field and returns its
		        // TFile, whose URI becomes the start point when it is non-null.
		        Uri uri = Uri.parse(Conf.getHomeDirectory(S3SettingsActivity.this, s3Conf).toURI());
		        String currentdir = localdirTextView.getText().toString();
		        if (currentdir != null && currentdir.length() > 0) {
		        	TFile f = loadLocalS3Dir(currentdir);
		        	if (f != null) {
		        		uri = Uri.parse(f.toURI());
		        	}
		        }
		        pickIntent.setDataAndType(uri, "vnd.android.cursor.dir/lysesoft.andexplorer.directory");
		        pickIntent.putExtra("explorer_title", getString(R.string.sync_settings_localdir_title));
		        pickIntent.putExtra("browser_list_background_color", "99000000");
		        pickIntent.setClassName(S3SettingsActivity.this, PickFileChooserActivity.class.getName());
		        startActivityForResult(pickIntent, PICK_SYNCLOCALDIR_REQUEST_CODE);
			}
		});
		View syncLocalPathBrowseExternalButton = findViewById(R.id.sync_settings_localdir_browseexternal_id);
		syncLocalPathBrowseExternalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(pickIntent, PICK_SYNCLOCALDIR_EXTERNAL_REQUEST_CODE);
			}
		});
		// The external picker for the sync folder is always hidden, and the internal button loses
		// its compound drawables.
		syncLocalPathBrowseExternalButton.setVisibility(View.GONE);
		((Button)syncLocalPathBrowseInternalButton).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		View syncLocalClearButton = findViewById(R.id.sync_settings_localdir_clear_id);
		syncLocalClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadLocalSyncDir("");
			}
		});
		
		// Both remote browse handlers build the same picker intent and differ only in request
		// code. loadSettings disables both buttons after they are wired here.
		View remoteBrowseButton = findViewById(R.id.s3_settings_remotedir_browse_id);
		remoteBrowseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent pickS3Intent = getPickRemoteFolderIntent();
				startActivityForResult(pickS3Intent, PICK_REMOTEDIR_REQUEST_CODE);
			}
		});
		
		View syncRemoteBrowseButton = findViewById(R.id.sync_settings_remotedir_browse_id);
		syncRemoteBrowseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent pickS3Intent = getPickRemoteFolderIntent();
				startActivityForResult(pickS3Intent, PICK_SYNCREMOTEDIR_REQUEST_CODE);
			}
		});
		
		// Checking the box only shows a warning dialog. The check stays set, and unchecking shows
		// nothing.
		final CheckBox deleteDisBox = (CheckBox)findViewById(R.id.sync_settings_discrepancies_id);
		deleteDisBox.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				if (deleteDisBox.isChecked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
					builder.setTitle(R.string.sync_settings_discrepancies_checkbox);
					builder.setMessage(R.string.sync_settings_discrepancies_warn);
					builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
					    @Override
						public void onClick(DialogInterface dialog, int which) { }
					});
					builder.create().show();
				}
            }
        });
		
		// The button may be missing from the layout. Each of the five properties is passed only
		// when non-null, under the same keys onActivityResult reads back.
		View expertButton = findViewById(R.id.s3_settings_expert_button_id);
		if (expertButton != null) {
			expertButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					if (s3Conf.getStorageClass() != null) {
						i.putExtra("expert.redundancy", s3Conf.getStorageClass());
					}
					if (s3Conf.getServerEncryption() != null) {
						i.putExtra("expert.encryption", s3Conf.getServerEncryption());
					}
					if (s3Conf.getServerEncryptionCustom() != null) {
						i.putExtra("expert.encryption.custom", s3Conf.getServerEncryptionCustom());
					}
					if (s3Conf.getVirtualHost() != null) {
						i.putExtra("expert.virtualhost", s3Conf.getVirtualHost());
					}
					if (s3Conf.getV4Signature() != null) {
						i.putExtra("expert.signaturev4", s3Conf.getV4Signature());
					}
					
					i.setClassName(S3SettingsActivity.this, S3SettingsExpertActivity.class.getName());
					startActivityForResult(i, PICK_EXPERTSETTINGS_REQUEST_CODE);
				}
			});
		}
		
		// These rows are hidden but stay filled by loadSettings and are read again by
		// saveSettings. Hidden values such as URL, keys, bucket and ACL therefore round-trip
		// through a save, along with any changes made by dialogs or the location listener.
		View customicons = findViewById(R.id.s3_customicons_row_id);
		customicons.setVisibility(View.GONE);
		
		View url = findViewById(R.id.s3_url_row_id);
		url.setVisibility(View.GONE);
		
		View keyid = findViewById(R.id.s3_keyid_row_id);
		keyid.setVisibility(View.GONE);
		
		View key = findViewById(R.id.s3_key_row_id);
		key.setVisibility(View.GONE);
		
		View bucket = findViewById(R.id.s3_bucket_row_id);
		bucket.setVisibility(View.GONE);
		
		View advancedSettings = findViewById(R.id.s3_advanced_settings);
		advancedSettings.setVisibility(View.GONE);
		
		View s3 = findViewById(R.id.s3_settings);
		s3.setVisibility(View.GONE);
		
		View network = findViewById(R.id.sync_settings_network_id);
		network.setVisibility(View.GONE);
		
		View power = findViewById(R.id.sync_settings_power_id);
		power.setVisibility(View.GONE);
		
		View schedule = findViewById(R.id.sync_settings_schedule_id);
		schedule.setVisibility(View.GONE);
		
		View synctype = findViewById(R.id.sync_settings_type_id);
		synctype.setVisibility(View.GONE);
		
		View resume = findViewById(R.id.s3_resume_row_id);
		resume.setVisibility(View.GONE);
		
		View localDirLabel = findViewById(R.id.s3_settings_localdirlabel_row_id);
		localDirLabel.setVisibility(View.GONE);
		
		View localDir = findViewById(R.id.s3_settings_localdir_row_id);
		localDir.setVisibility(View.GONE);

		View localSyncDir = findViewById(R.id.sync_settings_localdir_row_id);
		localSyncDir.setVisibility(View.GONE);
		
		View syncpathbuttons = findViewById(R.id.options_syncdir_buttons_id);
		syncpathbuttons.setVisibility(View.GONE);
		
		TextView infoLabel = (TextView)findViewById(R.id.s3_settings_info_label_id);
		if (infoLabel != null) {
			infoLabel.setVisibility(View.GONE);
		}
		
		// This must run after every adapter is attached, because it restores selections by
		// searching adapter items and positions.
		loadSettings(alias);
		
		// For a copy the widget id is blanked in memory right away, so a save under the new name
		// sends no broadcast for the source profile's widget.
		if (copyAlias != null) {
			s3Conf.setWidgetid("");
		}
		
		// Only the sync tab is added, which is why index 0 is selected below.
		TabHost.TabSpec spec2 = s3TabHost.newTabSpec(getString(R.string.sync_settings_title_label));
		spec2.setContent(R.id.s3_sync_settings);
		spec2.setIndicator(getString(R.string.sync_settings_title_label), getResources().getDrawable(R.drawable.sync32));
		s3TabHost.addTab(spec2);
		
		String currenttab = getIntent().getStringExtra(CURRENTTAB);
		if (currenttab != null && currenttab.equalsIgnoreCase(SYNCTAB)) {
			s3TabHost.setCurrentTab(0);
		} else {
			s3TabHost.setCurrentTab(0);
		}
		
		((EditText)findViewById(R.id.s3_bucket)).requestFocus();
	}
    
    /**
     * Builds the remote folder picker from the current text of the URL, bucket and credential
     * fields rather than from s3Conf, so unsaved edits are used. The URL text is parsed as the
     * data URI, the picker is limited to folders, and a toast appears on every call.
     */
    private Intent getPickRemoteFolderIntent() {
    	Intent pickIntent = new Intent();
        pickIntent.setAction(Intent.ACTION_PICK);
        Toast.makeText(S3SettingsActivity.this, getString(R.string.sync_settings_remotedir_info), Toast.LENGTH_SHORT).show();
        String url = ((EditText) findViewById(R.id.s3_url)).getText().toString();
        String bucket = ((EditText) findViewById(R.id.s3_bucket)).getText().toString();
        String keyid = ((EditText) findViewById(R.id.s3_accesskeyid)).getText().toString();
        String key = ((EditText) findViewById(R.id.s3_secretkey)).getText().toString();
        pickIntent.setDataAndType(Uri.parse(url), "vnd.android.cursor.dir/lysesoft.s3anywhere.uri");
        pickIntent.putExtra("s3_bucket", bucket);
        pickIntent.putExtra("s3_keyid", keyid);
        pickIntent.putExtra("s3_key", key);
        pickIntent.putExtra("explorer_title", getString(R.string.sync_settings_remotedir_title));
        pickIntent.putExtra("browser_list_background_color", "99000000");
        pickIntent.putExtra("typefilter", "folders_only");
        pickIntent.setClassName(S3SettingsActivity.this, PickS3FileChooserActivity.class.getName());
        return pickIntent;
   }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LogHelper.d(TAG, "onActivityResult");
    	if (requestCode == PICK_LOCALDIR_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			Uri fileUri = data.getData();
    			String fileType = data.getType();
    			LogHelper.i(TAG, "Local s3 pick completed: "+fileUri+" "+fileType);
    			if (fileUri != null) {
    				String fileUriString = fileUri.toString();
    				// Lower-casing with Locale.US makes the scheme check independent of the device
    				// language.
    				if (fileUriString.toLowerCase(Locale.US).startsWith("file://")) {
    					fileUriString = new File(URI.create(fileUriString)).getAbsolutePath();
    				}
    				loadLocalS3Dir(fileUriString);
    			}
    		} else {
    			LogHelper.i(TAG, "Back from s3 localdir pick with cancel status");
    		}
    	} else if (requestCode == PICK_LOCALDIR_EXTERNAL_REQUEST_CODE) {
    		// On RESULT_OK the returned tree URI is assumed to be present. Read/write permission
    		// is persisted on API levels from LOLLIPOP on, before the URI string is stored in the
    		// field.
    		if (resultCode == RESULT_OK) {
    			Uri fileUri = data.getData();
    			LogHelper.i(TAG, "External pick completed: "+fileUri);
    			// Persist URI access
    			if (MediaScannerConnectionWrapper.APILEVEL >= Build.VERSION_CODES.LOLLIPOP) {
    				API19.saveRWPermission(S3SettingsActivity.this, fileUri);
    			}
    			loadLocalS3Dir(fileUri.toString());
    		} else {
    			LogHelper.i(TAG, "Back from externaldir pick with cancel status");
    		}
    	} else if (requestCode == PICK_REMOTEDIR_REQUEST_CODE) {
    		// Remote picks only fill the text field. s3Conf takes the value when saveSettings
    		// reads that field.
    		if (resultCode == RESULT_OK) {
    			Uri fileUri = data.getData();
    			String fileType = data.getType();
    			LogHelper.i(TAG, "Remote pick completed: "+fileUri+" "+fileType);
    			if (fileUri != null) {
    				String fileUriString = fileUri.toString();
    				if (fileUriString.toLowerCase(Locale.US).startsWith("file://")) {
    					fileUriString = new File(URI.create(fileUriString)).getAbsolutePath();
    				}
    				TextView remoteDirTextView = (TextView) findViewById(R.id.s3_remote_dir);
    				remoteDirTextView.setText(fileUriString);
    			}
    		} else {
    			LogHelper.i(TAG, "Back from remotedir pick with cancel status");
    		}
    	} else if (requestCode == PICK_SYNCLOCALDIR_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			Uri fileUri = data.getData();
    			String fileType = data.getType();
    			LogHelper.i(TAG, "Local pick completed: "+fileUri+" "+fileType);
    			if (fileUri != null) {
    				String fileUriString = fileUri.toString();
    				if (fileUriString.toLowerCase().startsWith("file://")) {
    					fileUriString = new File(URI.create(fileUriString)).getAbsolutePath();
    				}
    				loadLocalSyncDir(fileUriString);
    			}
    		} else {
    			LogHelper.i(TAG, "Back from localdir pick with cancel status");
    		}
    	} else if (requestCode == PICK_SYNCLOCALDIR_EXTERNAL_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			Uri fileUri = data.getData();
    			LogHelper.i(TAG, "External pick completed: "+fileUri);
    			// Persist URI access
    			if (MediaScannerConnectionWrapper.APILEVEL >= Build.VERSION_CODES.LOLLIPOP) {
    				API19.saveRWPermission(S3SettingsActivity.this, fileUri);
    			}
    			loadLocalSyncDir(fileUri.toString());
    		} else {
    			LogHelper.i(TAG, "Back from externaldir pick with cancel status");
    		}
    	} else if (requestCode == PICK_SYNCREMOTEDIR_REQUEST_CODE) {
    		if (resultCode == RESULT_OK) {
    			Uri fileUri = data.getData();
    			String fileType = data.getType();
    			LogHelper.i(TAG, "Remote pick completed: "+fileUri+" "+fileType);
    			if (fileUri != null) {
    				String fileUriString = fileUri.toString();
    				if (fileUriString.toLowerCase().startsWith("file://")) {
    					fileUriString = new File(URI.create(fileUriString)).getAbsolutePath();
    				}
    				TextView remoteDirTextView = (TextView) findViewById(R.id.sync_settings_remotedir_path_id);
    				remoteDirTextView.setText(fileUriString);
    			}
    		} else {
    			LogHelper.i(TAG, "Back from localdir pick with cancel status");
    		}
    	} else if (requestCode == PICK_EXPERTSETTINGS_REQUEST_CODE) {
    		LogHelper.i(TAG, "Expert settings completed");
    		if (data != null) {
    			String value = data.getStringExtra("expert.redundancy");
    			if (value != null) {
    				s3Conf.setStorageClass(value);
    			}
    			String encryptionValue = data.getStringExtra("expert.encryption");
    			if (encryptionValue != null) {
    				s3Conf.setServerEncryption(encryptionValue);
    			}
    			// A custom encryption value wins over the standard one: it runs after
    			// setServerEncryption and blanks it. If both come back, encryption ends as "" and
    			// the custom value is kept.
    			String customValue = data.getStringExtra("expert.encryption.custom");
    			if (customValue != null) {
    				s3Conf.setServerEncryptionCustom(customValue);
    				s3Conf.setServerEncryption("");
    			}
    			String virtualHostValue = data.getStringExtra("expert.virtualhost");
    			if (virtualHostValue != null) {
    				s3Conf.setVirtualHost(virtualHostValue);
    			}
    			String signatureValue = data.getStringExtra("expert.signaturev4");
    			if (signatureValue != null) {
    				s3Conf.setV4Signature(signatureValue);
    			}
    		}
    	}
    }
    
    /**
     * Asks for the alias under which to save a new or copied profile, prefilled with the bucket
     * name. A non-empty name without commas moves on to displaySaveStatus: "photos" proceeds,
     * "a,b" gets the separator error, and an empty name gets the save error.
     */
    public void displaySave() {
		LayoutInflater li = LayoutInflater.from(this);
		View dialogview = li.inflate(R.layout.singletext_dialog, null);
		TextView dialogLabel = (TextView) dialogview.findViewById(R.id.dialog_text);
		dialogLabel.setText(getString(R.string.s3_settings_save_label));
		final EditText editText = (EditText) dialogview.findViewById(R.id.dialog_edit);
		EditText bucketEditText = (EditText) findViewById(R.id.s3_bucket);
		String defaultValue = bucketEditText.getText().toString();
		if (defaultValue != null) {
			editText.setText(defaultValue);
			AlertDialog.Builder dialog = new AlertDialog.Builder(S3SettingsActivity.this);
        	dialog.setIcon(null);
    		dialog.setTitle(null);
    		dialog.setView(dialogview);
			dialog.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int id) {
                	String value = editText.getText().toString();
                	if (value != null && value.length() > 0) {
                		if (value.indexOf(",") == -1) {
                    		displaySaveStatus(value);
                		} else {
                			displayError(getString(R.string.s3_settings_save_button), getString(R.string.s3_settings_save_separator_error));
                		}
                	} else {
                		displayError(getString(R.string.s3_settings_save_button), getString(R.string.s3_settings_save_error));
                	}
                }
            });
			dialog.show();
		} else {
			displayError(getString(R.string.s3_settings_save_button), getString(R.string.s3_settings_url_error));
		}
	}
    
	/**
	 * Compares the stored connect mode with the one selected in the spinner, mapped through
	 * SYNCCONNECTMODES by position. If the mode changes to offline or online, a dialog explains
	 * the effect: the positive "back" button does nothing, and the negative "proceed" button
	 * continues to displaySaveStatus. An unchanged mode or a null value continues immediately.
	 */
	public void displaySaveStatusConfirm(final String alias) {
		String currentSyncMode = s3Conf.getSyncConnectMode();
		String selectSyncMode = AndroidS3Conf.SYNCCONNECTMODES.get(syncConnectmodes.getSelectedItemPosition());
		if (currentSyncMode != null && selectSyncMode != null && !currentSyncMode.equalsIgnoreCase(selectSyncMode)) {
			if("offline".equals(selectSyncMode)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
				builder.setTitle(R.string.sync_process_prompt_downloadall_title);
				// The alias is filled in as argument {0} of the prompt text.
				final String msg = MessageFormat.format(getString(R.string.sync_process_prompt_downloadall_msg),alias);
				LayoutInflater li = LayoutInflater.from(this);
	    		View dialogview = li.inflate(R.layout.sync_mode_dialog, null);
	    		TextView title = (TextView) dialogview.findViewById(R.id.title_text_id);
	    		TextView accessoryText = (TextView) dialogview.findViewById(R.id.accessory_text_id);
	    		ImageView leftImage = (ImageView) dialogview.findViewById(R.id.image_id);
	    		title.setText(msg);
	    		accessoryText.setVisibility(View.GONE);
				leftImage.setImageResource(R.drawable.sync_32);
				builder.setView(dialogview);
				builder.setPositiveButton(R.string.sync_process_prompt_back, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    }
				});
				builder.setNegativeButton(R.string.sync_process_prompt_proceed, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	displaySaveStatus(alias);
				    }
				});
				builder.show();
			} else if("online".equals(selectSyncMode)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
				builder.setTitle(R.string.sync_process_prompt_partial_title);
				final String msg = MessageFormat.format(getString(R.string.sync_process_prompt_partial_msg),alias);
				LayoutInflater li = LayoutInflater.from(this);
	    		View dialogview = li.inflate(R.layout.sync_mode_dialog, null);
	    		TextView title = (TextView) dialogview.findViewById(R.id.title_text_id);
	    		TextView accessoryText = (TextView) dialogview.findViewById(R.id.accessory_text_id);
	    		ImageView leftImage = (ImageView) dialogview.findViewById(R.id.image_id);
	    		title.setText(msg);
	    		accessoryText.setVisibility(View.GONE);
				leftImage.setImageResource(R.drawable.cloud_32);
				builder.setView(dialogview);
				builder.setPositiveButton(R.string.sync_process_prompt_back, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    }
				});
				builder.setNegativeButton(R.string.sync_process_prompt_proceed, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	displaySaveStatus(alias);
				    }
				});
				builder.show();
			}
		} else {
			displaySaveStatus(alias);
		}
	}
    
    /**
     * Warns when a mirror-remote sync with deletion of discrepancies targets a local folder ending
     * in "sdcard" or "sdcard/" and a remote folder is set. Paths are lower-cased first, so
     * "/mnt/SDCard/" matches. The warning's OK still proceeds with the save.
     */
    public void displaySaveStatus(final String alias) {
    	EditText localdirTextView = (EditText) findViewById(R.id.sync_settings_localdir_path_id);
    	String localdir = localdirTextView.getText().toString().toLowerCase(Locale.US);
    	EditText remotedirTextView = (EditText) findViewById(R.id.sync_settings_remotedir_path_id);
    	String remotedir = remotedirTextView.getText().toString().toLowerCase(Locale.US);
    	CheckBox deleteDisBox = (CheckBox)findViewById(R.id.sync_settings_discrepancies_id);
    	String syncType = AndroidS3Conf.SYNCTYPES.get(syncTypes.getSelectedItemPosition());
    	if ((localdir.endsWith("sdcard") || localdir.endsWith("sdcard" + "/"))
    			&& remotedir != null && remotedir.length() > 0 && deleteDisBox.isChecked() && syncType.equals("mirrorremote")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
			builder.setTitle(R.string.s3_settings_save_button);
			builder.setMessage(MessageFormat.format(getString(R.string.sync_settings_localdir_forbidden), "sdcard"));
			builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			    	proceedSaveStatus(alias);
			    }
			});
			builder.show();
		} else {
			proceedSaveStatus(alias);
		}
	}

    /**
     * The previous connect mode is read before saveSettings mutates s3Conf, so the two can be
     * compared afterwards. On success the activity closes only when OK is tapped, and it returns
     * the alias plus the new mode if that changed. On failure the form stays open.
     */
    protected void proceedSaveStatus(final String alias) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
    	final String previousSyncConnectmodeStr = s3Conf.getSyncConnectMode();
    	if(saveSettings(alias)) {
    		final String newSyncConnectmodeStr = s3Conf.getSyncConnectMode();
    		builder.setTitle(R.string.s3_settings_save_button);
    		builder.setMessage(R.string.s3_settings_alert_success);
    		builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
                @Override
            	public void onClick(DialogInterface dialog, int id) {
                	Intent i = new Intent();
    				i.putExtra(ALIAS, alias);
    				if (previousSyncConnectmodeStr != null && newSyncConnectmodeStr != null && !previousSyncConnectmodeStr.equals(newSyncConnectmodeStr)) {
    					i.putExtra(SYNCCONNECTMODEUPDATED, newSyncConnectmodeStr);
    				}
			    	setResult(RESULT_OK, i);
                	closeUI();
                }
            });
    	} else {
    		builder.setTitle(R.string.s3_settings_save_button);
    		builder.setMessage(R.string.s3_settings_alert_error);
    		builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
                @Override
            	public void onClick(DialogInterface dialog, int id) { }
            });
    	}
		builder.show();
	}
		
	/**
	 * Shared dialog for validation errors. Dismissing it leaves the form as it was.
	 */
	protected void displayError(final String title, final String details) {
		AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
		builder.setTitle(title);
		builder.setMessage(details);
		builder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		builder.show();
	}
	
	/**
	 * Only finishes. The result is whatever proceedSaveStatus set, or the default cancel when
	 * nothing was saved.
	 */
	public void closeUI() {
		finish();
	}
	
	/**
	 * Delegates to Conf with the sync directory field, its label and a true flag. The returned
	 * TFile lets the picker start inside the current folder.
	 */
	private TFile loadLocalSyncDir(String currentdir) {
		return Conf.loadLocalDirForBrowse(currentdir, this,
				findViewById(R.id.sync_settings_localdir_path_id),
				findViewById(R.id.sync_settings_localdir_path_label_id), true);
	}
	
	/**
	 * Same helper for the s3 local directory field and label, with the flag false.
	 */
	private TFile loadLocalS3Dir(String currentdir) {
		return Conf.loadLocalDirForBrowse(currentdir, this,
				findViewById(R.id.s3_local_dir),
				findViewById(R.id.s3_local_dir_label_id), false);
	}
	
	/*
     * Load settings into UI.
     */
	protected void loadSettings(final String alias) {
		// Each call builds a new AndroidS3Conf. A null alias loads under the current time in
		// milliseconds; that key is used only for loading, because saving uses the alias chosen in
		// displaySave.
		s3Conf = new AndroidS3Conf();
		String workingAlias = alias;
		boolean newAlias = false;
		if (workingAlias == null) {
			workingAlias = String.valueOf(System.currentTimeMillis());
			newAlias = true;
		}
		s3Conf.load(getSharedPreferences("landanix", MODE_PRIVATE), workingAlias);
		EditText urlEditText = (EditText) findViewById(R.id.s3_url);
		urlEditText.setText(s3Conf.getUrl());
		EditText bucketEditText = (EditText) findViewById(R.id.s3_bucket);
		bucketEditText.setText(s3Conf.getBucket());
		EditText keyidEditText = (EditText) findViewById(R.id.s3_accesskeyid);
		keyidEditText.setText(s3Conf.getKeyId());
		EditText keyEditText = (EditText) findViewById(R.id.s3_secretkey);
		keyEditText.setText(s3Conf.getKey());
		EditText localdirTextView = (EditText) findViewById(R.id.s3_local_dir);
		String currentdir = s3Conf.getLocalDirectory();
		// A new profile with no local directory gets the home directory path, and virtual host is
		// set to "false". Existing profiles keep their stored values.
		if (newAlias && (currentdir == null || currentdir.length() == 0)) {
			TFile homeDir = Conf.getHomeDirectory(this, s3Conf);	
			if (homeDir != null) {
				currentdir = homeDir.getAbsolutePath();
			}
			s3Conf.setVirtualHost("false");
		}
		loadLocalS3Dir(currentdir);
		EditText remotedirTextView = (EditText) findViewById(R.id.s3_remote_dir);
		remotedirTextView.setText(s3Conf.getRemoteDirectory());
		// The remote directory can only be shown, not edited or browsed, and its row is visible
		// only when logging is enabled.
		remotedirTextView.setEnabled(false);
		View remotedirBrowseButton = findViewById(R.id.s3_settings_remotedir_browse_id);
		remotedirBrowseButton.setEnabled(false);
		
		View remoteDirIdView = findViewById(R.id.s3_remote_dir_row_id);
		if (LogHelper.LOG_ENABLED) {
			remoteDirIdView.setVisibility(View.VISIBLE);
		} else {
			remoteDirIdView.setVisibility(View.GONE);
		}
		
		// Restores the ACL by exact text match. If nothing matches, the spinner keeps its default
		// position.
		String aclValue = s3Conf.getAcl();
		if (aclValue != null && aclAdapter != null && aclSpinner != null) {
			for (int i=0; i<aclAdapter.getCount(); i++) {
				CharSequence cs = aclAdapter.getItem(i);
				if (cs.toString().equals(aclValue)) {
					aclSpinner.setSelection(i);
					break;
				}
			}
		}
		
		// The stored location is a map key and is converted to its display name before searching
		// the adapter. An unknown key gives null and skips the search.
		String locationValue = AndroidS3Conf.S3LOCATIONS.get(s3Conf.getLocation());
		if (locationValue != null && locationAdapter != null && locationSpinner != null) {
			for (int i=0; i<locationAdapter.getCount(); i++) {
				CharSequence cs = locationAdapter.getItem(i);
				if (cs.toString().equals(locationValue)) {
					locationSpinner.setSelection(i);
					break;
				}
			}
		}
		
		// Finds the RETRIES key whose value equals the stored retry and selects that key as a
		// position, falling back to 0. With keys {0:"0", 1:"3"} a stored "3" selects position 1.
		String retryValue = s3Conf.getRetry();
		if (retryValue != null && retriesAdapter != null) {
			Set<Integer> retriesKeySet = AndroidS3Conf.RETRIES.keySet();
			boolean found = false;
			for (int i : retriesKeySet) {
				String el = AndroidS3Conf.RETRIES.get(i);
				if (el.equals(retryValue)) {
					retries.setSelection(i);
					found = true;
					break;
				}
			}
			if (!found) {
				retries.setSelection(0);
			}
		}
		
		// Resume, bucket creation, include directories and delete discrepancies are compared
		// directly, so their getters must return non-null here.
		CheckBox checkResume = (CheckBox)findViewById(R.id.s3_resume);
		if (s3Conf.getResume().equalsIgnoreCase("true")) {
			checkResume.setChecked(true);
		} else {
			checkResume.setChecked(false);
		}
		CheckBox notification = (CheckBox)findViewById(R.id.s3_notification_checkbox_id);
		// Notification is unchecked only for an explicit "false". A null or any other value leaves
		// it checked.
		if (s3Conf.getNotification() != null && s3Conf.getNotification().equalsIgnoreCase("false")) {
			notification.setChecked(false);
		} else {
			notification.setChecked(true);
		}
		CheckBox createBucket = (CheckBox)findViewById(R.id.s3_bucketcreation);
		// Only "ifneeded" checks the box; saveSettings writes back either "ifneeded" or "false".
		if (s3Conf.getBucketCreation().equalsIgnoreCase("ifneeded")) {
			createBucket.setChecked(true);
		} else {
			createBucket.setChecked(false);
		}
		String syncTypeValue = s3Conf.getSyncType();
		if (syncTypeValue != null && syncTypesAdapter != null) {
			Set<Integer> syncTypesKeySet = AndroidS3Conf.SYNCTYPES.keySet();
			boolean found = false;
			// The same key-as-position rule as for retries restores sync type and, below, connect
			// mode, falling back to position 0.
			for (int i : syncTypesKeySet) {
				String el = AndroidS3Conf.SYNCTYPES.get(i);
				if (el.equals(syncTypeValue)) {
					syncTypes.setSelection(i);
					found = true;
					break;
				}
			}
			if (!found) {
				syncTypes.setSelection(0);
			}
		}
		String syncConnectModeValue = s3Conf.getSyncConnectMode();
		if (syncConnectModeValue != null && syncConnectmodesAdapter != null) {
			Set<Integer> syncConnectmodesKeySet = AndroidS3Conf.SYNCCONNECTMODES.keySet();
			boolean found = false;
			for (int i : syncConnectmodesKeySet) {
				String el = AndroidS3Conf.SYNCCONNECTMODES.get(i);
				if (el.equals(syncConnectModeValue)) {
					syncConnectmodes.setSelection(i);
					found = true;
					break;
				}
			}
			if (!found) {
				syncConnectmodes.setSelection(0);
			}
		}
		
		EditText localSyncdirTextView = (EditText) findViewById(R.id.sync_settings_localdir_path_id);
		currentdir = s3Conf.getSyncLocalDirectory();
		loadLocalSyncDir(currentdir);
		EditText remoteSyncdirTextView = (EditText) findViewById(R.id.sync_settings_remotedir_path_id);
		remoteSyncdirTextView.setText(s3Conf.getSyncRemoteDirectory());
		remoteSyncdirTextView.setEnabled(false);
		View remoteSyncdirBrowseButton = findViewById(R.id.sync_settings_remotedir_browse_id);
		remoteSyncdirBrowseButton.setEnabled(false);
		
		View remoteSyncdirIdView = findViewById(R.id.sync_settings_remotedir_id);
		if (LogHelper.LOG_ENABLED) {
			remoteSyncdirIdView.setVisibility(View.VISIBLE);
		} else {
			remoteSyncdirIdView.setVisibility(View.GONE);
		}
				
		CheckBox checkIncludeDirectories = (CheckBox)findViewById(R.id.sync_settings_includedirectories_id);
		if (s3Conf.getSyncIncludeDirectories().equalsIgnoreCase("true")) {
			checkIncludeDirectories.setChecked(true);
		} else {
			checkIncludeDirectories.setChecked(false);
		}
		CheckBox checkDiscrepancies = (CheckBox)findViewById(R.id.sync_settings_discrepancies_id);
		if (s3Conf.getSyncDeleteDiscrepancies().equalsIgnoreCase("true")) {
			checkDiscrepancies.setChecked(true);
		} else {
			checkDiscrepancies.setChecked(false);
		}
    }
	   
	/*
	 * Save settings from UI.
	 */
	protected boolean saveSettings(final String alias) {
		// Copies every form value into s3Conf and saves it, even when setUrl rejects the URL. The
		// method returns true only when the URL was accepted and the preferences save succeeded.
		boolean result = false;
		if (s3Conf != null) {
			s3Conf.setCurrentAlias(alias);
			boolean s3ValidEndpoint = false;
			EditText urlEditText = (EditText) findViewById(R.id.s3_url);
			String url = urlEditText.getText().toString().trim();
			if (s3Conf.setUrl(url)) {
				s3ValidEndpoint = true;
			}
			EditText bucketEditText = (EditText) findViewById(R.id.s3_bucket);
			String bucket = bucketEditText.getText().toString().trim();
			s3Conf.setBucket(bucket);
			EditText keyidEditText = (EditText) findViewById(R.id.s3_accesskeyid);
			String keyid = keyidEditText.getText().toString().trim();
			// replaceAll treats its pattern as a regex, so only CR LF pairs inside the id are
			// removed; "AB\r\nCD" becomes "ABCD", and a lone line feed stays.
			keyid = keyid.replaceAll("\r\n", "");
			s3Conf.setKeyId(keyid);
			EditText keyEditText = (EditText) findViewById(R.id.s3_secretkey);
			String key = keyEditText.getText().toString().trim();
			s3Conf.setKey(key);
			
			String aclValue = (String)((Spinner)findViewById(R.id.s3_acl)).getSelectedItem();
			s3Conf.setAcl(aclValue);
			// Converts the chosen display name back to its region key. If no value matches, the
			// stored location is left unchanged.
			String locationValue = (String)((Spinner)findViewById(R.id.s3_location)).getSelectedItem();
			Set<String> keys = AndroidS3Conf.S3LOCATIONS.keySet();
			for (String k : keys) {
				String value = AndroidS3Conf.S3LOCATIONS.get(k);
				if (locationValue.equals(value)) {
					s3Conf.setLocation(k);
					break;
				}
			}
			
			// The selected position is used as a RETRIES key. A position with no entry gives null
			// and keeps the stored retry.
			String retrySelect = AndroidS3Conf.RETRIES.get(retries.getSelectedItemPosition());
			if (retrySelect != null) {
				s3Conf.setRetry(retrySelect);
			}
			
			EditText localdirTextView = (EditText) findViewById(R.id.s3_local_dir);
			s3Conf.setLocalDirectory(localdirTextView.getText().toString());
			EditText remotedirTextView = (EditText) findViewById(R.id.s3_remote_dir);
			s3Conf.setRemoteDirectory(remotedirTextView.getText().toString());
			CheckBox checkResume = (CheckBox)findViewById(R.id.s3_resume);
			if (checkResume.isChecked()) {
				s3Conf.setResume("true");
			} else {
				s3Conf.setResume("false");
			}
			
			// A notification subscription call is made only when the stored flag actually changes,
			// compared without case. With a previous value of null and the box checked, "true"
			// differs from null, so the profile is subscribed.
			boolean hasChanged = false;
			String previousValue = s3Conf.getNotification();
			boolean subscribe = false;
			CheckBox notification = (CheckBox)findViewById(R.id.s3_notification_checkbox_id);
			if (notification.isChecked()) {
				s3Conf.setNotification("true");
				subscribe = true;
			} else {
				s3Conf.setNotification("false");
				subscribe = false;
			}
			if (!s3Conf.getNotification().equalsIgnoreCase(previousValue)) {
				hasChanged = true;
			}
			if (hasChanged) {
				final String finalExtid = s3Conf.getExtid();
				final boolean finalSubscribe = subscribe;
				(new Thread() {
					@Override
					public void run() {
						Conf.subscribeTopic(finalExtid, finalSubscribe, S3SettingsActivity.this);
					}
				}).start();
			}
			
			CheckBox createBucket = (CheckBox)findViewById(R.id.s3_bucketcreation);
			if (createBucket.isChecked()) {
				s3Conf.setBucketCreation("ifneeded");
			} else {
				s3Conf.setBucketCreation("false");
			}
			String syncTypeSelect = AndroidS3Conf.SYNCTYPES.get(syncTypes.getSelectedItemPosition());
			if (syncTypeSelect != null) {
				s3Conf.setSyncType(syncTypeSelect);
			}
			String syncConnectModeSelect = AndroidS3Conf.SYNCCONNECTMODES.get(syncConnectmodes.getSelectedItemPosition());
			if (syncConnectModeSelect != null) {
				s3Conf.setSyncConnectMode(syncConnectModeSelect);
			}
			EditText localSyncdirTextView = (EditText) findViewById(R.id.sync_settings_localdir_path_id);
			s3Conf.setSyncLocalDirectory(localSyncdirTextView.getText().toString());
			EditText remoteSyncdirTextView = (EditText) findViewById(R.id.sync_settings_remotedir_path_id);
			s3Conf.setSyncRemoteDirectory(remoteSyncdirTextView.getText().toString());
			CheckBox checkIncludeDirectories = (CheckBox)findViewById(R.id.sync_settings_includedirectories_id);
			if (checkIncludeDirectories.isChecked()) {
				s3Conf.setSyncIncludeDirectories("true");
			} else {
				s3Conf.setSyncIncludeDirectories("false");
			}
			CheckBox checkDiscrepancies = (CheckBox)findViewById(R.id.sync_settings_discrepancies_id);
			if (checkDiscrepancies.isChecked()) {
				s3Conf.setSyncDeleteDiscrepancies("true");
			} else {
				s3Conf.setSyncDeleteDiscrepancies("false");
			}
			
			// Saves to the same preferences file loadSettings read from. A non-empty widget id
			// then triggers a configuration broadcast to the widget provider carrying the alias
			// and the current date; new and copied profiles have a blank id and send nothing.
			boolean saveok = s3Conf.save(getSharedPreferences("landanix", MODE_PRIVATE));
			final String widgetid = s3Conf.getWidgetid();
			if (widgetid != null && widgetid.length() > 0) {
				Intent intent = new Intent(SyncService.SYNCACTION_CONFIGURATION);
				intent.setClass(this, SyncMediumAppWidgetProvider.class);
				intent.putExtra("reportsdate", new Date(System.currentTimeMillis()).toLocaleString());
				intent.putExtra("reports", alias);
				sendBroadcast(intent);
			}
			// An endpoint rejected by setUrl turns the whole save into an error dialog, even
			// though the values were already written.
			if (s3ValidEndpoint) {
				result = saveok && true;
			}
		}
		return result;
	}
	
    /**
     * @param value
     * @return long or -1 if missing or not a number
     */
	private long getLong(String value) {
		// Returns -1 for null or non-numeric text, so "42" gives 42, while "4x" and a stored "-1"
		// both give -1.
		long result = -1;
		if (value != null) {
			try {
				result = Long.parseLong(value);
			} catch (NumberFormatException ex) { }
		}
		return result;
	}
	
}
