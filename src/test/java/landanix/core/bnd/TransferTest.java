/*
 * Drives the transfer screens end to end. Each test installs the "demo" connection with a chosen
 * signature version and secret, and builds the intent that another app or the remote browser would
 * send. Ui.transfer binds S3TransferService to the screen and runs it to completion. assertResult
 * then checks the progress text, presses the exit button and reads the result code, status and
 * count handed back. Files in the bucket or the local folder are compared byte for byte. setUp
 * resets the bucket and gives each test a fresh local folder.
 */
package landanix.core.bnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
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

	/**
	 * Installs "demo", which mirrors remote "/" into this test's local folder, with V4 or V2
	 * signing and the given secret. A secret other than StandIns.KEY makes S3 refuse the requests.
	 */
	private void installConnection(boolean v4, String secret) throws Exception {
		AndroidS3Conf conf = StandIns.installDemo("demo", "mirrorremote", local, "/");
		// The flag is stored as the string "true" or "false".
		conf.setV4Signature(String.valueOf(v4));
		conf.setKey(secret);
		conf.save(StandIns.prefs());
	}

	/** A file handed to PickS3TransferActivity with a transfer URI is PUT into the bucket. */
	@Test
	public void uploadsAFileSignedV2() throws Exception {
		installConnection(false, StandIns.KEY);
		File file = new File(local, "note.txt");
		Ui.write(file, "uploaded with V2");

		// upload targets /uploads, so note.txt must end up as uploads/note.txt.
		S3TransferActivity screen = Ui.transfer(PickS3TransferActivity.class, upload(file));
		// The count comes back as a string, "1" for one file.
		assertResult(screen, Activity.RESULT_OK, S3TransferActivity.TS_COMPLETED, "1", "1 file(s) uploaded");
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(StandIns.s3Object("uploads/note.txt").toPath()));
	}

	/** A folder is walked to every depth; its files keep their place below it. */
	@Test
	public void uploadsAFolderSignedV4() throws Exception {
		installConnection(true, StandIns.KEY);
		File folder = new File(local, "trip");
		File deep = new File(folder, "day1/photo.jpg");
		deep.getParentFile().mkdirs();
		Ui.write(new File(folder, "plan.txt"), "plan");
		// The bytes include 0xff, so the byte-for-byte check also covers content that is not text.
		Files.write(deep.toPath(), new byte[] { 1, 2, 3, (byte) 0xff });

		S3TransferActivity screen = Ui.transfer(PickS3TransferActivity.class, upload(folder));
		// Two files at two depths, so the walk must reach day1 as well as the folder's top level.
		assertResult(screen, Activity.RESULT_OK, S3TransferActivity.TS_COMPLETED, "2", "2 file(s) uploaded");
		assertArrayEquals(Files.readAllBytes(deep.toPath()), Files.readAllBytes(StandIns.s3Object("uploads/trip/day1/photo.jpg").toPath()));
		assertArrayEquals("plan".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(StandIns.s3Object("uploads/trip/plan.txt").toPath()));
	}

	/** S3 refuses a wrong secret: the screen shows S3's error code and hands back a failure. */
	@Test
	public void uploadWithAWrongSecretFails() throws Exception {
		installConnection(false, "wrongSecret");
		File file = new File(local, "note.txt");
		Ui.write(file, "refused");

		S3TransferActivity screen = Ui.transfer(PickS3TransferActivity.class, upload(file));
		// A failure hands back RESULT_CANCELED with count "0". The text is passed as null because
		// the message goes on after S3's code and is checked by prefix below.
		assertResult(screen, Activity.RESULT_CANCELED, S3TransferActivity.TS_FAILED, "0", null);
		assertTrue(progressText(screen), progressText(screen).startsWith("Upload failed: SignatureDoesNotMatch"));
		assertFalse(StandIns.s3Object("uploads/note.txt").exists());
	}

	/** A selected file that is gone by the time the transfer runs fails it by name: nothing is sent. */
	@Test
	public void uploadOfAMissingFileFails() throws Exception {
		installConnection(false, StandIns.KEY);
		File kept = new File(local, "note.txt");
		Ui.write(kept, "kept");
		// Local files are numbered extras starting at 1. Appending 2 to S3ANY_LOCAL_FILE adds a
		// second file, which does not exist.
		Intent intent = upload(kept).putExtra(S3TransferService.S3ANY_LOCAL_FILE + 2, new File(local, "gone.txt").getPath());

		S3TransferActivity screen = Ui.transfer(PickS3TransferActivity.class, intent);
		// The message names the missing file by its name alone. The existing note.txt is not
		// uploaded either, so the whole transfer fails.
		assertResult(screen, Activity.RESULT_CANCELED, S3TransferActivity.TS_FAILED, "0", "Upload failed: Transfer failed gone.txt");
		assertFalse(StandIns.s3Object("uploads/gone.txt").exists());
		assertFalse(StandIns.s3Object("uploads/note.txt").exists());
	}

	/** The download the remote browser asks for (a file and a folder) writes their bytes locally. */
	@Test
	public void downloadsAFileAndAFolder() throws Exception {
		installConnection(false, StandIns.KEY);
		// as UnifiedFileChooserActivity.processTransferNow builds it
		Intent intent = new Intent(app, S3TransferActivity.class);
		// These are the literal extra names the transfer screen reads: a remote source, a local
		// target, the download controller, and files passed serialized.
		intent.putExtra("filesystemimplsrc", FileChooserHelper.FILESYSTEMIMPL_REMOTE);
		intent.putExtra("filesystemimpltarget", FileChooserHelper.FILESYSTEMIMPL_LOCAL);
		intent.putExtra("transfercontrollerimpl", FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD);
		intent.putExtra("command_type", "download");
		intent.putExtra("ta_options", "ta_copy_extra");
		intent.putExtra("command_transfer_type", "command_transfer_type_serialized");
		// The target folder, serialized as the screen expects. The remote entries follow as
		// remote_file1 and remote_file2.
		intent.putExtra("local_folder", Conf.serializeTFile(new LocalTFile(local)));
		intent.putExtra("remote_file1", Conf.serializeTFile(new S3RemoteTFile("/readme.txt", "readme.txt", -1, -1, 0)));
		intent.putExtra("remote_file2", Conf.serializeTFile(new S3RemoteTFile("/photos/", "photos", -1, -1, 1)));

		S3TransferActivity screen = Ui.transfer(S3TransferActivity.class, intent);
		// The count "2" is readme.txt plus the file found under photos.
		assertResult(screen, Activity.RESULT_OK, S3TransferActivity.TS_COMPLETED, "2", "2 file(s) downloaded");
		assertArrayEquals(Files.readAllBytes(StandIns.s3Object("readme.txt").toPath()), Files.readAllBytes(new File(local, "readme.txt").toPath()));
		// The folder keeps its name locally, so list.csv lands under local/photos.
		assertArrayEquals(Files.readAllBytes(StandIns.s3Object("photos/list.csv").toPath()), Files.readAllBytes(new File(local, "photos/list.csv").toPath()));
	}

	/** The intent another app sends: a transfer URI naming the connection, the files as extras. */
	private Intent upload(File source) {
		Intent intent = new Intent(app, PickS3TransferActivity.class);
		intent.setDataAndType(Uri.parse("alias://demo"), "vnd.android.cursor.item/" + PickS3TransferActivity.S3ANY_TYPE);
		intent.putExtra(S3TransferService.S3ANY_COMMAND, S3TransferService.S3ANY_COMMAND_UPLOAD);
		intent.putExtra(S3TransferService.S3ANY_LOCAL_FILE + 1, source.getPath());
		intent.putExtra(S3TransferService.S3ANY_REMOTE_FOLDER, "/uploads");
		return intent;
	}

	/** What the progress view shows, then what the screen hands back once left with its exit button. */
	private static void assertResult(S3TransferActivity screen, int code, String status, String amount, String shown) {
		// null skips the exact text check, for texts a test checks by prefix instead.
		if (shown != null) {
			assertEquals(shown, progressText(screen));
		}
		// The exit button must be enabled once the transfer is over. Clicking it finishes the
		// screen, which sets the result read below.
		assertTrue(screen.findViewById(R.id.progress_select).isEnabled());
		screen.findViewById(R.id.progress_select).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(code, shadowOf(screen).getResultCode());
		assertEquals(status, shadowOf(screen).getResultIntent().getStringExtra(S3TransferActivity.TS_STATUS));
		assertEquals(amount, shadowOf(screen).getResultIntent().getStringExtra(S3TransferActivity.TS_AMOUNT));
	}

	private static String progressText(Activity screen) {
		return ((TextView) screen.findViewById(R.id.progress_info)).getText().toString();
	}
}
