/*
 * Drives the unified browser's rename, delete, new-folder, copy, paste and sync-exclusion commands
 * against a stub backend, then checks both the listing the browser shows and the objects in the
 * bucket. Every test starts from the same fresh bucket holding photos/list.csv, readme.txt and
 * tipofday.txt, with a temporary local mirror and a connection saved as manageable before the
 * browser opens. A command is reached by long-clicking an entry, picking its menu id and answering
 * the dialog; name() fills the text dialog that rename and new folder show. The backend is stopped
 * after every test.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Application;
import android.view.Menu;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendStub;
import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * The commands of the unified browser on a connection the account may manage (the main screen
 * marks it so after signing in): they change the bucket on S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

	private Application app;
	private BackendStub backend;
	/**
	 * The connection's local mirror; makesANewFolder and excludesAFolderFromSync look into it, so
	 * it must stay the folder given to installForBrowsing.
	 */
	private File local;
	private UnifiedFileChooserActivity browser;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = StandIns.freshBucketAndBackend();
		local = Files.createTempDirectory("mirror").toFile();
		AndroidS3Conf conf = Browsing.installForBrowsing("mirrorremote", local);
		// The flag is a string and is saved before unified() builds the browser that every test
		// works with; only the test that removes the right opens a second browser.
		conf.setSecurityManageStatus("true");
		conf.save(StandIns.prefs());
		browser = Browsing.unified();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Types the name into the dialog the command shows and confirms it. */
	private static void name(String name) throws Exception {
		// Rename and new folder both show this dialog, and its field can only be filled once it is
		// up, so the helper polls for it first.
		Ui.waitFor(() -> Ui.question() != null, () -> "no name asked");
		((EditText) Ui.question().findViewById(R.id.dialog_edit)).setText(name);
		Ui.answer(R.string.browser_menu_ok);
	}

	/** Copies readme.txt with the browser's copy command. */
	private void copyReadme() throws Exception {
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.COPY_ID);
		// Confirming the copy pastes nothing yet, so the root listing must stay as it was.
		Ui.answer(R.string.browser_menu_ok);
		Browsing.assertListing(browser, Browsing.ROOT);
	}

	@Test
	public void renamesAFileKeepingItsExtension() throws Exception {
		// The content is read before the rename so it can be compared with the renamed object.
		String text = Ui.read(StandIns.s3Object("readme.txt"));
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.RENAME_ID);
		// Only the base name is typed; the expected guide.txt shows that the command keeps the
		// .txt extension.
		name("guide");

		// Folders come before files and each group is sorted by name, the order every listing
		// assertion in this class expects.
		Browsing.assertListing(browser, "photos", "guide.txt", "tipofday.txt");
		assertEquals(text, Ui.read(StandIns.s3Object("guide.txt")));
		assertFalse(StandIns.s3Object("readme.txt").exists());
	}

	@Test
	public void deletesAFolderWithItsContent() throws Exception {
		Browsing.longClick(browser, "photos");
		Browsing.menu(browser, FileChooserActivity.DELETE_ID);
		Ui.answer(R.string.browser_menu_ok);

		Browsing.assertListing(browser, "readme.txt", "tipofday.txt");
		// Removing the folder also removes photos/list.csv from the bucket after a single
		// confirmation, so the delete reaches the folder's content.
		assertFalse(StandIns.s3Object("photos/list.csv").exists());
	}

	@Test
	public void makesANewFolder() throws Exception {
		// Nothing is selected first: new folder works on the folder shown, here the root.
		Browsing.menu(browser, FileChooserActivity.MKDIR_ID);
		name("trips");

		Browsing.assertListing(browser, "photos", "trips", "readme.txt", "tipofday.txt");
		assertTrue(StandIns.s3Object("trips").isDirectory());
		// The folder is made both in the bucket and in the local mirror.
		assertTrue(new File(local, "trips").isDirectory());
	}

	@Test
	public void copiesAFileAndPastesItInAFolder() throws Exception {
		copyReadme();
		Browsing.click(browser, "photos");
		// Inside photos only list.csv is listed, so the copied file is not there before the paste.
		Browsing.assertListing(browser, "list.csv");
		Browsing.menu(browser, FileChooserActivity.PASTE_ID);
		Ui.answer(R.string.browser_menu_ok);

		Browsing.assertListing(browser, "list.csv", "readme.txt");
		// The pasted object has the same content as its source, which stays in place.
		assertEquals(Ui.read(StandIns.s3Object("readme.txt")), Ui.read(StandIns.s3Object("photos/readme.txt")));
	}

	/** A name already used in the folder is never overwritten: the copy gets a new one. */
	@Test
	public void pastesACopyUnderANewNameInItsOwnFolder() throws Exception {
		copyReadme();
		Browsing.menu(browser, FileChooserActivity.PASTE_ID);
		Ui.answer(R.string.browser_menu_ok);

		// The Copy - prefix puts the new object first among the files.
		Browsing.assertListing(browser, "photos", "Copy - readme.txt", "readme.txt", "tipofday.txt");
		assertEquals(Ui.read(StandIns.s3Object("readme.txt")), Ui.read(StandIns.s3Object("Copy - readme.txt")));
	}

	/** Without the right to manage, the browser offers no change to the bucket, only to ask for content. */
	@Test
	public void offersNoChangeOnAConnectionThatCannotBeManaged() throws Exception {
		// The setting changes after setUp has opened browser with managing on, so a second
		// browser, reader, is opened to pick up the new value while browser is kept for
		// comparison.
		StandIns.changeSettings(conf -> conf.setSecurityManageStatus("false"));
		UnifiedFileChooserActivity reader = Browsing.unifiedAgain(Browsing.ROOT);

		Menu menu = Browsing.menu(reader);
		for (int change : new int[] { FileChooserActivity.RENAME_ID, FileChooserActivity.DELETE_ID, FileChooserActivity.MKDIR_ID, FileChooserActivity.PASTE_ID }) {
			// assertNull requires the change commands to be absent from the menu; an item that
			// exists but is hidden would fail.
			assertNull(Browsing.find(menu, change));
		}
		assertTrue(Browsing.find(menu, FileChooserActivity.REQUESTCONTENT_ID).isVisible());
		// Request content is the reverse: visible on the connection that cannot be managed,
		// present but hidden on the manageable one.
		assertFalse(Browsing.find(Browsing.menu(browser), FileChooserActivity.REQUESTCONTENT_ID).isVisible());
	}

	/** The folder is left out of the next sync the browser starts; the rest is downloaded. */
	@Test
	public void excludesAFolderFromSync() throws Exception {
		Browsing.longClick(browser, "photos");
		Browsing.menu(browser, FileChooserActivity.EXCLUDE_SYNC_ID);
		// Excluding the folder changes nothing the browser lists.
		Browsing.assertListing(browser, Browsing.ROOT);
		Browsing.menu(browser, FileChooserActivity.SYNC_ID);

		// the screen binds SyncService as it opens; the service is created once it is asked for
		ServiceController<SyncService> service = Ui.syncService();
		// Starting sync from the browser goes through the main screen: the next activity browser
		// starts is used to build SettingsActivity.
		SettingsActivity main = Ui.mainScreen(shadowOf(browser).getNextStartedActivity());
		// The sync run is started through the controller only once the main screen has asked for
		// the service.
		Ui.waitFor(() -> shadowOf(app).peekNextStartedService() != null, () -> "sync not started");
		Ui.startSync(service);
		// The sync shows a review before it goes on; proceeding lets the download run.
		Ui.answer(R.string.sync_process_review_proceed);
		// The report the main screen opens marks the end of the run, so the local files are only
		// checked after it.
		Ui.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, () -> "no sync report");
		// The service is destroyed here because tearDown only stops the backend.
		service.destroy();

		assertEquals(Ui.read(StandIns.s3Object("readme.txt")), Ui.read(new File(local, "readme.txt")));
		// readme.txt arrived with the bucket's content while photos/list.csv was never made
		// locally, so the exclusion held for this run.
		assertFalse(new File(local, "photos/list.csv").exists());
	}
}
