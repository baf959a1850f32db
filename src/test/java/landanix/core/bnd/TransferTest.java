package landanix.core.bnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;

/**
 * Uploads and downloads through the screens and S3TransferService, against S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	private Application app;
	private File local;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.resetBucket();
		local = Files.createTempDirectory("transfer").toFile();
	}

	private void installConnection(boolean v4) throws Exception {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(app.getSharedPreferences("landanix", Context.MODE_PRIVATE));
		conf.setCurrentAlias("demo");
		conf.setUrl(StandIns.s3Url());
		conf.setBucket(StandIns.BUCKET);
		conf.setKeyId(StandIns.KEYID);
		conf.setKey(StandIns.KEY);
		conf.setVirtualHost(S3Conf.VIRTUALHOST_DISABLED);
		conf.setV4Signature(String.valueOf(v4));
		conf.setLocalDirectory(local.getPath());
		conf.save(app.getSharedPreferences("landanix", Context.MODE_PRIVATE));
	}

	@Test
	public void uploadSignedV2() throws Exception {
		upload(false);
	}

	@Test
	public void uploadSignedV4() throws Exception {
		upload(true);
	}

	/** A transfer URI handed to PickS3TransferActivity puts a local file into the bucket with PUT. */
	private void upload(boolean v4) throws Exception {
		installConnection(v4);
		File file = new File(local, "note.txt");
		byte[] bytes = ("uploaded " + (v4 ? "V4" : "V2")).getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);
		Intent intent = new Intent(app, PickS3TransferActivity.class);
		intent.setDataAndType(Uri.parse("alias://demo"), "vnd.android.cursor.item/" + PickS3TransferActivity.S3ANY_TYPE);
		intent.putExtra(S3TransferService.S3ANY_COMMAND, S3TransferService.S3ANY_COMMAND_UPLOAD);
		intent.putExtra(S3TransferService.S3ANY_LOCAL_FILE + 1, file.getPath());
		intent.putExtra(S3TransferService.S3ANY_REMOTE_FOLDER, "/uploads");

		Activity activity = transfer(PickS3TransferActivity.class, intent);
		assertEquals("1 file(s) uploaded", ((TextView) activity.findViewById(R.id.progress_info)).getText().toString());
		assertArrayEquals(bytes, Files.readAllBytes(StandIns.s3Object("uploads/note.txt").toPath()));
	}

	/** The download the remote browser asks for writes the object's bytes into the local folder. */
	@Test
	public void download() throws Exception {
		installConnection(false);
		byte[] bytes = Files.readAllBytes(StandIns.s3Object("readme.txt").toPath());
		// As UnifiedFileChooserActivity.processTransferNow builds it
		Intent intent = new Intent(app, S3TransferActivity.class);
		intent.putExtra("filesystemimplsrc", FileChooserHelper.FILESYSTEMIMPL_REMOTE);
		intent.putExtra("transfercontrollerimpl", Conf.DOWNLOADTRANSFERCONTROLLER);
		intent.putExtra("command_type", "download");
		intent.putExtra("ta_options", "ta_copy_extra");
		intent.putExtra("command_transfer_type", "command_transfer_type_serialized");
		intent.putExtra("local_folder", Conf.serializeTFile(new LocalTFile(local)));
		intent.putExtra("remote_file1", Conf.serializeTFile(new S3RemoteTFile("/readme.txt", "readme.txt", -1, bytes.length, 0)));

		Activity activity = transfer(S3TransferActivity.class, intent);
		assertEquals("1 file(s) downloaded", ((TextView) activity.findViewById(R.id.progress_info)).getText().toString());
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "readme.txt").toPath()));
	}

	/**
	 * Runs the screen with S3TransferService bound to it, waits for the transfer to end, then
	 * leaves through the exit button and checks the result the screen hands back.
	 */
	private Activity transfer(Class<? extends Activity> screen, Intent intent) throws Exception {
		ServiceController<S3TransferService> service = Robolectric.buildService(S3TransferService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S3TransferService.class), service.get().onBind(null));
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		service.withIntent(started).startCommand(0, 1);
		waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.progress_select).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(S3TransferActivity.TS_COMPLETED, shadowOf(activity).getResultIntent().getStringExtra(S3TransferActivity.TS_STATUS));
		assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra(S3TransferActivity.TS_AMOUNT));
		return activity;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
