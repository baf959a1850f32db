/*
 * Base of the transfer controllers. It holds every setting Conf.getTransferController sets, builds
 * the file filter and the optional transfer filter in init, and offers the steps a subclass
 * combines while running. getAllowedSourceFiles turns the source list into files to send, and
 * compress packs a file or folder into a temporary zip. getChunks and getLastChunkSize split a
 * file, getCRC32 and getMD5 checksum a prefix of a file, and rename builds target names. Listeners
 * are notified from the running thread around each step, and transferCancelled stops compression
 * midway.
 */
package landanix.core.bnd.client.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Common state and helpers of every transfer: the parameters that Conf.getTransferController
 * sets, source and target, listeners, file filters, compression, chunking, checksums, renaming
 * and authentication. Subclasses supply begin, cancel and execute.
 * Not Serializable (a subclass holds an HTTP client); its Serializable subclasses rely on the
 * public no-argument constructor.
 */
public abstract class AbstractTransferController implements TransferController
{
	private static final String TAG = AbstractTransferController.class.getName();

	/**
	 * Size of the read buffers used for copies, checksums and compression.
	 */
	protected static final int BUFFERSIZE = Conf.BUFFERSIZE;

	/**
	 * File system the source files are read from, and the one they are written to.
	 */
	protected TFileSystem sourceFS = null;
	protected TFileSystem targetFS = null;
	/**
	 * init resets this flag to false. compressEntry reads it between buffers and drops the archive
	 * once it is set.
	 */
	protected boolean transferCancelled = false;

	/**
	 * volatile, so a status written on one thread is seen by another thread reading getStatus.
	 */
	private volatile int status = WAITING_STATUS;
	private List source = null;
	private List target = null;
	private URL serverUrl = null;
	private String template = null;
	private String tmpDir = null;
	// The screens add and remove listeners while the transfer thread notifies them.
	private List transferListeners = new CopyOnWriteArrayList();
	private List protocolListeners = new CopyOnWriteArrayList();
	private List splitListeners = new CopyOnWriteArrayList();
	private List compressListeners = new CopyOnWriteArrayList();
	private List filterListeners = new CopyOnWriteArrayList();
	private List checksumListeners = new CopyOnWriteArrayList();
	/**
	 * A value of 0 or less sends each file whole.
	 */
	private long chunkSize = -1;
	private long resumeOffset = 0;
	private String resume = null;
	private String username = null;
	private String password = null;
	private TransferFilter filter = null;
	private String filterImpl = null;
	/**
	 * Size limits in bytes; a value of 0 or less disables the limit.
	 */
	private long maxSize = -1;
	private long minSize = -1;
	private long zipMaxSize = -1;
	private long maxFiles = -1;
	private String zipOnFly = null;
	/**
	 * Only "true", in any case, keeps a selected folder whole in getAllowedSourceFiles instead of
	 * walking it.
	 */
	private String zipFolder = null;
	private long timeOut = -1;
	private String overwrite = null;
	private String encoding = null;
	private Object ext = null;
	/**
	 * -1 means the retry setting was never given.
	 */
	private int retry = -1;
	/**
	 * Seconds between two attempts.
	 */
	private int retryDelay = 0;
	private String whiteList = null;
	private String blackList = null;
	private String zipIgnoreList = null;
	private String hidden = null;
	private boolean threaded = true;
	/**
	 * init replaces null with an empty map, so getParameters gives a map after init.
	 */
	private HashMap parameters = null;
	private String policy = null;
	private String paramFile = null;
	/**
	 * -1 walks folders without a depth limit; 0 takes only the files of a selected folder.
	 */
	private long maxDepth = -1;
	private Conf rawConf = null;
	private String authentication = null;
	/**
	 * Built by init. Before init it is null, every file passes isAllowed and checkAllowed throws
	 * nothing.
	 */
	private TransferFileFilter fileFilter = null;
	private TFile rootFolder = null;
	private String rootDir = null;

	public AbstractTransferController()
	{
		super();
	}

	/**
	 * Builds the file filter from the lists and limits, and the transfer filter from its class
	 * name. Called by Conf.getTransferController once every parameter is set.
	 * 
	 * @throws ClientException
	 */
	public void init() throws ClientException
	{
		// The status and cancel flag are reset, so the controller starts out waiting and not
		// cancelled.
		status = WAITING_STATUS;
		transferCancelled = false;
		if(parameters == null)
			parameters = new HashMap();
		// The file filter is rebuilt from the current lists and limits each time init runs.
		fileFilter = new TransferFileFilter(blackList, whiteList, maxSize, minSize, hidden);
		// A filter given through setFilter takes precedence over filterImpl. The named class must
		// have a public no-argument constructor.
		if((filter == null) && (filterImpl != null) && (filterImpl.length() > 0))
		{
			try
			{
				filter = (TransferFilter) Class.forName(filterImpl).getConstructor().newInstance();
				LogHelper.i(TAG, "TransferFilter instantiated : " + filterImpl);
			} catch(Exception e)
			{
				LogHelper.e(TAG, e.getMessage(), e);
				// Any failure to load, build or cast the class ends init with a ClientException.
				throw new ClientException(e);
			}
		}
		// The filter receives this controller, so it can read the settings already set.
		if(filter != null)
			filter.init(this);
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * The list holds TFile entries, or absolute paths until a subclass converts them.
	 */
	public List getSource()
	{
		return source;
	}

	/**
	 * Keeps a copy of the list, so the caller's list can change while the transfer runs.
	 */
	public void setSource(List source)
	{
		if(source == null)
			this.source = null;
		else
			this.source = new ArrayList(source);
	}

	/**
	 * Element 0 is the URL the transfer goes to or comes from.
	 */
	public List getTarget()
	{
		return target;
	}

	public void setTarget(List target)
	{
		// Unlike setSource, the list is kept as given, not copied.
		this.target = target;
	}

	public void setServerUrl(URL url)
	{
		this.serverUrl = url;
	}

	public URL getServerUrl()
	{
		return serverUrl;
	}

	public String getTemplate()
	{
		return template;
	}

	public void setTemplate(String template)
	{
		this.template = template;
	}

	public void setTmpDir(String path)
	{
		this.tmpDir = path;
	}

	public String getTmpDir()
	{
		return tmpDir;
	}

	/**
	 * Folder for temporary chunks and archives, or null to keep them next to the source.
	 * 
	 * @return String
	 */
	public String getTmpFolder()
	{
		return tmpDir;
	}

	public List getTransferListeners()
	{
		return transferListeners;
	}

	public void addTransferListener(TransferListener listener)
	{
		// A null listener or one already registered is ignored, so each listener hears an event
		// once. The other add methods follow the same rule.
		if((listener != null) && !transferListeners.contains(listener))
			transferListeners.add(listener);
	}

	public void removeTransferListener(TransferListener listener)
	{
		transferListeners.remove(listener);
	}

	public List getProtocolListeners()
	{
		return protocolListeners;
	}

	public void addProtocolListener(ProtocolListener listener)
	{
		if((listener != null) && !protocolListeners.contains(listener))
			protocolListeners.add(listener);
	}

	public void removeProtocolListener(ProtocolListener listener)
	{
		protocolListeners.remove(listener);
	}

	public List getSplitListeners()
	{
		return splitListeners;
	}

	public void addSplitListener(SplitListener listener)
	{
		if((listener != null) && !splitListeners.contains(listener))
			splitListeners.add(listener);
	}

	public void removeSplitListener(SplitListener listener)
	{
		splitListeners.remove(listener);
	}

	public List getCompressListeners()
	{
		return compressListeners;
	}

	public void addCompressListener(CompressListener listener)
	{
		if((listener != null) && !compressListeners.contains(listener))
			compressListeners.add(listener);
	}

	public void removeCompressListener(CompressListener listener)
	{
		compressListeners.remove(listener);
	}

	public List getFilterListeners()
	{
		return filterListeners;
	}

	public void addFilterListener(FilterListener listener)
	{
		if((listener != null) && !filterListeners.contains(listener))
			filterListeners.add(listener);
	}

	public void removeFilterListener(FilterListener listener)
	{
		filterListeners.remove(listener);
	}

	public List getChecksumListeners()
	{
		return checksumListeners;
	}

	public void addChecksumListener(ChecksumListener listener)
	{
		if((listener != null) && !checksumListeners.contains(listener))
			checksumListeners.add(listener);
	}

	public void removeChecksumListener(ChecksumListener listener)
	{
		checksumListeners.remove(listener);
	}

	public long getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(long offset)
	{
		this.chunkSize = offset;
	}

	public long getResumeOffset()
	{
		return resumeOffset;
	}

	/**
	 * "false" or null disables resume; "true" resumes on size, "crc" and "md5" also compare a
	 * checksum of the part already sent.
	 */
	public String getResume()
	{
		return resume;
	}

	public void setResume(String hidden)
	{
		this.resume = hidden;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String credential)
	{
		this.username = credential;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String credential)
	{
		this.password = credential;
	}

	public TransferFilter getFilter()
	{
		return filter;
	}

	public void setFilter(TransferFilter filter)
	{
		this.filter = filter;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long size)
	{
		this.maxSize = size;
	}

	public long getZipMaxSize()
	{
		return zipMaxSize;
	}

	public void setZipMaxSize(long size)
	{
		this.zipMaxSize = size;
	}

	public String getZipOnFly()
	{
		return zipOnFly;
	}

	public void setZipOnFly(String hidden)
	{
		this.zipOnFly = hidden;
	}

	public String getZipFolder()
	{
		return zipFolder;
	}

	public void setZipFolder(String mode)
	{
		this.zipFolder = mode;
	}

	public long getTimeOut()
	{
		return timeOut;
	}

	public void setTimeOut(long timeout)
	{
		this.timeOut = timeout;
	}

	public String getOverwrite()
	{
		return overwrite;
	}

	public void setOverwrite(String overwrite)
	{
		this.overwrite = overwrite;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setExt(Object bean)
	{
		this.ext = bean;
	}

	public Object getExt()
	{
		return ext;
	}

	public int getRetry()
	{
		return retry;
	}

	public void setRetry(int retry)
	{
		this.retry = retry;
	}

	public String getWhiteList()
	{
		return whiteList;
	}

	public void setWhiteList(String whitelist)
	{
		this.whiteList = whitelist;
	}

	public String getBlackList()
	{
		return blackList;
	}

	public void setBlackList(String blacklist)
	{
		this.blackList = blacklist;
	}

	public void setZipIgnoreList(String blacklist)
	{
		this.zipIgnoreList = blacklist;
	}

	public String getZipIgnoreList()
	{
		return zipIgnoreList;
	}

	public long getMaxFiles()
	{
		return maxFiles;
	}

	public void setMaxFiles(long maxfiles)
	{
		this.maxFiles = maxfiles;
	}

	public String getHidden()
	{
		return hidden;
	}

	public void setHidden(String hidden)
	{
		this.hidden = hidden;
	}

	public boolean isThreaded()
	{
		return threaded;
	}

	public void setThreaded(boolean threaded)
	{
		this.threaded = threaded;
	}

	public void setParameters(HashMap parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * The parameters given as paramN/valueN pairs; the protocol is not used here.
	 */
	public HashMap getParameters(String protocol)
	{
		return parameters;
	}

	public String getPolicy()
	{
		return policy;
	}

	public void setPolicy(String policy)
	{
		this.policy = policy;
	}

	public String getParamFile()
	{
		return paramFile;
	}

	public void setParamFile(String file)
	{
		this.paramFile = file;
	}

	public void setFilterImpl(String impl)
	{
		this.filterImpl = impl;
	}

	public String getFilterImpl()
	{
		return filterImpl;
	}

	public void setMaxDepth(long depth)
	{
		this.maxDepth = depth;
	}

	public long getMaxDepth()
	{
		return maxDepth;
	}

	public boolean isTransferCancelled()
	{
		return transferCancelled;
	}

	public long getMinSize()
	{
		return minSize;
	}

	public void setMinSize(long size)
	{
		this.minSize = size;
	}

	public Conf getRawConf()
	{
		return rawConf;
	}

	public void setRawConf(Conf rawconf)
	{
		this.rawConf = rawconf;
	}

	public int getRetryDelay()
	{
		return retryDelay;
	}

	public void setRetryDelay(int retryDelay)
	{
		this.retryDelay = retryDelay;
	}

	public String getAuthentication()
	{
		return authentication;
	}

	public void setAuthentication(String authentication)
	{
		this.authentication = authentication;
	}

	public void setFileSystemSource(TFileSystem fs)
	{
		this.sourceFS = fs;
	}

	public void setFileSystemTarget(TFileSystem fs)
	{
		this.targetFS = fs;
	}

	/**
	 * Folder the relative names of the current upload start from.
	 */
	public TFile getRootFolder()
	{
		return rootFolder;
	}

	public void setRootFolder(TFile folder)
	{
		this.rootFolder = folder;
	}

	/**
	 * Remote path the relative names of the current download start from.
	 */
	public String getRootDir()
	{
		return rootDir;
	}

	public void setRootDir(String dir)
	{
		this.rootDir = dir;
	}

	/**
	 * Expands the source list into the files to transfer: folders are walked through the source
	 * file system down to getMaxDepth() (or kept whole when they are zipped), and every file must
	 * pass the file filter. A selected entry that is neither a file nor a folder (a missing file),
	 * or a selected file that does not pass, fails the whole transfer with the reason; files found
	 * inside folders that do not pass are left out, as process skips them.
	 * 
	 * @return ArrayList of TFile
	 * @throws ClientException
	 */
	protected ArrayList getAllowedSourceFiles() throws ClientException
	{
		ArrayList allowedfiles = new ArrayList();
		if(source != null)
		{
			Iterator it = source.iterator();
			while(it.hasNext())
			{
				Object item = it.next();
				TFile file = null;
				// A path is converted through the source file system. A path with no source file
				// system, or one it cannot convert, is skipped without error.
				if(item instanceof TFile)
					file = (TFile) item;
				else if((item != null) && (sourceFS != null))
					file = sourceFS.convertAbsolutePathToTFile(item.toString());
				if(file == null)
					continue;

				if(file.getType() == TFile.FOLDER)
				{
					// A folder kept whole is not checked against the file filter here. Only the
					// zip ignore list applies when it is compressed.
					if((zipFolder != null) && zipFolder.equalsIgnoreCase("true"))
						allowedfiles.add(file);
					else
						recurseAllowed(file, allowedfiles, 0, maxDepth);
				} else
				{
					if(file.getType() != TFile.FILE)
						throw new ClientException(ClientException.TRANSFERFAILED, file.getName());
					// The first failing check decides the reason, in this order: extension lists,
					// maximum size, minimum size, hidden.
					checkAllowed(file);
					allowedfiles.add(file);
				}
			}
		}
		// With a limit of 10, ten files pass and eleven fail.
		if((maxFiles > 0) && (allowedfiles.size() > maxFiles))
			throw new ClientException(ClientException.TOOMANYFILES, String.valueOf(maxFiles));
		return allowedfiles;
	}

	/**
	 * Adds the allowed files below a folder, with the top folder at depth 0.
	 */
	private void recurseAllowed(TFile folder, ArrayList allowedfiles, long depth, long maxdepth)
	{
		// Without a source file system, a folder contributes nothing.
		if(sourceFS == null)
			return;
		List files = sourceFS.listFiles(folder);
		for(int i = 0; (files != null) && (i < files.size()); i++)
		{
			TFile file = (TFile) files.get(i);
			// Trace with maxdepth 1: the top folder's files are checked at depth 0, its subfolders
			// are walked at depth 1, and their subfolders (depth 2) are not entered. Folders
			// themselves are never added.
			if(file.getType() == TFile.FOLDER)
			{
				// A maxdepth of -1 or lower means no depth limit.
				if((maxdepth < 0) || (depth + 1 <= maxdepth))
					recurseAllowed(file, allowedfiles, depth + 1, maxdepth);
			} else if(isAllowed(file))
				allowedfiles.add(file);
		}
	}

	/**
	 * Throws the reason why a file does not pass the file filter.
	 */
	private void checkAllowed(TFile file) throws ClientException
	{
		if(fileFilter == null)
			return;
		// Being on the black list and failing the white list give the same reason.
		if(fileFilter.checkBlacklist(file) || !fileFilter.checkWhitelist(file))
			throw new ClientException(ClientException.EXTNOTALLOWED, file.getName());
		if(!fileFilter.checkSize(file))
			throw new ClientException(ClientException.SIZENOTALLOWED, file.getName());
		if(!fileFilter.checkMinSize(file))
			throw new ClientException(ClientException.MINSIZENOTALLOWED, file.getName());
		if(!fileFilter.checkHidden(file))
			throw new ClientException(ClientException.HIDDENNOTALLOWED, file.getName());
	}

	/**
	 * Whether the file passes the black and white lists, the size limits and the hidden rule.
	 * Folders always pass.
	 * 
	 * @param file TFile
	 * @return boolean
	 */
	public boolean isAllowed(TFile file)
	{
		if(fileFilter == null)
			return true;
		// Unlike checkAllowed, a refusal here is only logged, and recurseAllowed then leaves the
		// file out.
		boolean allowed = fileFilter.accept(file);
		if(!allowed)
			LogHelper.i(TAG, "Not allowed : " + file.getAbsolutePath());
		return allowed;
	}

	/**
	 * Runs the transfer filter on a file.
	 * 
	 * @param file TFile
	 * @return the filter's output (a TFile to send instead), or null without a filter
	 * @throws ClientException
	 */
	public Object executeFilter(TFile file) throws ClientException
	{
		if(filter == null)
			return null;
		// Listeners hear filterStarted before the filter runs. They then hear either filterFailed
		// with the exception, which is rethrown, or filterCompleted with a handle.
		Iterator it = filterListeners.iterator();
		while(it.hasNext())
			((FilterListener) it.next()).filterStarted(this, filterImpl, file);
		Object result = null;
		try
		{
			result = filter.execute(file);
		} catch(ClientException e)
		{
			it = filterListeners.iterator();
			while(it.hasNext())
				((FilterListener) it.next()).filterFailed(e);
			throw e;
		}
		// The handle is the absolute path of a TFile result, the string form of any other result,
		// or null when the filter returned nothing.
		String handle = null;
		if(result instanceof TFile)
			handle = ((TFile) result).getAbsolutePath();
		else if(result != null)
			handle = result.toString();
		it = filterListeners.iterator();
		while(it.hasNext())
			((FilterListener) it.next()).filterCompleted(this, handle);
		return result;
	}

	/**
	 * Lets the transfer filter remove what it produced.
	 */
	public void cleanFilter()
	{
		if(filter != null)
			filter.clean();
	}

	/**
	 * Compresses a file, or a folder with its content, into a temporary zip archive named after
	 * it (in getTmpFolder(), else the system temporary folder). Names in the zip ignore list are
	 * left out. The caller deletes the archive.
	 * 
	 * @param file TFile
	 * @param mode String the ziponfly setting
	 * @return TFile the archive, or null if the transfer was cancelled meanwhile
	 * @throws ClientException
	 */
	public TFile compress(TFile file, String mode) throws ClientException
	{
		String folder = getTmpFolder();
		if(folder == null)
			folder = System.getProperty("java.io.tmpdir");
		// The archive is named after the entry, so compressing report.pdf gives report.pdf.zip in
		// the temporary folder.
		File zipfile = new File(folder, file.getName() + ".zip");
		// A folder's total size is unknown in advance and is reported as -1. A file reports its
		// own size.
		long totalbytes = (file.getType() == TFile.FOLDER) ? -1 : file.getSize();
		Iterator it = compressListeners.iterator();
		while(it.hasNext())
			((CompressListener) it.next()).compressStarted(file, totalbytes);
		LogHelper.i(TAG, "Compress (" + mode + ") started : " + file.getAbsolutePath());

		// Only the black list slot is filled, with the zip ignore list. compressEntry matches it
		// against child names.
		TransferFileFilter ignore = new TransferFileFilter(zipIgnoreList, null, -1, null);
		ZipOutputStream zout = null;
		boolean done = false;
		try
		{
			zout = new ZipOutputStream(new FileOutputStream(zipfile));
			done = compressEntry(zout, file, file.getName(), ignore);
			// zout is set to null after a normal close. The finally block therefore closes and
			// deletes the archive only when an exception left it open.
			zout.close();
			zout = null;
		} catch(IOException e)
		{
			LogHelper.e(TAG, e.getMessage(), e);
			ClientException exc = new ClientException(ClientException.CANNOTCREATEARCHIVE, file.getName());
			it = compressListeners.iterator();
			while(it.hasNext())
				((CompressListener) it.next()).compressFailed(exc);
			throw exc;
		} finally
		{
			if(zout != null)
			{
				try
				{
					zout.close();
				} catch(IOException e)
				{
					LogHelper.d(TAG, e.getMessage(), e);
				}
				zipfile.delete();
			}
		}
		// On a cancelled run, the partial archive is closed normally above and deleted here before
		// listeners hear compressCancelled.
		if(!done)
		{
			zipfile.delete();
			it = compressListeners.iterator();
			while(it.hasNext())
				((CompressListener) it.next()).compressCancelled();
			LogHelper.i(TAG, "Compress cancelled");
			return null;
		}
		it = compressListeners.iterator();
		while(it.hasNext())
			((CompressListener) it.next()).compressCompleted(file, zipfile.length());
		LogHelper.i(TAG, "Compress completed : " + zipfile.getAbsolutePath() + " (" + zipfile.length() + ")");
		// The archive is returned as a local file, whatever the source file system is.
		return new LocalTFile(zipfile);
	}

	/**
	 * Writes one file, or a folder and what it holds, under the given entry name.
	 * 
	 * @return false once the transfer is cancelled
	 */
	private boolean compressEntry(ZipOutputStream zout, TFile file, String name, TransferFileFilter ignore) throws IOException
	{
		if(transferCancelled)
			return false;
		if(file.getType() == TFile.FOLDER)
		{
			// A folder gets its own entry ending in "/", so empty folders survive in the archive.
			// Its children are named under it, as in docs/a.txt.
			zout.putNextEntry(new ZipEntry(name + "/"));
			zout.closeEntry();
			List files = sourceFS.listFiles(file);
			for(int i = 0; (files != null) && (i < files.size()); i++)
			{
				TFile child = (TFile) files.get(i);
				// A name on the zip ignore list is skipped together with everything below it.
				if(ignore.checkBlacklist(child.getName()))
					continue;
				if(!compressEntry(zout, child, name + "/" + child.getName(), ignore))
					return false;
			}
			return true;
		}
		ZipEntry entry = new ZipEntry(name);
		// The entry time is set only for a positive modification time.
		if(file.getLastModified() > 0)
			entry.setTime(file.getLastModified());
		zout.putNextEntry(entry);
		InputStream in = sourceFS.getInputStream(file);
		try
		{
			byte[] buffer = new byte[BUFFERSIZE];
			int rd = 0;
			while((rd = in.read(buffer)) != -1)
			{
				// Cancellation is checked after each read, so a large file stops within one
				// buffer.
				if(transferCancelled)
					return false;
				zout.write(buffer, 0, rd);
				// dataCompressed reports bytes read from the source, not bytes written to the
				// archive.
				Iterator it = compressListeners.iterator();
				while(it.hasNext())
					((CompressListener) it.next()).dataCompressed(rd);
			}
		} finally
		{
			in.close();
		}
		zout.closeEntry();
		return true;
	}

	/**
	 * Whether an archive stays within the zipmaxsize limit (a limit of 0 or less allows any size).
	 * 
	 * @param zip TFile
	 * @return boolean
	 */
	public boolean checkZipMaxSize(TFile zip)
	{
		if((zipMaxSize > 0) && (zip.getSize() > zipMaxSize))
		{
			LogHelper.i(TAG, "Compressed max size exceeded : " + zip.getSize() + " > " + zipMaxSize);
			return false;
		}
		return true;
	}

	/**
	 * Number of chunks a file is sent in: a file of 2500 bytes with a chunk size of 1000 gives 3.
	 * Without a chunk size, or for a file that fits in one chunk, it is 1.
	 * 
	 * @param file TFile
	 * @return long
	 */
	public long getChunks(TFile file)
	{
		long size = file.getSize();
		if((chunkSize > 0) && (size > chunkSize))
		{
			// Integer division plus one for a remainder rounds up. 2000 bytes in chunks of 1000
			// give exactly 2.
			long chunks = size / chunkSize;
			if(size % chunkSize != 0)
				chunks++;
			return chunks;
		}
		return 1;
	}

	/**
	 * Size of the last chunk: 500 for a file of 2500 bytes in chunks of 1000, and the chunk size
	 * when the file splits evenly.
	 * 
	 * @param file TFile
	 * @return long
	 */
	public long getLastChunkSize(TFile file)
	{
		long size = file.getSize();
		long chunks = getChunks(file);
		if(chunks <= 1)
			return size;
		return size - ((chunks - 1) * chunkSize);
	}

	/**
	 * Parses a number, giving -1 for null or anything that is not one.
	 * 
	 * @param value String
	 * @return long
	 */
	public long getLong(String value)
	{
		return Conf.getLong(value);
	}

	/**
	 * Builds the target name of a file. The template is a MessageFormat pattern where {0} is the
	 * name without its extension, {1} the extension and {2} the counter, so "{0}-copy.{1}" gives
	 * "report-copy.pdf" for "report.pdf". A counter above 0 asks for another name when the first
	 * one is taken: without a template, or with a template that has no {2}, "_counter" goes
	 * before the extension ("report_1.pdf").
	 * 
	 * @param name String
	 * @param template String or null
	 * @param counter int
	 * @return String the new name, or null when the template cannot give one
	 */
	public String rename(String name, String template, int counter)
	{
		if(name == null)
			return null;
		String basename = name;
		String extension = "";
		// Only the last dot splits the name, so "archive.tar.gz" gives the base "archive.tar" and
		// the extension "gz".
		int indexdot = name.lastIndexOf(".");
		// A leading dot, as in ".profile", is part of the name.
		if(indexdot > 0)
		{
			basename = name.substring(0, indexdot);
			extension = name.substring(indexdot + 1, name.length());
		}
		String result = name;
		if((template != null) && (template.length() > 0))
		{
			try
			{
				// The counter goes in as a String, so MessageFormat does not format it as a number
				// with digit grouping (1000 shown as 1,000 in many locales).
				result = MessageFormat.format(template, new Object[] { basename, extension, String.valueOf(counter) });
			} catch(IllegalArgumentException e)
			{
				LogHelper.e(TAG, "Invalid template : " + template, e);
				// A malformed pattern, such as an unclosed brace, gives null instead of a name.
				return null;
			}
			if((counter > 0) && (template.indexOf("{2}") == -1))
				result = rename(result, null, counter);
		} else if(counter > 0)
		{
			// A name without an extension gets no trailing dot: "README" with counter 1 gives
			// "README_1", and ".profile" gives ".profile_1".
			result = basename + "_" + counter + ((indexdot > 0) ? "." + extension : "");
		}
		// An empty result, such as the template "{1}" gives for "README", is returned as null.
		if((result == null) || (result.length() == 0))
			return null;
		return result;
	}

	/**
	 * CRC-32 of the first length bytes of a file of the source file system (the whole file when
	 * length is negative).
	 * 
	 * @param file TFile
	 * @param length long
	 * @return long
	 * @throws ClientException
	 */
	public long getCRC32(TFile file, long length) throws ClientException
	{
		notifyChecksumStarted(ChecksumListener.CRC32);
		CRC32 crc = new CRC32();
		// Listeners hear the start before the read and the value, in decimal, after it.
		readChecksum(file, length, crc, null);
		long value = crc.getValue();
		notifyChecksumCompleted(String.valueOf(value));
		return value;
	}

	/**
	 * MD5 digest of the first length bytes of a file of the source file system (the whole file
	 * when length is negative).
	 * 
	 * @param file TFile
	 * @param length long
	 * @return byte[]
	 * @throws ClientException
	 */
	public byte[] getMD5(TFile file, long length) throws ClientException
	{
		notifyChecksumStarted(ChecksumListener.MD5);
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e)
		{
			// The Java platform must provide MD5, so this exception is not expected. It is still
			// turned into a ClientException.
			throw new ClientException(e);
		}
		readChecksum(file, length, null, md);
		byte[] digest = md.digest();
		// Listeners receive the digest in its hexDump form.
		notifyChecksumCompleted(hexDump(digest));
		return digest;
	}

	private void readChecksum(TFile file, long length, CRC32 crc, MessageDigest md) throws ClientException
	{
		InputStream in = null;
		try
		{
			in = sourceFS.getInputStream(file);
			byte[] buffer = new byte[BUFFERSIZE];
			long left = length;
			int rd = 0;
			// With a negative length, the loop reads to the end of the stream. Otherwise each read
			// asks for no more than what is left, so exactly length bytes are hashed, or fewer if
			// the file is shorter. With a 4096-byte buffer, a length of 5000 reads 4096 bytes,
			// then 904. A length of 0 hashes nothing.
			while((length < 0) || (left > 0))
			{
				int max = ((length < 0) || (left > buffer.length)) ? buffer.length : (int) left;
				rd = in.read(buffer, 0, max);
				if(rd == -1)
					break;
				if(crc != null)
					crc.update(buffer, 0, rd);
				if(md != null)
					md.update(buffer, 0, rd);
				left -= rd;
			}
		} catch(IOException e)
		{
			LogHelper.e(TAG, e.getMessage(), e);
			throw new ClientException(e);
		} finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				} catch(IOException e)
				{
					LogHelper.d(TAG, e.getMessage(), e);
				}
			}
		}
	}

	private void notifyChecksumStarted(String type)
	{
		Iterator it = checksumListeners.iterator();
		while(it.hasNext())
			((ChecksumListener) it.next()).checksumStarted(type);
	}

	private void notifyChecksumCompleted(String checksum)
	{
		Iterator it = checksumListeners.iterator();
		while(it.hasNext())
			((ChecksumListener) it.next()).checksumCompleted(checksum);
	}

	/**
	 * Upper case hexadecimal form of the bytes, two digits each; "" for null.
	 * 
	 * @param data byte[]
	 * @return String
	 */
	public String hexDump(byte[] data)
	{
		if(data == null)
			return "";
		final char[] hex = "0123456789ABCDEF".toCharArray();
		StringBuffer dump = new StringBuffer(data.length * 2);
		for(int i = 0; i < data.length; i++)
		{
			// The high nibble comes first. The mask after the shift drops the sign bits of a
			// negative byte, so the byte -16 gives "F0".
			dump.append(hex[(data[i] >> 4) & 0x0f]);
			dump.append(hex[data[i] & 0x0f]);
		}
		return dump.toString();
	}

	/**
	 * Credentials for a server or proxy that asked for them. The first attempt answers with the
	 * credentials the model already holds; later attempts ask the registered
	 * java.net.Authenticator (no answer without one). Gives null after MAX_AUTH_ATTEMPTS attempts.
	 * Credentials for the server (not the proxy) become the transfer's username and password.
	 * 
	 * @param model AuthenticationModel
	 * @param attempt int, from 1
	 * @return PasswordAuthentication or null
	 */
	public PasswordAuthentication authenticate(AuthenticationModel model, int attempt)
	{
		// Without a model, or past MAX_AUTH_ATTEMPTS, the request gets null.
		if((model == null) || (attempt > MAX_AUTH_ATTEMPTS))
			return null;
		PasswordAuthentication auth = null;
		// The held credentials are offered only on the first attempt, and only when both are set.
		// Every later attempt goes to the Authenticator.
		if((attempt <= 1) && (model.getUsername() != null) && (model.getPassword() != null))
		{
			auth = new PasswordAuthentication(model.getUsername(), model.getPassword());
		} else
		{
			String host = model.getServer();
			int port = -1;
			if(host != null)
			{
				// A port after the last colon is split off: "server:8080" gives host server and
				// port 8080. A non-numeric port becomes -1.
				int idx = host.lastIndexOf(":");
				if(idx > -1)
				{
					port = (int) getLong(host.substring(idx + 1));
					host = host.substring(0, idx);
				}
			}
			// Without a server URL, the protocol is http. The URL is passed only for server
			// requests; proxy requests get null.
			String protocol = (serverUrl != null) ? serverUrl.getProtocol() : "http";
			auth = Authenticator.requestPasswordAuthentication(host, null, port, protocol, model.getRealm(), model.getScheme(), model.isProxy() ? null : serverUrl, model.isProxy() ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
		}
		if((auth != null) && !model.isProxy())
		{
			// Only server credentials replace the stored ones, so getUsername and getPassword give
			// what was last answered for the server.
			username = auth.getUserName();
			password = new String(auth.getPassword());
		}
		LogHelper.i(TAG, "Authentication attempt " + attempt + " for " + model.getServer() + ((auth != null) ? " answered" : " not answered"));
		return auth;
	}
}
