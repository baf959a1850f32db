package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendStub;
import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * The commands of the unified browser on a connection the account may manage (the main screen
 * marks it so after signing in): they change the bucket on S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

	private static final String[] ROOT = { "photos", "readme.txt", "tipofday.txt" };

	private Application app;
	private BackendStub backend;
	private SharedPreferences prefs;
	private File local;
	private UnifiedFileChooserActivity browser;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.resetBucket();
		backend = StandIns.backend();
		prefs = StandIns.pointAt(backend);
		local = Files.createTempDirectory("mirror").toFile();
		AndroidS3Conf conf = StandIns.installDemo("demo", "mirrorremote", local, "/");
		conf.setSecurityManageStatus("true");
		conf.save(prefs);
		FileChooserHelper.getInstance().hardReset();
		Ui.grantStorage();
		// as SettingsActivity._processConnect starts it
		FileChooserHelper.getInstance().setCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_UNIFIED, app, "/");
		browser = Robolectric.buildActivity(UnifiedFileChooserActivity.class, new Intent(app, UnifiedFileChooserActivity.class)).setup().get();
		Browsing.assertListing(browser, ROOT);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Types the name into the dialog the command shows and confirms it. */
	private static void name(String name) throws Exception {
		Browsing.waitFor(() -> Browsing.question() != null, () -> "no name asked");
		((EditText) Browsing.question().findViewById(R.id.dialog_edit)).setText(name);
		Browsing.answer(R.string.browser_menu_ok);
	}

	@Test
	public void renamesAFileKeepingItsExtension() throws Exception {
		String text = Browsing.read(StandIns.s3Object("readme.txt"));
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.RENAME_ID);
		name("guide");

		Browsing.assertListing(browser, "photos", "guide.txt", "tipofday.txt");
		assertEquals(text, Browsing.read(StandIns.s3Object("guide.txt")));
		assertFalse(StandIns.s3Object("readme.txt").exists());
	}

	@Test
	public void deletesAFolderWithItsContent() throws Exception {
		Browsing.longClick(browser, "photos");
		Browsing.menu(browser, FileChooserActivity.DELETE_ID);
		Browsing.answer(R.string.browser_menu_ok);

		Browsing.assertListing(browser, "readme.txt", "tipofday.txt");
		assertFalse(StandIns.s3Object("photos/list.csv").exists());
	}

	@Test
	public void makesANewFolder() throws Exception {
		Browsing.menu(browser, FileChooserActivity.MKDIR_ID);
		name("trips");

		Browsing.assertListing(browser, "photos", "trips", "readme.txt", "tipofday.txt");
		assertTrue(StandIns.s3Object("trips").isDirectory());
		assertTrue(new File(local, "trips").isDirectory());
	}

	@Test
	public void copiesAFileAndPastesItInAFolder() throws Exception {
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.COPY_ID);
		Browsing.answer(R.string.browser_menu_ok);
		Browsing.assertListing(browser, ROOT);
		Browsing.click(browser, "photos");
		Browsing.assertListing(browser, "list.csv");
		Browsing.menu(browser, FileChooserActivity.PASTE_ID);
		Browsing.answer(R.string.browser_menu_ok);

		Browsing.assertListing(browser, "list.csv", "readme.txt");
		assertEquals(Browsing.read(StandIns.s3Object("readme.txt")), Browsing.read(StandIns.s3Object("photos/readme.txt")));
	}

	/** A name already used in the folder is never overwritten: the copy gets a new one. */
	@Test
	public void pastesACopyUnderANewNameInItsOwnFolder() throws Exception {
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.COPY_ID);
		Browsing.answer(R.string.browser_menu_ok);
		Browsing.assertListing(browser, ROOT);
		Browsing.menu(browser, FileChooserActivity.PASTE_ID);
		Browsing.answer(R.string.browser_menu_ok);

		Browsing.assertListing(browser, "photos", "Copy - readme.txt", "readme.txt", "tipofday.txt");
		assertEquals(Browsing.read(StandIns.s3Object("readme.txt")), Browsing.read(StandIns.s3Object("Copy - readme.txt")));
	}

	/** Without the right to manage, the browser offers no change to the bucket, only to ask for content. */
	@Test
	public void offersNoChangeOnAConnectionThatCannotBeManaged() throws Exception {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs);
		conf.setSecurityManageStatus("false");
		conf.save(prefs);
		UnifiedFileChooserActivity reader = Robolectric.buildActivity(UnifiedFileChooserActivity.class, new Intent(app, UnifiedFileChooserActivity.class)).setup().get();
		Browsing.assertListing(reader, ROOT);

		Menu menu = Browsing.menu(reader);
		for (int change : new int[] { FileChooserActivity.RENAME_ID, FileChooserActivity.DELETE_ID, FileChooserActivity.MKDIR_ID, FileChooserActivity.PASTE_ID }) {
			assertNull(Browsing.find(menu, change));
		}
		assertTrue(Browsing.find(menu, FileChooserActivity.REQUESTCONTENT_ID).isVisible());
		assertFalse(Browsing.find(Browsing.menu(browser), FileChooserActivity.REQUESTCONTENT_ID).isVisible());
	}

	/** The folder is left out of the next sync the browser starts; the rest is downloaded. */
	@Test
	public void excludesAFolderFromSync() throws Exception {
		Browsing.longClick(browser, "photos");
		Browsing.menu(browser, FileChooserActivity.EXCLUDE_SYNC_ID);
		Browsing.assertListing(browser, ROOT);
		Browsing.menu(browser, FileChooserActivity.SYNC_ID);

		// the screen binds SyncService as it opens; the service is created once it is asked for
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
		SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		Browsing.waitFor(() -> shadowOf(app).peekNextStartedService() != null, () -> "sync not started");
		service.create().withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		Browsing.answer(R.string.sync_process_review_proceed);
		Browsing.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, () -> "no sync report");
		service.destroy();

		assertEquals(Browsing.read(StandIns.s3Object("readme.txt")), Browsing.read(new File(local, "readme.txt")));
		assertFalse(new File(local, "photos/list.csv").exists());
	}
}
