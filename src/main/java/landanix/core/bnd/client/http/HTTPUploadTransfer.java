/*
 * Uploads local files to an HTTP server, sending each file, or each chunk of a large file, as its
 * own request unless the httpmethod parameter is none. init takes the upload URL from the first
 * target. begin sets up authentication and then runs run, either on a new thread or inline. run
 * walks the sources and hands each file or folder to process, which filters the file, optionally
 * compresses it, and then either splits it through splitAndTransfer or sends it through
 * transferAndRetry and transfer. transfer can query the server to resume an upload or to find a
 * name that does not clash, then builds a PUT or multipart POST and reports the result to transfer
 * listeners. The flags, open streams and current request kept in fields let cancel stop an upload
 * from another thread.
 */
package landanix.core.bnd.client.http;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.SplitListener;
import landanix.core.bnd.client.core.TransferListener;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.util.LogHelper;

public class HTTPUploadTransfer extends HTTPTransfer implements Runnable {
	private static final String TAG = HTTPUploadTransfer.class.getName();
	/**
	 * Taken from the first target entry in init; transfer replaces it with a DEPRECATEDURL custom
	 * parameter that starts with http, and the replacement stays for all later transfers.
	 */
	protected String uploadurl = null;
	/**
	 * Set only by _cancel and cleared when run starts; the source loop and the retry loop check it
	 * so they stop early.
	 */
	protected boolean cancelled = false;
	/**
	 * Once completed or failed is set, _cancel does nothing.
	 */
	protected boolean completed = false;
	protected boolean failed = false;
	/**
	 * Output stream of the chunk file being written, kept in a field so _cancel can close it in
	 * the middle of a write.
	 */
	protected OutputStream fout = null;
	/**
	 * Raw input stream of the file being sent, kept so it can be closed after the request or by
	 * _cancel.
	 */
	protected InputStream pfin = null;
	/**
	 * The file as it was passed to process, before filtering or compression; it is reported when
	 * selectedfullfilename is initial.
	 */
	protected TFile sfullfilename = null;
	/**
	 * Relative name computed in transfer when relativefilename is true; it is only logged, when
	 * notifyrelativefilename is true.
	 */
	protected String rfilename = null;
	/**
	 * Files collected for the transferDone call at the end of run.
	 */
	protected ArrayList uploadedfiles = null;
	/**
	 * Temporary compressed file made by process; it is deleted after the send, or in the finally
	 * block of run if an error skipped that step.
	 */
	protected TFile zip = null;
	/**
	 * Output of executeFilter for the current file; a non-null value means cleanFilter still has
	 * to run.
	 */
	protected TFile processed = null;
	/**
	 * Request in progress, kept so _cancel can abort it; it is cleared once the response has been
	 * read.
	 */
	protected HttpRequestBase httpmethod = null;
	/**
	 * Keys of the custom and chunk parameters; chunk values go out as multipart form fields with
	 * POST or as headers with PUT.
	 */
	public static String CHUNKEXTENSION = "chunkextension";
	public static String CHUNKID = "chunkid";
	public static String CHUNKAMOUNT = "chunkamount";
	public static String CHUNKBASE = "chunkbase";
	public static String CHUNKONFLY = "chunkonfly";
	public static String CHUNKONFLYOFFSET = "chunkonflyoffset";
	public static String CHUNKONFLYSIZE = "chunkonflysize";
	public static String RELATIVEFILENAME = "relativefilename";
	public static String NOTIFYRELATIVEFILENAME = "notifyrelativefilename";
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";
	public static String FULLFILENAME = "fullfilename";
	public static String FILETIMESTAMP = "filetimestamp";
	public static String ACCOUNT = "account";
	public static String ROOTDIR = "rootdir";
	public static String EMPTYDIRECTORY = "emptydirectory";
	public static String HTTPMETHOD = "httpmethod";
	public String CPEXTENSION = "cpextension";

	public HTTPUploadTransfer() {
		cancelled = false;
		uploadurl = null;
	}

	/**
	 * Fails at once when there is no target, because every transfer needs the upload URL.
	 */
	public void init() throws ClientException {
		super.init();
		setStatus(0);
		List tgt = getTarget();
		if (tgt != null && tgt.size() > 0) {
			uploadurl = (String) tgt.get(0);
		} else
			throw new ClientException("HTTP upload url is missing");
	}

	/**
	 * Authentication is set up before the work starts; when not threaded, run blocks the caller
	 * until the whole upload ends.
	 */
	public void begin() {
		setStatus(0);
		this.setProxyAuthentication();
		this.setWWWAuthentication();
		if (isThreaded()) {
			Thread t = new Thread(this);
			t.start();
		} else {
			LogHelper.i(TAG, "Not threaded");
			run();
		}

	}

	/**
	 * Turns source entries given as absolute path strings into TFile objects and installs the
	 * converted list; scanning stops at the first entry that is already a TFile, so a list that
	 * begins with one is kept unchanged.
	 */
	protected void checkSource() {
		Iterator it = getSource().iterator();
		List nsource = null;
		while (it.hasNext()) {
			Object s = it.next();
			if (s instanceof TFile)
				break;
			if (nsource == null)
				nsource = new ArrayList();
			nsource.add(sourceFS
					.convertAbsolutePathToTFile((String) s));

		}
		if (nsource != null) {
			setSource(nsource);
		}
	}

	/**
	 * Status is 1 while the upload runs and 2 at the end, whether it succeeded, failed or found
	 * nothing to send. If the allowed-files check throws, files stays null, listeners get
	 * transferFailed and nothing is uploaded.
	 */
	public void run() {
		this.setStatus(1);
		cancelled = false;
		completed = false;
		failed = false;
		uploadedfiles = new ArrayList();
		checkSource();
		// first check if all files are there
		ArrayList files = null;
		try {
			files = getAllowedSourceFiles();
			TransferListener tl = null;
			Iterator it = getTransferListeners().iterator();
			while (it.hasNext()) {
				tl = (TransferListener) it.next();
				tl.transferTriggered(files, 1, -1);
			}
		} catch (ClientException e) {
			LogHelper.d(TAG, e.getMessage(), e);
			TransferListener tl = null;

			Iterator it = getTransferListeners().iterator();
			while (it.hasNext()) {
				tl = (TransferListener) it.next();
				tl.transferFailed(e);
			}
			LogHelper.i(TAG, "Upload failed - Files requirements");
		}

		// Nothing is sent when the file check failed or returned no files, or when a cancel
		// arrived during the check.
		if (!cancelled && files != null && files.size() > 0) {
			zip = null;
			processed = null;
			pfin = null;
			try {
				Iterator it = getSource().iterator();
				TFile tmprootdir = null;
				// A rootdir custom parameter, read through getParameters("dynamic"), overrides the
				// root of each source that is used for relative names.
				tmprootdir = sourceFS.convertAbsolutePathToTFile((String) getParameters("dynamic")
						.get(ROOTDIR));
				while (it.hasNext() && !cancelled) {
					int cutoff = 0;
					TFile s = (TFile) it.next();
					int pathLength = s.toPATH().length();
					cutoff = s.toPATH().length();
					if (s.isExternalForm()) {
						cutoff = s.toPATH().lastIndexOf("/");
					}
					TFile tmproot = null;
					if (cutoff > pathLength) {
						tmproot = s;
					} else {
						tmproot = sourceFS.getParent(s);
					}

					if (tmprootdir != null) {
						tmproot = tmprootdir;
					}
					// The root folder must be set before processing, because getRelativeFilename
					// strips it from each file path.
					setRootFolder(tmproot);
					// A folder is handed to process as a whole when zipFolder is true; otherwise
					// it is walked file by file down to the max depth.
					if (s.getType() == TFile.FOLDER) {
						if (getZipFolder() != null
								&& getZipFolder().equalsIgnoreCase("true")) {
							process(s);
						} else {
							recurseProcess(s, 0, getMaxDepth());
						}
					} else {
						process(s);
					}
				}
				// Reached only when no ClientException escaped; a cancel noticed between sources
				// also ends here, and transferDone gets the files sent so far.
				completed = true;
				TransferListener tl = null;

				Iterator jt = getTransferListeners().iterator();
				while (jt.hasNext()) {
					tl = (TransferListener) jt.next();
					tl.transferDone(uploadedfiles);
				}
			} catch (ClientException e) {
				// Failures caused by a cancel are not reported, because _cancel already sends
				// transferCancelled.
				if (!cancelled) {
					failed = true;
					TransferListener tl = null;

					Iterator jt = getTransferListeners().iterator();
					while (jt.hasNext()) {
						tl = (TransferListener) jt.next();
						if (e instanceof ClientException) {
							tl.transferFailed(e);
						} else {
							tl.transferFailed(new ClientException(e));
						}
					}
					LogHelper.i(TAG, "Upload failed");
				}
			} finally {
				deleteTmpZip();
				if (processed != null) {
					cleanFilter();
				}
			}

		}
		setStatus(2);
	}

	/**
	 * The order of steps matters: the filter runs first, its output is what gets compressed, and
	 * the compressed file is what is size-checked, split and sent. A zip that fails
	 * checkZipMaxSize is deleted and the file is skipped without an error.
	 */
	protected void process(TFile fullfilename) throws ClientException {
		if (!isAllowed(fullfilename)) {
			return;
		}
		sfullfilename = fullfilename;
		TFile filteredfile = (TFile) executeFilter(fullfilename);
		processed = filteredfile;
		if (filteredfile != null) {
			fullfilename = filteredfile;
		}
		// Any zipOnFly value other than false, in any letter case, turns compression on and is
		// passed to compress.
		if (getZipOnFly() != null && !getZipOnFly().equalsIgnoreCase("false")) {
			zip = compress(fullfilename, getZipOnFly());
			if (zip != null) {
				if (!checkZipMaxSize(zip)) {
					deleteTmpZip();
					return;
				}
				fullfilename = zip;
			}
		}
		// More than one chunk goes through splitAndTransfer; otherwise the file is sent as a
		// single request.
		long nchunks = getChunks(fullfilename);
		if (nchunks > 1) {
			splitAndTransfer(fullfilename);
		} else {
			transferAndRetry(fullfilename, null);
		}
		// Cleanup for the normal path; the fields are cleared so the next file starts with no
		// state left over.
		deleteTmpZip();

		if (processed != null) {
			cleanFilter();
			processed = null;
		}
		sfullfilename = null;
		rfilename = null;
	}

	/**
	 * Clearing zip after the delete stops the later call in the finally block of run from deleting
	 * the file again.
	 */
	private void deleteTmpZip() {
		if (zip != null) {
			LogHelper.d(TAG, "Deleting : " + zip.getAbsolutePath());
			sourceFS.delete(zip, false, TFile.DELETE_REGULAR);
			zip = null;
		}
	}

	/**
	 * A maxdepth of -1 or lower means no limit. With maxdepth 1, folders directly under root are
	 * entered at depth 1 and the folders below them are skipped. An empty folder is sent itself,
	 * as a folder entry, only when the emptydirectory custom parameter is true.
	 */
	protected void recurseProcess(TFile root, long curdepth, long maxdepth)
			throws ClientException {
		List files = sourceFS.listFiles(root);
		if (files == null || files.size() <= 0) {
			String mkdirflag = (String) getCustomParameters().get(
					EMPTYDIRECTORY);
			if (mkdirflag != null && mkdirflag.equalsIgnoreCase("true")) {
				process(root);
			}
		}
		for (int i = 0; files != null && i < files.size(); i++) {
			TFile file = (TFile) files.get(i);
			if (file.getType() != TFile.FOLDER) {
				process(file);
			} else {
				if (maxdepth > -1) {
					if (curdepth + 1 <= maxdepth) {
						recurseProcess(file, curdepth + 1, maxdepth);
					}
				} else {
					{
						recurseProcess(file, curdepth + 1, maxdepth);
					}
				}
			}
		}
	}

	/**
	 * Works in two modes. By default each chunk is copied to a temporary file named after the
	 * source plus a chunk suffix, sent and then deleted. When the raw chunkmode property is set,
	 * no copies are made: the source file itself is passed to transfer with offset and size
	 * parameters for each chunk. A file over the max size fails before any listener is told.
	 */
	protected void splitAndTransfer(TFile splitfile) throws ClientException {
		long chktotal = 0;
		String baseout = null;
		int chkno = 0;
		InputStream fsin = null;
		TFile tmpfile = null;
		int chunkontheflymode = 0;
		String cno = null;

		long flength = splitfile.getSize();
		long chunksize = getChunkSize();
		String chunkmode = getRawConf().getProperty("chunkmode");
		if (chunkmode != null) {
			chunkontheflymode = 1;
		}
		long start = 0;
		try {
			if (getMaxSize() > 0) {
				if (flength > getMaxSize()) {
					throw new ClientException("max size exceeded",
							splitfile.getAbsolutePath());
				}
			}
			// A file no larger than chunksize, or any file when chunking is off, is sent in one
			// request.
			if (chunksize > 0 && flength > chunksize) {
				chktotal = getChunks(splitfile);
				long remainder = getLastChunkSize(splitfile);
				baseout = splitfile.getName();
				SplitListener sl = null;
				Iterator it = getSplitListeners().iterator();

				while (it.hasNext()) {
					sl = (SplitListener) it.next();
					sl.splitTriggered(splitfile, flength, chunksize, chktotal,
							baseout);
				}
				LogHelper.i(TAG, "Split triggered");
				byte[] data = new byte[BUFFERSIZE];
				int rd = 0;

				// Only the copying mode opens the source here; that one stream is read through in
				// order across all chunks.
				if (chunkontheflymode == 0) {
					fsin = sourceFS.getInputStream(splitfile);
				}
				long flen = 0;
				while (chkno < chktotal) {
					chkno++;

					it = getSplitListeners().iterator();
					while (it.hasNext()) {
						sl = (SplitListener) it.next();
						// Listeners get the full chunk size for every chunk except the last, which
						// gets the remainder.
						if (chkno < chktotal) {
							sl.splitStarted(chkno, chunksize);
						} else {
							sl.splitStarted(chkno, remainder);
						}
					}
					LogHelper.i(TAG, "Split started " + chkno + "/"
							+ chktotal);
					if (chunkontheflymode != 0) {
						// the last chunk only covers what is left of the file
						if (start + chunksize > flength) {
							// With a 1200 byte file and 500 byte chunks, the chunks start at 0,
							// 500 and 1000 with sizes 500, 500 and 200.
							chunksize = flength - start;
						}
						it = getSplitListeners().iterator();
						while (it.hasNext()) {
							sl = (SplitListener) it.next();
							sl.dataSplit(chunksize);
						}
					} else {
						// chunkextension is a MessageFormat pattern whose {0} is the chunk number;
						// without it the suffix is the bare number, so chunk 3 of data.bin becomes
						// data.bin.3.
						cno = (String) getCustomParameters().get(
								CHUNKEXTENSION);
						if (cno != null) {
							cno = MessageFormat.format(cno,
									new Object[] { String.valueOf(chkno) });
						} else {
							cno = String.valueOf(chkno);
						}
						String chunksubdir = null;
						// Chunk files go into the tmp folder when one is configured, otherwise
						// next to the source.
						if ((chunksubdir = getTmpFolder()) != null) {
							tmpfile = new LocalTFile(
									new File(chunksubdir + "/"
											+ splitfile.getName() + "."
											+ cno));
						} else {
							tmpfile = new LocalTFile(
									new File(splitfile
											.getAbsolutePath() + "." + cno));
						}
						fout = sourceFS.getOutputStream(tmpfile, "w");
						rd = 0;
						flen = 0;
						// flen adds the previous read at the top of each pass, so reads are capped
						// and never take bytes of the next chunk. With a 10 byte chunk and a 4
						// byte buffer, the reads are 4, 4 and 2; the next pass asks for 0 bytes
						// and the rd <= 0 check ends the loop.
						while (flen < chunksize) {
							flen += rd;
							if (flen + data.length > chunksize) {
								rd = fsin.read(data, 0,
										(int) (chunksize - flen));
							} else {
								rd = fsin.read(data);
							}
							if (rd <= 0) {
								break;
							}
							fout.write(data, 0, rd);
							it = getSplitListeners().iterator();
							while (it.hasNext()) {
								sl = (SplitListener) it.next();
								sl.dataSplit(rd);
							}
						}
						fout.close();
						fout = null;
					}

					it = getSplitListeners().iterator();
					while (it.hasNext()) {
						sl = (SplitListener) it.next();
						sl.splitCompleted(chkno);
					}
					LogHelper.i(TAG, "Split completed " + chkno + "/"
							+ chktotal);

					HashMap chunkprms = new HashMap();
					chunkprms.put(CHUNKID, String.valueOf(chkno));
					chunkprms.put(CHUNKAMOUNT, String.valueOf(chktotal));
					chunkprms.put(CHUNKBASE, baseout);
					// onflyrange drops the chunk id, count and base name, so the request carries
					// only the mode, the offset and the size.
					if (chunkontheflymode != 0) {
						if (chunkmode.equalsIgnoreCase("onflyrange")) {
							chunkprms.remove(CHUNKID);
							chunkprms.remove(CHUNKAMOUNT);
							chunkprms.remove(CHUNKBASE);
						}
						chunkprms.put(CHUNKONFLY, chunkmode);
						chunkprms.put(CHUNKONFLYOFFSET, String.valueOf(start));
						chunkprms.put(CHUNKONFLYSIZE, String.valueOf(chunksize));
						transferAndRetry(splitfile, chunkprms);
						// Advancing after the send makes the next chunk start where this one ends.
						start += chunksize;
					} else {
						transferAndRetry(tmpfile, chunkprms);
						// Each temporary chunk is deleted right after it is sent, so this method
						// keeps at most one chunk file on disk at a time.
						sourceFS.delete(tmpfile, false, TFile.DELETE_REGULAR);
						tmpfile = null;
					}
				}
				if (chunkontheflymode == 0) {
					fsin.close();
					fsin = null;
				}
			} else {
				transferAndRetry(splitfile, null);
			}

		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
			if (e instanceof ClientException) {
				throw (ClientException) e;
			}
			throw new ClientException(e);
		}

		finally {
			// Closes whatever is still open and removes a chunk file left behind by a failed send.
			if (fsin != null) {
				try {
					fsin.close();
				} catch (IOException ioe1) {
					LogHelper.e(TAG, ioe1.getMessage(), ioe1);
				}
			}
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ioe1) {
				LogHelper.e(TAG, ioe1.getMessage(), ioe1);
			}

			if (tmpfile != null) {
				sourceFS.delete(tmpfile, false, TFile.DELETE_REGULAR);
			}
		}

	}

	/**
	 * With a retry count of 2, a file gets up to three attempts: each failure raises cnt, and the
	 * third failure makes cnt exceed the count and rethrows. A 404 code or a cancel rethrows at
	 * once. An interrupted sleep is logged and the next attempt goes ahead.
	 */
	protected void transferAndRetry(final TFile f, final HashMap chunks)
			throws ClientException {
		if (this.getRetry() > 0) {
			int cnt = 0;
			boolean ok = false;
			while (!ok && cnt <= this.getRetry()) {
				try {
					transfer(f, chunks);
					ok = true;
				} catch (ClientException e) {
					cnt++;
					if (cancelled || cnt > getRetry() || e.getCode() == 404) {
						// never retry if it's cancelled or if the file has
						// not been found
						throw e;
					}
					LogHelper.i(TAG, "Attempt " + cnt + "/" + getRetry());
					try {
						// The retry delay is counted in seconds.
						if (getRetryDelay() > 0) {
							Thread.sleep(getRetryDelay() * 1000);
						}
					} catch (InterruptedException ie) {
						LogHelper.e(TAG, ie.getMessage(), ie);
					}
					// retry
				}
			}
		} else {
			// No retry
			transfer(f, chunks);
		}
	}

	/**
	 * Sends one file, folder entry or chunk. The steps run in this order: check the URL, send
	 * transferStarted, authenticate, work out the target name, optionally ask the server about
	 * resuming or renaming, build and send the request, check the status, then record and announce
	 * the upload.
	 */
	protected void transfer(TFile f, HashMap chunks) throws ClientException {

		try {
			//override URL
			String overrideurl = (String) getCustomParameters().get(DEPRECATEDURL);
			if(overrideurl != null && overrideurl.startsWith("http"))
				uploadurl = overrideurl;
			// Builds a URL only to validate it; the object is thrown away and a bad URL fails
			// before any listener is told.
			new URL(uploadurl);
		} catch (MalformedURLException e) {
			LogHelper.e(TAG, e.getMessage());
			throw new ClientException(e);
		}
		TransferListener sl = null;
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext()) {
			sl = (TransferListener) it.next();
			// Folders get no transferStarted; for on-the-fly chunks the announced length is the
			// chunk size, not the size of the file.
			if (f.getType() == TFile.FILE) {
				long flength = f.getSize();
				if (chunks != null && chunks.get(CHUNKONFLY) != null) {
					flength = getLong((String) chunks.get(CHUNKONFLYSIZE));
				}
				sl.transferStarted(f, flength);
			}
		}
		super.authenticate();
		String cname = f.getName();
		if (getTemplate() != null) {
			cname = rename(cname, getTemplate(), 0);
		}
		String targetname = null;
		String chunkparam = null;
		// On-the-fly chunks other than onflyrange are named like chunk files, the name plus the
		// chunkextension suffix; onflyrange chunks and whole files keep the plain name.
		if (chunks != null
				&& (chunkparam = (String) chunks.get(CHUNKONFLY)) != null
				&& !chunkparam.equalsIgnoreCase("onflyrange")) {
			String cno = null;
			cno = (String) getCustomParameters().get(CHUNKEXTENSION);
			if (cno != null) {
				cno = MessageFormat
						.format(cno, new Object[] { (String) chunks
								.get(CHUNKID) });
			} else {
				cno = (String) chunks.get(CHUNKID);
			}
			targetname = cname + "." + cno;
		} else {
			targetname = cname;
		}
		long flength = -1;
		String resumemode = null;
		long rsmpos = -1;
		// For a resume, headInfo asks the server for the size, and optionally the checksum, it
		// already holds for targetname. If that size is smaller than the local one and any
		// checksum matches, rsmpos becomes that size and the upload restarts from there. A missing
		// or negative size sets flength to -404, which skips the rename check below.
		if (getResume() != null && !getResume().equalsIgnoreCase("false")) {
			Map output = null;
			HashMap params = new HashMap();
			params.put("filename", targetname);
			if (getResume().equalsIgnoreCase("md5")) {
				resumemode = "md5";
			} else if (getResume().equalsIgnoreCase("crc")) {
				resumemode = "crc";
			} else if (getResume().equalsIgnoreCase("true")) {
				resumemode = null;
			}
			if (resumemode != null) {
				params.put("checksum", resumemode);
			}
			String cpe = (String) getCustomParameters().get(
					RELATIVEFILENAME);
			if (cpe != null && cpe.equalsIgnoreCase("true")) {
				params.put(RELATIVEFILENAME,
						getRelativeFilename(f, targetname));
			}
			cpe = (String) getCustomParameters().get(FILETIMESTAMP);
			if (cpe != null && cpe.equalsIgnoreCase("true")) {
				params.put(FILETIMESTAMP, String.valueOf(f.getLastModified()));
			}

			cpe = (String) getCustomParameters().get(ACCOUNT);
			if (cpe != null) {
				params.put(ACCOUNT, cpe);
			}
			if (f.getType() == TFile.FOLDER) {
				params.put("directory", "true");
			}

			output = headInfo(uploadurl, params);
			String sz = (String) output.get("size");
			if (sz != null && (flength = getLong(sz)) >= 0) {
				// A server copy of equal or larger size leaves rsmpos at -1, so the whole file is
				// sent.
				if (flength < f.getSize()) {
					// Resume
					if (resumemode != null) {
						// Check if the checksum is the same on the local and
						// server file
						String resum = (String) output.get("checksum");
						if (resum != null && !resum.equals("")) {
							if (resumemode.equalsIgnoreCase("crc")) {
								// CRC-32
								// checksum is computed from 0 to "size" only
								long remoteCrc = getLong(resum);
								long crc = getCRC32(f, flength);
								LogHelper.d(TAG, "CRC32 : Remote=" + remoteCrc
										+ " Local=" + crc + " ResumeOffset="
										+ flength);
								if (remoteCrc == crc) {
									rsmpos = flength;
								}
							} else if (resumemode.equalsIgnoreCase("md5")) {
								// MD5 checksum is computed from 0 to "size" only
								String md5loc = hexDump(getMD5(f, flength))
										.toLowerCase();
								LogHelper.d(TAG, "MD5 : Remote=" + resum
										+ " Local=" + md5loc + " ResumeOffset="
										+ flength);
								if (resum.equals(md5loc)) {
									rsmpos = flength;
								}
							}
						} else {
							// When the server returns no checksum, its size is trusted as the
							// resume offset.
							rsmpos = flength;
						}
					} else {
						// Resume without checksum
						rsmpos = flength;
					}
				}
			} else {
				// size unknown on the server
				flength = -404;
			}
		}

		// The rename loop runs when overwrite is set to anything but true and no resume applies. A
		// size already known from the resume query counts as a clash without asking again;
		// otherwise headInfo is asked about targetname. Each clash calls rename with counter 1, 2
		// and so on. A null name from rename ends the transfer quietly, with nothing sent or
		// reported.
		if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true")
				&& rsmpos == -1 && flength != -404) {
			int cpt = 1;
			// cpt is incremented only if we must rename
			while (true) {
				String sz = null;
				if (flength < 0) {
					Map output = null;
					HashMap params = new HashMap();
					params.put("filename", targetname);
					String cpe = (String) getCustomParameters().get(
							RELATIVEFILENAME);
					if (cpe != null && cpe.equalsIgnoreCase("true")) {
						params.put(RELATIVEFILENAME,
								getRelativeFilename(f, targetname));
					}
					cpe = (String) getCustomParameters().get(
							FILETIMESTAMP);
					if (cpe != null && cpe.equalsIgnoreCase("true")) {
						params.put(FILETIMESTAMP,
								String.valueOf(f.getLastModified()));
					}
					cpe = (String) getCustomParameters()
							.get(ACCOUNT);
					if (cpe != null) {
						params.put(ACCOUNT, cpe);
					}
					if (f.getType() == TFile.FOLDER) {
						params.put("directory", "true");
					}
					output = headInfo(uploadurl, params);
					sz = (String) output.get("size");
				}
				// stop once no file with the target name exists
				if ((sz == null || getLong(sz) < 0) && flength < 0) {
					break;
				}
				targetname = rename(cname, getTemplate(), cpt);
				if (targetname == null) {
					return;
				}
				cpt++;
				flength = -1;
			}
		}
		// The httpmethod custom parameter selects PUT or none; any other value, or none at all,
		// means POST.
		String raw = null;
		if (getCustomParameters() != null) {
			raw = (String) getCustomParameters().get(HTTPMETHOD);
		}
		httpmethod = null;
		MultipartEntity mpe = new MultipartEntity();

		if (raw != null && raw.equalsIgnoreCase("put")) {
			// put method
			String targeturl = uploadurl;
			// For PUT, a URL that ends in a slash gets the target name appended; any other URL is
			// used as given.
			if (targeturl.endsWith("/")) {
				targeturl += targetname;
			}
			httpmethod = new HttpPut(targeturl);
			LogHelper.i(TAG, "Upload (PUT) started : " + f.getAbsolutePath()
					+ " (" + targeturl + ")");
		} else if (raw != null && raw.equalsIgnoreCase("none")) {
			// none: no HTTP request is sent
			httpmethod = null;
			LogHelper.i(TAG, "Upload (NONE) started : " + f.getAbsolutePath());
		} else {
			// default is post
			httpmethod = new HttpPost(uploadurl);
			LogHelper.i(TAG, "Upload (POST) started : " + f.getAbsolutePath());
		}
		// Every custom parameter except the error header key is forwarded, as a form part for POST
		// or as a header for PUT; some keys first have their value replaced by computed data.
		String errkey = null;
		if (getCustomParameters() != null) {
			Iterator iter = getCustomParameters().keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String val = (String) getCustomParameters().get(key);
				LogHelper.d(TAG, key + ":" + val);

				// The error header setting names the response header whose value becomes the
				// failure message.
				if (key.equalsIgnoreCase(ERRORHEADER)) {
					errkey = val;
				} else {
					if (key.equalsIgnoreCase(RELATIVEFILENAME)
							&& val.equalsIgnoreCase("true")) {
						val = getRelativeFilename(f, targetname);
						rfilename = val;
					}
					// fullfilename true sends the local directory of f joined with targetname.
					if (key.equalsIgnoreCase(FULLFILENAME)
							&& val.equalsIgnoreCase("true")) {
						String tmpname = f.getAbsolutePath();
						int cidx = tmpname.lastIndexOf(File.separator);
						if (cidx > -1) {
							val = tmpname.substring(0, cidx + 1) + targetname;
						} else {
							val = targetname;
						}

					}
					if (key.equalsIgnoreCase(SELECTEDFULLFILENAME)
							&& (val.equalsIgnoreCase("true") || val
									.equalsIgnoreCase("initial"))) {
						val = null; // handled once the upload is done
					}
					if (key.equalsIgnoreCase(EMPTYDIRECTORY)
							&& val.equalsIgnoreCase("true")
							&& f.getType() == TFile.FOLDER) {
						val = getRelativeFilename(f, targetname);
					}
					if (key.equalsIgnoreCase(FILETIMESTAMP)
							&& val.equalsIgnoreCase("true")) {
						val = String.valueOf(f.getLastModified());
					}

					if (httpmethod != null
							&& httpmethod instanceof HttpPost
							&& val != null) {
						try {
							mpe.addPart(key,
									new StringBody(val));
						} catch (UnsupportedEncodingException uee) {
							LogHelper.e(TAG, uee.getMessage(), uee);
						}
					} else if (httpmethod != null
							&& httpmethod instanceof HttpPut && val != null) {
						((HttpPut) httpmethod).setHeader(key, val);
					}
				}
			}
		}
		// Chunk parameters from splitAndTransfer are sent the same way as the custom parameters.
		if (chunks != null) {
			Iterator itt = chunks.keySet().iterator();
			while (itt.hasNext()) {
				String k = (String) itt.next();
				String v = (String) chunks.get(k);
				if (httpmethod != null && httpmethod instanceof HttpPost) {

					try {
						mpe.addPart(k, new StringBody(v));
					} catch (UnsupportedEncodingException uee) {
						LogHelper.e(TAG, uee.getMessage(), uee);
					}
				} else if (httpmethod != null
						&& httpmethod instanceof HttpPut) {
					((HttpPut) httpmethod).setHeader(k, v);
				}
			}
		}
		// The checksum header covers the file up to rsmpos, the resume offset, which stays -1 when
		// no resume applies.
		String checksum = getRawConf().getProperty("checksum");

		if (checksum != null) {
			String chks = null;
			if (checksum.equalsIgnoreCase("crc")) {
				chks = String.valueOf(getCRC32(f, rsmpos));
			} else if (checksum.equalsIgnoreCase("md5")) {
				chks = hexDump(getMD5(f, rsmpos)).toLowerCase(); // always lower
																// case
			}
			if (chks != null && chks.length() > 0 && httpmethod != null) {
				httpmethod.setHeader("checksum",
						chks);
			}
		}
		HttpResponse response = null;
		int sc = -1;
		HttpEntity entity = null;
		try {
			String ctype = getCustomFilenameMap()
					.getContentTypeFor(f.getName());
			if (raw != null && raw.equalsIgnoreCase("put")) {
				// Put method
				if (ctype != null) {
					((HttpPut) httpmethod).setHeader(
							"Content-Type", ctype);
				}
				((HttpPut) httpmethod).setHeader("filename", targetname);
				flength = f.getSize();
				if (f.getType() == TFile.FILE) {
					// pfin, the raw file stream, is kept in a field for closing; xin, the wrapped
					// stream, is what the request reads.
					pfin = sourceFS.getInputStream(f);
					InputStream xin = null;
					xin = getRawConf().getTriggeredInputStream(
							pfin, getTransferListeners());

					// With a resume offset the body skips rsmpos bytes and declares only the rest:
					// for 1000 bytes resumed at 400, the header reads bytes 400-999/1000 and the
					// entity length is 600.
					if (rsmpos > 0 && rsmpos < f.getSize()) {
						((HttpPut) httpmethod).setHeader("Content-Range",
								"bytes " + rsmpos + "-"
										+ (f.getSize() - 1) + "/"
										+ f.getSize());
						xin.skip(rsmpos);
						flength -= rsmpos;
					}
					((HttpPut) httpmethod)
							.setEntity(new InputStreamEntity(xin, flength));
				}
			} else if (raw == null || !raw.equalsIgnoreCase("none")) {
				if (f.getType() == TFile.FILE) {
					pfin = sourceFS.getInputStream(f);
					InputStream xin = null;
					xin = getRawConf().getTriggeredInputStream(
							pfin, getTransferListeners());
					if (rsmpos > 0 && rsmpos < f.getSize()) {
						xin.skip(rsmpos);
						((HttpPost) httpmethod).setHeader("Content-Range",
								"bytes " + rsmpos + "-"
										+ (f.getSize() - 1) + "/"
										+ f.getSize());
					}
					if (chunks != null) {
						String chunkmode = (String) chunks.get(CHUNKONFLY);
						if (chunkmode != null) {
							String chunkstring = (String) chunks
									.get(CHUNKONFLYOFFSET);
							long offset = getLong(chunkstring);
							chunkstring = (String) chunks
									.get(CHUNKONFLYSIZE);
							long chunksize = getLong(chunkstring);
							// An onflyrange POST adds a Content-Range for the chunk: offset 500
							// and size 500 in a 1200 byte file give bytes 500-999/1200.
							if (chunkmode.equalsIgnoreCase("onflyrange")) {
								((HttpPost) httpmethod).setHeader(
										"Content-Range",
										"bytes " + offset + "-"
												+ (offset + chunksize - 1) + "/"
												+ f.getSize());
							}
						}
					}
					// The file goes in as the multipart part named by getParamFile, carrying
					// targetname, the encoding and the mapped content type.
					CustomInputStreamBody isb = new CustomInputStreamBody(xin,
							targetname);
					isb.setCharset(getEncoding());
					isb.setMimeType(ctype);
					mpe.addPart(getParamFile(), isb);
				}
			}

			if (httpmethod != null) {
				if (httpmethod instanceof HttpPost) {
					((HttpPost) httpmethod).setEntity(mpe);
				}
				// Nothing is sent in none mode, so sc stays at -1.
				response = getClient().execute(httpmethod);
				sc = response.getStatusLine().getStatusCode();
				entity = response.getEntity();
			}

			if (pfin != null) {
				pfin.close();
				pfin = null;
			}
		} catch (IOException e) {
			LogHelper.e(TAG, e.getMessage(), e);
			throw new ClientException(e);
		}
		LogHelper.i(TAG, "Upload Status code = " + sc);
		String failure = null;
		// Success means none mode or a status of 200, 201 or 204. Anything else drops the response
		// body and throws with the value of the error header, when one is configured and present,
		// or else with the status line; transferAndRetry may then retry.
		if (httpmethod == null
				|| (sc == HttpStatus.SC_OK)
				|| (sc == HttpStatus.SC_CREATED)
				|| (sc == HttpStatus.SC_NO_CONTENT)) {
			// success, leave
		} else {
			if (errkey != null) {
				Header eh = response.getFirstHeader(errkey);
				if (eh != null) {
					failure = eh.getValue();
					dropContent(entity);
					throw new ClientException("server error", failure);
				} else {
					failure = response.getStatusLine().toString();
					dropContent(entity);
					throw new ClientException("server error", failure);
				}
			} else {
				failure = response.getStatusLine().toString();
				dropContent(entity);
				throw new ClientException("server error", failure);
			}
		}
		byte[] body = null;
		if (httpmethod != null) {
			// A 204 response has no body to read; any other body is passed to transferCompleted.
			if (sc != HttpStatus.SC_NO_CONTENT) {
				String xt = getResponseBodyAsString(entity, null);
				if (xt != null) {
					body = xt.getBytes();
				}
			} else {
				dropContent(entity);
			}
		}
		// Cleared so a later cancel does not abort a request that has already finished.
		httpmethod = null;
		TFile uploadeddata = null;
		// selectedfullfilename decides what is reported: initial gives the file as first handed to
		// process, before filter or zip, and true gives the file actually sent. Without it only
		// plain files are reported, so folder entries are not.
		String sf = (String) getCustomParameters().get(
				SELECTEDFULLFILENAME);
		if (sf != null
				&& (sf.equalsIgnoreCase("true") || sf
						.equalsIgnoreCase("initial"))) {
			LogHelper.d(TAG, "selectedfullfilename : " + sf);
			if (sf.equalsIgnoreCase("initial")) {
				uploadeddata = sfullfilename;
				if (uploadeddata == null) {
					uploadeddata = f;
				}
			} else {
				uploadeddata = f;
			}
		} else if (f.getType() == TFile.FILE) {
			uploadeddata = f;
		}
		sf = (String) getCustomParameters().get(
				NOTIFYRELATIVEFILENAME);
		// notifyrelativefilename true keeps the upload out of the transferDone list, but listeners
		// still get transferCompleted.
		if (sf != null && sf.equalsIgnoreCase("true")) {
			LogHelper.d(TAG, "notifyrelativefilename : " + rfilename);
		} else {
			if (uploadeddata != null) {
				uploadedfiles.add(uploadeddata);
			}
		}
		it = getTransferListeners().iterator();
		while (it.hasNext()) {
			sl = (TransferListener) it.next();
			if (uploadeddata != null) {
				sl.transferCompleted(uploadeddata, body);
			}
		}
		LogHelper.i(TAG, "Upload completed");

	}

	/**
	 * On the main thread the work moves to a new thread, because _cancel closes streams, aborts
	 * the request and sleeps for half a second.
	 */
	public void cancel() {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Thread t = new Thread() {
				public void run() {
					_cancel();
				}
			};
			t.start();
		} else {
			_cancel();
		}
	}

	/**
	 * Runs at most once per run, because the flags block it after completion, failure or an
	 * earlier cancel. cancelled is set before the abort so that run and transferAndRetry treat the
	 * errors it causes as a cancel, not a failure; the 500 ms pause comes before listeners get
	 * transferCancelled.
	 */
	private void _cancel() {
		if (!cancelled && !completed && !failed) {
			try {
				cancelled = true;
				if (httpmethod != null) {
					httpmethod.abort();
				}
				if (pfin != null) {
					pfin.close();
				}
				if (fout != null) {
					fout.close();
				}
			} catch (IOException ioe) {
				LogHelper.d(TAG, ioe.getMessage(), ioe);
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				LogHelper.d(TAG, ie.getMessage());
			}
			Iterator it = getTransferListeners().iterator();
			while (it.hasNext()) {
				((TransferListener) it.next()).transferCancelled();
			}
			LogHelper.i(TAG, "Upload Cancelled");
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * With root /data/up, file /data/up/docs/a.txt and target a_1.txt, the result is
	 * /docs/a_1.txt. The root path is cut from the front of the file path by its length, and the
	 * last path element is replaced by targetname.
	 */
	protected String getRelativeFilename(TFile f, String targetname) {
		String cpe = f.toPATH();
		String rootfolder = getRootFolder().toPATH();
		if (rootfolder != null) {
			cpe = cpe.substring(rootfolder.length(), cpe.length());
		}
		int cidx = cpe.lastIndexOf(File.separator);
		if (cidx > -1) {
			cpe = cpe.substring(0, cidx + 1)
					+ targetname;
		} else {
			cpe = targetname;
		}
		LogHelper.d(TAG, "Relative: " + cpe);
		return cpe;
	}

	/**
	 * Uploads start through begin; this entry point always throws.
	 */
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}

	public String getUploadurl() {
		return uploadurl;
	}

	public void setUploadurl(String uploadurl) {
		this.uploadurl = uploadurl;
	}

	/**
	 * The type dynamic returns the custom parameters, which is how run reads rootdir; any other
	 * type goes to the superclass with null.
	 */
	public HashMap getParameters(String type) {
		if (type != null && type.equalsIgnoreCase("dynamic")) {
			return getCustomParameters();
		}
		return super.getParameters(null);
	}

}
