package landanix.core.bnd;

import static org.robolectric.Shadows.shadowOf;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.remotesettings.RemoteSetting;

/**
 * Drives the screens of the main screen tests: their work runs on real threads that post back to
 * the main looper.
 */
final class Ui {

	private Ui() {
	}

	/** The user allows the storage the screens ask for. */
	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The state after the first run: the overall account signed in, no connection yet. */
	static void signedIn(SharedPreferences prefs) {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs);
		conf.setUnlockVersion(conf.getPackageVersion(RuntimeEnvironment.getApplication()));
		conf.setAuthLoginOverall(StandIns.LOGIN);
		conf.setAuthPwdOverall(StandIns.PASSWORD);
		conf.save(prefs);
	}

	/** The main screen as the splash starts it. */
	static SettingsActivity mainScreen() {
		grantStorage();
		Intent intent = new Intent().putExtra(SettingsActivity.ACTION_ID, "none-" + System.currentTimeMillis());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Waits for the connection on the grid of the main screen, installed or from the catalogue. */
	static int gridPosition(SettingsActivity main, String name, boolean installed) throws InterruptedException {
		GridView grid = main.findViewById(R.id.settings_gridview_id);
		int[] position = { -1 };
		waitFor(() -> {
			for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
				RemoteSetting item = (RemoteSetting) grid.getAdapter().getItem(i);
				if (name.equals(item.getName()) && item.isInstalled() == installed) {
					position[0] = i;
					return true;
				}
			}
			return false;
		});
		return position[0];
	}

	/** The next screen the activity starts, waiting for it. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent[] next = { null };
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Clicks a button of a dialog; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (its clock 50 ms a step) until the condition holds, for at most 30 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(20);
		}
	}

	/** A string of the app, formatted as the screens format it. */
	static String text(Context context, int id, Object... arguments) {
		return MessageFormat.format(context.getString(id), arguments);
	}
}
