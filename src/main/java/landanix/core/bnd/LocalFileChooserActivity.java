/*
 * Device-storage side of the two browsers. The constructor picks the local file system type.
 * loadUI builds that file system once from the saved settings, lets the base browser load, and
 * then wires the toolbar to switch to the remote browser, start an upload or close. An upload
 * stores the selection in FileChooserHelper and starts S3TransferActivity with the source, target
 * and controller types.
 */
package landanix.core.bnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;

/**
 * Browser of the device storage, with the settings of the current connection.
 */
public class LocalFileChooserActivity extends FileChooserActivity {

	protected AndroidS3Conf s3Conf = null;

	public LocalFileChooserActivity() {
		super();
		// CURRENTFS is set in the constructor, so it is in place before any lifecycle call of the
		// base class reads it.
		CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_LOCAL;
	}

	protected void loadSettings() {
		s3Conf = new AndroidS3Conf();
		SharedPreferences prefs = getSharedPreferences("landanix", Context.MODE_PRIVATE);
		s3Conf.load(prefs);
		// A missing or empty SAF open mode in the settings leaves the base class's value in place.
		if (s3Conf.getSAFOpenMode() != null && s3Conf.getSAFOpenMode().length() > 0) {
			SAFOpenMode = s3Conf.getSAFOpenMode();
		}
	}

	/**
	 * Builds the local file system before the browser is loaded; subclasses set their fields
	 * first and then call this.
	 */
	@Override
	public void loadUI() {
		// The file system is built only once. Later calls keep the one already in fs, including
		// one a subclass put there before calling.
		if (fs == null) {
			loadSettings();
			fs = FileChooserHelper.getInstance().getFileSystem(CURRENTFS, this, null);
			((LocalTFileSystem) fs).setS3Conf(s3Conf);
			((LocalTFileSystem) fs).getMimeTypes().updateMap(Conf.MIMETYPES);
		}

		super.loadUI();

		findViewById(R.id.toolbar_switch_label_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The remote browser; this one keeps its folder and selection in the helper.
				Intent intent = new Intent();
				intent.setClass(LocalFileChooserActivity.this, S3FileChooserActivity.class);
				startActivity(intent);
				// Finishing after starting the other browser keeps just one of the two browsers
				// open.
				finish();
			}
		});

		findViewById(R.id.toolbar_transfer_label_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				processTransfer();
			}
		});

		findViewById(R.id.toolbar_exit_label_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Uploads the selection into the current folder of the remote browser.
	 */
	protected void processTransfer() {
		// An empty selection stops here, before anything is stored in the helper or a screen is
		// started.
		if (selection == null || selection.size() <= 0) {
			displayError(getString(R.string.browser_menu_selection_empty_error), null);
			return;
		}

		// The transfer service reads the selection and the target folder from the helper.
		FileChooserHelper.getInstance().setSelectedFiles(CURRENTFS, selection);

		Intent intent = new Intent();
		intent.setClass(this, S3TransferActivity.class);
		// These three extras tell S3TransferActivity which file system to read, which one to write
		// and which controller to use.
		intent.putExtra(FileChooserHelper.FILESYSTEMIMPL_SRC, FileChooserHelper.FILESYSTEMIMPL_LOCAL);
		intent.putExtra(FileChooserHelper.FILESYSTEMIMPL_TARGET, FileChooserHelper.FILESYSTEMIMPL_REMOTE);
		intent.putExtra(FileChooserHelper.TRANSFERCONTROLLERIMPL, FileChooserHelper.TRANSFERCONTROLLERIMPL_UPLOAD);
		startActivity(intent);
	}
}
