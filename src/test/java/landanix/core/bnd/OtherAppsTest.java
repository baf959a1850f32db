/*
 * Starts SettingsActivity the way another app would, with request extras, and checks which
 * activity or service each request leads to and whether the main screen finishes afterwards. Each
 * test installs one connection with a temporary local folder against its own stub backend, stopped
 * in finally. request() builds the intent from an action and name-value pairs, and started() reads
 * the class of the activity the main screen opened next.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;

/**
 * Requests from other apps: SettingsActivity started with an action_id extra (browse local, browse
 * remote, sync, configure sync, open a file), close_after_action_id closing it after the request.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void requestsOpenTheBrowsersAndTheSync() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			StandIns.pointAt(backend);
			Ui.installWithTip("Demo", "mirrorremote", Files.createTempDirectory("local").toFile(), "/", false);

			assertEquals(LocalFileChooserActivity.class.getName(), started(request(SettingsActivity.ACTION_BROWSE_LOCAL)));
			SettingsActivity remote = request(SettingsActivity.ACTION_BROWSE_REMOTE, SettingsActivity.CLOSE_AFTER_ACTION_ID, "true");
			assertEquals(S3FileChooserActivity.class.getName(), started(remote));
			// With close_after_action_id set to the string true, the main screen finishes after
			// starting the remote browser.
			assertTrue(remote.isFinishing());

			request(SettingsActivity.ACTION_CONFIGURE_SYNC);
			// Configure sync only shows the missing-directories error for this connection.
			assertEquals(app.getString(R.string.sync_process_directoriesmissing_error), ShadowToast.getTextOfLatestToast());

			ServiceController<SyncService> sync = Ui.syncService();
			// This action is passed as the plain string SYNC; the service is created only after
			// the main screen has asked for it.
			request("SYNC");
			sync.create();
			Ui.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
			assertEquals("alias://Demo", shadowOf(app).getNextStartedService().getStringExtra("s3_url"));
			sync.destroy();
		} finally {
			backend.stop();
		}
	}

	/** A file of a connection (its alias as the file's ext) opens in the browser of that connection. */
	@Test
	public void requestOpensAFile() throws Exception {
		BackendStub backend = StandIns.backend();
		try {
			StandIns.pointAt(backend);
			Ui.installWithTip("Demo", "mirrorremote", Files.createTempDirectory("local").toFile(), "/", false);
			S3RemoteTFile file = new S3RemoteTFile("/readme.txt", "readme.txt", -1, 28, 0);
			// The ext carries the connection's alias, which picks the connection whose browser
			// opens the file.
			file.setExt("Demo");
			Intent intent = new Intent().putExtra(SettingsActivity.ACTION_ID, SettingsActivity.ACTION_OPEN_TFILE).putExtra("tfile_open", file)
					.putExtra(SettingsActivity.CLOSE_AFTER_ACTION_ID, "true");
			SettingsActivity main = Ui.mainScreen(intent);

			assertEquals(UnifiedFileChooserActivity.class.getName(), started(main));
			// The file reaches the unified browser through FileChooserHelper's unified slot with
			// its path unchanged.
			assertEquals("/readme.txt", FileChooserHelper.getInstance().getOptionalTFile(FileChooserHelper.FILESYSTEMIMPL_UNIFIED).getAbsolutePath());
			assertTrue(main.isFinishing());
		} finally {
			backend.stop();
		}
	}

	/** The main screen as another app starts it, with the request and extras (name, value, ...). */
	private static SettingsActivity request(String action, String... extras) {
		Intent intent = new Intent().putExtra(SettingsActivity.ACTION_ID, action);
		// Extras must come in name, value pairs: an odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Ui.mainScreen(intent);
	}

	private static String started(SettingsActivity main) throws InterruptedException {
		// Ui.nextStarted can be interrupted, hence the throws clause; only the class name is
		// compared.
		return Ui.nextStarted(main).getComponent().getClassName();
	}
}
