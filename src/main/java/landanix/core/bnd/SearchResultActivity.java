/*
 * Reuses the browser machinery to list search results instead of a folder. loadUI picks the file
 * system type from the filesystemimpl extra, builds it with loadFileSystem, resolves the search
 * location and hides the browser toolbar. The base class then asks for a listing: initListView
 * points it at the search location, and loadDir runs searchFiles with the search extras and sets
 * the title. Opening a result either opens it in place or hands it back to the browser matching
 * the searched file system. onDestroy cancels a search still running.
 */
package landanix.core.bnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import landanix.core.bnd.client.filechooser.FileChooserActivity;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.http.HTTPTransfer;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Runs the search SearchActivity collected on the file system of the browser it was started from
 * (the filesystemimpl extra) and lists the files found in the browser layout.
 */
public class SearchResultActivity extends FileChooserActivity {
	private static final String TAG = SearchResultActivity.class.getName();

	protected AndroidS3Conf s3Conf = null;

	/**
	 * The file system the search runs on: local, remote or unified. It also decides how
	 * _processOpen handles a result.
	 */
	protected String fileSystemImpl = null;

	/**
	 * The folder the search starts from. When it is null, the result list is empty.
	 */
	protected TFile searchLocation = null;

	public SearchResultActivity() {
		super();
		// The search extras, not a previous search, give the content.
		intentOnly = true;
		// The result list keeps no folder history and offers no new search from its menu.
		backStackEnabled = false;
		searchMenu = false;
	}

	@Override
	public void onDestroy() {
		if (fs != null) {
			// Cancelling here lets a long search on the loader thread end when the screen goes
			// away.
			fs.cancelSearch();
		}
		super.onDestroy();
	}

	protected void loadSettings() {
		s3Conf = new AndroidS3Conf();
		SharedPreferences prefs = getSharedPreferences("landanix", Context.MODE_PRIVATE);
		s3Conf.load(prefs);
	}

	/**
	 * The file system of the given type, set up as its browser sets it up.
	 */
	protected TFileSystem loadFileSystem(String type) {
		// The local file system is built first for every type. It is the result for the local type
		// and one half of the unified one.
		TFileSystem localFS = FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_LOCAL, this, null);
		((LocalTFileSystem) localFS).setS3Conf(s3Conf);
		((LocalTFileSystem) localFS).getMimeTypes().updateMap(Conf.MIMETYPES);
		if (FileChooserHelper.FILESYSTEMIMPL_LOCAL.equals(type)) {
			return localFS;
		}

		// initS3Props applies the intent's connection extras, so a search started with s3_url
		// searches that connection.
		HashMap<String, String> parameters = S3FileChooserActivity.initS3Props(s3Conf, getIntent(), getSharedPreferences("landanix", Context.MODE_PRIVATE));
		TFileSystem remoteFS = FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_REMOTE, this, parameters);
		((S3UploadTransfer) remoteFS).setS3Conf(s3Conf);
		((HTTPTransfer) remoteFS).getCustomFilenameMap().updateMap(Conf.MIMETYPES);
		String topFolder = s3Conf.getRemoteDirectory();
		if (topFolder != null && topFolder.length() > 0) {
			remoteFS.getOptions().put(TFileSystem.OPTION_TOPFOLDER, topFolder);
		}
		if (FileChooserHelper.FILESYSTEMIMPL_REMOTE.equals(type)) {
			return remoteFS;
		}

		// The local top folder is set only on the unified path. The plain local case has already
		// returned without it.
		topFolder = s3Conf.getLocalDirectory();
		if (topFolder != null && topFolder.length() > 0) {
			localFS.getOptions().put(TFileSystem.OPTION_TOPFOLDER, topFolder);
		}
		// The unified view joins the two file systems. Its Handler is created on the thread that
		// runs loadUI.
		TFileSystem unifiedFS = FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_UNIFIED, this, null);
		((UnifiedTFileSystem) unifiedFS).setRemoteFS(remoteFS);
		((UnifiedTFileSystem) unifiedFS).setLocalFS(localFS);
		((UnifiedTFileSystem) unifiedFS).setS3Conf(s3Conf);
		((UnifiedTFileSystem) unifiedFS).setContext(this);
		((UnifiedTFileSystem) unifiedFS).setHandler(new Handler());
		return unifiedFS;
	}

	@Override
	public void loadUI() {
		Intent intent = getIntent();

		if (fs == null) {
			fileSystemImpl = intent.getStringExtra(FileChooserHelper.FILESYSTEMIMPL);
			if (fileSystemImpl == null) {
				fileSystemImpl = FileChooserHelper.FILESYSTEMIMPL_LOCAL;
			}
			loadSettings();
			fs = loadFileSystem(fileSystemImpl);
		}

		// The home location is a device folder whatever the browser.
		String location = intent.getStringExtra("search_location_uri");
		if ("search_location_home".equals(intent.getStringExtra("search_location"))) {
			// fs.getMimeTypes() gives the device file the same MIME map as the file system being
			// searched.
			searchLocation = LocalTFileSystem.convertAbsolutePathToTFile(location, this, fs.getMimeTypes(), null);
		} else {
			searchLocation = fs.convertAbsolutePathToTFile(location);
		}

		super.loadUI();

		// The switch and transfer toolbar belongs to the browsers.
		findViewById(R.id.browser_toolbar).setVisibility(View.GONE);
	}

	@Override
	protected void initListView(TFile directory) {
		// Ignores the folder the base class asks for and lists the search location instead, which
		// is what loadDir below receives.
		command.updateDirectory(searchLocation);
	}

	/**
	 * Runs on the loader thread: the search takes the place of the folder listing.
	 */
	@Override
	protected List<TFile> loadDir(TFile directory) {
		// A result list has no parent to go up to, so the up button is hidden. The post moves that
		// change to the UI thread.
		upFolder = null;
		upFolderButton.post(new Runnable() {
			public void run() {
				upFolderButton.setVisibility(View.GONE);
			}
		});

		Intent intent = getIntent();
		String mimeType = intent.getStringExtra("search_mimetype");
		String keyword = intent.getStringExtra("search_keyword");
		// Only "true", in any case, searches subfolders. A missing extra searches the location
		// alone.
		boolean recursive = "true".equalsIgnoreCase(intent.getStringExtra("search_recursive"));
		String target = intent.getStringExtra("search_target");

		List<TFile> results = null;
		if (searchLocation != null) {
			LogHelper.i(TAG, "Search " + keyword + " in " + searchLocation.getAbsolutePath() + " (" + target + ")");
			results = fs.searchFiles(searchLocation, mimeType, keyword, recursive, null, null, target);
		}
		// A null location and a null answer from searchFiles both end as an empty list, so the
		// base class always gets a list.
		if (results == null) {
			results = new ArrayList<TFile>();
		}

		// current is set to the search location, so the title and later actions refer to it.
		this.current = searchLocation;
		titleView.post(new Runnable() {
			public void run() {
				if (current != null) {
					// The path is shown as filterTopDirectory gives it, or empty when it gives
					// null.
					String pathValue = fs.filterTopDirectory(current);
					if (pathValue == null) {
						pathValue = "";
					}
					titleView.setText(MessageFormat.format(getResources().getString(R.string.browser_title_label), pathValue));
				}
			}
		});

		return results;
	}

	/**
	 * Device files open in place. A remote result is shown in the browser it was searched from,
	 * which opens it (after a download) in the unified view.
	 */
	@Override
	protected void _processOpen(TFile file) {
		if (FileChooserHelper.FILESYSTEMIMPL_LOCAL.equals(fileSystemImpl)) {
			super._processOpen(file);
			return;
		}

		Intent intent = new Intent();
		if (FileChooserHelper.FILESYSTEMIMPL_UNIFIED.equals(fileSystemImpl)) {
			// The unified browser receives the file itself through the helper. The remote browser
			// receives the file's parent as its current folder, so it opens there.
			FileChooserHelper.getInstance().setOptionalTFile(fileSystemImpl, file);
			intent.setClass(this, UnifiedFileChooserActivity.class);
		} else {
			FileChooserHelper.getInstance().setCurrentFolder(fileSystemImpl, fs.getParent(file));
			intent.setClass(this, S3FileChooserActivity.class);
		}
		// CLEAR_TOP brings back an instance of that browser already in the task and closes the
		// screens above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
