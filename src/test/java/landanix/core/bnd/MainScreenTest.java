/*
 * Tests SettingsActivity against a stub backend, with the demo connection installed into a
 * temporary folder. Results are read from the shared preferences, the activities started, and the
 * dialogs and toasts shown. Each test builds its own backend and stops it in finally. Grid clicks,
 * long presses and menu items go to the real listeners; started intents are then built into the
 * next screen by hand, and results are passed back with receiveResult. Network changes are
 * simulated through the ConnectivityManager shadow and a connectivity broadcast, and the state
 * NetworkChangeHandler reports is read from the broadcasts the app sent.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.S3SettingsActivity;
import landanix.core.bnd.client.s3design.S3SettingsExpertActivity;

/**
 * The main screen (SettingsActivity) with an installed connection: opening it from the grid,
 * editing and removing it, the online/offline switch and the network state, the tip of the day.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The demo connection installed as "Demo", the tip of the day off unless asked for. */
	private static AndroidS3Conf install(String alias, boolean tip) throws Exception {
		// Each call gets a new temporary local folder and installs the connection in mirrorremote
		// mode on the bucket's root.
		return Ui.installWithTip(alias, "mirrorremote", Files.createTempDirectory("local").toFile(), "/", tip);
	}

	/**
	 * The backend checks the account's access, the keys follow its answer (here: the account
	 * manages the connection but the backend hands out only the read-only pair), then the file
	 * browser lists the bucket.
	 */
	@Test
	public void opensTheConnectionFromTheGrid() throws Exception {
		// Emptying the catalogue's read-write pair for DEMO0001 leaves the backend only the
		// read-only pair to hand out.
		BackendStub backend = StandIns.backend("catalogue.properties", "DEMO0001.rwkeyid=", "DEMO0001.rwaccesskey=");
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			AndroidS3Conf conf = install("Demo", false);
			// Stale keys and a manage flag are saved first, so the assertions below show the
			// backend's answer replaced them.
			conf.setKeyId("staleKeyId");
			conf.setKey("staleKey");
			conf.setSecurityManageStatus("true");
			conf.save(prefs);
			SettingsActivity main = Ui.mainScreen();
			GridView grid = main.findViewById(R.id.settings_gridview_id);
			// With true, gridPosition finds the installed entry; clicking it runs the access check
			// before the browser is started.
			grid.performItemClick(null, Ui.gridPosition(main, "Demo", true), 0);

			Intent browser = Ui.nextStarted(main);
			assertEquals(UnifiedFileChooserActivity.class.getName(), browser.getComponent().getClassName());
			assertEquals(StandIns.KEYID, prefs.getString("Demo.s3.keyid", ""));
			assertEquals(StandIns.KEY, prefs.getString("Demo.s3.key", ""));
			assertEquals("false", prefs.getString("Demo.s3.security.managestatus", ""));
			Activity files = Robolectric.buildActivity(UnifiedFileChooserActivity.class, browser).setup().get();
			// Searches the whole view tree, polling, since the listing loads from the bucket in
			// the background.
			Ui.waitFor(() -> shows(files.getWindow().getDecorView(), "readme.txt"));
		} finally {
			backend.stop();
		}
	}

	/** A connection the catalogue no longer holds is removed when it is opened. */
	@Test
	public void removesAConnectionTheCatalogueDropped() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			AndroidS3Conf conf = install("Old", false);
			// GONE0001 is absent from the stub's catalogue; opening the connection must remove the
			// alias and start no browser.
			conf.setExtid("GONE0001");
			conf.save(prefs);
			SettingsActivity main = Ui.mainScreen();
			GridView grid = main.findViewById(R.id.settings_gridview_id);
			grid.performItemClick(null, Ui.gridPosition(main, "Old", true), 0);

			// The warning's format takes the alias twice; only its start is matched.
			String removed = Ui.text(app, R.string.login_plugin_removed_warning, "Old", "Old");
			Ui.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(removed));
			assertEquals("", prefs.getString("s3.aliases", ""));
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			backend.stop();
		}
	}

	/**
	 * A long press offers to edit (S3SettingsActivity and its expert screen) and to remove the
	 * connection.
	 */
	@Test
	public void editsAndRemovesTheConnection() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			install("Demo", false);
			SettingsActivity main = Ui.mainScreen();
			AlertDialog menu = longPress(main, "Demo");
			// On the long-press dialog the positive button edits; the neutral one, used below,
			// removes.
			Ui.click(menu, AlertDialog.BUTTON_POSITIVE);
			Intent editing = shadowOf(main).getNextStartedActivity();
			assertEquals("Demo", editing.getStringExtra(S3SettingsActivity.ALIAS));

			S3SettingsActivity edit = Robolectric.buildActivity(S3SettingsActivity.class, editing).setup().get();
			((Spinner) edit.findViewById(R.id.sync_connectmode)).setSelection(0);
			// the expert button sits in a row the screen hides; it is wired all the same
			edit.findViewById(R.id.s3_settings_expert_button_id).performClick();
			Intent experting = shadowOf(edit).getNextStartedActivity();
			S3SettingsExpertActivity expert = Robolectric.buildActivity(S3SettingsExpertActivity.class, experting).setup().get();
			((CheckBox) expert.findViewById(R.id.s3_reducedredundancy)).setChecked(true);
			// The home item leaves the expert screen with its result, which is handed to the
			// editor by hand as Android would.
			shadowOf(expert).clickMenuItem(android.R.id.home);
			shadowOf(edit).receiveResult(experting, shadowOf(expert).getResultCode(), shadowOf(expert).getResultIntent());
			edit.findViewById(R.id.s3_settings_button_save3).performClick();
			// Answering this prompt with its negative button still saves, and the success alert
			// follows.
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			assertEquals(app.getString(R.string.s3_settings_alert_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(edit.isFinishing());
			assertEquals("online", prefs.getString("Demo.s3.sync.connectmode", ""));
			assertEquals("REDUCED_REDUNDANCY", prefs.getString("Demo.s3.storageclass", ""));

			// Handing the editor's result to the main screen makes it show the delete prompt
			// message.
			shadowOf(main).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
			assertEquals(app.getString(R.string.sync_process_prompt_delete_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// Neutral removes once the next dialog is confirmed; the removed uid is then kept in
			// s3.removed.extid.
			Ui.click(longPress(main, "Demo"), AlertDialog.BUTTON_NEUTRAL);
			Ui.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			Ui.gridPosition(main, "Demo", false);
			assertEquals("", prefs.getString("s3.aliases", ""));
			assertTrue(prefs.getString("s3.removed.extid", "").contains(StandIns.UID));
		} finally {
			backend.stop();
		}
	}

	/**
	 * The network icon switches the app offline; back online needs a network, whose state
	 * NetworkChangeHandler passes on.
	 */
	@Test
	public void switchesOfflineAndBackOnlineWithTheNetwork() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			Ui.signedIn();
			SettingsActivity main = Ui.mainScreen();
			// STATUS_ID toggles the overall mode; while offline the menu has no sync-all item.
			shadowOf(main).clickMenuItem(SettingsActivity.STATUS_ID);
			assertEquals(app.getString(R.string.sync_process_overall_offline), ShadowToast.getTextOfLatestToast());
			assertEquals("offline", prefs.getString("s3.sync.connectmode.overall", ""));
			assertNull(menu(main).findItem(SettingsActivity.SYNCALL_ID));

			// With no active network, NetworkChangeHandler reports false and going online is
			// refused with the disconnected toast.
			network(null);
			assertFalse(networkStateReported());
			shadowOf(main).clickMenuItem(SettingsActivity.STATUS_ID);
			assertEquals(app.getString(R.string.sync_process_overall_online_error_disconnected), ShadowToast.getTextOfLatestToast());
			assertEquals("offline", prefs.getString("s3.sync.connectmode.overall", ""));

			// A connected Wi-Fi network lets the switch succeed and brings back the sync-all item.
			network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			assertTrue(networkStateReported());
			shadowOf(main).clickMenuItem(SettingsActivity.STATUS_ID);
			assertEquals(app.getString(R.string.sync_process_overall_online), ShadowToast.getTextOfLatestToast());
			assertEquals("online", prefs.getString("s3.sync.connectmode.overall", ""));
			assertNotNull(menu(main).findItem(SettingsActivity.SYNCALL_ID));
		} finally {
			backend.stop();
		}
	}

	/** The tip of the day comes from tipofday.txt of the current connection's bucket. */
	@Test
	public void showsTheTipOfTheDay() throws Exception {
		// no backend to answer: the catalogue's icon load would write its own bucket into the main
		// screen's settings while the tip downloads
		StandIns.prefs().edit().putString("membership_host", "http://127.0.0.1:1").commit();
		// true turns the tip on, so the main screen downloads tipofday.txt and shows one of its
		// lines.
		install("Demo", true);
		Ui.mainScreen();
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.tip_title_label).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		List<String> tips = Arrays.asList("Long-press a connection on the main screen to edit or remove it.",
				"Switch the app offline from the network icon of the main screen.");
		String shown = ((TextView) shadowOf(tip).getView().findViewById(R.id.tip_text_id)).getText().toString();
		// Either line of the demo tipofday.txt may be picked; on failure the message shows the
		// text that was.
		assertTrue(shown, tips.contains(shown));
	}

	private static AlertDialog longPress(SettingsActivity main, String name) throws InterruptedException {
		GridView grid = main.findViewById(R.id.settings_gridview_id);
		// Calls the long-click listener directly with a null view and the position of the
		// installed entry.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, Ui.gridPosition(main, name, true), 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Only onCreateOptionsMenu runs, so the test sees which items exist, not whether they are
		// enabled.
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The system's network changes: a new active network (null for none) and its broadcast. */
	private void network(NetworkInfo info) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, which is idled so the reported state can
		// be read afterwards.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The state NetworkChangeHandler passed on last. */
	private boolean networkStateReported() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Walks backwards so the latest report wins over those from earlier network changes.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (NetworkChangeHandler.NETWORKSTATECHANGED.equals(sent.get(i).getAction())) {
				return sent.get(i).getBooleanExtra(NetworkChangeHandler.NETWORKSTATECHANGED_STATUS, false);
			}
		}
		throw new AssertionError("no network state reported");
	}

	static boolean shows(View view, String text) {
		// Matches trimmed text exactly, searching depth first through the view tree.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
