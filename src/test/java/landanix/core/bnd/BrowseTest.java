/*
 * Exercises UnifiedFileChooserActivity against a fresh S3Proxy bucket and stub backend. Before
 * each test the demo connection is installed on a new temporary device folder in mirrorlocal mode,
 * and the backend is stopped after each test. Browsing opens the browser and polls its listing;
 * transfers the browser starts for a result run through S3TransferActivity, and their result is
 * handed back. The device folder and the bucket's files, reached through StandIns.s3Object, are
 * compared directly to check what was downloaded, kept or removed.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.Html;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.filechooser.FileChooserActivity;

/**
 * The unified browser (UnifiedFileChooserActivity) of the demo connection, against S3Proxy: the
 * bucket's listing merged with the connection's folder on the device; opening, downloading and
 * sending files (downloaded first), removing device copies; the online viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private BackendStub backend;
	private File local;

	@Before
	public void setUp() throws Exception {
		// A fresh bucket per test matters because tests delete objects from it and add objects to
		// it.
		backend = StandIns.freshBucketAndBackend();
		// A new folder per test keeps downloads from earlier tests from showing up as device
		// copies.
		local = Files.createTempDirectory("mirror").toFile();
		Browsing.installForBrowsing("mirrorlocal", local);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The main screen's grid click up to this intent is MainScreenTest's. */
	@Test
	public void browsesTheBucketMergedWithTheDeviceFolder() throws Exception {
		Ui.write(new File(local, "notes.txt"), "only on the device");
		UnifiedFileChooserActivity browser = Browsing.unified("photos", "notes.txt", "readme.txt", "tipofday.txt");
		// The device-only file has status 1 and the bucket-only file 0; downloadsTheSelection
		// checks 2 for a file in both places.
		assertEquals(1, Browsing.item(browser, "notes.txt").getUnifiedStatus());
		assertEquals(0, Browsing.item(browser, "readme.txt").getUnifiedStatus());
		assertTrue(Browsing.view(browser) instanceof ListView);

		Browsing.click(browser, "photos");
		Browsing.assertListing(browser, "list.csv");
		// The left title button goes back up to the parent folder.
		browser.findViewById(R.id.browser_title_left_button).performClick();
		Browsing.assertListing(browser, "photos", "notes.txt", "readme.txt", "tipofday.txt");
		// the first pick of a sort field sorts downwards
		Browsing.menu(browser, FileChooserActivity.SORT_BY_SIZE_ID);
		// Downwards means largest first, so the order runs from the biggest entry to the smallest.
		Browsing.assertListing(browser, "tipofday.txt", "readme.txt", "notes.txt", "photos");

		// the grid layout chosen in the options shows the same folder
		StandIns.changeSettings(options -> options.setLayout("3"));
		UnifiedFileChooserActivity grid = Browsing.unifiedAgain("photos", "notes.txt", "readme.txt", "tipofday.txt");
		assertTrue(Browsing.view(grid) instanceof GridView);
	}

	@Test
	public void opensAFileAfterDownloadingIt() throws Exception {
		UnifiedFileChooserActivity browser = Browsing.unified();
		Browsing.click(browser, "readme.txt");
		// Answering yes starts S3TransferActivity for a result; Browsing.transfer runs it and
		// hands the result back before the open intent is looked for.
		Ui.answer(R.string.browser_menu_yes);
		Browsing.transfer(browser, Ui.nextStartedForResult(browser, S3TransferActivity.class));

		Intent open = Ui.nextStartedForResult(browser, null).intent;
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(local, "readme.txt")), open.getData());
		assertEquals("text/plain", open.getType());
		// The downloaded copy must match the bucket's object.
		assertEquals(Ui.read(StandIns.s3Object("readme.txt")), Ui.read(new File(local, "readme.txt")));
	}

	/** A file gone from the bucket before its download is not opened. */
	@Test
	public void opensNothingWhenTheDownloadFails() throws Exception {
		UnifiedFileChooserActivity browser = Browsing.unified();
		Browsing.click(browser, "readme.txt");
		// Deleting the object from S3Proxy's storage after the click but before the answer makes
		// the download fail.
		assertTrue(StandIns.s3Object("readme.txt").delete());
		Ui.answer(R.string.browser_menu_yes);
		S3TransferActivity transfer = Browsing.transfer(browser, Ui.nextStartedForResult(browser, S3TransferActivity.class));

		assertEquals(Activity.RESULT_CANCELED, shadowOf(transfer).getResultCode());
		// readme.txt drops out of the listing because it is now in neither the bucket nor the
		// device folder.
		Browsing.assertListing(browser, "photos", "tipofday.txt");
		assertNull(shadowOf(browser).getNextStartedActivityForResult());
	}

	/** When S3 refuses the listing, the browser tells S3's answer and still shows the device folder. */
	@Test
	public void showsTheDeviceFolderAndS3sAnswerWhenS3Refuses() throws Exception {
		// A wrong secret makes S3 reject the request signature; the toast begins with S3's status
		// and error code.
		StandIns.changeSettings(conf -> conf.setKey("wrongSecret"));
		Ui.write(new File(local, "notes.txt"), "only on the device");
		Browsing.unified("notes.txt");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("403 SignatureDoesNotMatch"));
	}

	@Test
	public void downloadsTheSelection() throws Exception {
		UnifiedFileChooserActivity browser = Browsing.unified();
		// Long clicks select entries; the transfer item then downloads both, the folder together
		// with its contents.
		Browsing.longClick(browser, "photos");
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.TRANSFER_ID);
		Ui.answer(R.string.toolbar_download_prompt_proceed);
		Browsing.transfer(browser, Ui.nextStartedForResult(browser, S3TransferActivity.class));

		assertEquals(Ui.read(StandIns.s3Object("photos/list.csv")), Ui.read(new File(local, "photos/list.csv")));
		assertEquals(Ui.read(StandIns.s3Object("readme.txt")), Ui.read(new File(local, "readme.txt")));
		Browsing.assertListing(browser, Browsing.ROOT);
		// Status 2 marks a file present in both the bucket and the device folder after the
		// download.
		assertEquals(2, Browsing.item(browser, "readme.txt").getUnifiedStatus());
	}

	@Test
	public void sendsAFileToAnotherAppAfterDownloadingIt() throws Exception {
		UnifiedFileChooserActivity browser = Browsing.unified();
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.SEND_ID);
		Ui.answer(R.string.browser_menu_yes);
		Browsing.transfer(browser, Ui.nextStartedForResult(browser, S3TransferActivity.class));

		Intent chooser = Ui.nextStartedForResult(browser, null).intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps the send intent, whose stream is the downloaded device file; the file
		// is still there after sending.
		assertEquals(Uri.fromFile(new File(local, "readme.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(local, "readme.txt").exists());
	}

	@Test
	public void deletesTheLocalCopyOnly() throws Exception {
		// Seeds a device copy identical to the bucket's object, so readme.txt starts out in both
		// places.
		Files.copy(StandIns.s3Object("readme.txt").toPath(), new File(local, "readme.txt").toPath());
		UnifiedFileChooserActivity browser = Browsing.unified();
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.DELETELOCAL_ID);
		Ui.answer(R.string.browser_menu_ok);

		// The removal runs off the main thread, so the test polls; the message says what failed if
		// the wait times out.
		Ui.waitFor(() -> !new File(local, "readme.txt").exists(), () -> "local copy kept");
		Browsing.assertListing(browser, Browsing.ROOT);
		assertEquals(0, Browsing.item(browser, "readme.txt").getUnifiedStatus());
		assertTrue(StandIns.s3Object("readme.txt").exists());
	}

	/**
	 * The viewer gets the file system in its intent, as Android hands it over, and shows the image
	 * on a presigned link (signature V4) that S3 serves.
	 */
	@Test
	public void viewsAnImageOnlineOnAPresignedLink() throws Exception {
		// Turns on V4 signing, so the link handed to the viewer is presigned with signature V4.
		StandIns.changeSettings(conf -> conf.setV4Signature("true"));
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
		Files.write(StandIns.s3Object("photos/sea.png").toPath(), image);
		UnifiedFileChooserActivity browser = Browsing.unified();
		Browsing.click(browser, "photos");
		Browsing.assertListing(browser, "list.csv", "sea.png");
		Browsing.click(browser, "sea.png");

		Parcel parcel = Parcel.obtain();
		// Writing the intent to a Parcel and reading it back puts its extras through the same
		// marshalling as a real hand-over, so anything that cannot be parcelled fails here.
		Ui.nextStartedForResult(browser, OnlineViewerActivity.class).intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		OnlineViewerActivity viewer = Robolectric.buildActivity(OnlineViewerActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		String page = shadowOf((WebView) viewer.findViewById(R.id.online_viewer_webview)).getLastLoadDataWithBaseURL().data;
		// The viewer's HTML puts the link in a single-quoted src attribute; Html.fromHtml undoes
		// the page's HTML escaping before the URL is opened.
		Matcher link = Pattern.compile("src='([^']*)'").matcher(page);
		assertTrue(page, link.find());
		try (InputStream in = new URL(Html.fromHtml(link.group(1), 0).toString()).openStream()) {
			// S3Proxy must serve exactly the bytes written, which it does only if it accepts the
			// signature.
			assertArrayEquals(image, in.readAllBytes());
		}
	}
}
