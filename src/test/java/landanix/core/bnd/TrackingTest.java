/*
 * Checks usage tracking against the backend's events.txt, both online and offline. Online, an
 * event fired directly is written there with the login and a tab first, and nothing is left in the
 * events cache folder. Offline, opening a connection from the main grid leaves one cached entry
 * and no file. The status menu item then brings the app online, the cached event is sent and the
 * folder empties. cached and read accept a missing folder or file, so polls can start before
 * anything exists.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.TrackEventDispatcher;
import landanix.core.bnd.client.util.Conf;

/**
 * Usage tracking (TrackEventDispatcher): an event goes to the backend at once when the app is
 * online; offline it is cached and sent when the app is back online.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void sentAtOnceWhenOnline() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			StandIns.pointAt(backend);
			AndroidS3Conf conf = StandIns.installDemo("Demo", "mirrorremote", Files.createTempDirectory("local").toFile(), "/");
			// The 28 given here is what the event must carry as Attribute2.
			S3RemoteTFile file = new S3RemoteTFile("/readme.txt", "readme.txt", -1, 28, 0);
			file.setExt("Demo");
			TrackEventDispatcher.fireTrackEvent(TrackEventDispatcher.buildTrackEvent(file, "fileview", "", app), conf, app);

			// events.txt may appear only after fireTrackEvent returns, so it is polled for the
			// fileview action.
			Ui.waitFor(() -> read(StandIns.backendFile(backend, "events.txt")).contains("\"TrackAction\":\"fileview\""));
			String event = read(StandIns.backendFile(backend, "events.txt"));
			assertTrue(event, event.startsWith(StandIns.LOGIN + "\t"));
			assertTrue(event, event.contains("\"Uid\":\"DEMO0001\"") && event.contains("readme.txt") && event.contains("\"Attribute2\":\"28\""));
			// An event sent online must not also stay in the cache folder.
			assertEquals(0, cached());
		} finally {
			backend.stop();
		}
	}

	/** Opening a connection offline is tracked in the cache; the network icon brings the app online and sends it. */
	@Test
	public void cachedOfflineAndSentBackOnline() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			SharedPreferences prefs = StandIns.pointAt(backend);
			AndroidS3Conf conf = Ui.installWithTip("Demo", "mirrorremote", Files.createTempDirectory("local").toFile(), "/", false);
			// The overall account goes offline, so the event the grid click records is cached
			// rather than sent.
			conf.setSyncConnectModeOverall("offline");
			conf.save(prefs);
			SettingsActivity main = Ui.mainScreen();
			GridView grid = main.findViewById(R.id.settings_gridview_id);
			// true picks the installed Demo entry, not a catalogue one with the same name.
			grid.performItemClick(null, Ui.gridPosition(main, "Demo", true), 0);
			assertEquals(UnifiedFileChooserActivity.class.getName(), Ui.nextStarted(main).getComponent().getClassName());
			Ui.waitFor(() -> cached() == 1);
			assertFalse(StandIns.backendFile(backend, "events.txt").exists());

			shadowOf(main).clickMenuItem(SettingsActivity.STATUS_ID);
			// What arrives is the authplugin action with AppContext off, the one recorded while
			// offline.
			Ui.waitFor(() -> read(StandIns.backendFile(backend, "events.txt")).contains("\"TrackAction\":\"authplugin\""));
			assertTrue(read(StandIns.backendFile(backend, "events.txt")).contains("\"AppContext\":\"off\""));
			Ui.waitFor(() -> cached() == 0);
		} finally {
			backend.stop();
		}
	}

	/**
	 * Counts the entries in the events cache folder; a missing folder, for which list returns
	 * null, counts as 0.
	 */
	private static int cached() {
		String[] files = Conf.getEventsCacheFolder().list();
		return files == null ? 0 : files.length;
	}

	/**
	 * Returns an empty string for a missing file, so polls can call this before the backend
	 * writes. Other read failures become unchecked, so it fits in a BooleanSupplier.
	 */
	private static String read(File file) {
		try {
			return file.exists() ? Ui.read(file) : "";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
