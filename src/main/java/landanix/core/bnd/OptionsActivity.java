/*
 * Shows the app's settings screen, loads the stored settings into its widgets, and writes them
 * back when the user applies. loadUI builds two tabs and wires every button, then loadSettings
 * fills the widgets from a fresh AndroidS3Conf read from the "landanix" shared preferences.
 * checkAndApply is the single apply path: it may first ask whether to move data to a new home
 * folder, then applyOptions copies widget state back into s3Conf and saveSettings persists it, and
 * the activity closes with RESULT_OK. Other flows run from here too: a background sign-in check,
 * activation-key entry with an optional package download, import and export through file-picker
 * results, and full reset or cache cleanup. Worker threads only report back to the UI by posting
 * to a Handler or to a view.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.s3design.SyncTimeArrayAdapter;
import landanix.core.bnd.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.bnd.client.util.API19;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.remotesettings.RemoteSetting;

/**
 * Reports to its caller through the activity result. RESULT_OK means settings changed or were
 * reset, and the extra "open_register" set to "true" asks the caller to open registration. Leaving
 * through the up button sets no result.
 */
public class OptionsActivity extends Activity {

	private static final String TAG = OptionsActivity.class.getName();
	
	/**
	 * Null until loadUI first calls loadSettings, and replaced by a new instance on every
	 * loadSettings call. Reset, cache and home-folder flows call load(settings, alias) on this
	 * same object, so afterwards it holds that alias's values until it is rebuilt.
	 */
	private AndroidS3Conf s3Conf=null;
	
	private ArrayAdapter<CharSequence> fontScaleAdapter = null;
	private Spinner fontScales = null;
	
	private ArrayAdapter<CharSequence> layoutAdapter = null;
	private Spinner layouts = null;
	
	private ArrayAdapter<CharSequence> syncReportsAdapter = null;
	private Spinner syncReports = null;
	
	private ArrayAdapter<CharSequence> syncCriteriaAdapter = null;
	private Spinner syncCriteria = null;
	
	/**
	 * Holds the chosen schedule period (parent position) and time offset (time position) that
	 * applyOptions saves. It updates syncSchedulesButton and syncSchedulesDialog, which are
	 * attached in loadUI.
	 */
	private SyncTimeArrayAdapter syncSchedulesAdapter = null;
	private Spinner wakelocks = null;
	private ArrayAdapter<CharSequence> wakelockAdapter=null;
	private ArrayAdapter<CharSequence> languagesAdapter = null;	
	private Spinner languages = null;
	private Spinner SAFOpenModes = null;
	private ArrayAdapter<CharSequence> SAFOpenModeAdapter = null;
	
	/**
	 * Built once in loadUI and reused on every click. loadSettings restores the schedule only when
	 * this is non-null.
	 */
	private AlertDialog syncSchedulesDialog = null;
	private Button syncSchedulesButton = null;
	
	private TextView keyTextView=null;
	private TextView uidTextView=null;
	private TextView modeTextView=null;
	private Button modeButton=null;
	/**
	 * Last known activation key, used to prefill the activation dialog. refreshUI sets it only
	 * when a stored key is non-empty, and the dialog's OK button overwrites it with whatever was
	 * typed.
	 */
	private String tmpKey = null;
	
	public static final int IMPORT_ID = Menu.FIRST;
	public static final int EXPORT_ID = Menu.FIRST+1;
	/**
	 * Request codes are offset from the menu ids so the two sets never collide. With Menu.FIRST
	 * equal to 1, the menu ids are 1 to 3 and the request codes are 10 to 14.
	 */
	public static final int OPEN_REQUEST_CODE 		= Menu.FIRST+9;
	public static final int APPLY_ID = Menu.FIRST+2;
	public static final int IMPORT_REQUEST_CODE 		= Menu.FIRST+10;
	public static final int EXPORT_REQUEST_CODE 		= Menu.FIRST+11;
	public static final int PICK_HOMEDIR_REQUEST_CODE = Menu.FIRST+12;
	public static final int PICK_HOMEDIR_EXTERNAL_REQUEST_CODE = Menu.FIRST+13;
	
	/**
	 * Created in onCreate before loadUI, because refreshUI inside loadUI already calls isUnlocked
	 * and getActivationKey on it.
	 */
	private Conf conf = null;
    /**
     * All UI is built in onCreate. The lifecycle callbacks below only log, so unapplied edits
     * exist only in the widgets and are lost if the activity is destroyed.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LogHelper.d(TAG, "onCreate");
 
        this.conf = new Conf(null);
        
        loadUI(); 
    }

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
	 * Only Apply is added to the action bar. It is always shown, with its text, because the
	 * in-layout apply buttons are hidden in loadUI.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem applyItem=menu.add(Menu.NONE, APPLY_ID, Menu.NONE, R.string.options_apply_button);
		applyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
    /**
     * The picker intent is built before the switch because import and export share it. It points
     * at the home directory, allows only .txt and .xml files, and names PickFileChooserActivity
     * explicitly so that no other app can answer it. The results come back in onActivityResult
     * under IMPORT_REQUEST_CODE or EXPORT_REQUEST_CODE.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result=true;
    	
    	Intent intent_import = new Intent();
    	intent_import.setAction(Intent.ACTION_PICK);
    	// The data URI gives the picker's start folder, and the custom directory MIME type is the
    	// one PickFileChooserActivity is addressed with.
    	intent_import.setDataAndType(Uri.fromFile(new File(Conf.getHomeDirectory(this,null).getAbsolutePath())), "vnd.android.cursor.dir/lysesoft.andexplorer.file");
    	intent_import.putExtra("browser_filter_extension_whitelist", "*.txt,*.xml");
    	intent_import.putExtra("browser_list_background_color", "99000000");
    	intent_import.setClassName(this, PickFileChooserActivity.class.getName());
    	
        switch (item.getItemId()) {
            case IMPORT_ID:
            	// Import is gated on the unlocked state and export is not. A locked user only sees
            	// the feature-unavailable notice.
            	if(!conf.isUnlocked(this, true)) {
            		conf.displayFeatureNotAvailable(this);
            	} else {
	            	intent_import.putExtra("explorer_title", this.getString(R.string.options_menu_import_selectfile));
	            	startActivityForResult(intent_import, IMPORT_REQUEST_CODE);
            	}
            	break;
            case EXPORT_ID:
            	intent_import.putExtra("explorer_title", this.getString(R.string.options_menu_export_selectfile));
            	intent_import.putExtra("browser_line", "enabled");
            	// Enables the picker's text line and prefills it with a default file name, so
            	// export can target a file that does not exist yet.
            	intent_import.putExtra("browser_line_textfield", "landanix.xml");
            	startActivityForResult(intent_import, EXPORT_REQUEST_CODE);
            	break;
            // The up arrow closes without calling setResult, so the caller gets the default
            // canceled result and will not reload.
            case android.R.id.home:
            	closeUI();
            	break;
            case APPLY_ID:
            	checkAndApply();
            	break;
            default:
                result=super.onOptionsItemSelected(item);
        }
        return result;
    }

	/**
	 * Order matters here. setContentView runs first, tabs.setup precedes addTab, and the mode
	 * views are found before refreshUI uses them. refreshUI runs loadSettings before any spinner
	 * adapter or the schedule dialog exists, so that pass restores only checkboxes and text. The
	 * second loadSettings call, near the end, runs once adapters and the dialog are set and
	 * restores the rest. The guest check relies on s3Conf being loaded by then.
	 */
	public void loadUI() {
		if (Conf.FLAG_BLUR_BEHIND_ENABLED) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		} 
				
		setContentView(R.layout.options);
		if(getActionBar()!=null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
		}
		setTitle(R.string.menu_options);
		
		// Forces the window to full height, whatever the theme's default window size.
		LayoutParams thislp = getWindow().getAttributes();
		thislp.height = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(thislp);
		
		TabHost tabs = (TabHost) findViewById(R.id.options_tabhost_id);
		// setup() is required before addTab when the TabHost is not hosted by a TabActivity.
		tabs.setup();

		View apply_button = findViewById(R.id.options_button_apply);
		View applyButton2 = findViewById(R.id.options_button_apply2);
		OnClickListener apply_listener = new OnClickListener() {
			
			public void onClick(View v) {
				checkAndApply();
			}
		};
		apply_button.setOnClickListener(apply_listener);
		applyButton2.setOnClickListener(apply_listener);
		// Both in-layout apply and back buttons are hidden. Apply is reached through the
		// action-bar item and back through the up arrow, which run the same methods.
		apply_button.setVisibility(View.GONE);
		applyButton2.setVisibility(View.GONE);
		
		View back_button = findViewById(R.id.options_button_back);
		View backButton2 = findViewById(R.id.options_button_back2);
		OnClickListener back_listener = new OnClickListener() {
			public void onClick(View v) {
				closeUI();
			}
		};
		back_button.setOnClickListener(back_listener);
		backButton2.setOnClickListener(back_listener);
		back_button.setVisibility(View.GONE);
		backButton2.setVisibility(View.GONE);
		
		View remove_button = findViewById(R.id.options_delete_button_id);
		remove_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				displayReset();
			}
		});

		TextView changes_label = (TextView) findViewById(R.id.options_changes_info_label_id);
    	// MessageFormat puts a fixed version string into the {0} placeholder of the label.
    	changes_label.setText(MessageFormat.format(getString(R.string.options_changes_info_label), "4.7.1"));
		
		Button changelogs_button = (Button) findViewById(R.id.options_changes_button_id);
		changelogs_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showChanges();
			}
		});
		// Long click toggles debug logging
		changelogs_button.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				// This is a static, process-wide flag. The toast shows its new value. The activate
				// row and the UID label follow the flag only on the next refreshUI or loadUI, not
				// immediately.
				LogHelper.LOG_ENABLED=!LogHelper.LOG_ENABLED;
				Toast.makeText(OptionsActivity.this, MessageFormat.format(OptionsActivity.this.getString(R.string.about_debug_mode), LogHelper.LOG_ENABLED), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
				
		modeButton = (Button) findViewById(R.id.options_mode_button_id);
		modeTextView = (TextView) findViewById(R.id.options_mode_info_label_id);
		// Besides setting the mode, key and UID labels, this call creates s3Conf through
		// loadSettings. The sign-in button and the guest check below need that.
		refreshUI();
		
		if(!LogHelper.LOG_ENABLED) {
			findViewById(R.id.options_activate_id).setVisibility(View.GONE);
		}
		Button activateButton = (Button) findViewById(R.id.options_activate_button_id);
		activateButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				displayActivate();
			}
		});
		
		Button copyUIDButton=(Button) findViewById(R.id.options_support_uid_button_id);
		copyUIDButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
					// The null guard makes MessageFormat receive an empty string instead of the
					// text "null" when the build has no fingerprint.
					String buildInfo = Build.FINGERPRINT;
					if (buildInfo == null) {
						buildInfo = "";
					}
					String content = OptionsActivity.this.getString(R.string.options_support_email_content);
					Object[] messageArguments = new Object[] {"4.7.1", buildInfo};
					content = MessageFormat.format(content, messageArguments); // Dynamic content
					// Any failure to start the email intent is caught and shown as a long toast
					// containing the support address.
					Conf.sendEmail(OptionsActivity.this, "support@vendor.example", OptionsActivity.this.getString(R.string.options_support_email_subject), content);
				} catch(Exception e) {
					LogHelper.e(TAG, e.getMessage(), e);
					Toast.makeText(OptionsActivity.this, MessageFormat.format(OptionsActivity.this.getString(R.string.options_support_error_label), "support@vendor.example"), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		layouts = (Spinner) findViewById(R.id.options_layout);	
		// This spinner's position is itself the stored value: applyOptions saves the index and
		// loadSettings parses it back as an index.
		layoutAdapter = ArrayAdapter.createFromResource(this, R.array.view_layout, android.R.layout.simple_spinner_item);
		layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layouts.setAdapter(layoutAdapter);
		
		fontScales = (Spinner) findViewById(R.id.options_fontscale);
		fontScaleAdapter = ArrayAdapter.createFromResource(this, R.array.font_scale, android.R.layout.simple_spinner_item);
		fontScaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		fontScales.setAdapter(fontScaleAdapter);
		
		wakelocks = (Spinner) findViewById(R.id.options_transferwakelock_spinner_id);
		// Like the layout spinner, the stored wake-lock value is the spinner position.
		// loadSettings falls back to position 2 on a non-numeric value.
		wakelockAdapter = ArrayAdapter.createFromResource(this, R.array.wake_lock, android.R.layout.simple_spinner_item);
		wakelockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		this.wakelocks.setAdapter(wakelockAdapter);
		
		View home_button = findViewById(R.id.options_homedir_browseinternal_id);
		home_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	intent.setAction(Intent.ACTION_PICK);
		    	// The internal picker always starts at /mnt and uses the directory MIME type. Its
		    	// answer is handled under PICK_HOMEDIR_REQUEST_CODE.
		    	intent.setDataAndType(Uri.fromFile(new File("/mnt")), "vnd.android.cursor.dir/lysesoft.andexplorer.directory");
		    	intent.putExtra("explorer_title", OptionsActivity.this.getString(R.string.options_homedir_title));
		    	intent.putExtra("browser_list_background_color", "99000000");
		    	intent.setClassName(OptionsActivity.this, PickFileChooserActivity.class.getName());
		    	startActivityForResult(intent, PICK_HOMEDIR_REQUEST_CODE);
			}
		});
		
		View externalButton = findViewById(R.id.options_homedir_browseexternal_id);
		externalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the system document-tree picker. The returned tree URI is kept as the home
				// directory, and its permission is persisted in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(intent, PICK_HOMEDIR_EXTERNAL_REQUEST_CODE);
			}
		});
		externalButton.setVisibility(View.GONE);
		
		// The external button starts hidden and is shown only when Conf reports external root
		// support. The internal button then gets a label that tells the two apart.
		if(Conf.isExternalRootSupported(this)) {
			externalButton.setVisibility(View.VISIBLE);
			((Button)home_button).setText(R.string.options_homedir_browseinternal_button);
		}
		
		View clear_button = findViewById(R.id.options_homedir_clear_id);
		clear_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty string clears the home directory shown in the path field. checkAndApply
				// then treats an empty stored path as the default external storage.
				loadLocalHomeDir("");
			}
		});
		
		
		// Authentication
		View signInButtonId=(Button)findViewById(R.id.options_signin_overall_button_id);
		signInButtonId.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clears any previous result first, so a stale success or failure message is never
				// left beside a new attempt.
				final TextView signInTextView = ((TextView)(findViewById(R.id.options_signin_overall_info_id)));
				signInTextView.setText("");
				
				EditText authLoginField = (EditText)(findViewById(R.id.options_login_overall_value_id));
				String authLoginFieldStr = authLoginField.getText().toString();
				
				EditText authPwdField = (EditText)(findViewById(R.id.options_password_overall_value_id));
				String authPwdFieldStr = authPwdField.getText().toString();
				
				
				// Both fields must be non-empty. Otherwise the mandatory-fields message is shown
				// at once and no thread is started.
				if(authLoginFieldStr != null && authLoginFieldStr.length() > 0 && authPwdFieldStr != null && authPwdFieldStr.length() > 0) {
					final String loginOverallStr = authLoginFieldStr;
					final String pwdOverallStr = authPwdFieldStr;
					
					// The Handler is created on the UI thread, so runnables posted to it from the
					// worker run on the UI thread. That is where the wait dialog is dismissed and
					// the TextView changed.
					final Handler  handler = new Handler ();
					final ProgressDialog waitDialog = new ProgressDialog(OptionsActivity.this);
					waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					waitDialog.setMessage(OptionsActivity.this.getString(R.string.options_signin_overall_progress));
					waitDialog.show();
					
					new Thread() {
						public void run() {
							
							Map<String, String> authMap = new HashMap<String, String>();
							
							// Authentication goes against the membership URL for "CUSTOM", with
							// the "authvalidate" action and an empty uid. It only checks the
							// entered credentials; nothing is saved until the user applies.
							String membershipUrl = s3Conf.getMembershipUrl("CUSTOM").toString();
							authMap.put("authurl",  membershipUrl);
							authMap.put("loginaction", "authvalidate");

							authMap.put("login", loginOverallStr);
							authMap.put("password", pwdOverallStr);
							authMap.put("uid", "");
							
							// This call blocks, which is why it runs on the worker thread. Its
							// auth code alone decides the message shown.
							final AuthStatus status = s3Conf.processAuthentication(authMap, false);
							
							
							String authCodeLabel = null;
							// Codes 3 and 4 map to the failure text, with its placeholder filled
							// by an empty string. Code 1 maps to success. Anything else, for
							// example 0 or 2, maps to the generic error text.
							if(status.getAuthCode() == 3 || status.getAuthCode() == 4) {
								authCodeLabel = MessageFormat.format(getString(R.string.options_signin_overall_failure), "");
								
							} else if (status.getAuthCode() == 1){
								authCodeLabel = getString(R.string.options_signin_overall_success);
								
							} else {
								authCodeLabel = getString(R.string.options_signin_overall_error);
								
							}
							
							final String authMsg = authCodeLabel;
							
							// The worker only builds the message string. Dismissing the dialog and
							// setting the text happen in this posted runnable on the UI thread.
							handler.post(new Runnable() {
								public void run() {
									waitDialog.dismiss();
				    				
									if(status.getAuthCode() == 3 || status.getAuthCode() == 4) {
								    	// The message is parsed as HTML, and LinkMovementMethod
								    	// makes any links in it clickable.
								    	signInTextView.setText(Html.fromHtml(authMsg)); 
				    					signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
				    					
				    				} else {
				    					signInTextView.setText(Html.fromHtml(authMsg)); 
				    					signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
				    				}
								}
							});
						}
						
					}.start();
				} else {
					signInTextView.setText(getString(R.string.options_signin_overall_mandatory));
				}
			}
		});

		syncReports = (Spinner) findViewById(R.id.sync_report);
		syncReportsAdapter = ArrayAdapter.createFromResource(this, R.array.sync_reports, android.R.layout.simple_spinner_item);
		syncReportsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncReports.setAdapter(syncReportsAdapter);
		
		View SAFOpenModeRow=findViewById(R.id.options_safopenmode_row_id);
		// The SAF open-mode row is always hidden. SAFOpenModeAdapter stays null, so loadSettings
		// and applyOptions skip that setting.
		SAFOpenModeRow.setVisibility(View.GONE);
	
	
		languages = (Spinner) findViewById(R.id.options_languages_support);
		languagesAdapter = ArrayAdapter.createFromResource(this, R.array.languages_supported, android.R.layout.simple_spinner_item);
		languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languages.setAdapter(languagesAdapter);
		
		// The adapter pairs each period label with its day labels. SyncTimeArrayAdapter gives the
		// list of clock times per period that loadSettings reads through getClocks.
		String[] syncPeriods = getResources().getStringArray(R.array.sync_schedules);	 
		String[] syncScheduleDays = getResources().getStringArray(R.array.sync_schedules_days);
		syncSchedulesAdapter = new SyncTimeArrayAdapter(this, R.layout.syncrow, R.id.sync_period_id, syncPeriods, syncScheduleDays);	 
		syncSchedulesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		this.syncSchedulesButton = (Button)findViewById(R.id.sync_overall_schedule);
		this.syncSchedulesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The adapter is refreshed before showing, so the rows reflect a selection made by
				// loadSettings or by a previous pick.
				syncSchedulesAdapter.notifyDataSetChanged(); 
				syncSchedulesDialog.show();
			}
		});
		AlertDialog.Builder periodsDialogBuilder = new AlertDialog.Builder(this);
		periodsDialogBuilder.setTitle(R.string.sync_settings_schedule_prompt);
		
		// The initial checked index 0 is only the dialog's default. The visible choice comes from
		// the adapter's own state, which selectSyncPeriod sets.
		periodsDialogBuilder.setSingleChoiceItems(syncSchedulesAdapter, 0, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedItemIndex) {
		        dialog.dismiss();
		        // The dialog is dismissed first, then the adapter records the period and updates
		        // the button and dialog it was given below.
		        syncSchedulesAdapter.selectSyncPeriod(selectedItemIndex);
			}
		});
		this.syncSchedulesDialog = periodsDialogBuilder.create();
		syncSchedulesAdapter.setDropDownView(this.syncSchedulesButton);
		syncSchedulesAdapter.setDropDownDialog(this.syncSchedulesDialog);
		
		
		// The launching intent decides whether the manage-icons row appears. Without the
		// "manageicons" extra it defaults to false and the row is hidden.
		boolean showManageIconsOverallRow=getIntent().getBooleanExtra("manageicons", false);
		if(!showManageIconsOverallRow) {
			View manageIconsRowId = findViewById(R.id.s3_manageiconsoverall_row_id);
			manageIconsRowId.setVisibility(View.GONE);
		}
		View cpExtensionRow=findViewById(R.id.options_cpextension_row_id);
		cpExtensionRow.setVisibility(View.GONE);
		
		// Hidden rows
		View syncReportId = findViewById(R.id.sync_settings_report_id);
		View syncViewId = findViewById(R.id.sync_settings_view_id);
		View modeId = findViewById(R.id.options_mode_id);
		View activateId = findViewById(R.id.options_activate_id);
		View syncViewMiscId = findViewById(R.id.sync_settings_viewmisc_id);
		syncViewMiscId.setVisibility(View.GONE);
		
		syncReportId.setVisibility(View.GONE);
		syncViewId.setVisibility(View.GONE);
		modeId.setVisibility(View.GONE);
		activateId.setVisibility(View.GONE);
		
		// These rows stay in the layout but are never shown, while loadSettings and applyOptions
		// still read and write their widgets.
		findViewById(R.id.sync_settings_compare_id).setVisibility(View.GONE);
		findViewById(R.id.options_languages_support_id).setVisibility(View.GONE);
		findViewById(R.id.options_tip_row_id).setVisibility(View.GONE);
		
		TextView signInResetPasswordTextView = ((TextView)(findViewById(R.id.options_signin_resetpassword_id)));
		// Guarded because the layout in use may lack this view. When it is present it opens the
		// password-reset page in an in-app web popup, and any failure is only logged.
		if(signInResetPasswordTextView!=null) {
			signInResetPasswordTextView.setVisibility(View.VISIBLE);
			signInResetPasswordTextView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					try {
						String resetPasswordUrl="https://www.vendor.example/Home/AccountLogin/tabid/199/ctl/SendPassword/Default.aspx?returnurl=%2f";
						Conf.displayWebPopup(resetPasswordUrl, OptionsActivity.this.getString(R.string.options_signin_overall_popup_title_resetpassword), OptionsActivity.this.getString(R.string.tip_exit_label), OptionsActivity.this);
					} catch(Exception e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
			});
		}
		
		// Load UI
		loadSettings();	
		
		// Special for guest
		String s3ConfLoginOverall = s3Conf.getAuthLoginOverall();
		// Matches one fixed guest login, ignoring case. For that account the login, password and
		// sign-in rows are hidden and a register link is shown instead.
		if(s3ConfLoginOverall.equalsIgnoreCase("guest@vendor.example")) {
			TextView guestTextView=(TextView)findViewById(R.id.options_guest_link_id);
			guestTextView.setVisibility(View.VISIBLE);
			String registerLabel=getString(R.string.options_signin_welcome_guest_register);
			String registerPlainText=MessageFormat.format(getString(R.string.options_signin_guest_plain), registerLabel);
			guestTextView.setHighlightColor(Color.TRANSPARENT);
			
			SpannableString registerColoredText = new SpannableString(registerPlainText);
			// The clickable span covers only the label inside the formatted sentence. For example,
			// a 9-character label found at index 12 gets a span from 12 to 21.
			int beginIndex=registerPlainText.indexOf(registerLabel);
			registerColoredText.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					// Instead of registering here, the activity hands the request back through the
					// result extra and closes, leaving registration to the caller.
					Intent resultIntent=new Intent();
					resultIntent.putExtra("open_register", "true");
					setResult(RESULT_OK, resultIntent);
					closeUI();
				}
			}, beginIndex, beginIndex+registerLabel.length(),
               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			guestTextView.setText(registerColoredText);
			guestTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
			View authLoginValueRow = findViewById(R.id.options_login_overall_value_id);
			authLoginValueRow.setVisibility(View.GONE);
	
			View passwordOverallRow=findViewById(R.id.options_password_overall_id);
			passwordOverallRow.setVisibility(View.GONE);
					
			View signinOverallRow=findViewById(R.id.options_signin_overall_id);
			signinOverallRow.setVisibility(View.GONE);
		}
		
		// Tabs are added only after every widget is wired and loaded, and the first tab is
		// selected at the end.
		TabSpec spec_general = tabs.newTabSpec(this.getString(R.string.options_general_title_label));
		spec_general.setContent(R.id.options_advanced_id);
		spec_general.setIndicator(getString(R.string.options_general_title_label), getResources().getDrawable(R.drawable.gears32));
		tabs.addTab(spec_general);
		
		TabSpec spec_advanced = tabs.newTabSpec(this.getString(R.string.options_advanced_title_label));
		spec_advanced.setContent(R.id.options_general_id);
		spec_advanced.setIndicator(getString(R.string.options_advanced_title_label), getResources().getDrawable(R.drawable.tool32));
		tabs.addTab(spec_advanced);
		
		tabs.setCurrentTab(0);
	}
	
	/**
	 * Compares the path in the field with the stored home directory, using the default external
	 * storage when the stored value is null or empty. A confirmation dialog appears only when the
	 * paths differ, at least one alias exists, and both paths resolve to a TFile. Every branch
	 * applies the options, sets RESULT_OK and closes. Only the dialog's OK button also moves
	 * aliases to the new home.
	 */
	protected void checkAndApply() {
		EditText pathEditText = (EditText)(findViewById(R.id.options_homedir_path_id));

		String newHomeDir=pathEditText.getText().toString();
		
		String oldHomeDir = s3Conf.getHomeDir();
		// An empty stored home means the default storage is in use. For example, stored "" and a
		// default of /x make oldHomeDir "/x", so typing "/y" counts as a change.
		if(oldHomeDir==null || (oldHomeDir!=null &&  oldHomeDir.length()==0)) {
			File defaultDir=Conf.getDefaultExternalStorage();
			if(defaultDir!=null) {
				oldHomeDir=defaultDir.getAbsolutePath();			
			}
		}
		
		// Without aliases there is nothing to relocate, so a changed path is applied silently.
		if(newHomeDir!=null && oldHomeDir!=null && !oldHomeDir.equals(newHomeDir) && s3Conf.getAliases().size()>0) {
			final TFile oldHomeDirFile=Conf.loadLocalDirForBrowse(oldHomeDir, this, null, null, false);
			final TFile newHomeDirFile=Conf.loadLocalDirForBrowse(newHomeDir, this, null, null, false);
			if(oldHomeDirFile!=null && newHomeDirFile!=null) {
				// Display alert
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.options_homedir_popup_title));
				builder.setMessage(MessageFormat.format(this.getString(R.string.options_homedir_popup_label), oldHomeDirFile.toPATH(), newHomeDirFile.toPATH()));	
				builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						applyOptions();

						if(s3Conf!=null) {
							// applyOptions has already saved the new settings. replaceHomeFolder
							// then works on the prefs with the old and new TFiles, and the count
							// it returns is shown in the toast.
							int totalCount=s3Conf.replaceHomeFolder(OptionsActivity.this.getSharedPreferences("landanix", 0), oldHomeDirFile, newHomeDirFile, OptionsActivity.this);
							Toast.makeText(OptionsActivity.this, MessageFormat.format(getString(R.string.options_homedir_completed_label), String.valueOf(totalCount)), Toast.LENGTH_LONG).show();
						}
						
						setResult(RESULT_OK);
						closeUI();
					}
				});
				// Cancel still applies every option, including the new home path. It only skips
				// moving existing aliases.
				builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						applyOptions();
						
						setResult(RESULT_OK);
						closeUI();
					}
				});
				builder.show();							
			} else {
				// No alert
				applyOptions();
				
				setResult(RESULT_OK);
				closeUI();							
			}
		} else {
			// No alert
			applyOptions();
			
			setResult(RESULT_OK);
			closeUI();
		}
	}

	
	/**
	 * Loads the changelog HTML for the current language from the assets. Nothing is shown when it
	 * is empty.
	 */
	protected void showChanges() {
		String changelogtext = Conf.getChangeLogsContent(getAssets(), s3Conf.getLanguage());
		if(changelogtext.length()>0) {
			AlertDialog.Builder changelogs_builder=new AlertDialog.Builder(this);
			changelogs_builder.setTitle(MessageFormat.format(OptionsActivity.this.getString(R.string.changelogs_title_label) , "Sales Corner 4.7.1"));
	        changelogs_builder.setInverseBackgroundForced(true); 
			WebView webview=new WebView(this);
			webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			// A base URL lets relative links and resources in the HTML resolve, and the same value
			// is the history URL.
			webview.loadDataWithBaseURL("http://www.vendor.example", changelogtext.toString(), "text/html", "UTF-8", "http://www.vendor.example");
			
			webview.setClickable(true); // Handle link
			changelogs_builder.setView(webview);
			
			// The listener is empty because the dialog closes itself when a button is pressed.
			changelogs_builder.setPositiveButton(R.string.changelogs_exit_label , new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			});
			
			changelogs_builder.show();
		}
	}

	/**
	 * Reloads settings, then updates the mode, activation-key and UID labels, and returns the
	 * unlocked state. Called from loadUI and again after the install screen returns, so the labels
	 * reflect a new license.
	 */
	protected boolean refreshUI() {
		loadSettings();
        boolean isUnlocked=conf.isUnlocked(this, true);
        if(isUnlocked) {
        	modeTextView.setText(R.string.options_mode_pro_label);
        	modeButton.setEnabled(false);
        } else {
        	modeTextView.setText(R.string.options_mode_free_label);
        	modeButton.setEnabled(true);
        	// When locked, a new purchase listener is set on every refresh, replacing the previous
        	// one. When unlocked the button is only disabled and its old listener stays.
        	modeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					conf.displayPurchase(OptionsActivity.this);
				}
			});
        }

		keyTextView = (TextView) findViewById(R.id.options_activate_info_label_id);
		// tmpKey is updated only for a non-empty key, so a key typed earlier in the dialog
		// survives a refresh when nothing is stored.
		String key = conf.getActivationKey(this, true);
		if (key!=null && key.length()>0) {
			this.tmpKey = key;
			keyTextView.setText(key);
		} else {
			keyTextView.setText(R.string.options_activate_free_label);
		}
		
		uidTextView = (TextView) findViewById(R.id.options_support_uid_info_label_id);
		String uid = conf.getUID(this, true);
		if (uid!=null && uid.length()>0 ) {
			uidTextView.setText(uid);
		} else {
			uidTextView.setText(" ");
		}
		
		if(LogHelper.LOG_ENABLED) {
			// In debug mode the UID label shows the messaging token instead. String concatenation
			// turns a null token into the text "null".
			uidTextView.setText(""+Conf.getMessagingToken(this));
		}
		return isUnlocked;
	}

	/**
	 * The OK handler has three outcomes: an empty entry gives the empty-key error, an exception
	 * while decoding gives the syntax error, and a decoded value that is not an email gives the
	 * invalid-key error. Only a decoded email stores the key, saves the settings and reports
	 * success. When the app is still locked after saving, the user is offered a download.
	 */
	protected void displayActivate() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textDialogView = factory.inflate(R.layout.singletext_dialog, null);

		TextView textView = (TextView) textDialogView.findViewById(R.id.dialog_text);
		textView.setText(this.getString(R.string.options_activate_popup_label)); // Text to be set
		final EditText editText = (EditText) textDialogView.findViewById(R.id.dialog_edit);
		if(tmpKey==null) {
			tmpKey="";
		}
		editText.setText(tmpKey);
		editText.setHint(R.string.options_activate_popup_hint);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.options_activate_popup_title));
		builder.setView(textDialogView);
		builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				OptionsActivity.this.tmpKey = editText.getText().toString();
				if (OptionsActivity.this.tmpKey != null && OptionsActivity.this.tmpKey.length() > 0) {
					try {
						// The typed key is wrapped in braces before decoding. Any exception thrown
						// here or later in this try block is reported with the syntax-error
						// message.
						String decodedkey = OptionsActivity.this.conf.decodePBE("{" + OptionsActivity.this.tmpKey + "}");
						LogHelper.d(TAG, "Key decoded");
						if (OptionsActivity.this.conf.isEmail(decodedkey)) {
							// The raw typed key, not the decoded value, is stored. saveSettings
							// persists it before the unlock check below runs.
							s3Conf.setKeyLck(tmpKey);
							saveSettings();
							TextView keyStatus = (TextView) findViewById(R.id.options_activate_info_label_id);
							keyStatus.setText(tmpKey);

							final boolean isUnlocked=conf.isUnlocked(OptionsActivity.this, true);
							
							AlertDialog.Builder keyBuilder = new AlertDialog.Builder(OptionsActivity.this);
							keyBuilder.setTitle(R.string.options_activate_popup_title);
							if(isUnlocked) {
								keyBuilder.setMessage(R.string.options_activate_popup_success_label);	
							} else {
								keyBuilder.setMessage(R.string.options_activate_popup_success_download_label);
							}
							keyBuilder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(!isUnlocked) {
										// downloadAndInstall does blocking HTTP and file I/O, so
										// it runs on a plain thread. It reports errors by posting
										// back to the UI.
										new Thread() {
											public void run() {
												downloadAndInstall();
											}
										}.start();
									}
								}
							});

							keyBuilder.show();

						} else {
							displayError(OptionsActivity.this.getString(R.string.options_activate_popup_error_title),
									 MessageFormat.format(OptionsActivity.this.getString(R.string.options_activate_popup_error_invalid_label), "support@vendor.example")
									 );
						}
					} catch (Exception e) {
						LogHelper.e(TAG, e.getMessage());
						displayError(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), OptionsActivity.this.getString(R.string.options_activate_popup_error_syntax_label));
					}
				} else {
					displayError(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), OptionsActivity.this.getString(R.string.options_activate_popup_error_empty_label));
				}
			}
		});
		builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* ignore */
			}
		});

		builder.show();
	}
	
    /**
     * Runs on a worker thread and does nothing when already unlocked. It streams the download into
     * a private file with a fixed name, then opens the system package installer on it.
     * onActivityResult deletes the file and refreshes the UI when the installer returns. Errors
     * are shown by posting displayError to keyTextView, which runs it on the UI thread.
     */
    protected void downloadAndInstall() {
		if(!conf.isUnlocked(this, false)) {
	
			DefaultHttpClient client = conf.getHttpClient(); 
			boolean downloadCompleted=false;
			
            InputStream input = null;
            FileOutputStream downloadstream = null;
            
            HttpGet method=null;
			
			try {
                
				// The request URI is built by conf from a fixed query and service path.
				method = conf.getHttpGETMethod(conf.getURI("fileid=landanix", this, "/services/landanix/download.php")); 
                                
                HttpResponse response=client.execute(method);

				// Any status other than 200 becomes an exception whose message is the status line,
				// so the user sees it in the download-error dialog.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new Exception(response.getStatusLine().toString());
				}
				HttpEntity entity = response.getEntity();
				// A response with no body ends the method quietly. finally closes nothing, because
				// no stream was opened, and no install is attempted.
				if (entity == null) {
					return;
				}								
								
                input = entity.getContent();
                downloadstream =openFileOutput("BURNDY.apk", Context.MODE_WORLD_READABLE);
                
                // The copy uses 8 KB chunks. For example, a 20000-byte body is read as 8192, 8192
                // and 3616 bytes, then read returns -1.
                byte[] buffer = new byte[8192];
	            for (int len = 0; (len = input.read(buffer)) != -1; ) {
	            	downloadstream.write(buffer, 0, len);
                }

	            downloadCompleted=true;
	            
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				if(method!=null) {
					// Aborting the request releases its connection when the transfer fails
					// partway.
					method.abort();
				}
				
				final Exception error=e;
				// keyTextView was assigned by refreshUI during loadUI, so posting to it runs the
				// error dialog on the UI thread.
				keyTextView.post(new Runnable() {
					public void run() {
						displayError(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), MessageFormat.format(
									OptionsActivity.this.getString(R.string.options_activate_popup_error_download_label), error.getMessage())
									);
					}
				});
			} finally {
                // Both streams are closed on every path. Close failures are only logged, so
                // downloadCompleted still decides whether to install.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    	LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
                if (downloadstream != null) {
                    try {
                    	downloadstream.close();
                    } catch (IOException e) {
                    	LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
			}
			
			if(downloadCompleted) {
				try {
					// Rebuilds the path that openFileOutput wrote to: the files directory plus a
					// separator when missing, then the same file name.
					String privatePath=getFilesDir().getAbsolutePath();
					
			
                    if (privatePath != null) {
                    	if (!privatePath.endsWith(File.separator)) {
                            privatePath=privatePath+File.separator;
                        }
                    
                        Intent intent = new Intent();
                	    intent.setAction(android.content.Intent.ACTION_VIEW);
                	
                	    File file = new File(privatePath+"BURNDY.apk");
                	    if(!file.exists()) {
                		    throw new Exception("File not found");
                	    }
                	
    		    	    // The package-archive MIME type sends the file to the system installer.
    		    	    // The request code lets onActivityResult clean up when the installer
    		    	    // returns.
    		    	    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    		    	    startActivityForResult(intent, OPEN_REQUEST_CODE);
                    }
    		    	
				} catch (Exception e) {
					LogHelper.e(TAG, e.getMessage(), e);
					final Exception error=e;
					keyTextView.post(new Runnable() {
						public void run() {
							displayError(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), MessageFormat.format(
								OptionsActivity.this.getString(R.string.options_activate_popup_error_install_label), error.getMessage())
							);
						}
					});
				}
					
			}
		}
    }
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
    	LogHelper.d(TAG, "onActivityResult: "+requestCode+":"+resultCode);
    	
    	if (requestCode == OPEN_REQUEST_CODE ) {
    		try {
    			// The downloaded package is deleted whatever the installer's result. refreshUI
    			// then reloads settings and shows the new unlock state.
    			deleteFile("BURNDY.apk");
    		} catch(Exception e) {
    			LogHelper.e(TAG, e.getMessage(), e);
    		}
    		
    		refreshUI();
    		
    		if (resultCode == Activity.RESULT_OK) {
    			LogHelper.i(TAG, "Open completed");
    		} else {
    			LogHelper.i(TAG, "Back from open");
    		}
    	} else if(requestCode == IMPORT_REQUEST_CODE ) {
    		if (resultCode == Activity.RESULT_OK) {
    			
    			if(s3Conf != null && data != null) {
    				Uri uri = data.getData();
    				if(uri != null) {
    					LogHelper.i(TAG, "Import from file: "+uri);
    					
    					String urlString=uri.toString();
    	            	// URIs with other schemes are skipped silently, but the activity still
    	            	// closes with RESULT_OK below.
    	            	if(urlString.toLowerCase().startsWith("file://")) {
    	            		try {
    	            			
    	            			File file = new File(URI.create(urlString));
    	            			
    	            			// importAsFile writes the imported entries into the shared prefs
    	            			// and returns how many it processed. The toast shows that count
    	            			// with the file name.
    	            			int totalCount=s3Conf.importAsFile(this.getSharedPreferences("landanix", 0), file);
    	            			
    	            			Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_import_completed_label), String.valueOf(totalCount), file.getName()), Toast.LENGTH_LONG).show();
    	            			
    	            		} catch (Exception e) {
    	            			LogHelper.d(TAG, e.getMessage(), e);
    	            			Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_import_failed_label), e.getMessage()), Toast.LENGTH_LONG).show();
    	            		}
    	            	}
    					
    	            	// Refresh display options
    	            	setResult(RESULT_OK);
    	            	// Closes even after a failed import, so the caller always reloads its view
    	            	// of the settings.
    	            	this.closeUI();
    				}
    			}
    			LogHelper.i(TAG, "Import completed");
    		}
    	} else if(requestCode == EXPORT_REQUEST_CODE ) {
    		if (resultCode == Activity.RESULT_OK) {
    			if(s3Conf != null && data != null) {
    				Uri uri = data.getData();
    				if(uri != null) {
    					LogHelper.i(TAG, "Export to file: "+uri);

    					String urlString=uri.toString();
    	            	if(urlString.toLowerCase().startsWith("file://")) {
    	            		try {

    	            			File file = new File(URI.create(urlString));
    	            			// The last two arguments are passed as given and change nothing in
    	            			// this activity.
    	            			int totalCount=s3Conf.exportAsFile(this.getSharedPreferences("landanix", 0), file, 1, "pwd");
    	            			
    	            			Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_export_completed_label), String.valueOf(totalCount), file.getName()), Toast.LENGTH_LONG).show();

    	            		} catch (Exception e) {
    	            			LogHelper.d(TAG, e.getMessage(), e);
    	            			Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_export_failed_label), e.getMessage()), Toast.LENGTH_LONG).show();
    	            		}
    	            	}
    				}
    			}
    			LogHelper.i(TAG, "Export completed");
    		}
    	} else if(requestCode == PICK_HOMEDIR_REQUEST_CODE ) {
			if (resultCode == Activity.RESULT_OK) { // Pick status OK
				
				// Get data string
				Uri uri = data.getData();
				String type = data.getType();
				LogHelper.i(TAG, "Local pick completed: "+uri+" "+type);
		    	if(uri != null) {
		    		String urlString=uri.toString();
	            	if(urlString.toLowerCase().startsWith("file://")) {
	            		File file = new File(URI.create(urlString));
	            		urlString=file.getAbsolutePath();
	            	}
			    	loadLocalHomeDir(urlString);
		    	}
			} else {
				LogHelper.i(TAG, "Back from localdir pick with cancel status");
			}
    	} else if(requestCode == PICK_HOMEDIR_EXTERNAL_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) { // Pick status OK
				
				// Get data string
				Uri uri = data.getData();
				LogHelper.i(TAG, "External pick completed: "+uri);
				
				// Read/write access to the tree is persisted only on API levels from
				// Conf.MINAPILEVELSAF upward, so the home directory stays usable after a restart.
				if(MediaScannerConnectionWrapper.APILEVEL >= Conf.MINAPILEVELSAF) {
					API19.saveRWPermission(this, uri);
				}
				
		    	loadLocalHomeDir(uri.toString());
			} else {
				LogHelper.i(TAG, "Back from externaldir pick with cancel status");
			}
    	}
    }

    /**
     * Shows a one-button dialog. It must run on the UI thread, so worker-thread callers post it to
     * a view first.
     */
    protected void displayError(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/* ignore */
			}
		});
		
		builder.show();
    }

    /**
     * Offers three choices. OK removes every alias and cleans caches and the shared folder. The
     * neutral button only resets caches through resetCache. Cancel does nothing. Both working
     * branches run on a worker thread behind a spinner, then set RESULT_OK and close from the
     * Handler's UI-thread runnable.
     */
    protected void displayReset() {
		// Display alert
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.options_delete_label));
		
		String message=this.getString(R.string.options_delete_full_info_label);
		builder.setMessage(message);	
		builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// With no settings loaded, OK just closes the dialog and nothing is removed.
				if(s3Conf!=null) {
					final Handler  handler = new Handler ();
			   		final ProgressDialog waitDialog = new ProgressDialog(OptionsActivity.this);
					waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					waitDialog.setMessage(OptionsActivity.this.getString(R.string.settings_remove_progress));
					waitDialog.show();	
					
					new Thread() {
						public void run() {
							SharedPreferences settings = getSharedPreferences("landanix", 0);
							Conf.subscribeAllTopics(false, OptionsActivity.this);
							// The alias list is read once before the loop. Each load switches
							// s3Conf to that alias, so remove acts on the alias just loaded.
							List<String> aliases=s3Conf.getAliases();
							
							for(int i=0;i<aliases.size();i++) {
								String alias=aliases.get(i);
								s3Conf.load(settings, alias);
								s3Conf.remove(settings, false, OptionsActivity.this);
							}
						
							// Remove all
							s3Conf.removeAll(settings);
							FileChooserHelper chooserHelper=FileChooserHelper.getInstance();
							chooserHelper.resetSelection();
							Conf.cleanApplicationCacheFolder();
							
							Conf.synchronizeRegistrationWithServer(OptionsActivity.this);
							
							// Clean up private cache folder
							String cacheFolder = getCacheDir().getAbsolutePath()+"/private";
							// Empties the app's private cache subfolder as part of the full reset.
							File cacheFolderFile = new File(cacheFolder);
							Conf.cleanFolder(cacheFolderFile);
							
							// Clean up shared path
							Conf.cleanFolder(LocalTFileSystem.mkDirs(OptionsActivity.this, Conf.getHomeDirectory(OptionsActivity.this, s3Conf), Conf.normalizeLocalPath("/Sales Corner/")), OptionsActivity.this);
							// The fixed shared subfolder under home is cleaned on the line above,
							// then created again, so an empty folder always exists after the
							// reset.
							LocalTFileSystem.mkDirs(OptionsActivity.this, Conf.getHomeDirectory(OptionsActivity.this, s3Conf), Conf.normalizeLocalPath("/Sales Corner/"));
							
							handler.post(new Runnable() {
								public void run() {
									// The isShowing check avoids dismissing a dialog that is
									// already gone.
									if(waitDialog!=null && waitDialog.isShowing()) {
										waitDialog.dismiss();						
									}
								 	
									setResult(RESULT_OK);
									closeUI();
								}
							});
						}
					}.start();
				}
			}
		});
		// Cache cleanup keeps every alias and only runs resetCache. It still closes with RESULT_OK
		// so the caller reloads.
		builder.setNeutralButton(R.string.options_cache_clean_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final Handler  handler = new Handler ();
		   		final ProgressDialog waitDialog = new ProgressDialog(OptionsActivity.this);
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitDialog.setMessage(OptionsActivity.this.getString(R.string.settings_remove_progress));
				waitDialog.show();		
				
				new Thread() {
					public void run() {
		
				        resetCache(OptionsActivity.this, s3Conf);	// Reset cache
						
						handler.post(new Runnable() {
							public void run() {
								if(waitDialog!=null && waitDialog.isShowing()) {
									waitDialog.dismiss();						
								}
							 	
								setResult(RESULT_OK);
								closeUI();
							}
						});
					}
				}.start();
			}
		});
		builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				/* ignore */
			}
		});
		builder.show();			
    }
    
    /**
     * Static synchronized, so it locks on the class and two resets from anywhere never overlap. It
     * cleans caches, forces a new HTTP client and empties the private cache folder. Only when that
     * folder was cleaned does it reload every plugin alias. Server registration is always
     * resynchronized at the end.
     */
    public static synchronized void resetCache(Context context, AndroidS3Conf s3Conf) {
    	Conf.cleanApplicationCacheFolder();
		
		Conf.getSSLCacheFolder();
		
		// Force reset of HTTP client
		s3Conf.resetHttpClient();
		
		// Reload private cache folder
		String applicationCacheFolderPath=context.getCacheDir().getAbsolutePath();
		// The same private folder path is passed on as the cache root for reloading each plugin's
		// assets below.
		String cacheFolder = applicationCacheFolderPath+"/private";
		File cacheFolderFile = new File(cacheFolder);
		
		// When the private folder could not be cleaned, no plugin is reloaded, but registration
		// sync below still runs.
		boolean isCleaned=Conf.cleanFolder(cacheFolderFile);
		if(isCleaned) {
			SharedPreferences settings = context.getSharedPreferences("landanix", 0);
			List<String> aliases = s3Conf.getAliases();
			for(int i=0; i<aliases.size();i++) {
				String alias=aliases.get(i);
				s3Conf.load(settings, alias);
				
				String uid=s3Conf.getExtid();
				String resourcesLocation=s3Conf.getResourceDirectory();
				// Reloads only aliases with a non-empty ext id and a resource location other than
				// "BUILTIN", ignoring case. For example, ext id "e1" with location "BUILTIN" is
				// skipped, and so is an empty ext id.
				if(uid != null && resourcesLocation != null && uid.length()>0 && resourcesLocation.length()>0 && !resourcesLocation.equalsIgnoreCase("BUILTIN")) {
					LogHelper.d(TAG, "Reload plugin: "+alias+" ("+uid+", "+resourcesLocation+")");
					RemoteSetting setting=new RemoteSetting();
					setting.setName(alias);
					setting.setUid(uid);
					setting.setLocation(resourcesLocation);
					
					// Each stored string is parsed into RemoteSetting's numeric form. The variable
					// level is reused for the delivery policy.
					int level=RemoteSetting.parseSecurityLevel(s3Conf.getSecurityLevel());
					setting.setSecurityLevel(level);
					
					level=RemoteSetting.parseDeliveryPolicy(s3Conf.getDeliveryPolicy());
					setting.setDeliveryPolicy(level);
					
					setting.setAuthorizationStatus(RemoteSetting.parseSecurityAuthorizationStatus(s3Conf.getSecurityAuthorizationStatus()));
					
					setting.setManageStatus(RemoteSetting.parseSecurityManageStatus(s3Conf.getSecurityManageStatus()));
					setting.setCategories(s3Conf.getSecurityCategories());
					
					try {
						// Authenticates with the alias's stored URL, login and password, and
						// reloads its assets into the cache. A failure is logged for that alias
						// only and the loop goes on.
						AuthStatus authStatus=LoginActivity.authenticateAndLoadAssets(s3Conf, setting, null, applicationCacheFolderPath, s3Conf.getAuthUrl(), s3Conf.getAuthLogin(), s3Conf.getAuthPwd(), true, context);
						
						int authCode=authStatus.getAuthCode();
						LogHelper.d(TAG, "Plugin reloaded: "+alias+" ("+uid+", "+authCode+")");
					} catch(Exception e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				} else {
					LogHelper.d(TAG, "Skip plugin: "+alias+" ("+uid+")");
				}
			}
		}
		
		// Runs whether or not any plugin was reloaded.
		Conf.synchronizeRegistrationWithServer(context);
    }

    /**
     * Passes the path field and its label so Conf can fill them for the given directory. The
     * returned TFile is not used by the callers here.
     */
    private TFile loadLocalHomeDir(String homeDir) {
    	View relative_label_view = findViewById(R.id.options_homedir_path_label_id);
    	View relative_path_view = findViewById(R.id.options_homedir_path_id);
    	
		return Conf.loadLocalDirForBrowse(homeDir, this, relative_path_view, relative_label_view, false);
    }

    /**
     * Builds a new AndroidS3Conf from the "landanix" prefs and pushes every value into its widget.
     * Checkboxes follow two rules. Hidden files and custom icons are checked only for "true",
     * while the others are checked unless the value is "false", and null always unchecks. For
     * example, "yes" checks force SSL but leaves hidden files unchecked. Spinner values are
     * matched against position-keyed maps, with a fallback position when nothing matches.
     */
    protected void loadSettings() {

    	s3Conf=new AndroidS3Conf();
    	s3Conf.load(this.getSharedPreferences("landanix", 0));

    	loadLocalHomeDir(s3Conf.getHomeDir());

		CheckBox hiddenFileCheckbox = (CheckBox) findViewById(R.id.options_hiddenfile_checkbox_id);
		if (s3Conf.getHiddenFile() != null && s3Conf.getHiddenFile().equalsIgnoreCase(Boolean.TRUE.toString())) {
			hiddenFileCheckbox.setChecked(true);
		} else {
			hiddenFileCheckbox.setChecked(false);
		}

		CheckBox forcesslCheckbox = (CheckBox) findViewById(R.id.options_forcessl_checkbox_id);
		if (s3Conf.getForceSSL() != null && !s3Conf.getForceSSL().equalsIgnoreCase("false")) {
			forcesslCheckbox.setChecked(true);
		} else {
			forcesslCheckbox.setChecked(false);
		}
		
		
	    EditText authLoginField = (EditText)(findViewById(R.id.options_login_overall_value_id));
	    String authLoginOverall=s3Conf.getAuthLoginOverall();

		// The stored password is put back into its field, so applyOptions always writes back
		// whatever the field holds.
		authLoginField.setText(authLoginOverall);
		
	    EditText authPwdField = (EditText)(findViewById(R.id.options_password_overall_value_id));
	    String authPwdOverall=s3Conf.getAuthPwdOverall();

		authPwdField.setText(authPwdOverall);
		

		CheckBox tipCheckbox = (CheckBox) findViewById(R.id.options_tip_checkbox_id);
		if (s3Conf.getTip() != null && !s3Conf.getTip().equalsIgnoreCase("false")) {
			tipCheckbox.setChecked(true);
		} else {
			tipCheckbox.setChecked(false);
		}
		


		CheckBox customiconsCheckbox = (CheckBox) findViewById(R.id.options_customiconsoverall_checkbox_id);
		if (s3Conf.getSyncCustomIconsOverall() != null && s3Conf.getSyncCustomIconsOverall().equalsIgnoreCase("true")) {
			customiconsCheckbox.setChecked(true);
		} else {
			customiconsCheckbox.setChecked(false);
		}
		
		CheckBox manageiconsCheckbox = (CheckBox) findViewById(R.id.options_manageiconsoverall_checkbox_id);
		if (s3Conf.getSyncManageIconsOverall() != null && !s3Conf.getSyncManageIconsOverall().equalsIgnoreCase("false")) {
			manageiconsCheckbox.setChecked(true);
		} else {
			manageiconsCheckbox.setChecked(false);
		}
		
		// Settings overall
		CheckBox notificationCheckbox = (CheckBox) findViewById(R.id.options_notificationoverall_checkbox_id);
		if (s3Conf.getNotificationOverall() != null && !s3Conf.getNotificationOverall().equalsIgnoreCase("false")) {
			notificationCheckbox.setChecked(true);
		} else {
			notificationCheckbox.setChecked(false);
		}
		CheckBox notificationAllCheckbox = (CheckBox) findViewById(R.id.options_notificationall_checkbox_id);
		if (s3Conf.getNotificationAll() != null && !s3Conf.getNotificationAll().equalsIgnoreCase("false")) {
			notificationAllCheckbox.setChecked(true);
		} else {
			notificationAllCheckbox.setChecked(false);
		}
		
		String layoutMode = s3Conf.getLayout();
		if(layoutMode != null && layoutAdapter != null) {
			// The stored layout is a spinner position. A non-numeric value falls back to position
			// 2, and a number is used directly.
			int selection=0;
			try {
				selection=Integer.parseInt(layoutMode);
			} catch(NumberFormatException e) {
				LogHelper.d(TAG, e.getMessage(), e);
				selection=2;
			}
			layouts.setSelection(selection);
		}
		
		String fontscale = s3Conf.getFontscale();
		if(fontscale != null && fontScaleAdapter != null) {
			boolean found=false;
			// The font scale is stored as the item's text, so it is matched by text. When no item
			// matches, position 1 is selected.
			for(int i=0;i<fontScaleAdapter.getCount();i++) {
				String value=fontScaleAdapter.getItem(i).toString();
				if(value.equals(fontscale) ) {
					fontScales.setSelection(i);
					found=true;
					break;
				}
			}
			if(!found) {
				fontScales.setSelection(1); // Default value if missing
			}
		}
		
		String syncReportType = s3Conf.getSyncReport();
		if(syncReportType != null && syncReportsAdapter != null) {
			boolean found=false;
		    // The map keys are spinner positions and the values are stored ids. The first key
		    // whose value equals the stored id becomes the selection, otherwise position 0.
		    for(Integer key: AndroidS3Conf.SYNCREPORTS.keySet()) {
		    	String value = AndroidS3Conf.SYNCREPORTS.get(key);
		    	if(value.equals(syncReportType) ) {
					syncReports.setSelection(key);
					found=true;
					break;
				}
		    }
		    if(!found) {
		    	syncReports.setSelection(0); // Default value if missing
		    }
		}
		
		String syncCriteriaType = s3Conf.getSyncCriteria();
		if(syncCriteriaType != null && syncCriteriaAdapter != null) {
			boolean found=false;
		    for(Integer key: AndroidS3Conf.SYNCCRITERIA.keySet()) {
		    	String value = AndroidS3Conf.SYNCCRITERIA.get(key);
		    	if(value.equals(syncCriteriaType) ) {
		    		syncCriteria.setSelection(key);
					found=true;
					break;
				}
		    }
		    if(!found) {
		    	this.syncCriteria.setSelection(0); // Default value if missing
		    }
		}
		
		String languageId = s3Conf.getLanguage();
		if(languageId != null && languagesAdapter != null) {
			boolean found=false;
		    for(Integer key: AndroidS3Conf.LANGUAGES.keySet()) {
		    	String value = AndroidS3Conf.LANGUAGES.get(key);
		    	if(value.equals(languageId) ) {
					languages.setSelection(key);
					found=true;
					break;
				}
		    }
		    if(!found) {
		    	languages.setSelection(0); // Default value if missing
		    }
		}
		
		String SAFOpenMode = s3Conf.getSAFOpenMode();
		if(SAFOpenMode != null && SAFOpenModeAdapter != null) {
			boolean found=false;
		    for(Integer key: AndroidS3Conf.SAFOPENMODES.keySet()) {
		    	String value = AndroidS3Conf.SAFOPENMODES.get(key);
		    	if(value.equals(SAFOpenMode) ) {
					SAFOpenModes.setSelection(key);
					found=true;
					break;
				}
		    }
		    if(!found) {
		    	SAFOpenModes.setSelection(0); // Default value if missing
		    }
		}
		
		String scheduleType = s3Conf.getSyncScheduleOverall();
		// The stored offset is the index of the chosen clock time. A negative result from
		// Conf.getLong is clamped to 0.
		long scheduleOffset=Conf.getLong(s3Conf.getSyncScheduleOffsetOverall());
		
		int position=(int)scheduleOffset;
		if(position<0) {
			position=0;
		}
		
		if(scheduleType != null && syncSchedulesAdapter != null && syncSchedulesDialog !=null) {
			boolean found=false;
		    for(Integer key: AndroidS3Conf.SYNCSCHEDULES.keySet()) {
		    	String value = AndroidS3Conf.SYNCSCHEDULES.get(key);
		    	if(value.equals(scheduleType) ) {
		    		syncSchedulesAdapter.setSelectedTimeParentPosition(key);
		    		syncSchedulesAdapter.setSelectedTimePosition(position); // Set from parent
		    		
		    		// The schedule type, parsed as a number, selects which clock list to use. The
		    		// time is set only when the offset is inside it. For example, with 3 clocks an
		    		// offset of 5 leaves the time unset.
		    		String[] clocks = syncSchedulesAdapter.getClocks((int)Conf.getLong(scheduleType));
		    		if(clocks!=null && position>=0 && position<clocks.length) {
		    			syncSchedulesAdapter.setSelectedTime(clocks[position]);
		    		}
		    		
		    		syncSchedulesAdapter.selectSyncPeriod(key); // Set UI
					found=true;
					break;
				}
		    }
		    // For an unknown schedule type, period 0 is selected with no time, but the parsed
		    // offset is still recorded.
		    if(!found) {
		    	syncSchedulesAdapter.setSelectedTimeParentPosition(0); // Default value
		    	syncSchedulesAdapter.setSelectedTimePosition(position); // Set from parent
		    	syncSchedulesAdapter.setSelectedTime(null);
		    	syncSchedulesAdapter.selectSyncPeriod(0); // Set UI
		    }
		}
	
		CheckBox wifi_connectivity = (CheckBox) findViewById(R.id.sync_settings_overall_network_connectivity_id);
		String syncNetwork = s3Conf.getSyncNetworkOverall();
		// Wi-Fi only is checked for exactly "wifi", ignoring case, and power for "powerconnected",
		// matching the two values applyOptions writes.
		if(syncNetwork.equalsIgnoreCase("wifi")) {
			wifi_connectivity.setChecked(true);
		} else {
			wifi_connectivity.setChecked(false);
		}

		CheckBox power_connectivity = (CheckBox) findViewById(R.id.sync_settings_overall_power_connectivity_id);
		String syncPower = s3Conf.getSyncPowerOverall();
		if(syncPower.equalsIgnoreCase("powerconnected")) {
			power_connectivity.setChecked(true);
		} else {
			power_connectivity.setChecked(false);
		}
		
		String wakelockType = s3Conf.getTransferWakeLock();
		if(wakelockType != null && wakelockAdapter != null) {
			// Wake-lock falls back to position 2 when the stored value is not a number.
			int selection=2;
			try {
				selection=Integer.parseInt(wakelockType);
			} catch(NumberFormatException e) {
				LogHelper.d(TAG, e.getMessage(), e);
			}
			wakelocks.setSelection(selection);
		}
    }
    
    /**
     * When the login changes, ignoring case, and both values are non-empty, rewrites the folders
     * of the single alias that has a fixed ext id so they use the new login. It loads that alias
     * into the given s3Conf, edits it and saves it. In finally it reloads and saves the previously
     * current alias, so the caller's object points back at it.
     */
    public void updateMyFiles(String oldLogin, String newLogin, AndroidS3Conf s3Conf) {   	
    	// Update credential fields for myfiles
		if(oldLogin!=null && newLogin != null && oldLogin.length()>0 && newLogin.length()>0 && !oldLogin.equalsIgnoreCase(newLogin)) {
			String myFilesExtId="o1.p2";
			String aliasOverall = s3Conf.getCurrentAlias(); // Store previous alias
						
			// Search myfiles settings
			SharedPreferences settings = this.getSharedPreferences("landanix", 0);	
			List<String> myfilesAliases=s3Conf.getAliasesByExtId(settings, myFilesExtId);
			// Nothing changes when no alias or more than one alias has that ext id.
			if(myfilesAliases!= null && myfilesAliases.size()==1) {
				try {
					TFile localDirFile=Conf.getHomeDirectory(this, s3Conf);
					if(localDirFile!=null) {
						// Update s3Conf
						s3Conf.load(settings, myfilesAliases.get(0));
						
						// String.replace changes every occurrence. For example, with old "u1" and
						// new "u2", "base/u1/docs" becomes "base/u2/docs".
						s3Conf.setRemoteDirectory(s3Conf.getRemoteDirectory().replace(oldLogin, newLogin));
						s3Conf.setSyncRemoteDirectory(s3Conf.getSyncRemoteDirectory().replace(oldLogin, newLogin));
						
						s3Conf.setLocalRelativeDirectory(s3Conf.getLocalRelativeDirectory().replace(oldLogin, newLogin));
						s3Conf.setSyncLocalRelativeDirectory(s3Conf.getSyncLocalRelativeDirectory().replace(oldLogin, newLogin));
						
						// Verify existing absolute path
						TFile localDirMPlusfile = LocalTFileSystem.mkDirs(this, localDirFile, s3Conf.getLocalRelativeDirectory());
						// mkDirs creates the renamed relative folder under home, and its absolute
						// path is stored only when a TFile comes back.
						if(localDirMPlusfile!=null) {
							s3Conf.setLocalDirectory(localDirMPlusfile.getAbsolutePath());
						}
						TFile syncLocalDirMPlusfile = LocalTFileSystem.mkDirs(this, localDirFile, s3Conf.getSyncLocalRelativeDirectory());
						if(syncLocalDirMPlusfile!=null) {
							s3Conf.setSyncLocalDirectory(syncLocalDirMPlusfile.getAbsolutePath());
						}
						
						s3Conf.save(settings);
					}
				} catch(Exception e) {
					LogHelper.e(TAG, e.getMessage(), e);
				} finally {
					// Restore previous alias
					if(aliasOverall!=null) {
						// Runs even after an exception, so the current alias is always restored
						// and saved.
						s3Conf.load(settings, aliasOverall);
						s3Conf.save(settings);
					}
				}
			}
		}
    }
    
    /**
     * Copies every widget into s3Conf, then saves once at the end. Logins are lowercased with
     * Locale.US before the my-files update, so a change of case alone moves nothing. Notification
     * subscriptions change on background threads only when the stored flag actually flips: a
     * stored "false" with the box checked becomes "true" and starts a subscribe thread.
     */
    public void applyOptions() {
		
		if(s3Conf != null) {
			EditText authLoginField = (EditText)(findViewById(R.id.options_login_overall_value_id));
			String newLogin = authLoginField.getText().toString();
			
			// updateMyFiles runs before the new login is set and calls load on s3Conf, so it
			// restores the current alias before the remaining fields are written.
			updateMyFiles(s3Conf.getAuthLoginOverall().toLowerCase(Locale.US), newLogin.toLowerCase(Locale.US), s3Conf);
			s3Conf.setAuthLoginOverall(newLogin);
			
			EditText authPwdField = (EditText)(findViewById(R.id.options_password_overall_value_id));
			String newPassword = authPwdField.getText().toString();
			s3Conf.setAuthPwdOverall(newPassword);	
			
			
			CheckBox forcesslCheckbox = (CheckBox) findViewById(R.id.options_forcessl_checkbox_id);
			if (forcesslCheckbox.isChecked()) {
				s3Conf.setForceSSL(Boolean.TRUE.toString());
			} else {
				s3Conf.setForceSSL(Boolean.FALSE.toString());
			}
			
			EditText pathEditText = (EditText)(findViewById(R.id.options_homedir_path_id));
			String homeDir=pathEditText.getText().toString();
			// Conf.applyHomeDir interprets the raw field text and stores the home directory on
			// s3Conf.
			Conf.applyHomeDir(homeDir, s3Conf);
			

			CheckBox hiddenFileCheckbox = (CheckBox) findViewById(R.id.options_hiddenfile_checkbox_id);
			if (hiddenFileCheckbox.isChecked()) {
				s3Conf.setHiddenFile(Boolean.TRUE.toString());
			} else {
				s3Conf.setHiddenFile(Boolean.FALSE.toString());
			}
			
			CheckBox tipCheckbox = (CheckBox) findViewById(R.id.options_tip_checkbox_id);
			if (tipCheckbox.isChecked()) {
				s3Conf.setTip(Boolean.TRUE.toString());
			} else {
				s3Conf.setTip(Boolean.FALSE.toString());
			}
			
			
			CheckBox customiconsCheckbox = (CheckBox) findViewById(R.id.options_customiconsoverall_checkbox_id);
			if (customiconsCheckbox.isChecked()) {
				s3Conf.setSyncCustomIconsOverall(Boolean.TRUE.toString());
			} else {
				s3Conf.setSyncCustomIconsOverall(Boolean.FALSE.toString());
			}
			
			CheckBox manageiconsCheckbox = (CheckBox) findViewById(R.id.options_manageiconsoverall_checkbox_id);
			if (manageiconsCheckbox.isChecked()) {
				s3Conf.setSyncManageIconsOverall(Boolean.TRUE.toString());
			} else {
				s3Conf.setSyncManageIconsOverall(Boolean.FALSE.toString());
			}
			
			// Process notifications
			String currentService = s3Conf.getNotificationOverall();
			boolean isSubscribeOverall=false;
			CheckBox notificationCheckbox = (CheckBox) findViewById(R.id.options_notificationoverall_checkbox_id);
			if(notificationCheckbox.isChecked()) {
				s3Conf.setNotificationOverall(Boolean.TRUE.toString());
				isSubscribeOverall=true;
			} else {
				s3Conf.setNotificationOverall(Boolean.FALSE.toString());
			}
			// Compared with the value read before the checkbox was applied, so an unchanged
			// setting starts no network work.
			if(!s3Conf.getNotificationOverall().equalsIgnoreCase(currentService)) {
				final boolean isSubscribe=isSubscribeOverall;
				new Thread() {
					public void run() {
						Conf.subscribeTopic(null, isSubscribe, OptionsActivity.this);
					}
				}.start();
			}
			
			currentService = s3Conf.getNotificationAll();
			boolean isSubscribeAll=false;
			CheckBox notificationAllCheckbox = (CheckBox) findViewById(R.id.options_notificationall_checkbox_id);
			if(notificationAllCheckbox.isChecked()) {
				s3Conf.setNotificationAll(Boolean.TRUE.toString());
				isSubscribeAll=true;
			} else {
				s3Conf.setNotificationAll(Boolean.FALSE.toString());
			}
			
			// Same rule for the all-topics flag, which subscribes or unsubscribes all topics at
			// once.
			if(!s3Conf.getNotificationAll().equalsIgnoreCase(currentService)) {
				final boolean isSubscribe=isSubscribeAll;
				new Thread() {
					public void run() {
						Conf.subscribeAllTopics(isSubscribe, OptionsActivity.this);
					}
				}.start();
			}
			
			
			// The layout is stored as its spinner position, the form that loadSettings parses
			// back.
			String layoutId=String.valueOf(layouts.getSelectedItemPosition());
			s3Conf.setLayout(layoutId);		
			
			// The font scale is stored as the selected item's text, which loadSettings matches by
			// text.
			String fontscaleId = (String)fontScales.getSelectedItem();
			s3Conf.setFontscale(fontscaleId);		
			
			// Positions are mapped back to ids. A position missing from the map leaves the stored
			// value unchanged.
			String syncReportId = AndroidS3Conf.SYNCREPORTS.get(syncReports.getSelectedItemPosition());
			if(syncReportId != null) {
				s3Conf.setSyncReport(syncReportId);	
			}	
			if(syncCriteriaAdapter!=null) {
				String syncCriteriaId = AndroidS3Conf.SYNCCRITERIA.get(syncCriteria.getSelectedItemPosition());
				if(syncCriteriaId != null) {
					s3Conf.setSyncCriteria(syncCriteriaId);	
				}
			}
			
			if(SAFOpenModeAdapter!=null) {
				String SAFOpenModeId = AndroidS3Conf.SAFOPENMODES.get(SAFOpenModes.getSelectedItemPosition());
				if(SAFOpenModeId != null) {
					s3Conf.setSAFOpenMode(SAFOpenModeId);	
				}
			}
			
			if(languagesAdapter!=null) {
				String languageId = AndroidS3Conf.LANGUAGES.get(languages.getSelectedItemPosition());
				if(languageId != null) {
					s3Conf.setLanguage(languageId);	
					// The app locale is updated right away, but only when the language mapping
					// gave an id.
					Conf.updateAppLocale(this, s3Conf.getLanguage());
				}
			}
			
			String wakelockId=String.valueOf(wakelocks.getSelectedItemPosition());
			s3Conf.setTransferWakeLock(wakelockId);	 
			
			if(syncSchedulesAdapter!=null) {
				// The parent position picks the schedule id, and a negative time position is
				// stored as an empty offset.
				String scheduleOverall = AndroidS3Conf.SYNCSCHEDULES.get(syncSchedulesAdapter.getSelectedTimeParentPosition());
				if(scheduleOverall != null) {
					s3Conf.setSyncScheduleOverall(scheduleOverall);
				}
				
				int pos=syncSchedulesAdapter.getSelectedTimePosition();
				if(pos>=0) {
					s3Conf.setSyncScheduleOffsetOverall(String.valueOf(pos));
				} else {
					s3Conf.setSyncScheduleOffsetOverall("");
				}
			}
				
			CheckBox wifi_connectivity = (CheckBox) findViewById(R.id.sync_settings_overall_network_connectivity_id);
			if (wifi_connectivity.isChecked()) {
				s3Conf.setSyncNetworkOverall("wifi");
			} else {
				s3Conf.setSyncNetworkOverall("");
			}
			
			CheckBox power_connectivity = (CheckBox) findViewById(R.id.sync_settings_overall_power_connectivity_id);
			if (power_connectivity.isChecked()) {
				s3Conf.setSyncPowerOverall("powerconnected");
			} else {
				s3Conf.setSyncPowerOverall("");
			}
			
			// This single save persists every field written above.
			saveSettings();
			
		}
    }

	/**
	 * Persists s3Conf into the "landanix" prefs, and does nothing when no settings were loaded.
	 */
	protected void saveSettings() {
    	if(s3Conf != null) {
    	
    		SharedPreferences settings = this.getSharedPreferences("landanix", 0);
    		s3Conf.save(settings);
	   	}
	}

	/**
	 * Only finishes the activity. Any result must be set before calling it.
	 */
	public void closeUI() {
		finish();
	}
}
