/*
 * Covers three ways a connection reaches the grid. A link is resolved by the manifest to the main
 * screen and passed on to the install screen. A catalogue click without access falls back to the
 * access request. A hand-built RemoteSetting is given to SettingsMonitor as if its settings file
 * had been downloaded. Each test starts a stub backend, points the app's preferences at it and
 * signs in, then stops the backend in finally so a failed assertion does not leave it running. The
 * outcome is read back from the shared preferences, chiefly s3.aliases and keys prefixed by the
 * alias.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.PBE;
import landanix.core.bnd.remotesettings.RemoteSetting;
import landanix.core.bnd.remotesettings.RemoteSettingsActivity;

/**
 * Adding a connection from a link and from the catalogue on the main screen's grid. The connection's
 * settings file and icons are read from the bucket named by the braced constants of LoginActivity
 * and RemoteSettingsActivity, which nothing decodes: S3Proxy refuses their key id (403
 * InvalidAccessKeyId), so these downloads fail and the last test starts where the settings file
 * would have been downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AddConnectionTest {

	/** A link for the demo connection; cs is the CRC-16 of uid, name and location. */
	private static final String LINK = "landanix://add?x-action=add&uid=DEMO0001&name=Demo&location=/Demo&cs=1364";

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void linkOpensTheInstallScreenWhichSignsInWithTheAccount() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			Ui.signedIn();
			Ui.grantStorage();
			// the manifest sends the link to the main screen, which refuses one whose checksum is wrong
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK.replace("1364", "1365"))).setPackage(app.getPackageName());
			assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
			// setup runs create, start and resume with the bad link as the starting intent; the
			// screen answers with a toast and starts nothing.
			ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, link).setup();
			assertEquals(app.getString(R.string.remotesettings_title_custom_url_error), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(controller.get()).getNextStartedActivity());

			// the install screen signs in with the overall account, as the account may read DEMO0001
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
			Intent install = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(RemoteSettingsActivity.class.getName(), install.getComponent().getClassName());
			RemoteSettingsActivity screen = Robolectric.buildActivity(RemoteSettingsActivity.class, install).setup().get();
			// The install screen finishes on its own after background work, so the test polls
			// instead of asserting at once.
			Ui.waitFor(screen::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals("Demo", result.getStringExtra(RemoteSettingsActivity.ADD_SUCCEEDED));
			// the account was accepted, but the settings file could not be read (see the class comment)
			RemoteSetting added = new RemoteSetting();
			// The result intent carries the whole RemoteSetting, rebuilt here to read its
			// authenticated flag.
			added.deserializeFromIntent(result);
			assertFalse(added.isAuthenticated());

			// Hands the install result back to the main screen as Android would; the main screen
			// then asks about syncing the new connection, by name.
			shadowOf(controller.get()).receiveResult(install, Activity.RESULT_OK, result);
			assertEquals(Ui.text(app, R.string.sync_process_prompt_message, "Demo"),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Demo is still listed only in its not-installed form (false here, true in the last
			// test once settings are written), and no alias was saved.
			Ui.gridPosition(controller.get(), "Demo", false);
			assertEquals("", prefs.getString("s3.aliases", ""));
		} finally {
			backend.stop();
		}
	}

	@Test
	public void catalogueEntryWithoutAccessLeadsToTheAccessRequest() throws Exception {
		// These overrides empty the account's read and manage entries, which leaves the catalogue
		// entry without access for it.
		BackendStub backend = StandIns.backend("accounts.properties", "demo@example.com.read=", "demo@example.com.manage=");
		try {
			StandIns.pointAt(backend);
			Ui.signedIn();
			SettingsActivity main = Ui.mainScreen();
			GridView grid = main.findViewById(R.id.settings_gridview_id);
			// A click on an entry that is not installed starts the install screen, which in turn
			// starts LoginActivity in its new-login mode.
			grid.performItemClick(null, Ui.gridPosition(main, "Demo", false), 0);
			Intent install = Ui.nextStarted(main);
			RemoteSettingsActivity screen = Robolectric.buildActivity(RemoteSettingsActivity.class, install).setup().get();
			Intent login = Ui.nextStarted(screen);
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			assertEquals(LoginActivity.LOGIN_ACTION_NEW, login.getStringExtra(LoginActivity.LOGIN_ACTION));

			LoginActivity request = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
			request.findViewById(R.id.request_access_button_id).performClick();
			// The request goes to the backend off the main thread, hence the wait on the toast.
			// requests.txt then starts with a tab-separated line of the login and the uid.
			Ui.waitFor(() -> app.getString(R.string.options_requestaccess_success_label).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(Ui.read(StandIns.backendFile(backend, "requests.txt")).startsWith(StandIns.LOGIN + "\tDEMO0001\t"));
			// A second request for the same pair is answered as a duplicate, so the backend must
			// have kept the first.
			request.findViewById(R.id.request_access_button_id).performClick();
			Ui.waitFor(() -> app.getString(R.string.options_requestaccess_duplicate_label).equals(ShadowToast.getTextOfLatestToast()));

			// the unlock screen of an installed connection has no catalogue entry to ask access for
			Intent unlock = new Intent().putExtra("s3_url", "alias://Demo").putExtra(LoginActivity.LOGIN_ACTION, LoginActivity.LOGIN_ACTION_RENEW);
			LoginActivity renew = Robolectric.buildActivity(LoginActivity.class, unlock).setup().get();
			renew.findViewById(R.id.request_access_button_id).performClick();
			Ui.waitFor(() -> app.getString(R.string.options_requestaccess_fail_label).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			backend.stop();
		}
	}

	@Test
	public void downloadedSettingsFileInstallsTheConnectionOnTheGrid() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			Ui.signedIn();
			SettingsActivity main = Ui.mainScreen();
			Ui.gridPosition(main, "Demo", false);

			// the connection as the link gives it, with what LoginActivity.authenticateAndLoadAssets
			// sets once the settings file is downloaded (file, account, the keys of the auth answer)
			RemoteSetting setting = SettingsMonitor.onReceiveURI(Uri.parse(LINK));
			File file = new File(app.getCacheDir(), "private/Demo/Android/s3.cipher.properties");
			file.getParentFile().mkdirs();
			// The bucket is written ciphered, as in a downloaded file. The assertions below read
			// it back in plain text from the preferences, so the install must decipher it.
			Files.write(file.toPath(), Arrays.asList("s3.alias=Demo", "s3.url=" + StandIns.s3Url(), "s3.bucket=" + cipher(StandIns.BUCKET),
					"s3.localdir=/Demo", "s3.sync.localdir=/Demo", "s3.sync.remotedir=/"), StandardCharsets.UTF_8);
			setting.setSettingsLocalLocation(file.getPath());
			AndroidS3Conf conf = new AndroidS3Conf();
			conf.load(prefs);
			// The auth URL is the CUSTOM membership URL of a configuration loaded from preferences
			// that point at the stub backend.
			setting.setAuthurl(conf.getMembershipUrl("CUSTOM").toString());
			setting.setLogin(StandIns.LOGIN);
			setting.setPassword(StandIns.PASSWORD);
			setting.setOverrideRWKeyId(StandIns.KEYID);
			setting.setOverrideRWAccessKey(StandIns.KEY);
			// After this call the grid shows Demo as installed, and the preferences hold the
			// connection under keys prefixed by its alias.
			new SettingsMonitor().addOrUpdateSettingsFromRemoteSetting(app, setting);

			Ui.gridPosition(main, "Demo", true);
			assertEquals("Demo", prefs.getString("s3.aliases", ""));
			assertEquals(StandIns.BUCKET, prefs.getString("Demo.s3.bucket", ""));
			assertEquals(StandIns.KEYID, prefs.getString("Demo.s3.keyid", ""));
			assertEquals("DEMO0001", prefs.getString("Demo.s3.extid", ""));
			// The install places the local folder under a Sales Corner folder and creates it on
			// disk.
			assertTrue(prefs.getString("Demo.s3.localdir", "").endsWith("/Sales Corner/Demo"));
			assertTrue(new File(prefs.getString("Demo.s3.localdir", "")).isDirectory());

			// a second connection of the same catalogue entry is updated along with the first
			conf.load(prefs, "Demo");
			conf.setCurrentAlias("Demo 2");
			conf.save(prefs);
			// A second call with the same setting must bring Demo 2's folders in line with Demo's.
			new SettingsMonitor().addOrUpdateSettingsFromRemoteSetting(app, setting);
			assertEquals(prefs.getString("Demo.s3.localdir", ""), prefs.getString("Demo 2.s3.localdir", ""));
			assertEquals(prefs.getString("Demo.s3.sync.localdir", ""), prefs.getString("Demo 2.s3.sync.localdir", ""));
		} finally {
			backend.stop();
		}
	}

	/** A value of the settings file, ciphered with the app's own PBE. */
	private static String cipher(String value) throws Exception {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The hex of the ciphered bytes is wrapped in braces, the marked form of a ciphered value
		// in the settings file.
		return "{" + PBE.bytesToHexString(new PBE(null).cipher(null, bytes, 0, bytes.length)) + "}";
	}
}
