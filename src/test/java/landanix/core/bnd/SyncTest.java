/*
 * Runs sync now end to end for each sync type. Each test installs connections and writes files on
 * one side, then clicks a sync button and answers one review dialog per connection. It then checks
 * the bucket, the local folder and the HTML of the report page. setUp gives every test a fresh
 * bucket, backend and temp folder. syncNow and review share the service controller and the started
 * flag, so SyncService is created and started at most once per test. tearDown destroys it only if
 * a test got that far.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.app.Application;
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
	/**
	 * Null until a test asks for the main screen's sync; tearDown uses null to mean there is no
	 * service to destroy.
	 */
	private ServiceController<SyncService> service;
	/**
	 * Set once review has created and started the service, so a second connection's review does
	 * not start it again.
	 */
	private boolean started;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = StandIns.freshBucketAndBackend();
		local = Files.createTempDirectory("sync").toFile();
	}

	@After
	public void tearDown() {
		if (service != null) {
			// as when the screen goes (after a failure): the service stops waiting for answers
			service.get().getServiceController().setMode(2);
			service.destroy();
		}
		// Runs whether or not a service was set up, so a test that fails early still frees its
		// backend.
		backend.stop();
	}

	@Test
	public void mirrorLocalUploads() throws Exception {
		// With false, the tip of the day is off, so its dialog never comes over the main screen
		// and hides the review dialog.
		Ui.installWithTip("demo", "mirrorlocal", local, "/sync", false);
		Ui.write(new File(local, "a.txt"), "local a");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_POSITIVE, "demo");
		assertEquals("local a", Ui.read(StandIns.s3Object("sync/a.txt")));
		assertTrue(report, report.contains("<h4>demo</h4>") && report.contains("Files uploaded: 1/1"));
	}

	@Test
	public void mirrorRemoteDownloads() throws Exception {
		Ui.installWithTip("demo", "mirrorremote", local, "/sync", false);
		Ui.write(StandIns.s3Object("sync/b.txt"), "remote b");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_POSITIVE, "demo");
		assertEquals("remote b", Ui.read(new File(local, "b.txt")));
		assertTrue(report, report.contains("Files downloaded: 1/1"));
	}

	@Test
	public void mirrorBothDownloadsAndUploads() throws Exception {
		Ui.installWithTip("demo", "mirrorboth", local, "/sync", false);
		Ui.write(new File(local, "a.txt"), "local a");
		Ui.write(StandIns.s3Object("sync/b.txt"), "remote b");

		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_POSITIVE, "demo");
		assertEquals("local a", Ui.read(StandIns.s3Object("sync/a.txt")));
		assertEquals("remote b", Ui.read(new File(local, "b.txt")));
		assertTrue(report, report.contains("Files downloaded: 1/1") && report.contains("Files uploaded: 1/1"));
	}

	@Test
	public void syncAllRunsEveryConnection() throws Exception {
		File second = Files.createTempDirectory("sync").toFile();
		Ui.installWithTip("demo", "mirrorlocal", local, "/sync", false);
		Ui.installWithTip("second", "mirrorremote", second, "/photos", false);
		Ui.write(new File(local, "a.txt"), "local a");

		// Sync all shows one review per connection, and they are answered in the order given.
		// Because review waits for the title carrying that alias, the order must match the order
		// the sync visits them.
		String report = syncNow(R.id.settings_syncall_button_id, AlertDialog.BUTTON_POSITIVE, "demo", "second");
		assertEquals("local a", Ui.read(StandIns.s3Object("sync/a.txt")));
		// Nothing here writes photos/list.csv, so it is read from the bucket. The second
		// connection mirrors remote "/photos" into its own folder and must have downloaded an
		// identical copy.
		assertEquals(Ui.read(StandIns.s3Object("photos/list.csv")), Ui.read(new File(second, "list.csv")));
		assertTrue(report, report.contains("<h4>demo</h4>") && report.contains("<h4>second</h4>"));
	}

	/** Cancelled in the review, the sync transfers nothing and reports the file as not uploaded. */
	@Test
	public void declinedReviewTransfersNothing() throws Exception {
		Ui.installWithTip("demo", "mirrorlocal", local, "/sync", false);
		Ui.write(new File(local, "a.txt"), "local a");

		// Declining still lets the sync finish with a report; 0/1 shows the file was counted but
		// not sent.
		String report = syncNow(R.id.settings_syncsingle_button_id, AlertDialog.BUTTON_NEGATIVE, "demo");
		assertFalse(StandIns.s3Object("sync/a.txt").exists());
		assertTrue(report, report.contains("Files uploaded: 0/1"));
	}

	/** With "sync only while charging" and no charger, sync now asks first; a yes forces the sync. */
	@Test
	public void syncNowWhileNotChargingAsksToForce() throws Exception {
		AndroidS3Conf conf = Ui.installWithTip("demo", "mirrorlocal", local, "/sync", false);
		// Requires a charger for any sync. The broadcast below reports discharging, so the sync
		// button asks before doing anything.
		conf.setSyncPowerOverall("powerconnected");
		conf.save(StandIns.prefs());
		// Sticky, so a later registration for ACTION_BATTERY_CHANGED receives this discharging
		// status at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Ui.write(new File(local, "a.txt"), "local a");

		SettingsActivity main = Ui.mainScreen();
		service = Ui.syncService();
		main.findViewById(R.id.settings_syncsingle_button_id).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sync_settings_charging_error_force), shadowOf(prompt).getMessage().toString());
		Ui.click(prompt, AlertDialog.BUTTON_POSITIVE);
		// After the yes, the usual review follows. Only the upload is checked here, with no report
		// screen.
		review(AlertDialog.BUTTON_POSITIVE, "demo");
		File uploaded = StandIns.s3Object("sync/a.txt");
		// The upload completes on other threads after the review is answered, so its result is
		// polled rather than checked at once.
		Ui.waitFor(() -> uploaded.exists());
	}

	/**
	 * Clicks the sync button of the main screen, lets the system's part run (SyncService bound and
	 * started), answers the review dialog of each connection and returns the report screen's page.
	 */
	private String syncNow(int button, int answer, String... aliases) throws Exception {
		SettingsActivity main = Ui.mainScreen();
		// The binder must be registered before the click, because the button binds to SyncService.
		service = Ui.syncService();
		main.findViewById(button).performClick();
		for (String alias : aliases) {
			review(answer, alias);
		}
		// Waits for the report screen the main screen starts after the last review. The screen is
		// then built from that same intent.
		Intent report = Ui.nextStarted(main);
		assertEquals(SyncReportActivity.class.getName(), report.getComponent().getClassName());
		SyncReportActivity reportScreen = Robolectric.buildActivity(SyncReportActivity.class, report).setup().get();
		// The report is HTML loaded into the about_help WebView through loadDataWithBaseURL; data
		// is that HTML.
		return shadowOf((WebView) reportScreen.findViewById(R.id.about_help)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Waits for the review dialog of the connection, creating and starting SyncService as the
	 * system does once the screen has bound and started it, and answers it.
	 */
	private void review(int answer, String alias) throws Exception {
		// The expected title is the review string formatted with this alias, so a dialog for
		// another connection never matches.
		String title = Ui.text(app, R.string.sync_process_review_title, alias);
		Ui.waitFor(() -> {
			// The bind shows up only after the screen connects, so this is checked on every pass
			// of the wait. The started flag keeps the create and start to one per test.
			if (!started && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
				// the bind and the start the screen asks for once it is connected
				started = true;
				Ui.startSync(service);
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A dismissed dialog, or one with another title, keeps the wait going.
			return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
		});
		// The latest dialog is read again; the wait has just shown it to be this connection's
		// review.
		Ui.click(ShadowAlertDialog.getLatestAlertDialog(), answer);
	}
}
