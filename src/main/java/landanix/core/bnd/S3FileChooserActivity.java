/*
 * Remote side of the two browsers. initS3Props is the step shared with the search screen that
 * turns intent extras into connection settings. loadUI runs it once to build the remote file
 * system, then applies the MIME map and the top folder and wires the toolbar. processTransfer
 * starts a download into the local browser's current folder and passes the s3_url extra on, so the
 * transfer uses the same connection as this browser.
 */
package landanix.core.bnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.HashMap;

import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.http.HTTPTransfer;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Browser of a connection's bucket. The connection is the current one of the settings, or the one
 * the s3_url extra names (alias://NAME, or a URL with the s3_bucket, s3_keyid and s3_key extras).
 */
public class S3FileChooserActivity extends FileChooserActivity {
	private static final String TAG = S3FileChooserActivity.class.getName();

	protected AndroidS3Conf s3Conf = null;

	public S3FileChooserActivity() {
		super();
		CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_REMOTE;
		// A remote file cannot be opened in place: a click selects it.
		openOnClick = false;
	}

	/**
	 * Applies the connection extras of the intent to the settings, as the transfer service does,
	 * and returns the properties the remote file system is built with.
	 */
	public static HashMap<String, String> initS3Props(AndroidS3Conf s3Conf, Intent intent, SharedPreferences preferences) {

		String url = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_URL);
		// With no URL, or an empty one, the settings already loaded from the preferences stay as
		// they are.
		if (url != null && url.length() > 0) {
			// resetting it since url is specified
			s3Conf.resetS3Settings();
			if (url.startsWith(S3TransferServiceDelegate.S3ANY_ALIAS)) {
				String alias = url.substring(S3TransferServiceDelegate.S3ANY_ALIAS.length(), url.length());
				if ((s3Conf.isAliasAvailable(alias)) != null) {
					s3Conf.load(preferences, alias);
					LogHelper.i(TAG, "Settings loaded for " + alias);
				} else {
					LogHelper.e(TAG, "Alias not available: " + alias);
				}
			} else {
				s3Conf.setUrl(url);
			}
		}

		// pick the storage type from the url
		if (S3Conf.S3GOOGLEURL.equalsIgnoreCase(s3Conf.getUrl()) || S3Conf.S3GOOGLESECUREURL.equalsIgnoreCase(s3Conf.getUrl())) {
			s3Conf.setStorage(S3Conf.STORAGE_GOOGLE);
		} else {
			s3Conf.setStorage(S3Conf.STORAGE_AMZ);
		}

		// Each extra overrides the setting only when it is non-empty, so an alias's saved bucket
		// or keys stay unless the intent names others.
		String bucket = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_BUCKET);
		if (bucket != null && bucket.length() > 0) {
			s3Conf.setBucket(bucket);
		}
		String keyid = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_AWSKEYID);
		if (keyid != null && keyid.length() > 0) {
			s3Conf.setKeyId(keyid);
		}
		String key = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_AWSKEY);
		if (key != null && key.length() > 0) {
			s3Conf.setKey(key);
		}
		String acl = intent.getStringExtra(S3TransferServiceDelegate.S3ANY_ACL);
		if (acl != null && acl.length() > 0) {
			s3Conf.setAcl(acl);
		}

		// The map is built from the updated s3Conf, so it reflects every override above.
		return S3TransferServiceDelegate.remoteParameters(s3Conf);
	}

	protected void loadSettings() {
		s3Conf = new AndroidS3Conf();
		SharedPreferences prefs = getSharedPreferences("landanix", Context.MODE_PRIVATE);
		s3Conf.load(prefs);
	}

	/**
	 * Builds the remote file system before the browser is loaded; subclasses set their fields
	 * first and then call this.
	 */
	@Override
	public void loadUI() {
		if (fs == null) {
			loadSettings();
			// initS3Props writes into s3Conf, so it must run after loadSettings. The same s3Conf
			// is then given to the file system.
			HashMap<String, String> parameters = initS3Props(s3Conf, getIntent(), getSharedPreferences("landanix", Context.MODE_PRIVATE));

			// The object returned for the remote type is used both as an S3UploadTransfer and as
			// an HTTPTransfer by the casts below.
			fs = FileChooserHelper.getInstance().getFileSystem(CURRENTFS, this, parameters);
			((S3UploadTransfer) fs).setS3Conf(s3Conf);
			((HTTPTransfer) fs).getCustomFilenameMap().updateMap(Conf.MIMETYPES);

			String topFolder = s3Conf.getRemoteDirectory();
			// Without a remote directory in the settings, no top folder option is set.
			if (topFolder != null && topFolder.length() > 0) {
				fs.getOptions().put(TFileSystem.OPTION_TOPFOLDER, topFolder);
			}
		}

		super.loadUI();

		findViewById(R.id.toolbar_switch_label_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The local browser; this one keeps its folder and selection in the helper.
				Intent intent = new Intent();
				intent.setClass(S3FileChooserActivity.this, LocalFileChooserActivity.class);
				startActivity(intent);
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
	 * Downloads the selection into the current folder of the local browser.
	 */
	protected void processTransfer() {
		if (selection == null || selection.size() <= 0) {
			displayError(getString(R.string.browser_menu_selection_empty_error), null);
			return;
		}

		// The download target is the folder the local browser last stored in the helper. Without
		// one there is nowhere to download to.
		TFile target = FileChooserHelper.getInstance().getCurrentFolder(FileChooserHelper.FILESYSTEMIMPL_LOCAL);
		if (target == null) {
			displayError(getString(R.string.toolbar_download_target_error), null);
			return;
		}

		// The transfer service reads the selection and the target folder from the helper.
		FileChooserHelper.getInstance().setSelectedFiles(CURRENTFS, selection);

		Intent intent = new Intent();
		intent.setClass(this, S3TransferActivity.class);
		intent.putExtra(FileChooserHelper.FILESYSTEMIMPL_SRC, FileChooserHelper.FILESYSTEMIMPL_REMOTE);
		intent.putExtra(FileChooserHelper.FILESYSTEMIMPL_TARGET, FileChooserHelper.FILESYSTEMIMPL_LOCAL);
		intent.putExtra(FileChooserHelper.TRANSFERCONTROLLERIMPL, FileChooserHelper.TRANSFERCONTROLLERIMPL_DOWNLOAD);
		// Passing s3_url on makes the transfer resolve the same connection as this browser rather
		// than the current one of the settings.
		String url = getIntent().getStringExtra(S3TransferServiceDelegate.S3ANY_URL);
		if (url != null) {
			intent.putExtra(S3TransferServiceDelegate.S3ANY_URL, url);
		}
		startActivity(intent);
	}
}
