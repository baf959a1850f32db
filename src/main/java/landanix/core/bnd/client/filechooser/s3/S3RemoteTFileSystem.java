/*
 * Maps the file chooser's TFile operations onto S3 REST requests against one bucket. Each
 * operation turns the item path into a key with toKey or toFolderKey and builds a signed request
 * for it. The request is sent through execute, which records it so abort() can cancel it, and is
 * always handed back through release and releaseConnection. Listings page through listObjects.
 * Folder copy, rename and delete first list every key under the folder, then send one request per
 * key. Listeners get started and completed TFileSystemEvents unless the "changedir.notification"
 * option is "disabled".
 */
package landanix.core.bnd.client.filechooser.s3;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.xml.sax.helpers.DefaultHandler;

import landanix.core.bnd.R;
import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.filechooser.CustomFileNameMap;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileSystemEvent;
import landanix.core.bnd.client.filechooser.TFileSystemListener;
import landanix.core.bnd.client.filechooser.local.LocalFileFilter;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.http.HttpClientFactory;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.s3.rest.ErrorHandler;
import landanix.core.bnd.client.s3.rest.S3GetMethod;
import landanix.core.bnd.client.s3.rest.S3ListMethod;
import landanix.core.bnd.client.s3.rest.S3PutMethod;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * The file system of a connection's bucket. It is also a transfer controller: it is built through
 * Conf.getTransferController, so init() sets up the shared HTTP client, the connection URL and the
 * shared S3Conf. Folders are key prefixes ending with "/" ("/docs/"), files are keys ("/docs/a.txt").
 * Context, Handler and listeners are transient, as the file system travels in an Intent.
 */
public class S3RemoteTFileSystem extends S3UploadTransfer implements TFileSystem, Serializable {

	/**
	 * Fixed, so that a file system written into an Intent can be read back by the same class.
	 */
	private static final long serialVersionUID = -4318720951766312704L;

	private static final String TAG = S3RemoteTFileSystem.class.getName();

	// Presigned links without an expiration date stay valid for the longest time signature V4
	// allows (7 days).
	private static final long DEFAULT_LINK_EXPIRATION = 7L * 24L * 60L * 60L;

	private transient Context context;
	private transient Handler handler;
	private transient List<TFileSystemListener> listeners;
	/**
	 * The request last started by execute. release clears it only while it still points to that
	 * request, so abort() always targets the request in flight.
	 */
	private transient HttpRequestBase currentMethod;

	/**
	 * Options such as OPTION_TOPFOLDER and "changedir.notification". getOptions returns this map
	 * itself, so callers change the options in place.
	 */
	private HashMap<String, String> parameters;

	/**
	 * Maps file names to content types and content types to icons. It is filled from
	 * Conf.MIMETYPES in the constructor.
	 */
	private CustomFileNameMap mimeTypes;

	/**
	 * Set by cancelSearch and reset at the start of every searchFiles. searchFolder stops its
	 * loops once it turns true.
	 */
	private boolean searchCancelled;

	/**
	 * True by default: listFiles asks for a one level listing. When false, every key under the
	 * folder comes back as a file.
	 */
	private boolean simulateFolders;

	/**
	 * Deserialization does not run this constructor, so transient fields come back null.
	 * getUpDirectory and copyUniqueFile to another alias read context, so it must be set again
	 * before those calls.
	 */
	public S3RemoteTFileSystem() {
		super();

		this.context = null;
		this.handler = null;
		this.currentMethod = null;

		this.searchCancelled = false;
		this.simulateFolders = true;

		this.parameters = new HashMap<String, String>();

		this.listeners = new ArrayList<TFileSystemListener>();

		this.mimeTypes = new CustomFileNameMap();
		this.mimeTypes.updateMap(Conf.MIMETYPES);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isSimulateFolders() {
		return this.simulateFolders;
	}

	public void setSimulateFolders(boolean simulateFolders) {
		this.simulateFolders = simulateFolders;
	}

	private List<TFileSystemListener> getListeners() {
		// The list is transient, so a file system read back from an Intent starts without one.
		if (this.listeners == null) {
			this.listeners = new ArrayList<TFileSystemListener>();
		}
		return this.listeners;
	}

	public void addListener(TFileSystemListener listener) {
		// Duplicates are ignored, so each listener receives an event once.
		if (!this.getListeners().contains(listener))
			this.getListeners().add(listener);
	}

	public void removeListener(TFileSystemListener listener) {
		if (this.getListeners().contains(listener))
			this.getListeners().remove(listener);
	}

	private void notifyListener(TFileSystemEvent event, boolean completed) {
		// The sync turns change notifications off while it deletes a whole folder.
		String aNotification = this.getOptions().get("changedir.notification");
		if ((aNotification != null) && aNotification.equalsIgnoreCase("disabled")) {
			return;
		}

		// Iterates over a copy, so a listener may add or remove listeners from within its callback
		// without breaking the loop.
		Iterator<TFileSystemListener> it = new ArrayList<TFileSystemListener>(this.getListeners()).iterator();
		while (it.hasNext()) {
			TFileSystemListener listener = it.next();
			// commandStarted is reached only through the LISTSTARTED and SEARCHSTARTED events, the
			// only ones sent with completed false.
			if (completed)
				listener.commandPerformed(event);
			else
				listener.commandStarted(event);
		}
	}

	public Map<String, String> getOptions() {
		return this.parameters;
	}

	public CustomFileNameMap getMimeTypes() {
		return this.mimeTypes;
	}

	/*
	 * Requests
	 */

	/**
	 * The connection URL: the transfer target set by init(), or the URL of the settings when the
	 * file system was built without init() or read back from an Intent.
	 */
	protected String getS3URL() {
		String aUrl = this.uploadurl;
		if ((aUrl == null) && (this.getS3Conf() instanceof AndroidS3Conf)) {
			aUrl = ((AndroidS3Conf) this.getS3Conf()).getUrl();
		}
		return aUrl;
	}

	/**
	 * Strips every leading slash: "//docs/a.txt" gives "docs/a.txt". "/" gives the empty key, for
	 * which getObjectURL yields the same bucket URL that listObjects uses.
	 */
	private static String toKey(String aPath) {
		String aKey = aPath;
		while (aKey.startsWith("/")) {
			aKey = aKey.substring(1);
		}
		return aKey;
	}

	/**
	 * Adds one trailing slash unless the key is empty. "/docs" gives "docs/", "/docs/" stays
	 * "docs/", and "/" stays "", so the root never becomes the key "/".
	 */
	private static String toFolderKey(String aPath) {
		String aKey = toKey(aPath);
		if ((aKey.length() > 0) && !aKey.endsWith("/")) {
			aKey = aKey + "/";
		}
		return aKey;
	}

	/**
	 * URLEncoder uses form encoding, and the replacements turn it into plain percent encoding. "a
	 * b*~" first becomes "a+b*%7E", then "a%20b%2A~". A literal "+" in the input is already "%2B",
	 * so only spaces are affected. On an encoding error the raw value is returned.
	 */
	private static String encodeQueryValue(String aValue) {
		String anEncoded = aValue;
		try {
			anEncoded = URLEncoder.encode(aValue, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		return anEncoded;
	}

	/**
	 * Appends the key, as given, to the base URI of the connection, then passes the result through
	 * the track and normalizePath of the given settings. Callers pick the settings, so the same
	 * key can address another connection's bucket.
	 */
	private static String getObjectURL(S3Conf aS3Conf, String aUrl, String aKey) {
		return aS3Conf.normalizePath(aS3Conf.track(aS3Conf.getS3URI(aUrl) + aKey));
	}

	/**
	 * Types 2 and 3 are the root and up entries built by listRoots and getUpDirectory. They count
	 * as folders, so their keys get the trailing slash.
	 */
	private static boolean isFolder(TFile aFile) {
		return (aFile.getType() == TFile.FOLDER) || (aFile.getType() == 2) || (aFile.getType() == 3);
	}

	/**
	 * The token header is added only when both a token and the storage's header name are
	 * configured. Otherwise the request is sent without it.
	 */
	private void applySecurityToken(S3Conf aS3Conf, HttpRequestBase aMethod) {
		String aSecurityToken = aS3Conf.getSecurityToken();
		if ((aSecurityToken != null) && (aSecurityToken.length() > 0) && (aS3Conf.getStorageProperty(S3Conf.AMAZON_SECURITY_HEADER) != null)) {
			aMethod.setHeader(aS3Conf.getStorageProperty(S3Conf.AMAZON_SECURITY_HEADER), aSecurityToken);
		}
	}

	/**
	 * Nothing is closed here, so every caller passes the method to release in a finally block.
	 */
	private HttpResponse execute(HttpRequestBase aMethod) throws IOException {
		HttpClient aClient = this.getClient();
		if (aClient == null) {
			// A file system read back from an Intent has no client of its own.
			aClient = HttpClientFactory.getInstance().getClient();
		}
		// Recorded before the call, so abort() can cancel the request while execute is still
		// waiting on it.
		this.currentMethod = aMethod;
		return aClient.execute(aMethod);
	}

	/**
	 * Every response is read to the end or aborted, so its connection goes back to the pool.
	 */
	private void release(HttpRequestBase aMethod, HttpResponse aResponse) {
		// A request that got no response at all is aborted. One that got a response has its entity
		// handed to dropContent.
		if (aResponse != null) {
			this.dropContent(aResponse.getEntity());
		} else {
			aMethod.abort();
		}
		// The identity check leaves currentMethod alone when another request has started since.
		if (this.currentMethod == aMethod) {
			this.currentMethod = null;
		}
	}

	/**
	 * Builds a new factory and parser on every call, so no parser is shared between requests.
	 */
	private static SAXParser createParser() throws Exception {
		SAXParserFactory aFactory = SAXParserFactory.newInstance();
		aFactory.setNamespaceAware(true);
		aFactory.setValidating(false);
		SAXParser aParser = aFactory.newSAXParser();
		try {
			// Turning off external entities keeps entity declarations in a response body from
			// making the parser load outside resources. Parsers that reject the feature are used
			// as they are.
			aParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
			aParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignore) {
			// the parser may not support these features
		}
		return aParser;
	}

	private void parse(HttpEntity anEntity, DefaultHandler aHandler) throws Exception {
		InputStream in = anEntity.getContent();
		// The content stream is closed even when parsing throws. Callers still pass the request to
		// release afterwards.
		try {
			createParser().parse(in, aHandler);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the error body of a failed request, e.g. "404 NoSuchKey The specified key does not
	 * exist.". The body is consumed.
	 */
	private String getErrorMessage(HttpResponse aResponse) {
		// The status line is the fallback when there is no body, when parsing fails (logged at
		// debug level only) or when ErrorHandler finds no code.
		String aMessage = aResponse.getStatusLine().toString();
		HttpEntity anEntity = aResponse.getEntity();
		if (anEntity != null) {
			try {
				ErrorHandler anErrorHandler = new ErrorHandler();
				this.parse(anEntity, anErrorHandler);
				if (anErrorHandler.getCode() != null) {
					aMessage = aResponse.getStatusLine().getStatusCode() + " " + anErrorHandler.getCode();
					if (anErrorHandler.getMessage() != null) {
						aMessage = aMessage + " " + anErrorHandler.getMessage();
					}
				}
			} catch (Exception e) {
				LogHelper.d(TAG, e.getMessage(), e);
			}
		}
		return aMessage;
	}

	/**
	 * Lists the entries under a folder path, following the marker while the result is truncated.
	 * With simulated folders the listing is one level deep (delimiter "/"), folders being "/prefix/"
	 * and files "/key"; without, every key under the folder is listed as a file named by its key.
	 */
	private List<TFile> listObjects(S3Conf aS3Conf, String aUrl, String aFolderPath, boolean aSimulateFolders) throws ClientException {

		// The trailing slash makes the prefix match only keys inside the folder. "/docs" gives
		// "docs/", so "docs2/x" is not listed. The root gives the empty prefix, which covers the
		// whole bucket.
		String aPrefix = toFolderKey(aFolderPath);

		ListBucketResultHandler aResultHandler = new ListBucketResultHandler((aS3Conf instanceof AndroidS3Conf) ? (AndroidS3Conf) aS3Conf : null);
		aResultHandler.setSimulateFolders(aSimulateFolders);
		aResultHandler.setRootFolder("/" + aPrefix);

		String aBucketUrl = aS3Conf.normalizePath(aS3Conf.track(aS3Conf.getS3URI(aUrl)));

		// The same handler object parses every page. Its getFiles is read once, after the last
		// page.
		String aMarker = null;
		boolean bTruncated = false;
		do {
			// The query is rebuilt for each page with percent encoded values. A prefix of "my
			// docs/" is sent as "prefix=my%20docs%2F", and the delimiter as "%2F".
			String aQuery = "prefix=" + encodeQueryValue(aPrefix);
			if (aSimulateFolders) {
				aQuery = aQuery + "&delimiter=" + encodeQueryValue("/");
			}
			if (aMarker != null) {
				aQuery = aQuery + "&marker=" + encodeQueryValue(aMarker);
			}

			S3ListMethod aListMethod = new S3ListMethod(aBucketUrl + "?" + aQuery);
			aListMethod.setS3Conf(aS3Conf);
			this.applySecurityToken(aS3Conf, aListMethod);
			// Runs after the token header is set, so that header is already on the request when
			// addRequestHeaders runs. Every request in this class keeps that order.
			aListMethod.addRequestHeaders();

			HttpResponse aResponse = null;
			try {
				aResponse = this.execute(aListMethod);
				int aStatusCode = aResponse.getStatusLine().getStatusCode();
				if (aStatusCode != HttpStatus.SC_OK) {
					// A non-200 page ends the whole listing with a ClientException carrying the
					// parsed error text and the status code.
					throw new ClientException("server error", this.getErrorMessage(aResponse), aStatusCode);
				}
				this.parse(aResponse.getEntity(), aResultHandler);
			} catch (ClientException e) {
				throw e;
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				throw new ClientException(e);
			} finally {
				this.release(aListMethod, aResponse);
				aListMethod.releaseConnection();
			}

			bTruncated = aResultHandler.isTruncated();
			String aLastKey = aResultHandler.getLastKey();
			// The next page starts after the last key read; a page that gives no new key ends the
			// listing rather than asking for the same page again.
			if (bTruncated && ((aLastKey == null) || aLastKey.equals(aMarker))) {
				break;
			}
			// If the server returns 1000 keys a page and the prefix holds 2500 keys, three
			// requests are made: the second with the 1000th key as marker, the third with the
			// 2000th.
			aMarker = aLastKey;
		} while (bTruncated);

		return aResultHandler.getFiles();
	}

	/**
	 * Returns false instead of throwing. Any 2xx status is success, any other status is logged
	 * with its error body, and exceptions are logged.
	 */
	private boolean putObject(S3Conf aS3Conf, String aUrl, String aKey, byte[] aContent, String aContentType) {

		boolean bOperationPerformed = false;

		S3PutMethod aPutMethod = new S3PutMethod(getObjectURL(aS3Conf, aUrl, aKey));
		aPutMethod.setS3Conf(aS3Conf);

		String anAcl = aS3Conf.getAcl();
		// The canned ACL of the settings is sent only when both the ACL and the storage's ACL
		// header name are set.
		if ((anAcl != null) && (anAcl.length() > 0) && (aS3Conf.getStorageProperty(S3Conf.ACL_HEADER) != null)) {
			aPutMethod.setHeader(aS3Conf.getStorageProperty(S3Conf.ACL_HEADER), anAcl);
		}
		if (aContentType != null) {
			aPutMethod.setHeader("Content-Type", aContentType);
		}
		this.applySecurityToken(aS3Conf, aPutMethod);
		S3Conf.applySSEC(aS3Conf, aPutMethod, false);
		// The whole content is held in memory and sent in one request.
		aPutMethod.setEntity(new ByteArrayEntity(aContent));
		aPutMethod.addRequestHeaders();

		HttpResponse aResponse = null;
		try {
			aResponse = this.execute(aPutMethod);
			int aStatusCode = aResponse.getStatusLine().getStatusCode();
			if ((aStatusCode / 100) == 2) {
				bOperationPerformed = true;
			} else {
				LogHelper.i(TAG, "PUT " + aKey + ": " + this.getErrorMessage(aResponse));
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {
			this.release(aPutMethod, aResponse);
			aPutMethod.releaseConnection();
		}

		return bOperationPerformed;
	}

	private boolean deleteObject(String aKey) {

		boolean bOperationPerformed = false;

		// The key is used as given, so a folder key must already end with "/" to reach the folder
		// object.
		S3DeleteMethod aDeleteMethod = new S3DeleteMethod(getObjectURL(this.getS3Conf(), this.getS3URL(), aKey));
		aDeleteMethod.setS3Conf(this.getS3Conf());
		this.applySecurityToken(this.getS3Conf(), aDeleteMethod);
		aDeleteMethod.addRequestHeaders();

		HttpResponse aResponse = null;
		try {
			aResponse = this.execute(aDeleteMethod);
			int aStatusCode = aResponse.getStatusLine().getStatusCode();
			// A key that is already gone counts as deleted.
			if (((aStatusCode / 100) == 2) || (aStatusCode == HttpStatus.SC_NOT_FOUND)) {
				bOperationPerformed = true;
			} else {
				LogHelper.i(TAG, "DELETE " + aKey + ": " + this.getErrorMessage(aResponse));
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {
			this.release(aDeleteMethod, aResponse);
			aDeleteMethod.releaseConnection();
		}

		return bOperationPerformed;
	}

	/**
	 * Server side copy of one object. The request is signed with the target settings; the source
	 * may live in another bucket.
	 */
	private boolean copyObject(String aSourceKey, S3Conf aTargetS3Conf, String aTargetUrl, String aTargetKey, TFile aSourceFile) {

		boolean bOperationPerformed = false;

		// The source URL is built with this connection's settings and the target URL with the
		// given ones, so the copy can land in another alias's bucket.
		String aFromUrl = getObjectURL(this.getS3Conf(), this.getS3URL(), aSourceKey);
		String aToUrl = getObjectURL(aTargetS3Conf, aTargetUrl, aTargetKey);
		// False when this connection has no bucket set or both buckets are equal. The flag is
		// handed to S3CopyMethod.
		boolean bCrossBucket = (this.getS3Conf().getBucket() != null) && !this.getS3Conf().getBucket().equals(aTargetS3Conf.getBucket());

		S3CopyMethod aCopyMethod = new S3CopyMethod(aToUrl, aFromUrl, bCrossBucket);
		aCopyMethod.setS3Conf(aTargetS3Conf);
		this.applySecurityToken(aTargetS3Conf, aCopyMethod);
		// Encryption headers for the source are added, with flag true, only when the source file
		// needs them, as judged with this connection's settings.
		if ((aSourceFile != null) && S3Conf.isSSECEnabled(this.getS3Conf(), this, aSourceFile, null)) {
			S3Conf.applySSEC(this.getS3Conf(), aCopyMethod, true);
		}
		aCopyMethod.addRequestHeaders();

		HttpResponse aResponse = null;
		try {
			aResponse = this.execute(aCopyMethod);
			int aStatusCode = aResponse.getStatusLine().getStatusCode();
			// Only 200 counts as success here, while put and delete accept any 2xx.
			if (aStatusCode == HttpStatus.SC_OK) {
				bOperationPerformed = true;
			} else {
				LogHelper.i(TAG, "COPY " + aSourceKey + " to " + aTargetKey + ": " + this.getErrorMessage(aResponse));
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {
			this.release(aCopyMethod, aResponse);
			aCopyMethod.releaseConnection();
		}

		return bOperationPerformed;
	}

	/**
	 * HEAD status code of a key, or -1 when the request cannot be made.
	 */
	private int getStatusCode(String aKey) {
		// Sent without encryption headers. getOutputStream uses the status to tell a missing
		// object (404) from one that exists but could not be opened.
		int aStatusCode = -1;
		S3HeadMethod aHeadMethod = new S3HeadMethod(getObjectURL(this.getS3Conf(), this.getS3URL(), aKey));
		aHeadMethod.setS3Conf(this.getS3Conf());
		this.applySecurityToken(this.getS3Conf(), aHeadMethod);
		aHeadMethod.addRequestHeaders();
		HttpResponse aResponse = null;
		try {
			aResponse = this.execute(aHeadMethod);
			aStatusCode = aResponse.getStatusLine().getStatusCode();
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {
			this.release(aHeadMethod, aResponse);
			aHeadMethod.releaseConnection();
		}
		return aStatusCode;
	}

	/**
	 * HEAD of the item: the response headers, or an empty map when the item cannot be read.
	 */
	public Map<String, String> getInfo(TFile aFile) {

		Map<String, String> anInfo = new HashMap<String, String>();

		if ((aFile != null) && (aFile.getAbsolutePath() != null)) {

			// A folder is addressed by its key with the trailing slash, which is the zero byte
			// object mkDir creates. The root gives the empty key and so the bucket URL.
			String aKey = isFolder(aFile) ? toFolderKey(aFile.getAbsolutePath()) : toKey(aFile.getAbsolutePath());

			S3HeadMethod aHeadMethod = new S3HeadMethod(getObjectURL(this.getS3Conf(), this.getS3URL(), aKey));
			aHeadMethod.setS3Conf(this.getS3Conf());
			this.applySecurityToken(this.getS3Conf(), aHeadMethod);
			S3Conf.applySSEC(this.getS3Conf(), aHeadMethod, false);
			aHeadMethod.addRequestHeaders();

			HttpResponse aResponse = null;
			try {
				aResponse = this.execute(aHeadMethod);
				int aStatusCode = aResponse.getStatusLine().getStatusCode();
				// Only 200 fills the map. Headers with a null name or value are skipped, and a
				// repeated header name keeps its last value.
				if (aStatusCode == HttpStatus.SC_OK) {
					Header[] aHeaders = aResponse.getAllHeaders();
					for (int i = 0; i < aHeaders.length; i++) {
						if ((aHeaders[i].getName() != null) && (aHeaders[i].getValue() != null)) {
							anInfo.put(aHeaders[i].getName(), aHeaders[i].getValue());
						}
					}
				} else {
					LogHelper.i(TAG, "HEAD " + aKey + ": " + aResponse.getStatusLine());
				}
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			} finally {
				this.release(aHeadMethod, aResponse);
				aHeadMethod.releaseConnection();
			}
		}

		return anInfo;
	}

	/**
	 * GET ?acl of the item (of the bucket for the root). An item whose policy cannot be read gives
	 * an empty policy.
	 */
	public S3ACP getACP(TFile aFile) {

		S3ACP anACP = null;

		if ((aFile != null) && (aFile.getAbsolutePath() != null)) {

			String aKey = isFolder(aFile) ? toFolderKey(aFile.getAbsolutePath()) : toKey(aFile.getAbsolutePath());

			// The ACL subresource is added as a query to the object URL. For the root the key is
			// empty, so the bucket's policy is read.
			S3GetMethod aGetMethod = new S3GetMethod(getObjectURL(this.getS3Conf(), this.getS3URL(), aKey) + "?" + S3Conf.ACL_SUBRESOURCE);
			aGetMethod.setS3Conf(this.getS3Conf());
			this.applySecurityToken(this.getS3Conf(), aGetMethod);
			aGetMethod.addRequestHeaders();

			HttpResponse aResponse = null;
			try {
				aResponse = this.execute(aGetMethod);
				int aStatusCode = aResponse.getStatusLine().getStatusCode();
				if (aStatusCode == HttpStatus.SC_OK) {
					AccessControlPolicyHandler aPolicyHandler = new AccessControlPolicyHandler();
					this.parse(aResponse.getEntity(), aPolicyHandler);
					anACP = aPolicyHandler.getACP();
				} else {
					String aMessage = this.getErrorMessage(aResponse);
					LogHelper.i(TAG, "GET ?acl " + aKey + ": " + aMessage);
					// Only a non-200 reply notifies listeners, with the server's error text.
					// Exceptions are only logged.
					this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTPERMISSION, false, aMessage, aFile), true);
				}
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			} finally {
				this.release(aGetMethod, aResponse);
				aGetMethod.releaseConnection();
			}
		}

		// Callers never get null: every failure yields a new, empty S3ACP.
		if (anACP == null) {
			anACP = new S3ACP();
		}

		return anACP;
	}

	/*
	 * Navigation
	 */

	public Bitmap getCustomIcon(TFile aFile) {
		return aFile.getIconBitmap();
	}

	/**
	 * Returns -1 for null or an unmapped type. An icon set on the file overrides the type default.
	 */
	public int getSystemIcon(TFile aFile) {

		int icon = -1;

		if (aFile != null) {

			// An icon of -1 on the file means none was set, so the type decides.
			if (aFile.getIcon() != -1) {
				icon = aFile.getIcon();
			}
			else {

				if (aFile.getType() == TFile.FOLDER) {
					icon = R.drawable.folder32;
				}
				else if (aFile.getType() == 3) {
					icon = R.drawable.up32;
				}
				else if (aFile.getType() == 2) {
					icon = R.drawable.root32;
				}
				else if (aFile.getType() == TFile.FILE) {
					icon = R.drawable.file32;
				}
				else if (aFile.getType() == -1) {
					icon = R.drawable.fileunknown32;
				}
			}
		}

		return icon;
	}

	/**
	 * The parent of "/docs/a.txt" is "/docs/", the parent of "/docs/" is "/". The root "/" has a
	 * parent without path, as a local root has.
	 */
	public TFile getParent(TFile aFile) {

		S3RemoteTFile aParent = null;

		if (aFile != null) {

			String aPath = aFile.getAbsolutePath();
			if (aPath != null) {

				String aChildPath = aPath;
				// The trailing slash is dropped first, so the parent of a folder is the folder
				// above it, not the folder itself.
				if (aChildPath.endsWith("/")) {
					aChildPath = aChildPath.substring(0, aChildPath.length() - 1);
				}

				// Only the root reaches this branch, written as "/", "" or "//". Its parent is a
				// FOLDER with a null path and name.
				if (toKey(aChildPath).length() == 0) {
					aParent = new S3RemoteTFile(null, null, -1, -1, TFile.FOLDER);
				}
				else {
					// Keeps everything up to and including the last slash: "/docs/sub" gives
					// "/docs/". A bare "a.txt" gives "", which becomes "/" below.
					String aParentPath = aChildPath.substring(0, aChildPath.lastIndexOf("/") + 1);
					if (!aParentPath.startsWith("/")) {
						aParentPath = "/" + aParentPath;
					}

					// The name is the last segment of the parent path: "/docs/" gives "docs", and
					// "/" gives "", which is shown as "/".
					String aParentName = aParentPath.substring(0, aParentPath.length() - 1);
					aParentName = aParentName.substring(aParentName.lastIndexOf("/") + 1);
					if (aParentName.length() == 0) {
						aParentName = "/";
					}

					aParent = new S3RemoteTFile(aParentPath, aParentName, -1, -1, TFile.FOLDER);
				}

				// The ext, which listRoots and convertAbsolutePathToTFile set to the connection
				// alias, is carried over, so the parent stays tied to the same connection.
				aParent.setExt(aFile.getExt());
			}
		}

		return aParent;
	}

	public TFile getUpDirectory(TFile aFile) {

		S3RemoteTFile aUpDirectory = null;

		if (aFile != null) {

			// The up entry keeps the given folder's path and name with type 3. Its label is read
			// from resources through context.
			aUpDirectory = new S3RemoteTFile(aFile.getAbsolutePath(), aFile.getName(), -1, -1, 3);
			aUpDirectory.setAlternateName(this.context.getResources().getString(R.string.browser_up_label));
			aUpDirectory.setExt(aFile.getExt());
		}

		return aUpDirectory;
	}

	public boolean isTopDirectory(TFile aCurrentDirectory) {

		boolean isTopDirectory = false;

		if (aCurrentDirectory != null) {

			String aTopFolder = this.getOptions().get(OPTION_TOPFOLDER);
			String aPath = aCurrentDirectory.getAbsolutePath();

			// Without a top folder option nothing counts as the top directory.
			if ((aTopFolder != null) && (aTopFolder.length() > 0) && (aPath != null) && (aPath.length() > 0)) {

				if (!aPath.startsWith("/")) {
					aPath = "/" + aPath;
				}

				if (!aPath.endsWith("/")) {
					aPath = aPath + "/";
				}

				if (!aTopFolder.startsWith("/")) {
					aTopFolder = "/" + aTopFolder;
				}

				if (!aTopFolder.endsWith("/")) {
					aTopFolder = aTopFolder + "/";
				}

				// Both paths are first brought to the "/x/" form, then compared without regard to
				// case, so a top folder of "docs" matches the path "/DOCS".
				if (aTopFolder.equalsIgnoreCase(aPath)) {
					isTopDirectory = true;
				}
			}
		}

		return isTopDirectory;
	}

	public String filterTopDirectory(TFile aCurrentDirectory) {

		String aDirectoryName = aCurrentDirectory.getAbsolutePath();

		String aTopFolder = this.getOptions().get(OPTION_TOPFOLDER);
		if ((aTopFolder != null) && (aTopFolder.length() > 0) && (aDirectoryName != null) && (aDirectoryName.length() > 0)) {
			// Compared as stored, without adding slashes, and case-sensitive, unlike
			// isTopDirectory. A top folder of "/docs" and a path of "/docs/a/" give "/a/".
			if (aDirectoryName.startsWith(aTopFolder)) {
				// Strips the configured top folder prefix. A path equal to the top folder shows as
				// "/".
				aDirectoryName = aDirectoryName.substring(aTopFolder.length(), aDirectoryName.length());
				if (aDirectoryName.length() == 0) {
					aDirectoryName = "/";
				}
			}
		}

		return aDirectoryName;
	}

	/**
	 * The bucket root.
	 */
	public List<TFile> listRoots() {

		List<TFile> children = new ArrayList<TFile>();

		// The root is named after the bucket, or "/" when no bucket is set. Its path is always
		// "/".
		String aName = this.getS3Conf().getBucket();
		if ((aName == null) || (aName.length() == 0)) {
			aName = "/";
		}

		S3RemoteTFile aRoot = new S3RemoteTFile("/", aName, -1, -1, 2);
		if (this.getS3Conf() instanceof AndroidS3Conf) {
			aRoot.setExt(((AndroidS3Conf) this.getS3Conf()).getCurrentAlias());
		}
		children.add(aRoot);

		return children;
	}

	/**
	 * The top folder when one is set, otherwise the bucket root.
	 */
	public TFile getDefaultDirectory() {

		String aTopFolder = this.getOptions().get(OPTION_TOPFOLDER);
		if ((aTopFolder != null) && (aTopFolder.length() > 0)) {
			// The option may be stored with or without slashes. After wrapping and
			// Conf.normalizeRemotePath the path ends with "/", so convertAbsolutePathToTFile makes
			// it a FOLDER.
			return this.convertAbsolutePathToTFile(Conf.normalizeRemotePath("/" + aTopFolder + "/"));
		}

		return this.convertAbsolutePathToTFile("/");
	}

	public TFile getHomeDirectory() {
		return this.getDefaultDirectory();
	}

	public List<TFile> listFiles(TFile aCurrentDirectory) {

		List<TFile> aChildren;
		try {
			aChildren = this.listFiles(aCurrentDirectory, false);
		} catch (Exception e) {
			aChildren = new ArrayList<TFile>();
		}

		// Any failure while listing gives an empty list. listTFiles passes the exception on.
		return aChildren;
	}

	public List<TFile> listTFiles(TFile aCurrentDirectory) throws Exception {

		return this.listFiles(aCurrentDirectory, true);
	}

	protected List<TFile> listFiles(TFile aCurrentDirectory, boolean throwException) throws Exception {

		List<TFile> aChildren = null;
		// Type 0 (file) and a null directory give null rather than an empty list.
		if ((aCurrentDirectory != null) && (aCurrentDirectory.getType() != TFile.FILE)) {
			aChildren = new ArrayList<TFile>();

			// A directory without a path returns the empty list and fires no events.
			String aCurrentDirectoryPath = aCurrentDirectory.getAbsolutePath();
			if (aCurrentDirectoryPath != null) {

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTSTARTED, true, aCurrentDirectoryPath, aCurrentDirectory), false);

				try {
					// Whether folders are simulated follows the simulateFolders field.
					aChildren.addAll(this.listObjects(this.getS3Conf(), this.getS3URL(), aCurrentDirectoryPath, this.simulateFolders));
				} catch (ClientException e) {
					LogHelper.e(TAG, "List error: " + e.getMessage() + " " + e.getExtMessage(), e);

					// A failure still sends LISTCOMPLETED, with false and the server's detail when
					// present, so every LISTSTARTED is followed by a completed event.
					this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, e.getExtMessage() != null ? e.getExtMessage() : e.getMessage(), aCurrentDirectory), true);

					if (throwException) {
						throw e;
					}
					return aChildren;
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, true, aCurrentDirectoryPath, aCurrentDirectory), true);
			}
		}

		return aChildren;
	}

	/**
	 * Looks for the name (which may hold sub folders, as "a/b.txt") in the listing of its folder.
	 */
	public TFile findFile(TFile aCurrentDirectory, String aRelativeFilename) {

		TFile aFound = null;

		if ((aCurrentDirectory != null) && (aCurrentDirectory.getAbsolutePath() != null) && (aRelativeFilename != null) && (aRelativeFilename.length() > 0)) {

			// Joins "/", the folder key, "/" and the name, then applies Conf.normalizeRemotePath.
			// The parent of the result decides which folder is listed.
			String aPath = Conf.normalizeRemotePath("/" + toFolderKey(aCurrentDirectory.getAbsolutePath()) + "/" + aRelativeFilename);
			S3RemoteTFile aFile = new S3RemoteTFile(aPath, null, -1, -1, -1);
			TFile aFolder = this.getParent(aFile);

			// The last path segment, without any trailing slash, is the name looked for.
			String aName = aPath.endsWith("/") ? aPath.substring(0, aPath.length() - 1) : aPath;
			aName = aName.substring(aName.lastIndexOf("/") + 1);

			try {
				// Always a one level listing with simulated folders, whatever the option. A parent
				// without a path means the root. The first child whose name is equal,
				// case-sensitive, wins, and a listing error gives null.
				List<TFile> aChildren = this.listObjects(this.getS3Conf(), this.getS3URL(), aFolder.getAbsolutePath() == null ? "/" : aFolder.getAbsolutePath(), true);
				for (TFile aChild : aChildren) {
					if (aName.equals(aChild.getName())) {
						aFound = aChild;
						break;
					}
				}
			} catch (ClientException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}

		return aFound;
	}

	/*
	 * Search
	 */

	public void cancelSearch() {

		this.searchCancelled = true;
	}

	public List<TFile> searchFiles(TFile aCurrentDirectory, String aMimeType, String aRegExp, boolean includeDirectories, String aRegExpAdditionalFilter, List aBlacklist, String anExtensionToBeAdded) {

		// Set flag
		this.searchCancelled = false;

		List<TFile> aChildren = null;
		if ((aCurrentDirectory != null) && (aCurrentDirectory.getType() != TFile.FILE)) {
			aChildren = new ArrayList<TFile>();

			String aCurrentDirectoryPath = aCurrentDirectory.getAbsolutePath();
			if (aCurrentDirectoryPath != null) {

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHSTARTED, true, aCurrentDirectoryPath, aCurrentDirectory), false);

				LocalFileFilter aFileFilter = new LocalFileFilter();
				aFileFilter.setIncludeDirectories(includeDirectories);
				aFileFilter.setRegExp(aRegExp);
				aFileFilter.setMimeType(aMimeType);
				aFileFilter.setAdditionalRegexpFilter(aRegExpAdditionalFilter);
				aFileFilter.setBlacklistFilter(aBlacklist);

				// includeDirectories both configures the filter and switches recursion on.
				this.searchFolder(aChildren, aCurrentDirectory, aFileFilter, includeDirectories);

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHCOMPLETED, true, aCurrentDirectoryPath, aCurrentDirectory), true);
			}
		}

		return aChildren;
	}

	private void searchFolder(List<TFile> aChildren, TFile aCurrentDirectory, LocalFileFilter aFileFilter, boolean aIsRecursive) {

		List<TFile> aFolderEntries = new ArrayList<TFile>();

		try {
			// Each folder is listed one level deep. Only entries the filter accepts are kept, so a
			// folder the filter rejects is never descended into.
			List<TFile> aFiles = this.listObjects(this.getS3Conf(), this.getS3URL(), aCurrentDirectory.getAbsolutePath(), true);
			for (TFile aFile : aFiles) {
				if (aFileFilter.accept(aFile)) {
					aFolderEntries.add(aFile);
				}
			}
		} catch (ClientException e) {
			// A failed listing leaves this folder without entries, and the search goes on with the
			// rest.
			LogHelper.e(TAG, e.getMessage(), e);
		}

		// Cancellation is checked before each entry at every level of recursion.
		for (int i = 0; (i < aFolderEntries.size()) && (!this.searchCancelled); i++) {
			TFile f = aFolderEntries.get(i);

			// Folders are never added to the results themselves; they are only searched when
			// recursion is on.
			if (f.getType() == TFile.FOLDER) {
				if (aIsRecursive) {
					searchFolder(aChildren, f, aFileFilter, aIsRecursive);
				}
			}
			else {
				String aContentType = f.getMimeType();

				// With a MIME filter set, a file is kept only if its content type starts with the
				// filter, e.g. "image/" matches "image/png".
				if ((aFileFilter.getMimeType() != null) && (aFileFilter.getMimeType().length() > 0)) {
					if ((aContentType != null) && (aContentType.length() > 0)) {
						if (aContentType.startsWith(aFileFilter.getMimeType())) {
							aChildren.add(f);
						}
					}
				}
				else {
					aChildren.add(f);
				}
			}
		}
	}

	/*
	 * Streams
	 */

	public InputStream getInputStream(TFile aFile) throws FileNotFoundException {

		InputStream inStream = null;
		// Only type 0 files can be read. Any other type gives null instead of an exception.
		if ((aFile != null) && (aFile.getType() == TFile.FILE) && (aFile.getAbsolutePath() != null)) {

			// The file key is used without a trailing slash.
			final S3GetMethod aGetMethod = new S3GetMethod(getObjectURL(this.getS3Conf(), this.getS3URL(), toKey(aFile.getAbsolutePath())));
			aGetMethod.setS3Conf(this.getS3Conf());
			this.applySecurityToken(this.getS3Conf(), aGetMethod);
			// Encryption headers are added only when the settings say this file needs them.
			if (S3Conf.isSSECEnabled(this.getS3Conf(), this, aFile, null)) {
				S3Conf.applySSEC(this.getS3Conf(), aGetMethod, false);
			}
			aGetMethod.addRequestHeaders();

			HttpResponse aResponse = null;
			String aMessage = null;
			try {
				aResponse = this.execute(aGetMethod);
				// Only 200 yields a stream. Any other status keeps the parsed error text for the
				// exception below.
				if (aResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Closing the stream reads the rest of the body, which gives the connection back.
					inStream = new FilterInputStream(aResponse.getEntity().getContent()) {
						@Override
						public void close() throws IOException {
							super.close();
							aGetMethod.releaseConnection();
						}
					};
				} else {
					aMessage = this.getErrorMessage(aResponse);
				}
			} catch (IOException e) {
				LogHelper.e(TAG, e.getMessage(), e);
				aMessage = e.getMessage();
			} finally {
				// When a stream is returned, the connection stays open for the caller. Otherwise
				// it is released here.
				if (inStream == null) {
					this.release(aGetMethod, aResponse);
					aGetMethod.releaseConnection();
				}
			}

			if (inStream == null) {
				throw new FileNotFoundException(aFile.getAbsolutePath() + ": " + aMessage);
			}
		}

		return inStream;
	}

	/**
	 * The written bytes are sent as one object when the stream is closed. With "wa" the stream
	 * starts with the content already stored.
	 */
	public OutputStream getOutputStream(final TFile aFile, String aMode) throws FileNotFoundException {

		OutputStream outStream = null;

		// Type -1 (unknown) is accepted as well as files, so a path that is not yet typed can be
		// written. Folders, the root and up entries give null.
		if ((aFile != null) && ((aFile.getType() == TFile.FILE) || (aFile.getType() == -1)) && (aFile.getAbsolutePath() != null)) {

			final String aKey = toKey(aFile.getAbsolutePath());
			// The file's own MIME type wins. Otherwise it is looked up from the name.
			final String aContentType = (aFile.getMimeType() != null) ? aFile.getMimeType() : this.mimeTypes.getContentTypeFor(aFile.getName());

			ByteArrayOutputStream aBuffer = new ByteArrayOutputStream() {
				// Makes close idempotent: only the first call uploads, and later calls return
				// without a request.
				private boolean closed = false;

				@Override
				public void close() throws IOException {
					if (!this.closed) {
						this.closed = true;
						// All written bytes go up in one PUT, so a failed upload surfaces from
						// close, not from write.
						if (!putObject(getS3Conf(), getS3URL(), aKey, this.toByteArray(), aContentType)) {
							throw new IOException("Cannot write " + aFile.getAbsolutePath());
						}
					}
				}
			};

			if ((aMode != null) && aMode.equalsIgnoreCase(WRITE_APPEND)) {
				InputStream in = null;
				try {
					in = this.getInputStream(new S3RemoteTFile(aFile.getAbsolutePath(), aFile.getName(), -1, -1, TFile.FILE));
					// Copies the stored bytes into the buffer 8 KB at a time, before any new
					// write.
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) > -1) {
						aBuffer.write(buf, 0, len);
					}
				} catch (FileNotFoundException e) {
					// Nothing stored yet, unless the stored object exists but could not be read
					if (this.getStatusCode(aKey) != HttpStatus.SC_NOT_FOUND) {
						// A HEAD that itself fails returns -1, which also rethrows.
						throw e;
					}
				} catch (IOException e) {
					LogHelper.e(TAG, e.getMessage(), e);
					// Read errors become a FileNotFoundException, to match the declared signature.
					throw new FileNotFoundException(e.getMessage());
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}

			outStream = aBuffer;
		}

		return outStream;
	}

	public TFile createEmptyFile(TFile f, String filename) throws FileNotFoundException {

		TFile aResult = null;

		if ((f != null) && (f.getAbsolutePath() != null) && (filename != null)) {

			// For folder "/docs" and name "a.txt" the path is "/docs/a.txt". An existing object
			// with that key is replaced by the empty one.
			String aPath = "/" + toFolderKey(f.getAbsolutePath()) + filename;
			String aContentType = this.mimeTypes.getContentTypeFor(filename);

			if (!this.putObject(this.getS3Conf(), this.getS3URL(), toKey(aPath), new byte[0], aContentType)) {
				throw new FileNotFoundException(aPath);
			}

			// Built locally rather than read back: the modified time comes from the device clock,
			// the size is 0 and the type is 0.
			S3RemoteTFile aFile = new S3RemoteTFile(aPath, filename, System.currentTimeMillis(), 0, 0);
			aFile.setMimeType(aContentType);
			aFile.setIcon(this.mimeTypes.getIconFor(aContentType));
			aFile.setExt(f.getExt());
			aResult = aFile;
		}

		return aResult;
	}

	/*
	 * Commands
	 */

	/**
	 * A folder is a zero byte object whose key ends with "/".
	 */
	public boolean mkDir(TFile aCurrentDirectoryContainer) {

		boolean bOperationPerformed = false;

		// Accepts types 1, 2 and 3 through isFolder. The root gives an empty key, so nothing is
		// sent, but MKDIR is still sent with false.
		if ((aCurrentDirectoryContainer != null) && isFolder(aCurrentDirectoryContainer)) {

			String aCurrentDirectoryContainerPath = aCurrentDirectoryContainer.getAbsolutePath();
			if (aCurrentDirectoryContainerPath != null) {

				String aKey = toFolderKey(aCurrentDirectoryContainerPath);
				if (aKey.length() > 0) {
					bOperationPerformed = this.putObject(this.getS3Conf(), this.getS3URL(), aKey, new byte[0], null);
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, bOperationPerformed, null, aCurrentDirectoryContainer), true);
			}
		}

		return bOperationPerformed;
	}

	public boolean delete(TFile aCurrentFileContainer, boolean recurse, int deletionType) {

		// A null argument returns true, while a null path returns false.
		boolean bOperationPerformed = true;

		if (aCurrentFileContainer != null) {

			String aCurrentFileContainerPath = aCurrentFileContainer.getAbsolutePath();

			bOperationPerformed = false;

			if (aCurrentFileContainerPath != null) {

				if (isFolder(aCurrentFileContainer)) {

					// The folder key ends with "/", so it matches the folder object and the keys
					// listed under it.
					String aFolderKey = toFolderKey(aCurrentFileContainerPath);
					bOperationPerformed = true;

					// Without recurse only the folder object is deleted. Keys under it stay, and
					// the prefix still lists them.
					if (recurse) {
						try {
							// Every key under the folder, the folder object itself included. The keys
							// go in reverse order, so a sub folder object goes after its content.
							List<TFile> aKeys = this.listObjects(this.getS3Conf(), this.getS3URL(), aCurrentFileContainerPath, false);
							for (int i = aKeys.size() - 1; i >= 0; i--) {
								TFile aKeyFile = aKeys.get(i);
								String aKey = aKeyFile.getAbsolutePath();
								// The folder's own object is skipped here and deleted last, after
								// everything inside it.
								if (aKey.equals(aFolderKey)) {
									continue;
								}
								boolean bDeleted = this.deleteObject(aKey);
								// Each key gets its own DELETE event, besides the final one for
								// the whole item.
								this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, bDeleted, aKey, aKeyFile), true);
								// One failed key makes the result false, but the remaining keys
								// are still tried.
								bOperationPerformed = bOperationPerformed && bDeleted;
							}
						} catch (ClientException e) {
							LogHelper.e(TAG, e.getMessage(), e);
							bOperationPerformed = false;
						}
					}

					// The folder object is removed only if all its contents went. The root, with
					// its empty key, is never deleted itself.
					if (bOperationPerformed && (aFolderKey.length() > 0)) {
						bOperationPerformed = this.deleteObject(aFolderKey);
					}
				}
				else {
					bOperationPerformed = this.deleteObject(toKey(aCurrentFileContainerPath));
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, bOperationPerformed, aCurrentFileContainerPath, aCurrentFileContainer), true);
			}
		}

		return bOperationPerformed;
	}

	/**
	 * A rename is a copy to the new key followed by a delete of the old one; a folder is renamed
	 * key by key. The old keys are deleted only when every copy succeeded.
	 */
	public boolean rename(TFile aCurrentFile, TFile aTargetFile) {

		boolean bOperationPerformed = false;

		if ((aCurrentFile != null) && (aTargetFile != null)) {

			String aSourcePath = aCurrentFile.getAbsolutePath();
			String aTargetPath = aTargetFile.getAbsolutePath();

			// Renaming an item to its own path returns false and sends no event.
			if ((aSourcePath != null) && (aTargetPath != null) && (!aSourcePath.equals(aTargetPath))) {

				// Only type 1 takes the folder branch. Any other type is renamed as a single key.
				if (aCurrentFile.getType() == TFile.FOLDER) {

					String aSourceKey = toFolderKey(aSourcePath);
					String aTargetKey = toFolderKey(aTargetPath);

					// The target must not lie inside the source: "docs/" to "docs/old/" would copy
					// into the prefix being moved. The empty key checks rule out the root.
					if ((aSourceKey.length() > 0) && (aTargetKey.length() > 0) && !aTargetKey.startsWith(aSourceKey)) {
						try {
							List<TFile> aKeys = this.listObjects(this.getS3Conf(), this.getS3URL(), aSourcePath, false);

							bOperationPerformed = true;
							boolean bFolderObject = false;
							// Copying stops at the first failure. Nothing has been deleted at that
							// point, so the source stays whole while copies made so far remain at
							// the target.
							for (int i = 0; (i < aKeys.size()) && bOperationPerformed; i++) {
								String aKey = aKeys.get(i).getAbsolutePath();
								bFolderObject = bFolderObject || aKey.equals(aSourceKey);
								// Each key keeps its path below the folder: "docs/a/b.txt" moved
								// from "docs/" to "old/" becomes "old/a/b.txt".
								bOperationPerformed = this.copyObject(aKey, this.getS3Conf(), this.getS3URL(), aTargetKey + aKey.substring(aSourceKey.length()), aKeys.get(i));
							}

							// A folder listed without its own object still gets one under the new
							// name, so an empty folder does not vanish.
							if (bOperationPerformed && !bFolderObject) {
								bOperationPerformed = this.putObject(this.getS3Conf(), this.getS3URL(), aTargetKey, new byte[0], null);
							}

							// Reverse order: a folder object goes after its content.
							if (bOperationPerformed) {
								// Delete failures are not checked, so the result stays true once
								// every copy succeeded.
								for (int i = aKeys.size() - 1; i >= 0; i--) {
									String aKey = aKeys.get(i).getAbsolutePath();
									if (!aKey.equals(aSourceKey)) {
										this.deleteObject(aKey);
									}
								}
								this.deleteObject(aSourceKey);
							}
						} catch (ClientException e) {
							LogHelper.e(TAG, e.getMessage(), e);
						}
					}
				}
				else {

					String aSourceKey = toKey(aSourcePath);
					bOperationPerformed = this.copyObject(aSourceKey, this.getS3Conf(), this.getS3URL(), toKey(aTargetPath), aCurrentFile);
					if (bOperationPerformed) {
						// A failed delete returns false, even though the new key already exists.
						bOperationPerformed = this.deleteObject(aSourceKey);
					}
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.RENAME, bOperationPerformed, aTargetPath, aCurrentFile), true);
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Copies into a container (types 1, 2, 3); any other target names the copy, made next to it.
	 * An existing name is never overwritten: the copy gets "Copy - name", "Copy (1) - name" and so
	 * on, as on the local file system.
	 */
	public boolean copy(TFile aCurrentFile, TFile aTargetFileContainer) {

		boolean bOperationPerformed = false;

		if ((aCurrentFile != null) && (aTargetFileContainer != null)) {

			String aSourcePath = aCurrentFile.getAbsolutePath();
			String aTargetPath = aTargetFileContainer.getAbsolutePath();
			if ((aSourcePath != null) && (aTargetPath != null)) {

				TFile aContainer = aTargetFileContainer;
				String aName = aCurrentFile.getName();
				// For a target that is not a folder, the copy goes into the target's parent under
				// the target's name.
				if (!isFolder(aTargetFileContainer)) {
					aContainer = this.getParent(aTargetFileContainer);
					aName = aTargetFileContainer.getName();
				}

				// Only type 0 and type 1 sources are copied. Other types give false, still with a
				// COPY event.
				if ((aCurrentFile.getType() == TFile.FILE) || (aCurrentFile.getType() == TFile.FOLDER)) {
					bOperationPerformed = this.copyUnique(aCurrentFile, aContainer, aName, this.getS3Conf(), this.getS3URL());
				}

				// Notify UI
				this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, bOperationPerformed, aTargetPath, aCurrentFile), true);
			}
		}

		return bOperationPerformed;
	}

	/**
	 * Copies a file into a folder under a name not used there yet. The folder may belong to
	 * another connection, named by its ext (the alias).
	 */
	public boolean copyUniqueFile(TFile aCurrentFile, S3RemoteTFile aTargetFolder) {

		boolean bOperationPerformed = false;

		if ((aCurrentFile != null) && (aTargetFolder != null) && (aCurrentFile.getAbsolutePath() != null) && (aTargetFolder.getAbsolutePath() != null)) {

			// By default the copy stays within this connection.
			S3Conf aTargetS3Conf = this.getS3Conf();
			String aTargetUrl = this.getS3URL();

			Object anAlias = aTargetFolder.getExt();
			// A String ext that differs from the current alias loads that alias's settings from
			// the "landanix" preferences, which needs context.
			if ((anAlias instanceof String) && (this.getS3Conf() instanceof AndroidS3Conf) && !anAlias.equals(((AndroidS3Conf) this.getS3Conf()).getCurrentAlias())) {
				AndroidS3Conf anAliasS3Conf = new AndroidS3Conf();
				anAliasS3Conf.load(this.context.getSharedPreferences("landanix", Context.MODE_PRIVATE), (String) anAlias);
				aTargetS3Conf = anAliasS3Conf;
				aTargetUrl = anAliasS3Conf.getUrl();
			}

			bOperationPerformed = this.copyUnique(aCurrentFile, aTargetFolder, aCurrentFile.getName(), aTargetS3Conf, aTargetUrl);

			// Notify UI
			this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, bOperationPerformed, aTargetFolder.getAbsolutePath(), aCurrentFile), true);
		}

		return bOperationPerformed;
	}

	private boolean copyUnique(TFile aCurrentFile, TFile aTargetContainer, String aSourceName, S3Conf aTargetS3Conf, String aTargetUrl) {

		boolean bOperationPerformed = false;

		if ((aTargetContainer == null) || (aSourceName == null)) {
			return bOperationPerformed;
		}

		// A container without a path stands for the root.
		String aContainerPath = (aTargetContainer.getAbsolutePath() != null) ? aTargetContainer.getAbsolutePath() : "/";

		try {
			List<String> aNames = new ArrayList<String>();
			// The names in use come from a one level listing of the target container, made with
			// the target settings.
			for (TFile aChild : this.listObjects(aTargetS3Conf, aTargetUrl, aContainerPath, true)) {
				aNames.add(aChild.getName());
			}

			int count = 0;
			String aUniqueName = aSourceName;
			// With "a.txt" and "Copy - a.txt" taken, the loop tries "Copy - a.txt" (count 0), then
			// "Copy (1) - a.txt", which is free.
			while (aNames.contains(aUniqueName)) {

				String prefix = "Copy";
				if (count > 0) {
					prefix = prefix + " (" + count + ")";
				}
				prefix = prefix + " - ";

				aUniqueName = prefix + aSourceName;

				count++;
			}

			String aTargetKey = toFolderKey(aContainerPath) + aUniqueName;

			if (aCurrentFile.getType() == TFile.FOLDER) {

				String aSourceKey = toFolderKey(aCurrentFile.getAbsolutePath());
				// A folder target gets the trailing slash so its keys sit under it.
				aTargetKey = aTargetKey + "/";

				// Copying a folder into itself or below it is refused. Copying "docs/" into
				// "/docs" would target "docs/docs/", whose new keys fall under the prefix being
				// copied.
				if (aTargetKey.startsWith(aSourceKey)) {
					return bOperationPerformed;
				}

				// Source keys are listed with this connection's settings, while each copy is
				// signed with the target settings.
				List<TFile> aKeys = this.listObjects(this.getS3Conf(), this.getS3URL(), aCurrentFile.getAbsolutePath(), false);

				bOperationPerformed = true;
				boolean bFolderObject = false;
				for (int i = 0; (i < aKeys.size()) && bOperationPerformed; i++) {
					String aKey = aKeys.get(i).getAbsolutePath();
					bFolderObject = bFolderObject || aKey.equals(aSourceKey);
					// Copying stops at the first failure, and the copies made so far stay.
					bOperationPerformed = this.copyObject(aKey, aTargetS3Conf, aTargetUrl, aTargetKey + aKey.substring(aSourceKey.length()), aKeys.get(i));
				}

				// A folder listed without its own object still gets one, so an empty folder is
				// copied too.
				if (bOperationPerformed && !bFolderObject) {
					bOperationPerformed = this.putObject(aTargetS3Conf, aTargetUrl, aTargetKey, new byte[0], null);
				}
			}
			else {
				// A file is copied as one key, under its unique name in the container.
				bOperationPerformed = this.copyObject(toKey(aCurrentFile.getAbsolutePath()), aTargetS3Conf, aTargetUrl, aTargetKey, aCurrentFile);
			}
		} catch (ClientException e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}

		return bOperationPerformed;
	}

	/**
	 * Sets the access policy of an item: a canned ACL name (as "public-read") or an S3ACP.
	 */
	public boolean chmod(TFile aFile, Object aMode) {

		boolean bOperationPerformed = false;

		if ((aFile != null) && (aFile.getAbsolutePath() != null) && (aMode != null)) {

			// Same key choice as getInfo, so a folder's ACL is set on its folder object and the
			// root's on the bucket.
			String aKey = isFolder(aFile) ? toFolderKey(aFile.getAbsolutePath()) : toKey(aFile.getAbsolutePath());

			S3PutMethod aPutMethod = new S3PutMethod(getObjectURL(this.getS3Conf(), this.getS3URL(), aKey) + "?" + S3Conf.ACL_SUBRESOURCE);
			aPutMethod.setS3Conf(this.getS3Conf());
			this.applySecurityToken(this.getS3Conf(), aPutMethod);

			HttpResponse aResponse = null;
			try {
				// An S3ACP is serialized to XML through a Transformer fed by a SAX source, then
				// sent as the UTF-8 body.
				if (aMode instanceof S3ACP) {
					StringWriter aPolicy = new StringWriter();
					Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
					aTransformer.transform(new SAXSource(new AccessPolicyControlXMLReader(), new AccessPolicyControlInputSource((S3ACP) aMode)), new StreamResult(aPolicy));
					aPutMethod.setHeader("Content-Type", "application/xml");
					aPutMethod.setEntity(new ByteArrayEntity(aPolicy.toString().getBytes("UTF-8")));
				}
				else {
					// Any other mode object is sent as the value of the canned ACL header, through
					// its toString(), with an empty body.
					aPutMethod.setHeader(this.getS3Conf().getStorageProperty(S3Conf.ACL_HEADER), aMode.toString());
					aPutMethod.setEntity(new ByteArrayEntity(new byte[0]));
				}
				// Called once the body and headers are set, so they are present when
				// addRequestHeaders runs.
				aPutMethod.addRequestHeaders();

				aResponse = this.execute(aPutMethod);
				int aStatusCode = aResponse.getStatusLine().getStatusCode();
				// Any 2xx counts as success.
				if ((aStatusCode / 100) == 2) {
					bOperationPerformed = true;
				} else {
					LogHelper.i(TAG, "PUT ?acl " + aKey + ": " + this.getErrorMessage(aResponse));
				}
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
			} finally {
				this.release(aPutMethod, aResponse);
				aPutMethod.releaseConnection();
			}

			// Notify UI
			this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.CHMOD, bOperationPerformed, null, aFile), true);
		}

		return bOperationPerformed;
	}

	/**
	 * Presigned GET links of the files, valid until the given date (7 days without one).
	 */
	public Object share(List<TFile> files, Object expiration) {

		List<String> aLinks = null;

		if (files != null) {

			S3Conf aS3Conf = this.getS3Conf();
			String aKeyId = aS3Conf.getKeyId();

			// The default is now plus 604800 seconds, which is 604800000 ms.
			long anExpiration = System.currentTimeMillis() + (DEFAULT_LINK_EXPIRATION * 1000L);
			// Only a Date overrides the default. Any other expiration object is ignored.
			if (expiration instanceof Date) {
				anExpiration = ((Date) expiration).getTime();
			}

			aLinks = new ArrayList<String>();
			for (TFile aFile : files) {
				// Entries that are not readable files are skipped without a link and without
				// failing the share.
				if ((aFile == null) || (aFile.getType() != TFile.FILE) || (aFile.getAbsolutePath() == null)) {
					continue;
				}

				String aLink = getObjectURL(aS3Conf, this.getS3URL(), toKey(aFile.getAbsolutePath()));
				String aQuery = null;

				if (aS3Conf.isV4SignatureEnabled()) {
					// V4 takes a lifetime in seconds counted from now, so a Date two hours ahead
					// gives about 7200.
					long aSeconds = (anExpiration - System.currentTimeMillis()) / 1000L;
					aQuery = SignatureV4.getRequestAuthorizationQuery(aS3Conf.getStorageProperty(S3Conf.AUTH_SIGNATURE_V4), aSeconds, aLink, aKeyId, aS3Conf.getKey(), aS3Conf.getRegion());
				}
				else {
					// The older form takes the absolute expiry in epoch seconds instead.
					String anExpires = String.valueOf(anExpiration / 1000L);
					URI aUri = URI.create(aLink);
					// Signs a GET of the encoded path on the link's host, with the expiry in place
					// of a date.
					String aSignature = aS3Conf.getS3Signature("GET", null, null, anExpires, aUri.getHost(), aS3Conf.encodePath(aUri.getPath()), null, null, false);
					if (aSignature != null) {
						aQuery = "?" + S3Conf.AMAZON_LINK_KEY + "=" + encodeQueryValue(aKeyId)
								+ "&" + S3Conf.AMAZON_LINK_EXPIRE_DATE + "=" + anExpires
								+ "&" + S3Conf.AMAZON_LINK_SIGNATURE + "=" + encodeQueryValue(aSignature);
					}
				}

				// A single link that cannot be signed discards all links, and the SHARE event then
				// reports failure.
				if (aQuery == null) {
					LogHelper.i(TAG, "Cannot sign link for " + aFile.getAbsolutePath());
					aLinks = null;
					break;
				}
				aLinks.add(aLink + aQuery);
			}

			// Notify UI
			this.notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SHARE, aLinks != null, null, files), true);
		}

		// Null when files is null or any link failed. Otherwise there is one link per type 0 file,
		// in input order.
		return aLinks;
	}

	/**
	 * A presigned link cannot be withdrawn.
	 */
	public Object unshare(List<TFile> files, Object users) {
		return null;
	}

	public Object ext(TFile file) {
		return null;
	}

	public Object custom(TFile file, String value) {
		return null;
	}

	/**
	 * Remote items go to the remote exclude list, local ones (listed in the unified view) to the
	 * local list. The settings are saved when a context is set.
	 */
	public Object toggleExcludeSync(List<TFile> itemsFlag) {

		Object aResult = null;

		// Only AndroidS3Conf settings hold exclude lists. Other settings leave everything
		// unchanged.
		if ((itemsFlag != null) && (itemsFlag.size() > 0) && (this.getS3Conf() instanceof AndroidS3Conf)) {
			AndroidS3Conf aS3Conf = (AndroidS3Conf) this.getS3Conf();
			Iterator<TFile> it = itemsFlag.iterator();
			while (it.hasNext()) {
				TFile anItem = it.next();

				String aPath = anItem.getAbsolutePath();
				if ((aPath != null) && (aPath.length() > 0)) {

					// A LocalTFile goes to the local list, and every other item to the remote
					// list.
					if (anItem instanceof LocalTFile) {
						aS3Conf.toogleExcludeSync(aS3Conf.getSyncExcludeLocalDirectory(), aPath);
					}
					else {
						aS3Conf.toogleExcludeSync(aS3Conf.getSyncExcludeRemoteDirectory(), aPath);
					}
				}
			}

			// Without a context the changes stay in memory only.
			if (this.context != null) {
				aS3Conf.save(this.context.getSharedPreferences("landanix", Context.MODE_PRIVATE));
			}
		}

		// Always null, whatever was toggled.
		return aResult;
	}

	public String getSystemTypeDescription(TFile file) {
		return null;
	}

	public String getSystemDisplayName(TFile file) {
		return null;
	}

	/**
	 * Aborts the request in progress.
	 */
	public boolean abort() {

		boolean bOperationPerformed = false;

		// Reads the field once, so a release that clears it meanwhile cannot turn the check and
		// the call into a null dereference.
		HttpRequestBase aMethod = this.currentMethod;
		if (aMethod != null) {
			aMethod.abort();
			// True only means a request was registered, and it may already have finished.
			bOperationPerformed = true;
		}

		return bOperationPerformed;
	}

	/**
	 * Requests hold no session, so there is nothing to close.
	 */
	public boolean disconnect() {
		return true;
	}

	/**
	 * Chmod, open, custom, ext, send, compress, unshare and local deletion are reported as
	 * unsupported; every other operation is supported.
	 */
	public boolean isSupported(int feature) {

		return (feature != CHMOD_OPERATION) && (feature != CHMODDIR_OPERATION) && (feature != OPEN_OPERATION) && (feature != CUSTOM_OPERATION) && (feature != EXT_OPERATION) && (feature != SEND_OPERATION)
				&& (feature != COMPRESS_OPERATION) && (feature != UNSHARE_OPERATION) && (feature != DELETE_LOCAL_OPERATION);
	}

	public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> aFileList) {

		ArrayList<String> anAbsoluteFilenameList = new ArrayList<String>();

		if (aFileList != null) {
			Iterator<TFile> it = aFileList.iterator();
			while (it.hasNext()) {
				TFile aFile = it.next();
				String aFileAbsolutePath = aFile.getAbsolutePath();
				// Entries with a null path are dropped.
				if (aFileAbsolutePath != null) {
					anAbsoluteFilenameList.add(aFileAbsolutePath);
				}
			}
		}

		return anAbsoluteFilenameList;
	}

	public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> anAbsoluteFilenamePathList) {

		ArrayList<TFile> aFileList = new ArrayList<TFile>();

		if (anAbsoluteFilenamePathList != null) {
			Iterator<String> it = anAbsoluteFilenamePathList.iterator();
			while (it.hasNext()) {
				TFile aFile = this.convertAbsolutePathToTFile(it.next());
				// Null paths give no TFile and are skipped.
				if (aFile != null) {
					aFileList.add(aFile);
				}
			}
		}

		return aFileList;
	}

	/**
	 * Nothing is asked to the server: a path ending with "/" is a folder, as is a path whose last
	 * name has no extension ("/docs", the form of the settings' remote folders); "/docs/a.txt" is a
	 * file.
	 */
	public TFile convertAbsolutePathToTFile(String anAbsoluteFilenamePath) {

		S3RemoteTFile aFile = null;

		if (anAbsoluteFilenamePath != null) {

			String aPath = anAbsoluteFilenamePath;
			if (!aPath.startsWith("/")) {
				aPath = "/" + aPath;
			}

			// The name is the last path segment, without any trailing slash.
			String aName = aPath.endsWith("/") ? aPath.substring(0, aPath.length() - 1) : aPath;
			aName = aName.substring(aName.lastIndexOf("/") + 1);

			// A name with no dot, or with a dot only at the start, is a folder: "/docs" and
			// "/.config" are folders, while "/a.txt" and "/.a.b" are files.
			if (aPath.endsWith("/") || (aName.lastIndexOf(".") <= 0)) {
				if (aName.length() == 0) {
					// Only the root has an empty name, and it is shown as "/".
					aName = "/";
				}
				aFile = new S3RemoteTFile(aPath, aName, -1, -1, TFile.FOLDER);
			}
			else {
				aFile = new S3RemoteTFile(aPath, aName, -1, -1, TFile.FILE);
				// The type and icon come from the name alone, with no request.
				aFile.setMimeType(this.mimeTypes.getContentTypeFor(aName));
				aFile.setIcon(this.mimeTypes.getIconFor(aFile.getMimeType()));
			}

			if (this.getS3Conf() instanceof AndroidS3Conf) {
				// Ties the item to the current alias, which getParent and copyUniqueFile read from
				// the ext.
				aFile.setExt(((AndroidS3Conf) this.getS3Conf()).getCurrentAlias());
			}
		}

		return aFile;
	}
}
