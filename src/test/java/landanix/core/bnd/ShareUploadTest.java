package landanix.core.bnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import landanix.core.bnd.client.s3design.AndroidS3Conf;

/**
 * A file another app shares (ACTION_SEND) is uploaded by PickS3TransferActivity: the user picks a
 * connection that may be managed, then a folder of its bucket in PickS3FileChooserActivity; the
 * account is checked on the backend and the file goes to S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {

	private Application app;
	private BackendStub backend;
	private File local;
	private PickS3TransferActivity upload;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = StandIns.freshBucketAndBackend();
		local = Files.createTempDirectory("mirror").toFile();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Shares the file with the app (its account signed in with this password), picks the demo
	 * connection and its folder photos.
	 */
	private void shareAndPick(String password) throws Exception {
		AndroidS3Conf conf = StandIns.installDemo("demo", "mirrorlocal", local, "/");
		conf.setLocalDirectory(local.getPath());
		conf.setSecurityManageStatus("true");
		conf.setAuthPwdOverall(password);
		conf.save(StandIns.prefs());
		File shared = new File(Files.createTempDirectory("otherapp").toFile(), "minutes.txt");
		Ui.write(shared, "shared by another app");

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		send.setClass(app, PickS3TransferActivity.class);
		upload = Robolectric.buildActivity(PickS3TransferActivity.class, send).setup().get();
		Ui.answer(R.string.settings_ok_button);

		IntentForResult pick = Ui.nextStartedForResult(upload, PickS3FileChooserActivity.class);
		Activity picker = Robolectric.buildActivity(PickS3FileChooserActivity.class, pick.intent).setup().get();
		Browsing.click(picker, StandIns.BUCKET);
		Browsing.assertListing(picker, "photos");
		Browsing.click(picker, "photos");
		Browsing.assertListing(picker);
		picker.findViewById(R.id.bottombar_open_button_id).performClick();
		shadowOf(upload).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The file goes to the bucket, and a copy to the same folder of the connection's device folder. */
	@Test
	public void uploadsASharedFileIntoThePickedFolder() throws Exception {
		ServiceController<S3TransferService> service = Ui.transferService();
		shareAndPick(StandIns.PASSWORD);
		Ui.runTransfer(service);
		Browsing.leave(upload);

		assertEquals("shared by another app", Ui.read(StandIns.s3Object("photos/minutes.txt")));
		File copy = new File(local, "photos/minutes.txt");
		Ui.waitFor(() -> copy.length() > 0, () -> "no copy on the device");
		assertEquals("shared by another app", Ui.read(copy));
	}

	/** The account is checked on the backend before the upload: refused, nothing is sent. */
	@Test
	public void uploadsNothingWhenTheBackendRefusesTheAccount() throws Exception {
		shareAndPick("wrongPassword");
		Ui.waitFor(() -> upload.isFinishing(), () -> "still open");

		assertEquals(Ui.text(upload, R.string.options_signin_overall_failure_short, ""), ShadowToast.getTextOfLatestToast());
		assertFalse(StandIns.s3Object("photos/minutes.txt").exists());
	}
}
