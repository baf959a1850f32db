/*
 * Presents a login screen that authenticates either a remote setting passed in the launching
 * intent or a stored S3 configuration, and returns the outcome to the caller. loadUI reads the
 * intent, picks the configuration, cached icon and login HTML, builds the views and sets a
 * cancelled result by default. The OK button leads to processLogin, which authenticates on a
 * worker thread and posts the result back through a Handler created on the UI thread.
 * authenticateAndLoadAssets, also usable statically, authenticates a remote setting, downloads its
 * files into the cache and registers it through SettingsMonitor.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.remotesettings.GridViewAdapter;
import landanix.core.bnd.remotesettings.RemoteSetting;

public class LoginActivity extends Activity
{
	private static final String TAG = LoginActivity.class.getName();
	/**
	 * Configuration used when no remote setting is given; loadUI loads it from the alias in the
	 * s3_url extra, or the default one when there is no alias.
	 */
	private AndroidS3Conf s3pwdConf = null;

	/**
	 * Set only when the intent's action is LOGIN_ACTION_NEW; when it is present, processLogin and
	 * loadCredentials take the remote-setting path.
	 */
	private RemoteSetting remoteSetting = null;
	/**
	 * Local path of the login page shown in the WebView, or null to show the built-in description
	 * string.
	 */
	private String tmpLoginHTMLLocation = null;
	private String tmpLoginIconLocation = null;
	/**
	 * True when tmpLoginIconLocation points at the 288 icon rather than the 72 one; passed on to
	 * GridViewAdapter.applyIcon.
	 */
	private boolean highResIcon = false;

	/**
	 * Intent extra key whose value, LOGIN_ACTION_NEW or LOGIN_ACTION_RENEW, decides how loadUI
	 * finds the name, icon and login page.
	 */
	public static final String LOGIN_ACTION = "login_action";
	public static final String LOGIN_ACTION_RENEW = "login_renew";
	public static final String LOGIN_ACTION_NEW = "login_new";
	/**
	 * Result extra key that carries the authenticated alias name after a successful login.
	 */
	public static final String LOGIN_SUCCEEDED = "login_succeeded";
	private static final String HOMEPAGE = "http://www.homepage.example";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		loadUI();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true;
		switch (item.getItemId())
		{
		// The up arrow enabled in loadUI closes the screen; the result stays RESULT_CANCELED
		// unless a login has already succeeded.
		case android.R.id.home:
			closeUI();
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	public void loadUI ()
	{
		// Reset first so that a repeated call does not keep paths from an earlier intent.
		tmpLoginHTMLLocation = null;
		tmpLoginIconLocation = null;
		highResIcon = false;
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		String s3url = getIntent().getStringExtra("s3_url");
		String name = null;
		
		if (s3url != null) {
			if (s3url.startsWith("alias://")) {
				name = s3url.substring(8, s3url.length());
			}
		}
		s3pwdConf = loadSettings(name);
		
		String action = getIntent().getStringExtra(LOGIN_ACTION);
		if (action != null) {
			if (action.equals(LOGIN_ACTION_NEW)) {
				remoteSetting = new RemoteSetting();
				remoteSetting.deserializeFromIntent(getIntent());
				name = remoteSetting.getName();
				// Prefers the 288 icon; only when it is absent does it fall back to the 72 icon,
				// with highResIcon left false.
				tmpLoginIconLocation = remoteSetting.getIcon288LocalLocation();
				if (tmpLoginIconLocation == null) {
					tmpLoginIconLocation = remoteSetting.getIcon72LocalLocation();
				} else {
					highResIcon = true;
				}
				tmpLoginHTMLLocation = remoteSetting.getLoginHTMLLocalLocation();
			} else if (action.equals(LOGIN_ACTION_RENEW)) {
				//Try to load existing icon288 (or icon72) and login.html
				String extid = s3pwdConf.getExtid();
				String location = s3pwdConf.getResourceDirectory();
				// A BUILTIN resource directory has no cached files, so only other non-empty
				// directories are probed.
				if (extid != null && location != null && extid.length() > 0 && location.length() > 0
						&& !location.equalsIgnoreCase("BUILTIN"))
				{
					String localLocation = getCacheDir().getAbsolutePath();
					String androidLocation = location + "/Android";
					// Same layout that authenticateAndLoadAssets writes into: for cache "/c" and
					// directory "acme" this gives "/c/private/acme/Android".
					localLocation = localLocation + "/private" + androidLocation;
					File localDir = new File(localLocation);
					if (localDir.exists())
					{
						// Tries icon288.png, then icon72.png, and leaves null when neither exists;
						// highResIcon follows whichever file was found.
						tmpLoginIconLocation = localLocation + "/icon288.png";
						highResIcon = true;
						File localFile = new File(tmpLoginIconLocation);
						if (!localFile.exists()) {
							tmpLoginIconLocation = localLocation + "/icon72.png";
							highResIcon = false;
							localFile = new File(tmpLoginIconLocation);
							if (!localFile.exists()) {
								tmpLoginIconLocation = null;
							}
						}
						// login.html is checked independently of the icons.
						tmpLoginHTMLLocation = localLocation + "/login.html";
						localFile = new File(tmpLoginHTMLLocation);
						if (!localFile.exists()) {
							tmpLoginHTMLLocation = null;
						}
					}
				}
			}
		}
		
		setContentView(R.layout.login);
		// Leaving by any path other than a successful login reports cancellation.
		setResult(RESULT_CANCELED);
		//Update title
		TextView loginTitle = (TextView)findViewById(R.id.title_label_id);
		String title = "";
		if (name != null) {
			// The alias is formatted into its template and followed by a space, then placed into
			// the title template; with no name, the title template gets an empty string.
			title = MessageFormat.format(this.getString(R.string.login_title_template_label), name) + " ";
		}
		loginTitle.setText(MessageFormat.format(this.getString(R.string.login_title_label), title));
		WebView descriptionView = (WebView) findViewById(R.id.login_description_id);
		String content = this.getString(R.string.login_description_label);
		// A missing or empty page keeps the built-in description; a loaded page has its line
		// breaks stripped before it replaces that description.
		String authHtml = Conf.loadFromPath(tmpLoginHTMLLocation);
		if (authHtml != null && authHtml.length() > 0) {
			authHtml = authHtml.replaceAll("\\r\\n|\\r|\\n", "");
			content = authHtml;
		}
		// HOMEPAGE is both the base URL against which relative links in the page resolve and the
		// history URL.
		descriptionView.loadDataWithBaseURL(HOMEPAGE, content, "text/html", "UTF-8", HOMEPAGE);
		descriptionView.setClickable(false);

		View okButton = findViewById(R.id.login_ok_button_id);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				try
				{
					EditText editText = (EditText) findViewById(R.id.login_accountid_text_id);
					EditText pwdText = (EditText) findViewById(R.id.login_accesskey_text_id);

					String login = editText.getText().toString();
					String pwd = pwdText.getText().toString();

					// An empty account is reported before an empty key, so each click shows at
					// most one error dialog.
					if (login == null || login.length() == 0) {
						LoginActivity.this.displayError(LoginActivity.this.getString(R.string.error_title), LoginActivity.this.getString(R.string.login_account_error_mandatory));
					} else if (pwd == null || pwd.length() == 0) {
						LoginActivity.this.displayError(LoginActivity.this.getString(R.string.error_title), LoginActivity.this.getString(R.string.login_key_error_mandatory));
					} else {
						processLogin(login, pwd);
					}
				}
				catch (Exception e)
				{
					// Exceptions from starting the login are logged and shown in a dialog instead
					// of leaving the click handler.
					LogHelper.e(TAG, e.getMessage());
					LoginActivity.this.displayError(LoginActivity.this.getString(R.string.error_title), e.getMessage());
				}
			}
		});
		final View buttonRequestAccess = findViewById(R.id.request_access_button_id);
		buttonRequestAccess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginActivity.this.performRequestAccess();
			}
		});
		
		
		// With null credentials this only applies the cached logo and, for the stored
		// configuration, fills the fields without saving.
		loadCredentials(null, null);
		
		// The title, the credential inputs with their labels and the OK button are hidden here
		// after being set up.
		okButton.setVisibility(View.GONE);
		findViewById(R.id.login_accountid_text_id).setVisibility(View.GONE);
		findViewById(R.id.login_accesskey_text_id).setVisibility(View.GONE);
		findViewById(R.id.title_label_id).setVisibility(View.GONE);
		findViewById(R.id.login_accountid_label_id).setVisibility(View.GONE);
		findViewById(R.id.login_accesskey_label_id).setVisibility(View.GONE);
	}
	
	/**
	 * Shows a spinner and calls requestAccess off the UI thread. The Handler is created here so
	 * the result toast is posted back to the UI thread. Only a screen opened with LOGIN_ACTION_NEW
	 * has a remoteSetting to request; any other shows the failure toast.
	 */
	private void performRequestAccess() {
		Handler handler = new Handler();
		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.setMessage(getString(R.string.browser_menu_loading));
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.show();
		new Thread()
		{
			@Override
			public void run()
			{
				String productId = remoteSetting != null ? remoteSetting.getUid() : null;
				// requestAccess results 1 and 2 select the success and duplicate toasts; every
				// other value, including the 0 used when no request is made, selects the failure
				// toast.
				final int statusRA = remoteSetting != null ? s3pwdConf.requestAccess("NEMRA", productId, LoginActivity.this, null) : 0; 
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (dlg != null)
						{
							dlg.dismiss();
						}
						if (statusRA == 1) {
							Toast.makeText(
									LoginActivity.this,
									LoginActivity.this
											.getString(R.string.options_requestaccess_success_label),
									Toast.LENGTH_LONG).show();
						} else if (statusRA == 2) {
							Toast.makeText(
									LoginActivity.this,
									LoginActivity.this
											.getString(R.string.options_requestaccess_duplicate_label),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									LoginActivity.this,
									LoginActivity.this
											.getString(R.string.options_requestaccess_fail_label),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
	
	private void processLogin(final String login, final String pwd) {
		// With no remoteSetting, the typed credentials are stored in s3pwdConf and saved to
		// preferences before authenticating.
		loadCredentials(login, pwd);
		// Created on the UI thread, so the posted result runs there and may touch the views and
		// the dialog.
		Handler handler = new Handler();
		final TextView splashText = (TextView) findViewById(R.id.title_label_id);
		splashText.setText(getString(R.string.login_auth_progress));
		final ProgressDialog mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.login_auth_connect));
		mDialog.setCancelable(true);
		mDialog.show();
		new Thread()
		{
			@Override
			public void run()
			{
				AuthStatus ret = new AuthStatus();
				String aliasAuthenticated = null;
				// 2: network error
				ret.setAuthCode(2);
				
				if (remoteSetting != null) {
					// The remote path uses the default configuration's CUSTOM membership URL and
					// passes uid, login and password in the control map.
					AndroidS3Conf localConf = loadSettings(null);
					HashMap ctrlMap = new HashMap();
					String authurl = localConf.getMembershipUrl("CUSTOM").toString(); 
					ctrlMap.put("authurl", authurl);
					ctrlMap.put("uid", remoteSetting.getUid());
					ctrlMap.put("login", login);
					ctrlMap.put("password", pwd);
					
					String cacheDir = getCacheDir().getAbsolutePath();
					// highres is false here, so only the cipher settings and icon32 are fetched,
					// not icon288, icon72 or login.html.
					ret = authenticateAndLoadAssets(localConf, remoteSetting, ctrlMap, cacheDir, authurl, login, pwd, false, LoginActivity.this);
					aliasAuthenticated = remoteSetting.getName();					
				} else {
					ret = s3pwdConf.processAuthentication(null, false);
					// The stored path authenticates without a control map and reports its current
					// alias as the authenticated name.
					aliasAuthenticated = s3pwdConf.getCurrentAlias();
				}
				
				final AuthStatus finalRet = ret;
				final String finalAliasAuthenticated = aliasAuthenticated;
				
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Codes 2 to 5 keep the screen open with a message in the title label; a
						// code outside 1 to 5 only dismisses the dialog.
						mDialog.dismiss();
						// Auth codes: 1 ok, 2 network, 3 key, 4 account, 5 server
						if (finalRet.getAuthCode() == 2)
						{
							splashText.setText(LoginActivity.this.getString(R.string.login_auth_network_error));
						} else if (finalRet.getAuthCode() == 4) {
							splashText.setText(LoginActivity.this.getString(R.string.login_auth_account_error));
						}  else if (finalRet.getAuthCode() == 3) {
							splashText.setText(LoginActivity.this.getString(R.string.login_auth_key_error));
						}  else if (finalRet.getAuthCode() == 5) {
							splashText.setText(LoginActivity.this.getString(R.string.login_auth_server_error));
						} else if (finalRet.getAuthCode() == 1) {
							splashText.setText(LoginActivity.this.getString(R.string.login_auth_succeed));
							Intent intent = new Intent();
							// When an alias is known, the result carries it and the serialized
							// remote setting.
							if (finalAliasAuthenticated != null && 
								finalAliasAuthenticated.length() > 0) {
								intent.putExtra(LOGIN_SUCCEEDED, finalAliasAuthenticated);
								intent.putExtra("add_remotesetting", "add_remotesetting_serialized");
								remoteSetting.serializeToIntent(intent);
							}
							// Replaces the RESULT_CANCELED set in loadUI before closeUI finishes
							// the screen.
							setResult(RESULT_OK, intent);
							closeUI();
						}
					}
				});
				
			}
		}.start();
	}
	
	/**
	 * Authenticates with the given control map and, on code 1, downloads the remote setting's
	 * cipher settings into <cacheDir>/private/<location>/Android, copies credentials, overrides
	 * and app category into it and registers it. Synchronized on the class, so concurrent callers
	 * run one at a time. The returned status is the authentication result even when downloads
	 * fail.
	 */
	public static synchronized AuthStatus authenticateAndLoadAssets(final AndroidS3Conf s3pwdConf,
			RemoteSetting remoteSetting, HashMap ctrlMap, String cacheDir, String authurl, String login, String pwd, 
			boolean highres, Context context) {
		AuthStatus ret = s3pwdConf.processAuthentication(ctrlMap, true);
		
		// Cleared before the check, so a failed authentication leaves the setting unauthenticated.
		remoteSetting.setAuthenticated(false);
		if (ret.getAuthCode() == 1) {
			remoteSetting.setAuthenticated(true);
			
			//Download s3.cipher.properties and icon32 and save locally
			String settingsLocalLocation = null;
			String iconLocalLocation = null;
			String settingsLocation;
			String iconLocation;
						
			String location = remoteSetting.getLocation();
			String cacheLocation = cacheDir;
			String androidLocation = location + "/Android";
			cacheLocation = cacheLocation + "/private" + androidLocation;
			File dirLocation = new File(cacheLocation);
			if (!dirLocation.exists()) {
				dirLocation.mkdirs();
			}
			settingsLocation = androidLocation + "/s3.cipher.properties";
			iconLocation = androidLocation + "/icon32.png";
			settingsLocalLocation = cacheLocation + "/s3.cipher.properties";
			iconLocalLocation = cacheLocation + "/icon32.png";
			LogHelper.d(TAG, "Loading " + settingsLocation + " for " + remoteSetting.getName() + " into " + settingsLocalLocation);
			
			// Bucket and key credentials come from decodePBE and replace those in s3pwdConf before
			// any download.
			String bucket = remoteSetting.decodePBE("{191DB24FE979C22310C6657785642C10347D4D2509CF509D}");
			String keyId = remoteSetting.decodePBE("{AFC22FF25463B14D1EFD9763B5E205121E7C04FD23E1C245}");
			String key = remoteSetting.decodePBE("{2452861FFADAABBC27C460153A868707CC7141775C34E5916BA05B04528CAEF38BB4AFDA1DBF38550491AFACDE3CD8C7}");
			
			s3pwdConf.setKeyId(keyId);
			s3pwdConf.setBucket(bucket);
			s3pwdConf.setKey(key);

			
			// A positive downloadFile result counts as success; otherwise the setting is marked
			// failed and its settings path is cleared.
			if (s3pwdConf.downloadFile(settingsLocation, settingsLocalLocation) > 0) {
				LogHelper.d(TAG, "Download cipher settings completed");
				remoteSetting.setSettingsLocalLocation(settingsLocalLocation);
				remoteSetting.setAuthurl(authurl);
				remoteSetting.setLogin(login);
				remoteSetting.setPassword(pwd);
				remoteSetting.setAppCategoryOnInstall(s3pwdConf.getAppCategory());
				// Each read-only and read-write override is applied only when non-empty, so an
				// absent value leaves the setting's own value in place.
				if (ret.getAuthROKeyId() != null && ret.getAuthROKeyId().length() > 0) {
					remoteSetting.setOverrideROKeyId(ret.getAuthROKeyId());
				}
				if (ret.getAuthROAccessKey() != null && ret.getAuthROAccessKey().length() > 0) {
					remoteSetting.setOverrideROAccessKey(ret.getAuthROAccessKey());
				}
				if (ret.getAuthRWKeyId() != null && ret.getAuthRWKeyId().length() > 0) {
					remoteSetting.setOverrideRWKeyId(ret.getAuthRWKeyId());
				}
				if (ret.getAuthRWAccessKey() != null && ret.getAuthRWAccessKey().length() > 0) {
					remoteSetting.setOverrideRWAccessKey(ret.getAuthRWAccessKey());
				}
				// Registered before the icon downloads, so a missing icon does not stop the
				// setting from being added.
				SettingsMonitor mon = new SettingsMonitor();
				mon.addOrUpdateSettingsFromRemoteSetting(context, remoteSetting);
				remoteSetting.setFailure(null);
				
				LogHelper.d(TAG, "Loading " + iconLocation + " for " + remoteSetting.getName() + " into " + iconLocalLocation);
				
				if (s3pwdConf.downloadFile(iconLocation, iconLocalLocation) > 0) {
					LogHelper.d(TAG, "Download icon32 completed");
					remoteSetting.setIcon32LocalLocation(iconLocalLocation);
				} 
				// High-resolution callers also get icon288, falling back to icon72 only if icon288
				// fails, plus login.html: the files loadUI's renew path looks for.
				if (highres) {
					//Load icon288
					settingsLocation = androidLocation + "/icon288.png";
					iconLocalLocation = cacheLocation + "/icon288.png";
					LogHelper.d(TAG, "Loading " + settingsLocation + " for " + remoteSetting.getName() + " into " + iconLocalLocation);
					if (s3pwdConf.downloadFile(settingsLocation, iconLocalLocation) > 0) {
						LogHelper.d(TAG, "Download icon288 completed");
						remoteSetting.setIcon288LocalLocation(iconLocalLocation);
					} else {
						//Load icon72
						settingsLocation = androidLocation + "/icon72.png";
						iconLocalLocation = cacheLocation + "/icon72.png";
						LogHelper.d(TAG, "Loading " + settingsLocation + " for " + remoteSetting.getName() + " into " + iconLocalLocation);
						if (s3pwdConf.downloadFile(settingsLocation, iconLocalLocation) > 0) {
							LogHelper.d(TAG, "Download icon72 completed");
							remoteSetting.setIcon72LocalLocation(iconLocalLocation);
						} 					
					}
					//Grab the login.html
					String loginLocation = androidLocation + "/login.html";
					String loginLocalLocation = cacheLocation + "/login.html";
					LogHelper.d(TAG, "Loading " + loginLocation + " for " + remoteSetting.getName() + " into " + loginLocalLocation);
					if (s3pwdConf.downloadFile(loginLocation, loginLocalLocation) > 0) {
						LogHelper.d(TAG, "Download login.html completed");
						remoteSetting.setLoginHTMLLocalLocation(loginLocalLocation);
					} 					
				}
				
			} else {
				remoteSetting.setAuthenticated(false);
				remoteSetting.setSettingsLocalLocation(null);
				remoteSetting.setFailure(context.getString(R.string.login_auth_complete_error));
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Shows the cached logo if one was found. For the stored configuration only, it saves non-null
	 * credentials and then fills the account and key fields from the configuration.
	 */
	private void loadCredentials(String login, String pwd) {
		if (tmpLoginIconLocation != null) {
			ImageView swCatImg = (ImageView) findViewById(R.id.login_logo_id);
			GridViewAdapter.applyIcon(tmpLoginIconLocation, swCatImg, this, null, s3pwdConf, highResIcon);
		}
		if (remoteSetting == null) {
			if (login != null && pwd != null) {
				s3pwdConf.setAuthLogin(login);
				s3pwdConf.setAuthPwd(pwd);
				saveSettings();
			}
			
			EditText editText = (EditText) this.findViewById(R.id.login_accountid_text_id);
			EditText pwdText = (EditText) this.findViewById(R.id.login_accesskey_text_id);
			editText.setText(s3pwdConf.getAuthLogin());
			pwdText.setText(s3pwdConf.getAuthPwd());
		}
	}
		
	/**
	 * Alert whose OK button only dismisses it.
	 */
	protected void displayError(String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.alert32);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});
		builder.show();
	}

	
	/**
	 * A null or empty name loads the default configuration. Any other name loads the named alias
	 * from the same "landanix" preferences.
	 */
	protected AndroidS3Conf loadSettings(String name)
	{
		AndroidS3Conf ret = new AndroidS3Conf();
		SharedPreferences settings = this.getSharedPreferences("landanix", MODE_PRIVATE);
		if (name == null || name.length() == 0) {
			ret.load(settings);
		} else {
			ret.load(settings, name);
		}
		return ret;
	}

	/**
	 * Writes s3pwdConf to the same "landanix" preferences that loadSettings reads; it does nothing
	 * before a configuration is loaded.
	 */
	protected void saveSettings()
	{
		if (this.s3pwdConf != null)
		{
			SharedPreferences settings = this.getSharedPreferences("landanix", MODE_PRIVATE);
			s3pwdConf.save(settings);
		}
	}

	/**
	 * Finishes with the result last set: RESULT_CANCELED from loadUI, or RESULT_OK after a
	 * successful login.
	 */
	public void closeUI()
	{
		finish();
	}

}
