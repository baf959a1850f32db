package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStub;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * Sync now from the main screen: SettingsActivity binds and starts SyncService, SyncImpl works out
 * the differences, SyncUIDelegate shows them for review, the transfers run against S3Proxy and
 * SyncReportActivity shows the report.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private Application app;
	private BackendStub backend;
	private File local;
	private ServiceController<SyncService> service;
	private boolean started;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.resetBucket();
		backend = StandIns.backend();
		StandIns.pointAt(backend);
		local = Files.createTempDirectory("sync").toFile();
	}

	@After
	public void tearDown() {
		if (service != null) {
			// as when the screen goes (after a failure): the service stops waiting for answers
			service.get().getServiceController().setMode(2);
			service.destroy();
		}
		backend.stop();
	}

	@Test
	public void mirrorLocalUploads() throws Exception {
		install("demo", "mirrorlocal", local, "/sync");
		write(new File(local, "a.txt"), "local a");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_POSITIVE, "demo");
		assertEquals("local a", read(StandIns.s3Object("sync/a.txt")));
		assertTrue(report, report.contains("<h4>demo</h4>") && report.contains("Files uploaded: 1/1"));
	}

	@Test
	public void mirrorRemoteDownloads() throws Exception {
		install("demo", "mirrorremote", local, "/sync");
		write(StandIns.s3Object("sync/b.txt"), "remote b");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_POSITIVE, "demo");
		assertEquals("remote b", read(new File(local, "b.txt")));
		assertTrue(report, report.contains("Files downloaded: 1/1"));
	}

	@Test
	public void mirrorBothDownloadsAndUploads() throws Exception {
		install("demo", "mirrorboth", local, "/sync");
		write(new File(local, "a.txt"), "local a");
		write(StandIns.s3Object("sync/b.txt"), "remote b");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_POSITIVE, "demo");
		assertEquals("local a", read(StandIns.s3Object("sync/a.txt")));
		assertEquals("remote b", read(new File(local, "b.txt")));
		assertTrue(report, report.contains("Files downloaded: 1/1") && report.contains("Files uploaded: 1/1"));
	}

	@Test
	public void syncAllRunsEveryConnection() throws Exception {
		File second = Files.createTempDirectory("sync").toFile();
		install("demo", "mirrorlocal", local, "/sync");
		install("second", "mirrorremote", second, "/photos");
		write(new File(local, "a.txt"), "local a");

		String report = syncNow(R.id.settings_syncall_button_id, AlertDialog.BUTTON_POSITIVE, "demo", "second");
		assertEquals("local a", read(StandIns.s3Object("sync/a.txt")));
		assertEquals(read(StandIns.s3Object("photos/list.csv")), read(new File(second, "list.csv")));
		assertTrue(report, report.contains("<h4>demo</h4>") && report.contains("<h4>second</h4>"));
	}

	/** Cancelled in the review, the sync transfers nothing and reports the file as not uploaded. */
	@Test
	public void declinedReviewTransfersNothing() throws Exception {
		install("demo", "mirrorlocal", local, "/sync");
		write(new File(local, "a.txt"), "local a");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_NEGATIVE, "demo");
		assertFalse(StandIns.s3Object("sync/a.txt").exists());
		assertTrue(report, report.contains("Files uploaded: 0/1"));
	}

	/** With "sync only while charging" and no charger, sync now asks first; a yes forces the sync. */
	@Test
	public void syncNowWhileNotChargingAsksToForce() throws Exception {
		AndroidS3Conf conf = install("demo", "mirrorlocal", local, "/sync");
		conf.setSyncPowerOverall("powerconnected");
		conf.save(app.getSharedPreferences("landanix", Context.MODE_PRIVATE));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		write(new File(local, "a.txt"), "local a");

		SettingsActivity main = Ui.mainScreen();
		bindable();
		main.findViewById(R.id.settings_syncsingle_button_id).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sync_settings_charging_error_force), shadowOf(prompt).getMessage().toString());
		Ui.click(prompt, AlertDialog.BUTTON_POSITIVE);
		review(AlertDialog.BUTTON_POSITIVE, "demo");
		File uploaded = StandIns.s3Object("sync/a.txt");
		Ui.waitFor(() -> uploaded.exists());
	}

	/**
	 * Clicks the sync button of the main screen, lets the system's part run (SyncService bound and
	 * started), answers the review dialog of each connection and returns the report screen's page.
	 */
	private String syncNow(int button, int answer, String... aliases) throws Exception {
		SettingsActivity main = Ui.mainScreen();
		bindable();
		main.findViewById(button).performClick();
		for (String alias : aliases) {
			review(answer, alias);
		}
		Intent report = Ui.nextStarted(main);
		assertEquals(SyncReportActivity.class.getName(), report.getComponent().getClassName());
		SyncReportActivity reportScreen = Robolectric.buildActivity(SyncReportActivity.class, report).setup().get();
		return shadowOf((WebView) reportScreen.findViewById(R.id.about_help)).getLastLoadDataWithBaseURL().data;
	}

	/** The demo connection with the sync settings, the tip of the day off (its dialog would cover the review). */
	private AndroidS3Conf install(String alias, String syncType, File folder, String remote) throws Exception {
		AndroidS3Conf conf = StandIns.installDemo(alias, syncType, folder, remote);
		conf.setTip("false");
		conf.save(app.getSharedPreferences("landanix", Context.MODE_PRIVATE));
		return conf;
	}

	/** SyncService as the system has it for a bind: not created yet. */
	private void bindable() {
		service = Robolectric.buildService(SyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
	}

	/**
	 * Waits for the review dialog of the connection, creating and starting SyncService as the
	 * system does once the screen has bound and started it, and answers it.
	 */
	private void review(int answer, String alias) throws Exception {
		String title = Ui.text(app, R.string.sync_process_review_title, alias);
		Ui.waitFor(() -> {
			if (!started && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
				// the bind and the start the screen asks for once it is connected
				started = true;
				service.create();
				Intent start = null;
				while (shadowOf(app).peekNextStartedService() != null) {
					start = shadowOf(app).getNextStartedService();
				}
				service.withIntent(start).startCommand(0, 1);
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
		});
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), answer);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
