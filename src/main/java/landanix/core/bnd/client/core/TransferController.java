package landanix.core.bnd.client.core;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import landanix.core.bnd.client.util.Conf;

/**
 * TransferController
 */
public interface TransferController
{

    /**
     * Status values go WAITING, then RUNNING, then COMPLETED, and Monitor only acts on
     * COMPLETED_STATUS.
     */
    public static final int WAITING_STATUS = 0;
    public static final int RUNNING_STATUS = 1;
    public static final int COMPLETED_STATUS = 2;
    /**
     * Upper bound on authentication attempts.
     */
    public static final int MAX_AUTH_ATTEMPTS = 3;

    /**
     * Sets the status attribute of the TransferController object
     *
     * @param status The new status value
     */
    public void setStatus(int status);

    /**
     * Gets the status attribute of the TransferController object
     *
     * @return The status value
     */
    public int getStatus();

    /**
     * Gets the source attribute of the TransferController object
     *
     * @return The source value
     */
    public List getSource();

    /**
     * Sets the source attribute of the TransferController object
     *
     * @param source The new source value
     */
    public void setSource(List source);

    /**
     * Gets the target attribute of the TransferController object
     *
     * @return The target value
     */
    public List getTarget();

    /**
     * Sets the target attribute of the TransferController object
     *
     * @param target The new target value
     */
    public void setTarget(List target);

    /**
     * Sets the serverUrl attribute of the TransferController object
     *
     * @param url The new serverUrl value
     */
    public void setServerUrl(URL url);

    /**
     * Gets the serverUrl attribute of the TransferController object
     *
     * @return The serverUrl value
     */
    public URL getServerUrl();

    /**
     * Gets the template attribute of the TransferController object
     *
     * @return The template value
     */
    public String getTemplate();

    /**
     * Sets the template attribute of the TransferController object
     *
     * @param template The new template value
     */
    public void setTemplate(String template);

    /**
     * Sets the tmpDir attribute of the TransferController object
     *
     * @param path The new tmpDir value
     */
    public void setTmpDir(String path);

    /**
     * Gets the tmpDir attribute of the TransferController object
     *
     * @return The tmpDir value
     */
    public String getTmpDir();

    /**
     * Gets the transferListeners attribute of the TransferController object
     *
     * @return The transferListeners value
     */
    public List getTransferListeners();

    /**
     * Gets the protocolListeners attribute of the TransferController object
     *
     * @return The protocolListeners value
     */
    public List getProtocolListeners();

    /**
     * Gets the chunkSize attribute of the TransferController object
     *
     * @return The chunkSize value
     */
    public long getChunkSize();

    /**
     * Sets the chunkSize attribute of the TransferController object
     *
     * @param offset The new chunkSize value
     */
    public void setChunkSize(long offset);

    /**
     * Gets the resumeOffset attribute of the TransferController object
     *
     * @return The resumeOffset value
     */
    public long getResumeOffset();

    /**
     * Gets the resume attribute of the TransferController object
     *
     * @return The resume value
     */
    public String getResume();

    /**
     * Sets the resume attribute of the TransferController object
     *
     * @param hidden The new resume value
     */
    public void setResume(String hidden);

    /**
     * Gets the username attribute of the TransferController object
     *
     * @return The username value
     */
    public String getUsername();

    /**
     * Sets the username attribute of the TransferController object
     *
     * @param credential The new username value
     */
    public void setUsername(String credential);

    /**
     * Gets the password attribute of the TransferController object
     *
     * @return The password value
     */
    public String getPassword();

    /**
     * Sets the password attribute of the TransferController object
     *
     * @param credential The new password value
     */
    public void setPassword(String credential);

    /**
     * Gets the filter attribute of the TransferController object
     *
     * @return The filter value
     */
    public TransferFilter getFilter();

    /**
     * Sets the filter attribute of the TransferController object
     *
     * @param filter The new filter value
     */
    public void setFilter(TransferFilter filter);

    /**
     * Adds a feature to the CompressListener attribute of the TransferController
     * object
     *
     * @param listener The feature to be added to the CompressListener attribute
     */
    public void addCompressListener(CompressListener listener);

    /**
     * Removes a CompressListener listener
     *
     * @param listener
     */
    public void removeCompressListener(CompressListener listener);

    /**
     * Gets the compressListeners attribute of the TransferController object
     *
     * @return The compressListeners value
     */
    public List getCompressListeners();

    /**
     * Gets the maxSize attribute of the TransferController object
     *
     * @return The maxSize value
     */
    public long getMaxSize();

    /**
     * Sets the maxSize attribute of the TransferController object
     *
     * @param size The new maxSize value
     */
    public void setMaxSize(long size);

    /**
     * Gets the zipMaxSize attribute of the TransferController object
     *
     * @return The zipMaxSize value
     */
    public long getZipMaxSize();

    /**
     * Sets the zipMaxSize attribute of the TransferController object
     *
     * @param size The new zipMaxSize value
     */
    public void setZipMaxSize(long size);

    /**
     * Gets the zipOnFly attribute of the TransferController object
     *
     * @return The zipOnFly value
     */
    public String getZipOnFly();

    /**
     * Sets the zipOnFly attribute of the TransferController object
     *
     * @param hidden The new zipOnFly value
     */
    public void setZipOnFly(String hidden);

    /**
     * Gets the zipFolder attribute of the TransferController object
     *
     * @return The zipFolder value
     */
    public String getZipFolder();

    /**
     * Sets the zipFolder attribute of the TransferController object
     *
     * @param mode The new zipFolder value
     */
    public void setZipFolder(String mode);

    /**
     * Adds a feature to the TransferListener attribute of the TransferController
     * object
     *
     * @param listener The feature to be added to the TransferListener attribute
     */
    public void addTransferListener(TransferListener listener);

    /**
     * Removes a TransferListener listener
     *
     * @param listener
     */
    public void removeTransferListener(TransferListener listener);

    /**
     * Adds a feature to the ProtocolListener attribute of the TransferController
     * object
     *
     * @param listener The feature to be added to the ProtocolListener attribute
     */
    public void addProtocolListener(ProtocolListener listener);

    /**
     * Removes a ProtocolListener listener
     *
     * @param listener
     */
    public void removeProtocolListener(ProtocolListener listener);

    /**
     * Adds a feature to the SplitListener attribute of the TransferController object
     *
     * @param listener The feature to be added to the SplitListener attribute
     */
    public void addSplitListener(SplitListener listener);

    /**
     * Removes a SplitListener listener
     *
     * @param listener
     */
    public void removeSplitListener(SplitListener listener);

    /**
     * Gets the splitListeners attribute of the TransferController object
     *
     * @return The splitListeners value
     */
    public List getSplitListeners();

    /**
     * Gets the timeOut attribute of the TransferController object
     *
     * @return The timeOut value
     */
    public long getTimeOut();

    /**
     * Sets the timeOut attribute of the TransferController object
     *
     * @param timeout The new timeOut value
     */
    public void setTimeOut(long timeout);

    /**
     * Gets the overwrite attribute of the TransferController object
     *
     * @return The overwrite value
     */
    public String getOverwrite();

    /**
     * Sets the overwrite attribute of the TransferController object
     *
     * @param overwrite The new overwrite value
     */
    public void setOverwrite(String overwrite);

    /**
     * Gets the encoding attribute of the TransferController object
     *
     * @return The encoding value
     */
    public String getEncoding();

    /**
     * Sets the encoding attribute of the TransferController object
     *
     * @param encoding The new encoding value
     */
    public void setEncoding(String encoding);

    /**
     * Sets the ext attribute of the TransferController object
     *
     * @param bean The new ext value
     */
    public void setExt(Object bean);

    /**
     * Gets the ext attribute of the TransferController object
     *
     * @return The ext value
     */
    public Object getExt();

    /**
     * Gets the retry attribute of the TransferController object
     *
     * @return The retry value
     */
    public int getRetry();

    /**
     * Sets the retry attribute of the TransferController object
     *
     * @param retry The new retry value
     */
    public void setRetry(int retry);

    /**
     * Gets the whiteList attribute of the TransferController object
     *
     * @return The whiteList value
     */
    public String getWhiteList();

    /**
     * Sets the whiteList attribute of the TransferController object
     *
     * @param whitelist The new whiteList value
     */
    public void setWhiteList(String whitelist);

    /**
     * Gets the blackList attribute of the TransferController object
     *
     * @return The blackList value
     */
    public String getBlackList();

    /**
     * Sets the blackList attribute of the TransferController object
     *
     * @param blacklist The new blackList value
     */
    public void setBlackList(String blacklist);

    /**
     * Sets the zipIgnoreList attribute of the TransferController object
     *
     * @param blacklist The new zipIgnoreList value
     */
    public void setZipIgnoreList(String blacklist);

    /**
     * Gets the zipIgnoreList attribute of the TransferController object
     *
     * @return The zipIgnoreList value
     */
    public String getZipIgnoreList();

    /**
     * Gets the maxFiles attribute of the TransferController object
     *
     * @return The maxFiles value
     */
    public long getMaxFiles();

    /**
     * Sets the maxFiles attribute of the TransferController object
     *
     * @param maxfiles The new maxFiles value
     */
    public void setMaxFiles(long maxfiles);

    /**
     * Gets the hidden attribute of the TransferController object
     *
     * @return The hidden value
     */
    public String getHidden();

    /**
     * Sets the hidden attribute of the TransferController object
     *
     * @param hidden The new hidden value
     */
    public void setHidden(String hidden);

    /**
     * init
     *
     * @throws ClientException
     */
    public void init() throws ClientException;

    /**
     * begin
     */
    public void begin();

    /**
     * cancel
     */
    public void cancel();

    /**
     * Gets the threaded attribute of the TransferController object
     *
     * @return The threaded value
     */
    public boolean isThreaded();

    /**
     * Sets the threaded attribute of the TransferController object
     *
     * @param threaded The new threaded value
     */
    public void setThreaded(boolean threaded);

    /**
     * Sets the parameters attribute of the TransferController object
     *
     * @param parameters The new parameters value
     */
    public void setParameters(HashMap parameters);

    /**
     * Gets the parameters attribute of the TransferController object
     *
     * @param protocol
     * @return The parameters value
     */
    public HashMap getParameters(String protocol);

    /**
     * execute
     *
     * @return Object
     * @throws ClientException
     */
    public Object execute() throws ClientException;

    /**
     * Gets the policy attribute of the TransferController object
     *
     * @return The policy value
     */
    public String getPolicy();

    /**
     * Sets the policy attribute of the TransferController object
     *
     * @param policy The new policy value
     */
    public void setPolicy(String policy);

    /**
     * Gets the paramFile attribute of the TransferController object
     *
     * @return The paramFile value
     */
    public String getParamFile();

    /**
     * Sets the paramFile attribute of the TransferController object
     *
     * @param file The new paramFile value
     */
    public void setParamFile(String file);

    /**
     * Sets the filterImpl attribute of the TransferController object
     *
     * @param impl The new filterImpl value
     */
    public void setFilterImpl(String impl);

    /**
     * Gets the filterImpl attribute of the TransferController object
     *
     * @return The filterImpl value
     */
    public String getFilterImpl();

    /**
     * Adds a feature to the FilterListener attribute of the TransferController object
     *
     * @param listener The feature to be added to the FilterListener attribute
     */
    public void addFilterListener(FilterListener listener);

    /**
     * Removes a FilterListener listener
     *
     * @param listener
     */
    public void removeFilterListener(FilterListener listener);

    /**
     * Gets the filterListeners attribute of the TransferController object
     *
     * @return The filterListeners value
     */
    public List getFilterListeners();

    /**
     * Adds a feature to the ChecksumListener attribute of the TransferController
     * object
     *
     * @param listener The feature to be added to the ChecksumListener attribute
     */
    public void addChecksumListener(ChecksumListener listener);

    /**
     * Removes a ChecksumListener listener
     *
     * @param listener
     */
    public void removeChecksumListener(ChecksumListener listener);

    /**
     * Gets the checksumListeners attribute of the TransferController object
     *
     * @return The checksumListeners value
     */
    public List getChecksumListeners();

    /**
     * Sets the maxDepth attribute of the TransferController object
     *
     * @param depth The new maxDepth value
     */
    public void setMaxDepth(long depth);

    /**
     * Gets the maxDepth attribute of the TransferController object
     *
     * @return The maxDepth value
     */
    public long getMaxDepth();

    /**
     * isTransferCancelled
     *
     * @return boolean
     */
    public boolean isTransferCancelled();

    /**
     * Gets the minSize attribute of the TransferController object
     *
     * @return The minSize value
     */
    public long getMinSize();

    /**
     * Sets the minSize attribute of the TransferController object
     *
     * @param size The new minSize value
     */
    public void setMinSize(long size);

    /**
     * getRawConf
     * 
     * @return Conf
     */
    public Conf getRawConf();

    /**
     * setRawConf
     * 
     * @param rawconf Conf
     */
    public void setRawConf(Conf rawconf);

    /**
     * @return the retryDelay
     */
    public int getRetryDelay();

    /**
     * @param retryDelay the retryDelay to set
     */
    public void setRetryDelay(int retryDelay);

    /**
     * @return the authentication
     */
    public String getAuthentication();

    /**
     * @param authentication the authentication to set
     */
    public void setAuthentication(String authentication);
}
