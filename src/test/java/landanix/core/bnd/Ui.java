/*
 * Gathers the waits and system actions the tests need under Robolectric, where the main looper
 * runs only when a test idles it. Every wait goes through waitFor, which sleeps between checks so
 * the app's background threads can post their results. The service helpers register a service's
 * binder before a screen binds, then create, start and destroy the service in the order the system
 * would. Callers must therefore call transferService or syncService before building the screen
 * that binds. The file helpers make parent folders and use UTF-8.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.remotesettings.RemoteSetting;

/**
 * Drives the screens: their work runs on real threads that post back to the main looper. Waits,
 * answers dialogs, starts the main screen and follows the screens started; plays the system's part
 * for the app's services (S3TransferService, SyncService, SyncServiceBackground); reads and writes
 * the test files.
 */
final class Ui {

	private Ui() {
	}

	/** The user allows the storage the screens ask for. */
	static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The state after the first run: the overall account signed in, no connection yet. */
	static void signedIn() {
		StandIns.changeSettings(conf -> {
			conf.setUnlockVersion(conf.getPackageVersion(RuntimeEnvironment.getApplication()));
			conf.setAuthLoginOverall(StandIns.LOGIN);
			conf.setAuthPwdOverall(StandIns.PASSWORD);
		});
	}

	/** StandIns.installDemo with the tip of the day on or off (its dialog comes over the main screen). */
	static AndroidS3Conf installWithTip(String alias, String syncType, File local, String remote, boolean tip) throws Exception {
		AndroidS3Conf conf = StandIns.installDemo(alias, syncType, local, remote);
		conf.setTip(String.valueOf(tip));
		conf.save(StandIns.prefs());
		return conf;
	}

	/** The main screen as the splash starts it. */
	static SettingsActivity mainScreen() {
		// The "none-" prefix with the current time gives every main screen built here its own
		// ACTION_ID value.
		return mainScreen(new Intent().putExtra(SettingsActivity.ACTION_ID, "none-" + System.currentTimeMillis()));
	}

	/** The main screen started with the intent, the user allowing the storage it asks for. */
	static SettingsActivity mainScreen(Intent intent) {
		grantStorage();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Waits for the connection on the grid of the main screen, installed or from the catalogue. */
	static int gridPosition(SettingsActivity main, String name, boolean installed) throws InterruptedException {
		GridView grid = main.findViewById(R.id.settings_gridview_id);
		// A one-element array lets the lambda set the position. It stays -1 only if the wait times
		// out, and that throws first.
		int[] position = { -1 };
		waitFor(() -> {
			// The adapter is checked on every pass, since the grid may not have one yet when the
			// wait starts.
			for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
				RemoteSetting item = (RemoteSetting) grid.getAdapter().getItem(i);
				// An entry counts only when its installed state matches, so a catalogue entry
				// named like an installed one is passed over.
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
		// getNextStartedActivity removes the intent from Robolectric's queue, so successive calls
		// return successive screens.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The activity the screen started for a result, checked to be of the class when one is given. */
	static IntentForResult nextStartedForResult(Activity screen, Class<?> kind) throws InterruptedException {
		// Only peeks while waiting, so the intent is taken off the queue once, after it is there.
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, () -> "nothing started");
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		if (kind != null) {
			assertEquals(kind.getName(), started.intent.getComponent().getClassName());
		}
		return started;
	}

	/** Clicks a button of a dialog; the dialog hands the click on through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without this idle, the click's handling would stay queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the question with a button of this label (not a wait dialog) and clicks that button. */
	static void answer(int label) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(label);
		// question() is read afresh on each pass and again for the click, since the dialog may be
		// replaced while waiting.
		waitFor(() -> button(question(), text) != 0, () -> "no question with " + text);
		click(question(), button(question(), text));
	}

	/** Which visible button of the dialog shows the label; 0 when none does. */
	private static int button(AlertDialog dialog, String text) {
		if (dialog != null) {
			// The buttons are checked in this order and the first visible match wins. 0 can mean
			// none because the three BUTTON_ constants are negative.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				// contentEquals compares with whatever CharSequence the button shows, whatever its
				// type.
				if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
					return which;
				}
			}
		}
		return 0;
	}

	/** The last question shown and still showing. */
	static AlertDialog question() {
		AlertDialog question = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it has to be excluded by name. The loop keeps
			// the last showing match in the shown list.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				question = (AlertDialog) dialog;
			}
		}
		return question;
	}

	/** Runs the main looper (its clock 50 ms a step) until the condition holds, for at most 30 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, () -> "");
	}

	/** As waitFor(condition), telling the state reached when it times out. */
	static void waitFor(BooleanSupplier condition, Supplier<String> state) throws InterruptedException {
		// The deadline is in real time, not the looper's clock, so 30 real seconds are allowed
		// however far the looper advances.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling before the first check lets a condition met by queued main-thread work pass
			// without any sleep.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out: " + state.get());
			}
			// Gives worker threads time to post before the next idle.
			Thread.sleep(20);
		}
	}

	/** A string of the app, formatted as the screens format it. */
	static String text(Context context, int id, Object... arguments) {
		// MessageFormat fills {0}, {1} and so on with the arguments; for example "Review {0}" with
		// "demo" gives "Review demo".
		return MessageFormat.format(context.getString(id), arguments);
	}

	/** S3TransferService, ready to be bound (Robolectric binds a service only to a binder it is given). */
	static ServiceController<S3TransferService> transferService() {
		Application app = RuntimeEnvironment.getApplication();
		// Created at once, unlike syncService, so the binder exists before the screen binds. Every
		// bindService for this component then receives that binder.
		ServiceController<S3TransferService> service = Robolectric.buildService(S3TransferService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S3TransferService.class), service.get().onBind(null));
		// Clears earlier starts, so the next started service that runTransfer sees is the one the
		// screen asks for.
		shadowOf(app).clearStartedServices();
		return service;
	}

	/**
	 * Starts the service as the screen asks, waits until it is done and has let the screen go, and
	 * ends it as the system would end it.
	 */
	static void runTransfer(ServiceController<S3TransferService> service) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The start the screen requested is replayed on the controller with the screen's own
		// intent. startCommand(0, 1) passes no flags and start id 1.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null, () -> "service not started");
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		// The screen unbinds once the service lets it go, so an unbind marks the end of the
		// transfer.
		waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty(), () -> "transfer not done");
		// Cleared so a later transfer in the same test waits for its own unbind.
		shadowOf(app).getUnboundServiceConnections().clear();
		// Lets the screen handle the end of the transfer before the service is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	/** The transfer screen on the intent, with S3TransferService bound to it, until the service has let it go. */
	static <T extends S3TransferActivity> T transfer(Class<T> screen, Intent intent) throws Exception {
		ServiceController<S3TransferService> service = transferService();
		// setup runs the screen from create to resume, so it binds here to the binder registered
		// above.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		runTransfer(service);
		return activity;
	}

	/** SyncService as the system has it for a bind: not created yet. */
	static ServiceController<SyncService> syncService() {
		Application app = RuntimeEnvironment.getApplication();
		// Only built here; create waits for startSync, after the screen has bound.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
		return service;
	}

	/** Creates and starts SyncService as the system does once the screen has bound and started it. */
	static void startSync(ServiceController<SyncService> service) {
		Application app = RuntimeEnvironment.getApplication();
		service.create();
		Intent start = null;
		// Drains every queued start and keeps the last one, the most recent the screen asked for.
		// start stays null if none was queued.
		while (shadowOf(app).peekNextStartedService() != null) {
			start = shadowOf(app).getNextStartedService();
		}
		service.withIntent(start).startCommand(0, 1);
	}

	/**
	 * Runs enqueued work as the job scheduler would, on a worker thread of a new
	 * SyncServiceBackground (the host's JobScheduler keeps the job but runs none).
	 */
	static void runJob(Intent work) throws Exception {
		ServiceController<SyncServiceBackground> service = Robolectric.buildService(SyncServiceBackground.class).create();
		// processWakefulWork runs on its own thread, while this thread keeps the main looper
		// running for whatever it posts.
		Thread worker = new Thread(() -> service.get().processWakefulWork(work));
		worker.start();
		long deadline = System.currentTimeMillis() + 30000;
		while (worker.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// join(50) waits at most 50 ms, so the main looper is idled at least that often. The
			// deadline check above fails the test after 30 real seconds.
			worker.join(50);
		}
		// Runs whatever the worker posted just before it finished, before the service is
		// destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	static void write(File file, String text) throws Exception {
		// Makes any missing parent folders, so a test can write a nested path such as trip/day1 in
		// one step.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
