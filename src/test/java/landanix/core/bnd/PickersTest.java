package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import landanix.core.bnd.client.filechooser.FileChooserHelper;

/**
 * The pickers (remote folder, device file) and the separate device and bucket browsers with the
 * transfers between them, against S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	private Application app;
	private File local;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.resetBucket();
		local = Files.createTempDirectory("device").toFile();
		Browsing.installForBrowsing("mirrorlocal", local);
	}

	/** As PickS3TransferActivity asks for the folder to upload to. */
	@Test
	public void picksARemoteFolder() throws Exception {
		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setDataAndType(Uri.parse("alias://demo"), "vnd.android.cursor.dir/landanix.core.bnd.uri");
		pick.putExtra("s3_bucket", StandIns.BUCKET);
		pick.putExtra("s3_keyid", StandIns.KEYID);
		pick.putExtra("s3_key", StandIns.KEY);
		pick.putExtra("typefilter", "folders_only");
		pick.setClass(app, PickS3FileChooserActivity.class);
		Activity picker = Robolectric.buildActivity(PickS3FileChooserActivity.class, pick).setup().get();
		Browsing.assertListing(picker, StandIns.BUCKET);
		Browsing.click(picker, StandIns.BUCKET);
		Browsing.assertListing(picker, "photos");
		Browsing.click(picker, "photos");
		Browsing.assertListing(picker);
		picker.findViewById(R.id.bottombar_open_button_id).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("/photos/", shadowOf(picker).getResultIntent().getDataString());
	}

	/** As the main screen asks for a settings file to import: only the listed extensions show. */
	@Test
	public void picksADeviceFile() throws Exception {
		Ui.write(new File(local, "settings.xml"), "<settings/>");
		Ui.write(new File(local, "notes.txt"), "notes");
		Ui.write(new File(local, "photo.jpg"), "not listed");
		new File(local, "old").mkdir();
		Intent pick = new Intent(Intent.ACTION_PICK);
		pick.setDataAndType(Uri.fromFile(local), "vnd.android.cursor.dir/lysesoft.andexplorer.file");
		pick.putExtra("browser_filter_extension_whitelist", "*.txt,*.xml");
		pick.setClass(app, PickFileChooserActivity.class);
		Activity picker = Robolectric.buildActivity(PickFileChooserActivity.class, pick).setup().get();
		Browsing.assertListing(picker, "old", "notes.txt", "settings.xml");
		Browsing.click(picker, "settings.xml");
		picker.findViewById(R.id.bottombar_open_button_id).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Uri.fromFile(new File(local, "settings.xml")), shadowOf(picker).getResultIntent().getData());
	}

	/**
	 * The device browser uploads its selection into the bucket browser's folder, switches to the
	 * bucket browser, which downloads its selection into the device browser's folder.
	 */
	@Test
	public void transfersBetweenTheDeviceAndTheBucketBrowsers() throws Exception {
		StandIns.changeSettings(conf -> {
			conf.setLocalDirectory(local.getPath());
			conf.setRemoteDirectory("/photos");
		});
		Ui.write(new File(local, "note.txt"), "from the device");
		// as SettingsActivity._processConnect starts them
		FileChooserHelper.getInstance().setCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_LOCAL, app, local.getPath());
		FileChooserHelper.getInstance().setCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_REMOTE, app, "/photos");
		Activity device = Robolectric.buildActivity(LocalFileChooserActivity.class, new Intent(app, LocalFileChooserActivity.class)).setup().get();
		Browsing.assertListing(device, "note.txt");
		Browsing.longClick(device, "note.txt");
		device.findViewById(R.id.toolbar_transfer_label_id).performClick();
		Browsing.transfer(shadowOf(device).getNextStartedActivity());
		assertEquals("from the device", Ui.read(StandIns.s3Object("photos/note.txt")));

		device.findViewById(R.id.toolbar_switch_label_id).performClick();
		Intent switched = shadowOf(device).getNextStartedActivity();
		Activity bucket = Robolectric.buildActivity(S3FileChooserActivity.class, switched).setup().get();
		Browsing.assertListing(bucket, "list.csv", "note.txt");
		Browsing.click(bucket, "list.csv");
		bucket.findViewById(R.id.toolbar_transfer_label_id).performClick();
		Browsing.transfer(shadowOf(bucket).getNextStartedActivity());
		assertEquals(Ui.read(StandIns.s3Object("photos/list.csv")), Ui.read(new File(local, "list.csv")));
	}
}
