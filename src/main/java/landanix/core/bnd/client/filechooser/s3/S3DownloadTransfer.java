package landanix.core.bnd.client.filechooser.s3;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import landanix.core.bnd.R;
import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.TransferListener;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3.rest.S3GetMethod;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.TrackEventDispatcher;
import landanix.core.bnd.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * S3 download to local file system
 */
public class S3DownloadTransfer extends S3UploadTransfer implements Runnable {
	private static final String TAG = S3DownloadTransfer.class.getName();
	
	protected InputStream in = null;
	protected String downloadurl = null;
	protected String sfullfilename = null;// current download file full path
	protected ArrayList downloadedfiles = null;
	protected File zip = null;;
	protected File processed = null;

	public static String FULLFILENAME = "fullfilename";
	public static String RELATIVEFILENAME = "relativefilename";
	public static String EMPTYDIRECTORY = "emptydirectory";
	public static String ROOTDIR = "rootdir";
	public static String ACCOUNT = "account";
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";

	protected TFile targetFolder = null;

	private S3GetMethod get = null;

	public S3DownloadTransfer() {
		this.cancelled = false;// reset
		this.downloadurl = null;// reset
	}

	public void init() throws ClientException {
		super.init();

		List target = this.getTarget();
		// A null or empty target fails init. Only the first entry is used as the download URL.
		if (target == null || target.size() <= 0) {
			throw new ClientException("HTTP download url is missing");
		}

		// currently we assume there is only one target element
		this.downloadurl = (String) target.get(0);
	}

	public void begin() {
		if (isThreaded()) {
			(new Thread(this)).start();
		} else {
			LogHelper.i(TAG, "Not threaded");
			run();
		}
	}

	private S3Conf tmpS3Conf = null;

	private void backupS3Conf() {
		tmpS3Conf = getS3Conf();
	}

	private void restoreS3Conf() {
		setS3Conf(tmpS3Conf);
		if (sourceFS != null && sourceFS instanceof S3RemoteTFileSystem) {
			((S3RemoteTFileSystem) sourceFS).setS3Conf(tmpS3Conf);
		}
	}

	/**
	 * A new configuration is loaded only when the alias differs from the current one. Both this
	 * transfer and the source file system are updated so later requests use the same account.
	 */
	private void updateS3Conf(String as3alias) {
		// re-instantiate s3Conf if its different
		if (as3alias != null
				&& as3alias.length() > 0
				&& !((AndroidS3Conf) getS3Conf()).getCurrentAlias().equals(
						as3alias) && sourceFS != null
				&& sourceFS instanceof S3RemoteTFileSystem) {
			AndroidS3Conf as3conf = new AndroidS3Conf();
			as3conf.load(
					((S3RemoteTFileSystem) sourceFS).getContext()
							.getSharedPreferences("landanix",
							Context.MODE_PRIVATE)
					, as3alias);
			// must also override in source fs to ensure we use the existing
			// one user has chosen
			((S3RemoteTFileSystem) sourceFS).setS3Conf(as3conf);
			setS3Conf(as3conf);
		}
	}

	@SuppressWarnings("unchecked")
	public void run() {
		// The configuration is saved because items carrying an alias in getExt switch it through
		// updateS3Conf. It is restored at the end of run, after the try block, so the next run
		// starts from the original configuration.
		backupS3Conf();

		// for each of the target (remote files) download them
		this.cancelled = false;
		downloadedfiles = new ArrayList();
		this.targetFolder = (TFile) this.getExt();
		checkSource();

		// check if we support showing the overall progress
		ArrayList list = (ArrayList) this.getSource();
		String progressInfo = this.getRawConf().getResource("progress.info");
		if (progressInfo != null
				&& progressInfo.equalsIgnoreCase("overallprogressbar")) {
			// With the overall progress bar, the listeners receive the flattened file list, with
			// folders expanded, instead of the raw selection.
			list = this.getAllowedSourceFiles();
		}

		// A count of -1 means listing failed while counting, but the download still goes ahead.
		long numoffilestodownload = countFileToDownload(
				(List<TFile>) this.getSource(), this.getMaxDepth());

		for (TransferListener listener : (List<TransferListener>) this
				.getTransferListeners()) {
			listener.transferTriggered(list, 1, numoffilestodownload);
		}

		// Nothing is downloaded, and no done callback fires, if the transfer was cancelled or the
		// list is empty. The configuration is still restored.
		if (!cancelled && list != null && list.size() > 0) {
			zip = null;
			processed = null;
			in = null;

			try {
				for (Iterator i = this.getSource().iterator(); i.hasNext()
						&& !cancelled;) {
					TFile tfile = (TFile) i.next();

					// re-instantiate s3Conf if its different
					if (tfile.getExt() != null && tfile.getExt() instanceof String) {
						updateS3Conf((String)tfile.getExt());
					}

					// work out root folder
					int length = tfile.getAbsolutePath().length();
					int namesize = tfile.getName().length();
					if (tfile.getAbsolutePath().endsWith("/")) {
						length = tfile.getAbsolutePath().lastIndexOf("/");
					}
					String rootdir = tfile.getAbsolutePath();
					// If the name is longer than the usable path length, the whole absolute path
					// is kept as the root dir rather than calling substring with a negative end.
					if (namesize <= length) {
						rootdir = tfile.getAbsolutePath().substring(0,
								length - namesize);
					}

					// custom parameter for root folder will override earlier
					String remoterootfolder = (String) this
							.getCustomParameters().get(ROOTDIR);
					if (remoterootfolder != null) {
						rootdir = remoterootfolder;
					}

					this.setRootDir(rootdir);

					if (tfile.getType() == TFile.FOLDER) {
						// if its a folder, recurse and process files up to
						// the maximum depth
						this.recurseProcess(tfile, 0, this.getMaxDepth());
					} else {
						this.process(tfile);
					}
				}

				for (TransferListener listener : (List<TransferListener>) this
						.getTransferListeners()) {
					listener.transferDone(downloadedfiles);
				}
			} catch (ClientException e) {
				// A failure caused by cancelling is not reported as a failure. transfer already
				// sent transferCancelled from its finally block.
				if (cancelled) {
				} else {
					for (TransferListener listener : (List<TransferListener>) this
							.getTransferListeners()) {
						if (e instanceof ClientException)
							listener.transferFailed(e);
						else
							listener.transferFailed(new ClientException(e));
					}

					LogHelper.i(TAG, "Download failed");
				}
			} finally {
				if (zip != null) {
					zip.delete();// clean up zip file.
				}

				if (processed != null) {
					cleanFilter();
				}
			}
		}

		restoreS3Conf();
	}

	protected void process(TFile tfile) throws ClientException {
		sfullfilename = tfile.getAbsolutePath();

		// retry
		transferAndRetry(tfile, null);

		// sfullfilename is cleared only on success. After an exception it keeps the path of the
		// file that failed.
		sfullfilename = null;
	}

	/**
	 * Recurse if folder selected, or continue processing if file
	 */
	protected void recurseProcess(TFile atfile, long depth, long maxdepth)
			throws ClientException {
		if (cancelled) {
			return;
		}

		List<TFile> itemlst = this.sourceFS.listFiles(atfile);
		if (itemlst != null && itemlst.size() > 0) {
			for (TFile rtfile : itemlst) {

				if (rtfile.getType() == TFile.FOLDER) {
					// A maxdepth of -1 means unlimited depth. Otherwise folders deeper than
					// maxdepth are skipped, with the top folder at depth 0.
					if (maxdepth > -1) {
						long nextdepth = depth + 1;
						if (nextdepth <= maxdepth) {
							this.recurseProcess(rtfile, nextdepth, maxdepth);
						}
					} else {
						this.recurseProcess(rtfile, depth + 1, maxdepth);
					}
				} else {
					this.process(rtfile);
				}
			}
		}
	}

	/**
	 * Count only files for folders
	 */
	protected long countFileToDownload(List<TFile> source, long maxdepth) {
		long result = 0;

		if (source != null) {
			try {
				Iterator<TFile> itr = source.iterator();
				while (itr.hasNext() && !cancelled) {
					TFile ritem = itr.next();

					if (ritem.getType() == TFile.FOLDER) {
						result += this.recurseCount(ritem, 0, maxdepth);
					} else {
						result++;
					}
				}
			} catch (ClientException e) {
				LogHelper.e(TAG, e.getMessage(), e);
				// Any listing error makes the whole count -1 instead of a partial total.
				result = -1;
			}
		}

		return result;
	}

	protected long recurseCount(TFile atfile, long depth, long maxdepth)
			throws ClientException {
		if (cancelled) {
			return 0;
		}

		List<TFile> itemlst = this.sourceFS.listFiles(atfile);
		long result = 0;
		if (itemlst != null && itemlst.size() > 0) {
			for (TFile rtfile : itemlst) {

				if (rtfile.getType() == TFile.FOLDER) {
					if (maxdepth > -1) {
						long nextdepth = depth + 1;
						if (nextdepth <= maxdepth) {
							result += this.recurseCount(rtfile, nextdepth, maxdepth);
						}
					} else {
						result += this.recurseCount(rtfile, depth + 1, maxdepth);
					}
				} else {
					result += 1;
				}
			}
		}

		return result;

	}

	@SuppressWarnings("unchecked")
	protected void transfer(TFile tfile, HashMap oauth) throws ClientException {
		HttpResponse response = null;
		long maxfilelength = -1;
		long offsetstart = -1;// used as a flag for appending or overridden
		String sfilename = tfile.getName();
		TFile singletarget = null;
		Map<String, String> headers = null;

		if (cancelled) {
			return;
		}

		URL httpurl = null;
		try {
			httpurl = new URL(downloadurl);
		} catch (MalformedURLException e3) {
			LogHelper.e(TAG, e3.getMessage(), e3);
			throw new ClientException(e3);
		}

		// apply the template to the filename, if any
		String sconvertedfulpath = sfilename;// name of file only
		sconvertedfulpath = (this.getTemplate() != null) ? this.rename(
				sfilename, this.getTemplate(), 0) : sconvertedfulpath;

		TFile finaltarget = this.targetFolder;

		String sync = (String) getCustomParameters().get(SYNCACTION);
		// set initially to false (undefined)
		int bUpdateLocalTimestamp = 0;
		if (sync != null && this.sourceFS != null
				&& this.sourceFS instanceof S3RemoteTFileSystem) {
			if (sync.equalsIgnoreCase("true")) {
				LogHelper.i(TAG, "Download for sync");
				// determine if wifi or power is necessary and if its already
				// connected before doing the download.
				Context ctx = ((S3RemoteTFileSystem) this.sourceFS).getContext();
				if (ctx != null) {
					// if its forced sync operation then charge settings will
					// be overriden
					String sforcedsyncrun = (String) this.getCustomParameters()
							.get(FORCESYNC);
					boolean bForcedSyncRun = (sforcedsyncrun != null && sforcedsyncrun
							.equalsIgnoreCase("true")) ? true : false;

					String syncNetworkOverall = ((AndroidS3Conf) this
							.getS3Conf()).getSyncNetworkOverall();
					String syncPowerOverall = ((AndroidS3Conf) this.getS3Conf())
							.getSyncPowerOverall();
					if ("wifi".equals(syncNetworkOverall)
							&& Conf.isWifiDataConnectionAvailable(ctx) == false) {
						throw new ClientException(
								ctx.getString(R.string.sync_settings_wifi_error));
					}

					if (bForcedSyncRun == false
							&& "powerconnected".equals(syncPowerOverall)
							&& Conf.isPowerConnected(ctx) == false) {
						throw new ClientException(
								ctx.getString(
										R.string.sync_settings_charging_error));
					}

					// check the sync criteria
					String syncCriteria = ((AndroidS3Conf) this.getS3Conf())
							.getSyncCriteria();
					if ("namesizedate".equals(syncCriteria)
							|| "namesizedatenewest".equals(syncCriteria)) {
						bUpdateLocalTimestamp = 1;
					}
				}
			} else if (sync.equalsIgnoreCase("folderauto")) {
				// map the parent folder of the remote file, relative to the
				// remote directory, into the local directory
				String parentabspath = ((S3RemoteTFileSystem) this.sourceFS)
						.getParent(tfile).getAbsolutePath();
				String localrootfolder = ((AndroidS3Conf) getS3Conf())
						.getLocalDirectory();
				if (localrootfolder != null && localrootfolder.length() > 0) {
					if (parentabspath != null && parentabspath.length() > 0) {
						if (!parentabspath.startsWith("/")) {
							parentabspath = "/" + parentabspath;
						}

						// store orignal rootdir
						setRootDir(parentabspath);

						String remotefolder = ((AndroidS3Conf) getS3Conf())
								.getRemoteDirectory();
						// A remote directory of "/" (length 1) or empty is not stripped, so the
						// full parent path is mirrored.
						if (remotefolder != null && remotefolder.length() > 1) {
							if (parentabspath.startsWith(remotefolder)) {
								parentabspath = parentabspath.substring(
										remotefolder.length(),
										parentabspath.length());
								if (!parentabspath.startsWith("/")) {
									parentabspath = "/" + parentabspath;
								}
							}
						}

						// The mapped folder is checked before mkDirs can create anything outside
						// the local root.
						checkLocalPath(parentabspath);

						finaltarget = LocalTFileSystem.mkDirs(
								((S3RemoteTFileSystem) this.sourceFS)
										.getContext(), targetFS
										.convertAbsolutePathToTFile(localrootfolder),
								parentabspath);
						LogHelper.i(TAG,
								"Download for folderauto: "
										+ finaltarget.getAbsolutePath());
					}
				}
			}
		}

		LogHelper.d(TAG, "Target folder " + finaltarget);
		// note localfile is relative folder + relative filename
		String slocalfile = this.getRelativeFilename(tfile, sconvertedfulpath);
		// remove any leading path /
		slocalfile = Conf.normalizeLocalPath(slocalfile);
		// Every local path derived from a remote key is checked before any directory is created or
		// any file is written.
		checkLocalPath(slocalfile);

		// if there is only trailing filename, no need to retrieve targetfolder
		// again, the current targetfolder is same place.
		int isep = slocalfile.lastIndexOf(File.separator);
		if (isep > -1) {
			// key will contain relative path folder but not file
			String folderpath = slocalfile.substring(0, isep);
			// actual filename
			slocalfile = slocalfile.substring(isep + 1);

			if (folderpath.length() > 0) {
				finaltarget = LocalTFileSystem.mkDirs(
						((S3RemoteTFileSystem) this.sourceFS).getContext(),
						finaltarget, folderpath);
				LogHelper.d(TAG, "Target folder2 " + finaltarget);
			}
		}

		singletarget = this.targetFS.findFile(finaltarget, slocalfile);
		LogHelper.d(TAG, "Find file: " + slocalfile + " under "
				+ finaltarget.getName() + " is " + singletarget);

		// turn off resume for now
		this.setResume("false");
		if (this.getResume() != null // could be null when key is not defined
				&& !(this.getResume().equalsIgnoreCase("false"))) {

			headers = ((S3RemoteTFileSystem) this.sourceFS).getInfo(tfile);
			String smaxlength = headers.get("Content-Length");
			if (smaxlength != null
					&& (maxfilelength = this.getLong(smaxlength)) >= 0
					&& singletarget != null) {
				if (maxfilelength > singletarget.getSize()) {
					// resume download by appending to the existing file
					offsetstart = singletarget.getSize();
				}
			} else {
				// since we always need the content length
				maxfilelength = -404;
				offsetstart = -1;
			}
		} else {
			offsetstart = -1;
			maxfilelength = -1;
		}

		String surl = getS3Conf().getS3URI(this.downloadurl)
				+ tfile.getAbsolutePath();

		get = new S3GetMethod(getS3Conf().normalizePath(getS3Conf().track(surl)));
		get.setS3Conf(getS3Conf());
		if (S3Conf.isSSECEnabled(getS3Conf(), (S3RemoteTFileSystem) this.sourceFS, tfile, headers)) {
			S3Conf.applySSEC(getS3Conf(), get, false);
		}

		LogHelper.i(TAG, "Download (GET) started (attempt=" + this.getRetry() + "): " + tfile.getAbsolutePath());
		int statusCode;
		try {

			// A Range is only requested for a real partial resume, where the local size is
			// positive and below the remote length. For example, offsetstart 100 with
			// maxfilelength 250 sends "bytes=100-249".
			if (offsetstart > 0 && offsetstart < maxfilelength) {
				get.setHeader("Range", "bytes=" + offsetstart + "-"
						+ (maxfilelength - 1));
			}

			get.addRequestHeaders();
			response = this.getClient().execute(get);

			statusCode = response.getStatusLine().getStatusCode();
		} catch (IOException iox) {
			LogHelper.e(TAG, iox.getMessage(), iox);
			throw new ClientException(iox);
		}
		LogHelper.i(TAG, "Status code = " + statusCode);

		if (statusCode == HttpStatus.SC_OK
				|| statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			// if content-length is available, use that instead of
			// tfile.getSize()
			String scontentlength = null;
			long contentlength = -1;
			Header hcontentlength = response.getFirstHeader("Content-Length");
			if (hcontentlength != null) {
				scontentlength = hcontentlength.getValue();
			} else {
				// Without a Content-Length header, the size known from the listing is reported
				// instead.
				contentlength = tfile.getSize();
			}

			if (scontentlength != null) {
				try {
					contentlength = Long.parseLong(scontentlength);
				} catch (NumberFormatException numberformat) {
					LogHelper.d(TAG,numberformat.getMessage(),numberformat);
					LogHelper.i(TAG, "Cannot get Content-Length for "
							+ sconvertedfulpath);
				}

				// When resuming, report the full remote length instead of the partial
				// Content-Length, so progress covers the whole file. dataRead(offsetstart) then
				// accounts for the bytes already on disk.
				if (offsetstart > 0 && offsetstart < maxfilelength) {
					contentlength = maxfilelength;
				}
			}

			OutputStream safeout = null;
			for (TransferListener listener : (List<TransferListener>) this
					.getTransferListeners()) {
				// Only files (type 0) raise transferStarted. Folders are downloaded without a
				// start event.
				if (tfile.getType() == TFile.FILE) {
					listener.transferStarted(tfile, contentlength);
				}
			}

			// read in the content and write to file system
			in = null;
			try {
				in = response.getEntity().getContent();
				in = this.getRawConf().getTriggeredInputStream(in,
						this.getTransferListeners());

				byte[] buffer = new byte[BUFFERSIZE];
				int read = 0;
				// Append mode "wa" is used only under the same resume condition and only if the
				// local file exists. Every other case creates the file if needed and truncates it
				// with "w".
				if (offsetstart > 0 && offsetstart < maxfilelength
						&& singletarget != null) {
					LogHelper.d(TAG, "Appending: " + singletarget.getName());
					safeout = targetFS.getOutputStream(singletarget, "wa");

					for (TransferListener listener : (List<TransferListener>) this
							.getTransferListeners()) {
						listener.dataRead(offsetstart);
					}
				} else {
					if (singletarget == null) {
						LogHelper.d(TAG, "Creating empty file: "
								+ slocalfile);
						singletarget = targetFS.createEmptyFile(finaltarget,
								slocalfile);
					}

					LogHelper.d(TAG,
							"Overwriting: " + singletarget.getName());
					safeout = targetFS.getOutputStream(singletarget, "w");
				}

				while ((read = in.read(buffer)) >= 0) {
					safeout.write(buffer, 0, read);// ensure all is written
				}
				safeout.flush();// final flush
			} catch (FileNotFoundException fne) {
				LogHelper.e(TAG,fne.getMessage(),fne);
				ClientException clientexception = new ClientException(fne);
				// An access-denied failure gets a 404 code so the retry logic does not attempt it
				// again.
				if (fne.getMessage() != null && fne.getMessage().toLowerCase().indexOf("denied") > 0) {
					// to prevent this from retrying
					clientexception.setCode(HttpStatus.SC_NOT_FOUND);
				}
				throw clientexception;
			} catch (IOException iox) {
				LogHelper.e(TAG,iox.getMessage(),iox);
				throw new ClientException(iox);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					// no need to translate exception here, since we are
					// closing
				}

				if (safeout != null) {
					try {
						safeout.close();

						// scan the media
						String mediascanner = (String) this.getCustomParameters().get(MEDIASCANNER);
						if (mediascanner != null
								&& mediascanner.equalsIgnoreCase("false")) 
						{
							LogHelper.d(TAG, "MediaScanner disabled");
						} else {
							MediaScannerConnectionWrapper.scan(((S3RemoteTFileSystem) this.sourceFS).getContext().getApplicationContext(), singletarget);
						}
					} catch (Exception e2) {
						LogHelper.e(TAG, e2.getMessage(), e2);
					}
				}

				// The timestamp is set after the stream is closed, because it cannot be set while
				// the file is open. This runs even if the copy failed, and only when the sync
				// criteria compare dates.
				if (bUpdateLocalTimestamp == 1) {
					// on android, unable to set during open time, so we do
					// it here
					singletarget.updateLastModified(tfile
							.getLastModified());
				}

				// Release the connection on every path, and clear get so _cancel does not abort a
				// finished request.
				get.releaseConnection();// always release the connection
				get = null;

				if (cancelled) {
					for (TransferListener listener : (List<TransferListener>) this
							.getTransferListeners()) {
						listener.transferCancelled();
					}

					LogHelper.i(TAG, "Download Cancelled");
				}
			}
		} else {
			try {
				// Any status other than 200 or 206 aborts the request before throwing, so the
				// unread body is not left on the connection.
				get.abort();
				get.releaseConnection();
				get = null;
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}

			throw new ClientException("server error",
					response.getStatusLine().toString(), statusCode);
		}
		
		// when selectedfile is set, we send back one returneddownloadedfile for UI/plugin callback
		String sselectedfull = (String)this.getCustomParameters().get(SELECTEDFULLFILENAME);
		TFile returneddownloadedfile = null;
		// With SELECTEDFULLFILENAME set to "true" or "initial", the item is reported whatever its
		// type. Otherwise only files are reported.
		if (sselectedfull!=null && (sselectedfull.equalsIgnoreCase("true")||sselectedfull.equalsIgnoreCase("initial"))) {
			LogHelper.d(TAG, "selectedfullfilename : " + sselectedfull);
			returneddownloadedfile = tfile;
		} else if (tfile.getType()==TFile.FILE) {
			returneddownloadedfile = tfile;
		}
		
		if (returneddownloadedfile != null) {
			downloadedfiles.add(returneddownloadedfile);
		}

		for (TransferListener listener : (List<TransferListener>) this
				.getTransferListeners()) {
			if (returneddownloadedfile!=null) {
				listener.transferCompleted(returneddownloadedfile, null);
			}
		}

		LogHelper.i(TAG, "Download completed");
		
		//for sync record
		if (returneddownloadedfile != null
				&& tmpS3Conf != null && this.sourceFS != null
				&& this.sourceFS instanceof S3RemoteTFileSystem) 
		{
			TrackEventDispatcher.fireTrackEvent(
					TrackEventDispatcher.buildTrackEvent(returneddownloadedfile, "filedownload",
							(sync!=null&&sync.equalsIgnoreCase("true"))?"sync":"",
							((S3RemoteTFileSystem) this.sourceFS).getContext()),
					((AndroidS3Conf)tmpS3Conf), ((S3RemoteTFileSystem) this.sourceFS).getContext());
		}		
	}

	/**
	 * Cancel transfer
	 */
	public void cancel() {
		// abort and close can block on network I/O, so when called from the UI thread the cancel
		// work runs on a separate thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// do not block the main thread
			(new Thread() {
				public void run() {
					_cancel();
				}
			}).start();
		} else {
			_cancel();
		}
	}

	private void _cancel() {
		try {
			// Setting the flag first makes the loops stop at their next check. Aborting the
			// request and closing the stream then break a read that is already in progress, and
			// the finally block in transfer handles the cleanup.
			this.cancelled = true;
			transferCancelled = cancelled;// set transfercancelled = cancelled
											// pick up the value

			// close input stream will cause exception else where and catched in
			// try{}finally{}
			// when thread is still downloading
			if (this.get != null) {
				this.get.abort();
			}

			if (in != null) {
				in.close();
				in = null;
			}
		} catch (IOException e) {
			LogHelper.d(TAG,e.getMessage(),e);
		}
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Local paths derived from remote keys must not step out of the target
	 * folder through parent directory segments.
	 */
	private static void checkLocalPath(String path) throws ClientException {
		if (path == null) {
			return;
		}
		// Both '/' and '\' are split, so a ".." segment is rejected whichever separator it uses. A
		// 404 code is set so the failure is not retried.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				ClientException clientexception = new ClientException(
						"Invalid local path: " + path);
				// to prevent this from retrying
				clientexception.setCode(HttpStatus.SC_NOT_FOUND);
				throw clientexception;
			}
		}
	}

	/**
	 * Works out the local relative path of a remote file. Without simulated
	 * folders the absolute remote path is used; otherwise the sub folders
	 * below the root dir are kept in front of the converted filename.
	 */
	@Override
	protected String getRelativeFilename(TFile tfile, String sconvertedfulpath) {
		String customdir = sconvertedfulpath;
		if (this.sourceFS == null
				|| !(this.sourceFS instanceof S3RemoteTFileSystem)
				|| ((S3RemoteTFileSystem) this.sourceFS).isSimulateFolders()) {
			// path relative to the root dir
			String relativepath = tfile.getAbsolutePath().substring(this.getRootDir().length(),
							tfile.getAbsolutePath().length());

			// retain the sub folders within the selected folder
			int islashpos = relativepath.lastIndexOf("/");
			if (islashpos > -1) {
				customdir = relativepath.substring(0, islashpos + 1)
						+ sconvertedfulpath;
			}
		} else {
			// Without simulated folders, the full remote path is used, so the template rename is
			// not applied.
			customdir = tfile.getAbsolutePath();
		}

		return customdir;
	}

	@Override
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public HashMap getParameters(String ascope) {
		if (ascope != null && ascope.equalsIgnoreCase("dynamic")) {
			return this.getCustomParameters();
		}

		return super.getParameters(null);
	}

	/**
	 * all filter is done using checkSource and not here
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<TFile> getAllowedSourceFiles() {
		ArrayList<TFile> allowedfiles = new ArrayList<TFile>();

		ArrayList<TFile> list = (ArrayList<TFile>) this.getSource();
		if (list != null && list.size() > 0) {
			for (TFile item : list) {
				// Folders are expanded with the same depth rules as recurseProcess, so the
				// progress list matches the files that are processed.
				if (item.getType() == TFile.FOLDER) {
					// contents of folders have to be recursed
					recurse(item, allowedfiles, 0, this.getMaxDepth());
				} else {
					allowedfiles.add(item);
				}
			}
		}

		return allowedfiles;
	}

	protected void recurse(TFile sourcedir, ArrayList destinationfiles,
			long depth, long maxdepth) {
		if (cancelled) {
			return;
		}

		List<TFile> itemlst = this.sourceFS.listFiles(sourcedir);// returns only
																	// tfiles
		if (itemlst != null && itemlst.size() > 0) {
			for (TFile rtfile : itemlst) {

				if (rtfile.getType() == TFile.FOLDER) {
					if (maxdepth > -1) {
						long nextdepth = depth + 1;
						if (nextdepth <= maxdepth) {
							this.recurse(rtfile, destinationfiles, nextdepth,
									maxdepth);
						}
					} else {
						this.recurse(rtfile, destinationfiles, depth + 1,
								maxdepth);
					}
				} else {
					destinationfiles.add(rtfile);
				}
			}
		}
	}

}
