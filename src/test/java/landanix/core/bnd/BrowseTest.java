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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * The unified browser (UnifiedFileChooserActivity) of the demo connection, against S3Proxy: the
 * bucket's listing merged with the connection's folder on the device; opening, downloading and
 * sending files (downloaded first), removing device copies; the online viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private static final String[] ROOT = { "photos", "readme.txt", "tipofday.txt" };

	private Context app;
	private Intent browse;
	private BackendStub backend;
	private File local;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		browse = new Intent(app, UnifiedFileChooserActivity.class);
		StandIns.resetBucket();
		backend = StandIns.backend();
		prefs = StandIns.pointAt(backend);
		local = Files.createTempDirectory("mirror").toFile();
		StandIns.installDemo("demo", "mirrorlocal", local, "/");
		FileChooserHelper.getInstance().hardReset();
		Ui.grantStorage();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The browser as the main screen starts it (SettingsActivity._processConnect), once it lists these names (the root by default). */
	private UnifiedFileChooserActivity browser(String... listing) throws Exception {
		FileChooserHelper.getInstance().setCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_UNIFIED, app, "/");
		UnifiedFileChooserActivity browser = Robolectric.buildActivity(UnifiedFileChooserActivity.class, browse).setup().get();
		Browsing.assertListing(browser, listing.length > 0 ? listing : ROOT);
		return browser;
	}

	/** The main screen's grid click up to this intent is MainScreenTest's. */
	@Test
	public void browsesTheBucketMergedWithTheDeviceFolder() throws Exception {
		Browsing.write(new File(local, "notes.txt"), "only on the device");
		UnifiedFileChooserActivity browser = browser("photos", "notes.txt", "readme.txt", "tipofday.txt");
		assertEquals(1, Browsing.item(browser, "notes.txt").getUnifiedStatus());
		assertEquals(0, Browsing.item(browser, "readme.txt").getUnifiedStatus());
		assertTrue(Browsing.view(browser) instanceof ListView);

		Browsing.click(browser, "photos");
		Browsing.assertListing(browser, "list.csv");
		browser.findViewById(R.id.browser_title_left_button).performClick();
		Browsing.assertListing(browser, "photos", "notes.txt", "readme.txt", "tipofday.txt");
		// the first pick of a sort field sorts downwards
		Browsing.menu(browser, FileChooserActivity.SORT_BY_SIZE_ID);
		Browsing.assertListing(browser, "tipofday.txt", "readme.txt", "notes.txt", "photos");

		// the grid layout chosen in the options shows the same folder
		AndroidS3Conf options = new AndroidS3Conf();
		options.load(prefs);
		options.setLayout("3");
		options.save(prefs);
		UnifiedFileChooserActivity grid = Robolectric.buildActivity(UnifiedFileChooserActivity.class, browse).setup().get();
		Browsing.assertListing(grid, "photos", "notes.txt", "readme.txt", "tipofday.txt");
		assertTrue(Browsing.view(grid) instanceof GridView);
	}

	@Test
	public void opensAFileAfterDownloadingIt() throws Exception {
		UnifiedFileChooserActivity browser = browser();
		Browsing.click(browser, "readme.txt");
		Browsing.answer(R.string.browser_menu_yes);
		Browsing.transfer(browser, Browsing.started(browser, S3TransferActivity.class));

		Intent open = Browsing.started(browser, null).intent;
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(local, "readme.txt")), open.getData());
		assertEquals("text/plain", open.getType());
		assertEquals(Browsing.read(StandIns.s3Object("readme.txt")), Browsing.read(new File(local, "readme.txt")));
	}

	/** A file gone from the bucket before its download is not opened. */
	@Test
	public void opensNothingWhenTheDownloadFails() throws Exception {
		UnifiedFileChooserActivity browser = browser();
		Browsing.click(browser, "readme.txt");
		assertTrue(StandIns.s3Object("readme.txt").delete());
		Browsing.answer(R.string.browser_menu_yes);
		S3TransferActivity transfer = Browsing.transfer(browser, Browsing.started(browser, S3TransferActivity.class));

		assertEquals(Activity.RESULT_CANCELED, shadowOf(transfer).getResultCode());
		Browsing.assertListing(browser, "photos", "tipofday.txt");
		assertNull(shadowOf(browser).getNextStartedActivityForResult());
	}

	/** When S3 refuses the listing, the browser tells S3's answer and still shows the device folder. */
	@Test
	public void showsTheDeviceFolderAndS3sAnswerWhenS3Refuses() throws Exception {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs);
		conf.setKey("wrongSecret");
		conf.save(prefs);
		Browsing.write(new File(local, "notes.txt"), "only on the device");
		browser("notes.txt");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("403 SignatureDoesNotMatch"));
	}

	@Test
	public void downloadsTheSelection() throws Exception {
		UnifiedFileChooserActivity browser = browser();
		Browsing.longClick(browser, "photos");
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.TRANSFER_ID);
		Browsing.answer(R.string.toolbar_download_prompt_proceed);
		Browsing.transfer(browser, Browsing.started(browser, S3TransferActivity.class));

		assertEquals(Browsing.read(StandIns.s3Object("photos/list.csv")), Browsing.read(new File(local, "photos/list.csv")));
		assertEquals(Browsing.read(StandIns.s3Object("readme.txt")), Browsing.read(new File(local, "readme.txt")));
		Browsing.assertListing(browser, ROOT);
		assertEquals(2, Browsing.item(browser, "readme.txt").getUnifiedStatus());
	}

	@Test
	public void sendsAFileToAnotherAppAfterDownloadingIt() throws Exception {
		UnifiedFileChooserActivity browser = browser();
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.SEND_ID);
		Browsing.answer(R.string.browser_menu_yes);
		Browsing.transfer(browser, Browsing.started(browser, S3TransferActivity.class));

		Intent chooser = Browsing.started(browser, null).intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(local, "readme.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(local, "readme.txt").exists());
	}

	@Test
	public void deletesTheLocalCopyOnly() throws Exception {
		Files.copy(StandIns.s3Object("readme.txt").toPath(), new File(local, "readme.txt").toPath());
		UnifiedFileChooserActivity browser = browser();
		Browsing.longClick(browser, "readme.txt");
		Browsing.menu(browser, FileChooserActivity.DELETELOCAL_ID);
		Browsing.answer(R.string.browser_menu_ok);

		Browsing.waitFor(() -> !new File(local, "readme.txt").exists(), () -> "local copy kept");
		Browsing.assertListing(browser, ROOT);
		assertEquals(0, Browsing.item(browser, "readme.txt").getUnifiedStatus());
		assertTrue(StandIns.s3Object("readme.txt").exists());
	}

	/**
	 * The viewer gets the file system in its intent, as Android hands it over, and shows the image
	 * on a presigned link (signature V4) that S3 serves.
	 */
	@Test
	public void viewsAnImageOnlineOnAPresignedLink() throws Exception {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs);
		conf.setV4Signature("true");
		conf.save(prefs);
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
		Files.write(StandIns.s3Object("photos/sea.png").toPath(), image);
		UnifiedFileChooserActivity browser = browser();
		Browsing.click(browser, "photos");
		Browsing.assertListing(browser, "list.csv", "sea.png");
		Browsing.click(browser, "sea.png");

		Parcel parcel = Parcel.obtain();
		Browsing.started(browser, OnlineViewerActivity.class).intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		OnlineViewerActivity viewer = Robolectric.buildActivity(OnlineViewerActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		String page = shadowOf((WebView) viewer.findViewById(R.id.online_viewer_webview)).getLastLoadDataWithBaseURL().data;
		Matcher link = Pattern.compile("src='([^']*)'").matcher(page);
		assertTrue(page, link.find());
		try (InputStream in = new URL(Html.fromHtml(link.group(1), 0).toString()).openStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
	}
}
