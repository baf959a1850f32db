package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendStub;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * The scheduled sync: the main screen has AlarmSetter arm the hourly alarm, the alarm reaches
 * SyncServiceBroadcastReceiver, which hands the work to SyncServiceBackground; the run keeps the
 * wifi, power and time-slot rules of the overall sync settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	private Application app;
	private BackendStub backend;
	private File local;
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the time slots are whole hours of the day in the device's zone
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		backend = StandIns.freshBucketAndBackend();
		local = Files.createTempDirectory("schedule").toFile();
		Ui.write(new File(local, "a.txt"), "local a");
		AndroidS3Conf conf = StandIns.installDemo("demo", "mirrorlocal", local, "/sync");
		conf.setSyncScheduleOverall("24");
		conf.save(StandIns.prefs());
	}

	@After
	public void tearDown() {
		backend.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void alarmRunsTheScheduledSync() throws Exception {
		Robolectric.buildActivity(SettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);

		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
		assertEquals(SyncServiceBackground.class.getName(), jobs.get(0).getService().getClassName());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent work = sent.get(sent.size() - 1);
		assertEquals(SyncServiceBackground.class.getName(), work.getComponent().getClassName());

		Ui.runJob(work);
		assertTrue(uploaded());
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(StandIns.prefs(), "demo");
		assertTrue(Long.parseLong(conf.getSyncLastDate()) > 0);
	}

	@Test
	public void scheduledRunNeedsWifiAndPowerWhenAsked() throws Exception {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(StandIns.prefs(), "demo");
		conf.setSyncNetworkOverall("wifi");
		conf.setSyncPowerOverall("powerconnected");
		conf.save(StandIns.prefs());

		network(ConnectivityManager.TYPE_MOBILE);
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		Ui.runJob(scheduled());
		assertFalse(uploaded());

		network(ConnectivityManager.TYPE_WIFI);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		Ui.runJob(scheduled());
		assertFalse(uploaded());

		battery(BatteryManager.BATTERY_STATUS_FULL);
		Ui.runJob(scheduled());
		assertTrue(uploaded());
	}

	@Test
	public void scheduledRunWaitsForTheNextSlot() throws Exception {
		long day = 24 * 3600000L;
		long slot = System.currentTimeMillis() / day * day;
		setLastSync(slot + 1000);
		Ui.runJob(scheduled());
		assertFalse(uploaded());

		setLastSync(slot - 1000);
		Ui.runJob(scheduled());
		assertTrue(uploaded());

		setLastSync(0);
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(StandIns.prefs(), "demo");
		conf.setSyncScheduleOverall("none");
		conf.save(StandIns.prefs());
		StandIns.resetBucket();
		Ui.runJob(scheduled());
		assertFalse(uploaded());
	}

	/** The work the alarm hands to SyncServiceBackground. */
	private Intent scheduled() {
		return new Intent(app, SyncServiceBackground.class).putExtra(SyncService.SYNCSCHEDULE, "true");
	}

	private boolean uploaded() throws Exception {
		return StandIns.s3Object("sync/a.txt").exists();
	}

	private void setLastSync(long time) {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(StandIns.prefs(), "demo");
		conf.setSyncLastDate(String.valueOf(time));
		conf.save(StandIns.prefs());
	}

	private void network(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void battery(int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
	}
}
