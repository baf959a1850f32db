/*
 * Runs a first-launch flow on one screen whose ViewFlipper switches between a language panel, a
 * sign-in panel and a home-folder panel. onCreate builds the UI and asks for write-storage
 * permission. loadUI loads one AndroidS3Conf from the "landanix" preferences, attaches the click
 * handlers and shows the sign-in panel. Sign-in checks credentials on a worker thread through
 * s3Conf, then posts back to the main thread through a Handler to report the result and move on to
 * the folder panel or straight to SettingsActivity. The folder panel gets its value from two
 * pickers whose results return through onActivityResult, and Apply writes the chosen folder into
 * s3Conf, saves it and leaves through closeUI.
 */
package landanix.core.bnd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.bnd.client.util.API19;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Welcome activity
 */
public class WelcomeActivity extends Activity {

    private static final String TAG = "landanix.core.bnd.WelcomeActivity";

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell which started
     * action is answering, so the three values must stay distinct.
     */
    public static final int PICK_HOMEDIR_EXTERNAL_REQUEST_CODE = 14;
    public static final int PICK_HOMEDIR_REQUEST_CODE = 13;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 999;

    /**
     * Built only by detectLanguage; while it is null, saveLanguage does nothing.
     */
    private ArrayAdapter<CharSequence> languagesAdapter = null;
    private Spinner languages = null;
    /**
     * Created and loaded by loadSettings during loadUI; the click handlers and the sign-in thread
     * all read and update this one instance, and saveSettings writes it back to preferences.
     */
    private AndroidS3Conf s3Conf = null;

    public WelcomeActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        // Builds the views and loads s3Conf before anything else, since every later handler relies
        // on both.
        loadUI( );
        checkPermissions();
    }

    /**
     * Called once from onCreate; the answer arrives in onRequestPermissionsResult under
     * PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE. When a rationale is expected, nothing is
     * requested or shown here, so the permission simply stays as it is.
     */
    public void checkPermissions(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.e(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
            // Request the permission only when no explanation is expected
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the write-storage request code is handled; any other code passes through the switch
        // with no effect. Only the first grant result is read, because a single permission was
        // requested.
        switch(requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogHelper.i(TAG, "WRITE_EXTERNAL_STORAGE permission allowed");
                }
                else {
                    LogHelper.i(TAG, "WRITE_EXTERNAL_STORAGE permission still denied");
                    // The activity keeps running when access is denied; this toast is the only
                    // consequence here.
                    Toast.makeText(this, getString(R.string.permissions_write_required), Toast.LENGTH_LONG).show( );
                }
            }
        }
    }

    /**
     * The lifecycle callbacks below only call the superclass and log their name.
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
     * Order matters: the layout is set before any findViewById, and loadSettings runs before
     * displaySignIn and the click handlers, which read s3Conf for things such as the register page
     * language.
     */
    public void loadUI( ) {
        setContentView(R.layout.welcome);

        // Need this explicit call in case of a different theme at app level
        if (getActionBar( ) != null) {
            getActionBar( ).hide( );
        }
        final View guestlink = findViewById(R.id.welcome_signin_guest_row_id);
        guestlink.setVisibility(View.GONE);
        guestlink.setVisibility(View.GONE);

        //maybe call register/signup
        if ((getIntent( ) != null ? getIntent( ).getStringExtra("open_register") : null) != null) {
            String registr = getIntent( ).getStringExtra("open_register");
            if(registr.equalsIgnoreCase("true")){
                resetGuestSettings();
                //Open popup
                Conf.displayWebPopup(Conf.getRegisterPage(""), getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), this);
            }
        }

        loadSettings();

        displaySignIn();

        View signinover = findViewById(R.id.welcome_signin_overall_button_id);
        signinover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doSignIn(false);
            }
        });

        View nextoverall = findViewById(R.id.welcome_next_overall_button_id);
        nextoverall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stores the spinner choice into s3Conf and updates the app locale before
                // displaySignIn sets the panel's labels again from string resources.
                saveLanguage( );
                displaySignIn( );
            }
        });

        final View skipoverall = findViewById(R.id.welcome_skip_overall_button_id);
        skipoverall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                displayLocation( );
            }
        });
        // The skip button on the sign-in panel is wired to the folder panel but starts hidden.
        skipoverall.setVisibility(View.GONE);

        View guestbutton = findViewById(R.id.welcome_signin_guest_button_id);
        guestbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Guest dialog: the negative button opens the register page in the language held
                // by s3Conf, and the positive one signs in with the built-in guest account.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this);
                alertDialogBuilder.setMessage(getString(R.string.options_signin_welcome_guest_message));
                alertDialogBuilder.setNegativeButton(R.string.options_signin_welcome_guest_register,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Conf.displayWebPopup(Conf.getRegisterPage(s3Conf.getLanguage()), getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), WelcomeActivity.this);
                            }
                        });
                alertDialogBuilder.setPositiveButton(R.string.options_signin_welcome_guest_proceed,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                doSignIn(true);
                            }
                        });
                alertDialogBuilder.show();
            }
        });

        // Default local path
        View localbutton = findViewById(R.id.welcome_home_browserinternal_button_id);
        localbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts PickFileChooserActivity as a directory picker rooted at /mnt; the chosen
                // folder arrives in onActivityResult under PICK_HOMEDIR_REQUEST_CODE.
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setDataAndType(Uri.fromFile(new File("/mnt")), "vnd.android.cursor.dir/lysesoft.andexplorer.directory");
                intent.putExtra("explorer_title", getString(R.string.options_homedir_title));
                intent.putExtra("browser_list_background_color", "99000000"); // ARGB background transparency
                intent.setClassName(WelcomeActivity.this, PickFileChooserActivity.class.getName());
                startActivityForResult(intent, PICK_HOMEDIR_REQUEST_CODE);
            }
        });

        // External button only displayed when an external root is supported
        View externalbutton = findViewById(R.id.welcome_home_browserexternal_button_id);
        externalbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // System folder-tree picker; its result URI is handled under
                // PICK_HOMEDIR_EXTERNAL_REQUEST_CODE, where persistent access may also be saved.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, PICK_HOMEDIR_EXTERNAL_REQUEST_CODE);
            }
        });
        // Hidden by default and shown only when Conf reports external-root support; the local
        // button is then relabeled as the internal choice.
        externalbutton.setVisibility(View.GONE);
        if (Conf.isExternalRootSupported(this)) {
            externalbutton.setVisibility(View.VISIBLE);
            ((Button) localbutton).setText(R.string.options_homedir_browseinternal_button);
        }

        View cancelbutton = findViewById(R.id.welcome_home_clean_button_id);
        cancelbutton.setClickable(true);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clean button: reloads the folder field and its label from an empty path.
                loadLocalHomeDir("");
            }
        });

        View applybutton = findViewById(R.id.welcome_home_apply_button_id);
        applybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Takes whatever text the field holds, applies it to s3Conf through Conf, then
                // saves and leaves. The skip button below leaves without applying or saving
                // anything.
                final EditText homedir = (EditText) findViewById(R.id.welcome_home_value_id);
                // Apply settings
                Conf.applyHomeDir(homedir.getText( ).toString(), s3Conf);
                saveSettings( );
                closeUI( );
            }
        });

        View skipHome = findViewById(R.id.welcome_skip_overall_home_button_id);
        skipHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeUI( );
            }
        });
    }

    /**
     * Removes the first saved alias containing "guest", if any
     */
    private void resetGuestSettings() {
        // A separate AndroidS3Conf is loaded from the same preferences file, so s3Conf is not
        // involved in the removal.
        AndroidS3Conf savedConf = new AndroidS3Conf();
        savedConf.load(WelcomeActivity.this.getSharedPreferences("landanix", Context.MODE_PRIVATE));

        List<String> allaliases = savedConf.getAliases( );
        for(int i=0;i<allaliases.size( );i++) {
            String alias = allaliases.get(i);
            // Lowercasing with Locale.US makes the match case-insensitive and independent of the
            // device locale, so an alias like "Guest-2" matches. The matching alias is loaded into
            // savedConf before remove is called on it.
            if(alias.toLowerCase(Locale.US).indexOf("guest") != -1) {
                savedConf.load(WelcomeActivity.this.getSharedPreferences("landanix", Context.MODE_PRIVATE), alias);
                savedConf.remove(WelcomeActivity.this.getSharedPreferences("landanix", Context.MODE_PRIVATE), false, WelcomeActivity.this);
                // Stops after the first match, so any further guest aliases stay saved.
                break;
            }
        }
    }

    /**
     * Do sign in from guest or explicit login/password
     * @param guest true to sign in with the guest account
     */
    private void doSignIn(final boolean guest) {
        final TextView signininfo = (TextView) findViewById(R.id.options_signin_overall_info_id);
        // Clears the previous status message before a new attempt.
        signininfo.setText("");
        String loginOverallStr = ((EditText) findViewById(R.id.welcome_login_overall_value_id)).getText( ).toString( );
        String pwdOverallStr = ((EditText) findViewById(R.id.welcome_password_overall_value_id)).getText( ).toString( );
        // Guest mode replaces whatever the fields hold with the built-in account, so empty fields
        // still pass the check below.
        if(guest == true) {
            loginOverallStr = "guest@portal.example";
            pwdOverallStr = "<guest-password>";
        }
        // Both values must be non-empty. Otherwise only the mandatory-fields message is shown, and
        // no dialog or thread starts.
        if ((loginOverallStr != null && loginOverallStr.length() > 0) && (pwdOverallStr != null && pwdOverallStr.length() > 0)) {
            // Created on the main thread, since doSignIn runs from click handlers, so its posted
            // runnables touch the dialog and text view on the UI thread.
            final Handler handler = new Handler();

            // Start progress indicator dialog
            final ProgressDialog waitdialog = new ProgressDialog(WelcomeActivity.this);
            waitdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitdialog.setMessage(getString(R.string.options_signin_overall_progress));
            waitdialog.show();

            // Final copies so the anonymous thread can capture the possibly reassigned values.
            final String floginOverallStr = loginOverallStr;
            final String fpwdOverallStr = pwdOverallStr;
            // The authentication call and the saving on success both run on this worker thread;
            // only UI changes are posted back through handler.
            new Thread() {
                public void run() {
                    // Process authentication
                    Map<String, String> params = new HashMap<String, String>();
                    // The request uses the membership URL that s3Conf returns for the CUSTOM key,
                    // and uid is sent empty.
                    params.put("authurl", s3Conf.getMembershipUrl("CUSTOM").toString());
                    params.put("loginaction", "authvalidate");
                    params.put("login", floginOverallStr);
                    params.put("password", fpwdOverallStr);
                    params.put("uid", "");
                    final AuthStatus ret = s3Conf.processAuthentication(params, false);

                    String msg = null;
                    // Code 1 takes the success path. Codes 3 or 4 give the short failure text,
                    // with an empty argument filled into its placeholder, and any other code gives
                    // the general error text. For example, a code of 2 ends in the error message
                    // and no settings are saved.
                    if(ret.getAuthCode() == 3 || ret.getAuthCode() == 4) {
                        msg = MessageFormat.format(getString(R.string.options_signin_overall_failure_short), "");
                    }
                    else if(ret.getAuthCode() == 1) {
                        msg = getString(R.string.options_signin_overall_success_short);

                        // Save local settings
                        s3Conf.setAuthLoginOverall(floginOverallStr);
                        s3Conf.setAuthPwdOverall(fpwdOverallStr);
                        saveSettings( );

                        //Synchronize settings after authentication
                        Conf.synchronizeRegistrationWithServer(WelcomeActivity.this);

                        // Force token subscription in case of email/password authentication
                        Conf.subscribeTopic(null, true, WelcomeActivity.this);
                    }
                    else {
                        msg = getString(R.string.options_signin_overall_error);
                    }
                    final String authMsg = msg;

                    // Running this code in the main thread.
                    handler.post(new Runnable() {
                        public void run() {
                            // Stop progress display
                            waitdialog.dismiss();

                            // The message is rendered as HTML with clickable links, so the
                            // resource strings may carry markup.
                            signininfo.setText(Html.fromHtml(authMsg));
                            signininfo.setMovementMethod(LinkMovementMethod.getInstance());
                            // After success, the folder panel is shown only when an external root
                            // is supported; otherwise the activity goes straight to
                            // SettingsActivity. On any other code the sign-in panel stays up with
                            // the message.
                            if(ret.getAuthCode() == 1) {
                                if (Conf.isExternalRootSupported(WelcomeActivity.this)) {
                                    // Offer possibility to select another local default folder
                                    displayLocation();
                                } else {
                                    closeUI();
                                }
                            }
                        }
                    });
                }

            }.start();
        }
        else {
            signininfo.setText(getString(R.string.options_signin_overall_mandatory));
        }
    }

    /**
     * Fills the spinner from the languages_supported array and preselects the entry whose
     * LANGUAGES code equals the device language. LANGUAGES keys are used as spinner positions, so
     * they must line up with the array order. For example, if the device language equals the value
     * under key 2, position 2 is selected; with no match, position 0 is selected.
     */
    private void detectLanguage() {
        languages = (Spinner) findViewById(R.id.welcome_languages_support);

        languagesAdapter = ArrayAdapter.createFromResource(this, R.array.languages_supported, android.R.layout.simple_spinner_item);
        languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languages.setAdapter(languagesAdapter);

        //Assign default language
        String defaultlang = Locale.getDefault().getLanguage();
        if(defaultlang != null) {
            boolean succes = false;
            Iterator<Integer> itlang = AndroidS3Conf.LANGUAGES.keySet().iterator();
            while (itlang.hasNext()) {
                Integer k = itlang.next();
                String v = AndroidS3Conf.LANGUAGES.get(k);
                if(v.equals(defaultlang)) {
                    languages.setSelection(k.intValue());
                    succes = true;
                    break;
                }
            }
            if(succes == false) {
                languages.setSelection(0);
            }
        }
    }
    /**
     * Maps the selected spinner position back to a code through LANGUAGES, and a position with no
     * entry changes nothing. The code is only set in s3Conf here; it reaches preferences at the
     * next saveSettings.
     */
    private void saveLanguage() {
        if(languagesAdapter != null) {
            int position = languages.getSelectedItemPosition( );
            String selectedlang = AndroidS3Conf.LANGUAGES.get(position);
            if(selectedlang != null) {
                // Update local settings
                s3Conf.setLanguage(selectedlang);

                // Update locale display language
                Conf.updateAppLocale(this, s3Conf.getLanguage());
            }
        }
    }

    /**
     * Finds the panel's index in the flipper instead of using a fixed number, so it does not
     * depend on child order.
     */
    private void displayLanguage() {
        // Assign active panel
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.welcome_viewflipper_id);
        vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.welcome_viewflipper_language_id)));
    }

    /**
     * Sets the sign-in panel's links, labels and hints and makes it the displayed child. It reads
     * s3Conf, so loadSettings must have run first.
     */
    private void displaySignIn() {
        // Send password popup
        TextView resetpwd  = (TextView) findViewById(R.id.welcome_signin_resetpassword_id);
        // The reset-password link may be absent from the layout, hence the null check; an error
        // while opening its popup is logged rather than thrown.
        if(resetpwd != null) {
            resetpwd.setVisibility(View.VISIBLE);
            resetpwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        Conf.displayWebPopup("https://www.portal.example/Home/AccountLogin/tabid/199/ctl/SendPassword/Default.aspx?returnurl=%2f", getString(R.string.options_signin_overall_popup_title_resetpassword), getString(R.string.tip_exit_label), WelcomeActivity.this);
                    } catch (Exception e) {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }


        // Signup popup
        final TextView titleoverall = (TextView) findViewById(R.id.welcome_title_textview_id);
        String linksignup = getString(R.string.options_signin_overall_title_plain_link);
        // The title text has a placeholder filled with the link text. That same link text is
        // passed separately to displayPopupFromLink, together with the register page for the
        // current language.
        final String overallmessage = MessageFormat.format(getString(R.string.options_signin_overall_title_plain), linksignup);
        Conf.displayPopupFromLink(titleoverall, overallmessage, linksignup, Conf.getRegisterPage(s3Conf.getLanguage()),
                getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), this);

        // Display other labels
        TextView loginLabel = (TextView) findViewById(R.id.welcome_email_label_id);
        loginLabel.setText(R.string.options_login_overall_label);
        TextView pwdLabel = (TextView) findViewById(R.id.welcome_password_label_id);
        pwdLabel.setText(R.string.options_password_overall_label);

        EditText emailValue = (EditText) findViewById(R.id.welcome_login_overall_value_id);
        emailValue.setHint(R.string.options_login_overall_value_hint);
        EditText pwdValue = (EditText) findViewById(R.id.welcome_password_overall_value_id);
        pwdValue.setHint(R.string.options_password_overall_value_hint);

        Button signinoverall = (Button) findViewById(R.id.welcome_signin_overall_button_id);
        signinoverall.setText(R.string.options_signin_overall_button);

        Button skipoverall = (Button) findViewById(R.id.welcome_skip_overall_button_id);
        skipoverall.setText(R.string.options_signin_overall_skip_button);

        // Assign active panel
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.welcome_viewflipper_id);
        vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.welcome_viewflipper_signin_id)));
    }

    private void displayLocation() {
        // The substring drops the first and last characters, the surrounding slashes, before the
        // folder name is put into the welcome label's placeholder.
        String firstshared = "/Sales Corner/";

        final TextView homesignininfo = (TextView) findViewById(R.id.welcome_title_textview_location_id);
        String homemessage = getString(R.string.options_homedir_welcome_label);
        homesignininfo.setText(MessageFormat.format(getString(R.string.options_homedir_welcome_label), firstshared.substring(1, firstshared.length() - 1)));

        // Home directory
        TextView homedir  = (TextView) findViewById(R.id.welcome_home_label_id);
        homedir.setText(R.string.options_homedir_label);

        // Home dir default location picker with external storage
        final Button externalbutton = (Button) findViewById(R.id.welcome_home_browserexternal_button_id);
        externalbutton.setText(R.string.options_homedir_browseexternal_button);
        // Default local path
        final Button localbutton = (Button) findViewById(R.id.welcome_home_browserinternal_button_id);
        localbutton.setText(R.string.sync_settings_localdir_browse_button);

        Button applyoverall  = (Button) findViewById(R.id.welcome_home_apply_button_id);
        applyoverall.setText(R.string.options_apply_button);

        Button skipoverallhome  = (Button) findViewById(R.id.welcome_skip_overall_home_button_id);
        skipoverallhome.setText(R.string.options_signin_overall_skip_button);

        // Assign active panel
        ViewFlipper vf = (ViewFlipper)findViewById(R.id.welcome_viewflipper_id);
        vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.welcome_viewflipper_location_id)));
    }

    /**
     * True only when Conf has a default external storage and its absolute path equals homedir,
     * ignoring case. A null homedir or no default storage gives false.
     */
    private boolean isDefaultFolder(final String homedir) {
        String defaultpath = null;
        File defaultfile = Conf.getDefaultExternalStorage();
        if(defaultfile != null) {
            defaultpath = defaultfile.getAbsolutePath( );
        }
        return (defaultpath != null && homedir != null && defaultpath.equalsIgnoreCase(homedir)) ? true : false;
    }

    /**
     * Used by loadSettings, the clean button and both picker results to fill the folder value
     * field and its label from a path; returns the TFile that Conf resolves.
     */
    private TFile loadLocalHomeDir(final String fromDir) {
        return Conf.loadLocalDirForBrowse(fromDir, WelcomeActivity.this, findViewById(R.id.welcome_home_value_id), findViewById(R.id.welcome_home_value_label_id), false);
    }

    /**
     * Replaces s3Conf with a fresh instance loaded from the landanix preferences, then fills the
     * folder fields from its stored home dir.
     */
    protected void loadSettings() {
        //fetch saved values
        s3Conf = new AndroidS3Conf();
        SharedPreferences preferences = this.getSharedPreferences("landanix", Context.MODE_PRIVATE);
        s3Conf.load(preferences);
        loadLocalHomeDir(s3Conf.getHomeDir());

    }

    /**
     * Writes s3Conf back to the same preferences, and does nothing if loadSettings has not run. It
     * is called from the Apply handler and from the sign-in worker thread.
     */
    protected void saveSettings() {
        if (s3Conf != null) {
            SharedPreferences preferences = this.getSharedPreferences("landanix", Context.MODE_PRIVATE);
            s3Conf.save(preferences);

        }
    }

    /**
     * The action_id extra is "none-" followed by the current time in milliseconds, so each launch
     * carries a different value. finish removes this activity, so Back does not return to it.
     */
    public void closeUI() {
        final Intent i = new Intent( );
        i.setClass(this, SettingsActivity.class);
        i.putExtra("action_id", "none-" + System.currentTimeMillis( ));
        startActivity(i);

        // Leave UI
        finish( );
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogHelper.d(TAG, "onActivityResult: " + requestCode + ":" + resultCode);

        if (PICK_HOMEDIR_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                Uri uri = data.getData();
                String mimetype = data.getType();
                LogHelper.i(TAG, "Local pick completed: " + uri + " "+ mimetype);
                if(uri != null) {
                    String filename = uri.toString();
                    if(filename.toLowerCase( ).startsWith("file://")) {
                        File file = new File(URI.create(filename));
                        filename = file.getAbsolutePath( );
                    }
                    loadLocalHomeDir(filename);
                }
            }
            else {
                LogHelper.i(TAG, "Back from localdir pick with cancel status");
            }
        }
        //External storage selection
        else if (PICK_HOMEDIR_EXTERNAL_REQUEST_CODE == requestCode) {
            if (RESULT_OK == resultCode) {
                Uri uri = data.getData();
                LogHelper.i(TAG, "External pick completed: " + uri);

                //For API 21, need more access support for external storage (removable)
                if(MediaScannerConnectionWrapper.APILEVEL >= Conf.MINAPILEVELSAF) {
                    API19.saveRWPermission(this, uri);
                }
                // Display label and file on top
                loadLocalHomeDir(uri.toString( ));
            }
            else {
                LogHelper.i(TAG, "Back from externaldir pick with cancel status");
            }
        }
    }
}
