/*
 * Drives OptionsActivity through its account check, overall settings, home-folder move, cache
 * cleaning and full removal, checking the shared preferences it writes and what the main screen
 * starts after it closes. Each test makes its own stub backend and stops it in finally, since the
 * class has no setup or teardown. Options opened from the main screen are built from the intent
 * the main screen started, and their result is handed back with receiveResult so the main screen's
 * reaction can be checked.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * OptionsActivity, opened from the main screen's menu: the overall settings, the account check, the
 * home folder, the cache and the removal of all settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void checksTheAccountAndAppliesTheOverallSettings() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			Ui.signedIn();
			SettingsActivity main = Ui.mainScreen();
			shadowOf(main).clickMenuItem(SettingsActivity.OPTIONS_ID);
			Intent opening = shadowOf(main).getNextStartedActivity();
			OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, opening).setup().get();

			TextView info = options.findViewById(R.id.options_signin_overall_info_id);
			// The wrong password comes first so the success text below has to replace the failure
			// text on the same view.
			checkAccount(options, "wrong");
			// The failure text is formatted with an empty argument.
			Ui.waitFor(() -> info.getText().toString().equals(Ui.text(app, R.string.options_signin_overall_failure, "")));
			checkAccount(options, StandIns.PASSWORD);
			Ui.waitFor(() -> info.getText().toString().equals(app.getString(R.string.options_signin_overall_success)));

			((CheckBox) options.findViewById(R.id.options_hiddenfile_checkbox_id)).setChecked(true);
			((CheckBox) options.findViewById(R.id.options_forcessl_checkbox_id)).setChecked(true);
			shadowOf(options).clickMenuItem(OptionsActivity.APPLY_ID);
			// Apply finishes the activity at once, having already written the settings.
			assertTrue(options.isFinishing());
			// Ticked boxes are stored as the string true under s3.hiddenfile and s3.forcessl.
			assertEquals("true", prefs.getString("s3.hiddenfile", ""));
			assertEquals("true", prefs.getString("s3.forcessl", ""));
			// The password that passed the check is kept as the overall password.
			assertEquals(StandIns.PASSWORD, prefs.getString("s3.auth.pwd.overall", ""));
			shadowOf(main).receiveResult(opening, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
			// Given the result of a plain apply, the main screen starts nothing else.
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			backend.stop();
		}
	}

	/** The local folders of the connections follow the home folder. */
	@Test
	public void changesTheHomeFolder() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			File oldHome = Files.createTempDirectory("old").toFile();
			File newHome = Files.createTempDirectory("new").toFile();
			// The connection's local folder lies under oldHome, so moving the home is expected to
			// carry it along.
			AndroidS3Conf conf = StandIns.installDemo("Demo", "mirrorremote", new File(oldHome, "Sales Corner/Demo"), "/");
			conf.setHomeDir(oldHome.getPath());
			conf.save(prefs);
			OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
			options.findViewById(R.id.options_homedir_browseinternal_id).performClick();
			Intent pick = shadowOf(options).getNextStartedActivity();
			assertEquals(PickFileChooserActivity.class.getName(), pick.getComponent().getClassName());
			// Browsing for the home starts PickFileChooserActivity; the file URI of newHome in its
			// result fills the path field.
			shadowOf(options).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(newHome)));
			assertEquals(newHome.getPath(), ((EditText) options.findViewById(R.id.options_homedir_path_id)).getText().toString());

			shadowOf(options).clickMenuItem(OptionsActivity.APPLY_ID);
			// Apply asks before moving anything; the positive button goes ahead.
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			// The toast's argument 1 matches the one connection installed.
			assertEquals(Ui.text(app, R.string.options_homedir_completed_label, "1"), ShadowToast.getTextOfLatestToast());
			assertEquals(newHome.getPath(), prefs.getString("s3.homedir", ""));
			// The connection's folder keeps its path relative to the home, moved from under
			// oldHome to under newHome, and is created there.
			assertEquals(new File(newHome, "Sales Corner/Demo").getPath(), prefs.getString("Demo.s3.sync.localdir", ""));
			assertTrue(new File(newHome, "Sales Corner/Demo").isDirectory());
		} finally {
			backend.stop();
		}
	}

	/**
	 * Cleaning the cache keeps the connections (their assets cannot be read again: see
	 * AddConnectionTest); removing all leaves only the hosts and brings back the first run.
	 */
	@Test
	public void cleansTheCacheThenRemovesAll() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			AndroidS3Conf conf = StandIns.installDemo("Demo", "mirrorremote", Files.createTempDirectory("local").toFile(), "/");
			conf.setResourceDirectory("/Demo");
			conf.save(prefs);
			File icon = new File(app.getCacheDir(), "private/Demo/Android/icon72.png");
			icon.getParentFile().mkdirs();
			// A one-byte icon is written under the cache folder for the resource directory /Demo
			// so the cleaning has something to delete.
			Files.write(icon.toPath(), new byte[] { 1 });

			OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
			options.findViewById(R.id.options_delete_button_id).performClick();
			// The neutral button cleans only the cache; the positive button, used later, removes
			// everything.
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
			Ui.waitFor(options::isFinishing);
			assertFalse(icon.exists());
			assertEquals("Demo", prefs.getString("s3.aliases", ""));
			// The connection's alias and key id are still in the settings after cleaning.
			assertEquals(StandIns.KEYID, prefs.getString("Demo.s3.keyid", ""));

			SettingsActivity main = Ui.mainScreen();
			shadowOf(main).clickMenuItem(SettingsActivity.OPTIONS_ID);
			Intent opening = shadowOf(main).getNextStartedActivity();
			// This time the options come from the main screen so their result can be handed back
			// to it.
			options = Robolectric.buildActivity(OptionsActivity.class, opening).setup().get();
			options.findViewById(R.id.options_delete_button_id).performClick();
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			Ui.waitFor(options::isFinishing);
			// Only membership_host and s3_host remain among all the preference keys; sorted sets
			// make the comparison ignore order.
			assertEquals(new TreeSet<String>(Arrays.asList("membership_host", "s3_host")), new TreeSet<String>(prefs.getAll().keySet()));
			shadowOf(main).receiveResult(opening, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
			// Given that result, the main screen starts WelcomeActivity.
			assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		} finally {
			backend.stop();
		}
	}

	private static void checkAccount(OptionsActivity options, String password) {
		((EditText) options.findViewById(R.id.options_login_overall_value_id)).setText(StandIns.LOGIN);
		((EditText) options.findViewById(R.id.options_password_overall_value_id)).setText(password);
		// Signing in is asynchronous: its outcome shows later in the info view, which the caller
		// waits for.
		options.findViewById(R.id.options_signin_overall_button_id).performClick();
	}
}
