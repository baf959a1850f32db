/*
 * Uploads one file per transfer call to an S3-style REST endpoint, while subclasses do the byte
 * transfer itself through the abstract upload method. transfer builds the object key from the file
 * name (an optional extension for external files, a template rename, a relative path and an
 * account prefix). It can also check for or create the target bucket once per bucket name, tells
 * listeners before and after the upload, and records the uploaded file. Bucket checks and creation
 * clear the shared configuration's location, and possibly swap its ACL, then set them back before
 * returning. Failed bucket creation goes to handleError, which parses the XML error body with the
 * parser built in the constructor and throws a ClientException.
 */
package landanix.core.bnd.client.s3.rest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.TransferListener;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.s3.S3UploadTransfer;
import landanix.core.bnd.client.util.LogHelper;

public abstract class RESTUploadTransfer extends S3UploadTransfer implements Serializable
{
	private static final String TAG=RESTUploadTransfer.class.getName();

	/**
	 * Transient, so it is left out of the serialized form; it is built once in the constructor and
	 * reused by handleError for every error body.
	 */
	private transient SAXParser xmlparser = null;
	/**
	 * Bucket for which the creation step last ran; transfer compares it case-insensitively so the
	 * check or creation runs once per bucket name, not once per file.
	 */
	private String currentBucket = "";

	/**
	 * Builds a namespace-aware, non-validating SAX parser; any failure becomes
	 * IllegalArgumentException, so no instance exists without a parser.
	 */
	public RESTUploadTransfer()
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			xmlparser = factory.newSAXParser();
			// A parser that rejects these features is still used; the failure is ignored.
			try
			{
				// error responses need no external entities
				xmlparser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlparser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ignore)
			{
				// the parser may not support these features
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parser creation failed");
		}
	}

	@Override
	public void init() throws ClientException
	{
		super.init();
	}

	@Override
	public void begin()
	{
		super.begin();
	}

	@Override
	protected void process(TFile file) throws ClientException
	{
		super.process(file);
	}

	@Override
	protected void transfer(TFile file,final HashMap cp) throws ClientException
	{
		TFile selectedFile=file;
		final String cpExtension = (String) getCustomParameters().get(CPEXTENSION);
		URL url = null;
		// The extension is added only when the file is in external form, a source file system is
		// set and CPEXTENSION is "true" in any letter case.
		if (file.isExternalForm()&&sourceFS!=null&&cpExtension!=null&&cpExtension.equalsIgnoreCase("true")) {
			final String mimeType = file.getMimeType();
			final String ext = sourceFS.getMimeTypes().getExtensionFor(mimeType);
			if (ext!=null) {
				final String nm=file.getName();
				final int last=nm.lastIndexOf(".");
				// A dot at index 0 does not count as an extension: "photo" and ".profile" get the
				// MIME extension appended, "photo.jpg" (last=5) gets nothing.
				final boolean hasExtension= (last>0&&last<nm.length())?true:false;
				final String appendedExtension=hasExtension?"":ext;
				// Copies every attribute of the original file except the name, which may carry the
				// appended extension.
				selectedFile=new LocalTFile(file.getAbsolutePath(),file.getName()+appendedExtension,file.getLastModified(),file.getSize(),file.getType(),file.getIcon(),file.isExternalForm(),file.getMimeType());
			}
		}
		try
		{
			// A malformed uploadurl is logged and rethrown as ClientException before any listener
			// is notified.
			url = new URL(uploadurl);
		}
		catch (MalformedURLException me)
		{
			LogHelper.e(TAG, me.getMessage(), me);
			throw new ClientException(me);
		}
		// Only plain files are announced; when CHUNKONFLY is present in cp, the announced size is
		// the chunk size parsed from CHUNKONFLYSIZE instead of the file size.
		for (TransferListener listener : (List<TransferListener>) getTransferListeners())
		{
			if (selectedFile.getType()==TFile.FILE) {
				long size=selectedFile.getSize();
				if (cp!=null&&cp.get(CHUNKONFLY)!=null) {
					size=getLong((String) cp.get(CHUNKONFLYSIZE));
				}
				listener.transferStarted(selectedFile,size);
			}
		}
		//upload single file
		String filename = selectedFile.getName();
        if (getTemplate() != null)
        {
            filename = rename(filename,getTemplate(),0);
        }
        String bucket = getS3Conf().getBucket();

        // "true" always creates the bucket, "ifneeded" creates it only when the existence check
        // says it is absent, and any other value skips the step. currentBucket is updated only
        // after the step returns, so a failed creation is retried on the next file.
        final String s3bucketcreation = (String) getCustomParameters().get("s3bucketcreation");
        if (s3bucketcreation != null
        	&& (s3bucketcreation.equalsIgnoreCase("true") || s3bucketcreation.equalsIgnoreCase("ifneeded"))
        	&& !currentBucket.equalsIgnoreCase(bucket))
        {
        	if (s3bucketcreation.equalsIgnoreCase("ifneeded"))
        	{
        		if (!isExistingBucket(uploadurl, bucket))
        			createBucket(uploadurl, bucket, (String)getCustomParameters().get("s3bucketcreationacl"));
        	}
        	else
        	{
        		createBucket(uploadurl, bucket, (String)getCustomParameters().get("s3bucketcreationacl"));
        	}
        	currentBucket = bucket;
        }
        String relativefilename = (String) getCustomParameters().get(RELATIVEFILENAME);
		// Relative names apply only to non-external files; separators become '/', so "dir\a.txt"
		// on Windows is uploaded as "dir/a.txt".
		if ((relativefilename != null && relativefilename.equalsIgnoreCase("true"))&&!selectedFile.isExternalForm())
        {
        	filename = super.getRelativeFilename(selectedFile,filename);
        	if (filename != null) filename = filename.replace(File.separatorChar, '/');
        }
        final TFile ext=(TFile)getExt();
        // When ext is set, its path is stored as the ACCOUNT entry of the dynamic parameters
        // before the account prefix is read below.
        if (ext!=null) {
        	getParameters("dynamic").put(ACCOUNT, ext.toPATH());
        }
        // Normalizes the account prefix: "/team/in" becomes "team/in/", and a missing account
        // leaves the key as the bare filename.
        String account=(String)getCustomParameters().get(ACCOUNT);
        if (account==null) {
        	account="";
        } else {
        	if (account.startsWith("/")) {
        		account=account.substring(1,account.length());
        	}
        	if (!account.endsWith("/")) {
        		account+="/";
        	}
        }

		// The returned bytes are passed unchanged to each listener's transferCompleted.
		byte[] result = upload(selectedFile,cp,url,account+filename);

		String selectedfullfilename = (String) getCustomParameters().get(SELECTEDFULLFILENAME);
		// "true" and "initial" keep the selected file, and "initial" swaps in sfullfilename when
		// it is set; otherwise non-file entries become null, so they are neither recorded nor
		// reported as completed.
		if (selectedfullfilename != null&&(selectedfullfilename.equalsIgnoreCase("true")||selectedfullfilename.equalsIgnoreCase("initial")))
		{
			LogHelper.d(TAG, "selectedfullfilename : " + selectedfullfilename);
			if (selectedfullfilename.equalsIgnoreCase("initial")&&sfullfilename!=null) {
				selectedFile=sfullfilename;
			}
		} else {
			if (selectedFile.getType()!=TFile.FILE) {
				selectedFile=null;
			}
		}
		if (selectedFile!=null)
			uploadedfiles.add(selectedFile);
        // Cancellation is checked after the upload and the recording, so a cancelled transfer
        // still lists the file but completion listeners are skipped.
        if (cancelled)
            throw new ClientException("CANCELLED");
        for (TransferListener listener : (List<TransferListener>) getTransferListeners())
        {
        	if (selectedFile!=null)
            listener.transferCompleted(selectedFile,result);
        }

        LogHelper.i(TAG, "Upload completed");
	}

	/**
	 * Returns null unless s3contentdisposition is "true"; only the part after the last '/' is
	 * used, so "a/b/c.txt" gives "attachment; filename=c.txt".
	 */
	public String getContentDisposition(String filename)
	{
		String contentdisposition = (String)getCustomParameters().get("s3contentdisposition");
		if (contentdisposition != null && contentdisposition.equalsIgnoreCase("true"))
		{
	        int index = filename.lastIndexOf("/");
	        if (index != -1)
	        {
	        	filename = filename.substring(index + 1, filename.length());
	        }
	        return "attachment; filename="+filename;
		}
		return null;
	}
	/**
	 * Names under three characters are rejected before any request. A GET with max-keys=0 lists no
	 * keys, and every status except 404 counts as existing, including 403 or 500.
	 */
	public boolean isExistingBucket(final String uploadurl, final String bucket)
			throws ClientException
	{

		S3ListMethod method = null;

		LogHelper.i(TAG, "Check bucket: " + bucket);

		if (bucket == null ||
				bucket.length() < 3)
			throw new ClientException("server error", "InvalidBucketName");

		// The location is cleared while the bucket URI is built and is set back only on the normal
		// return path.
		String savedlocation = getS3Conf().getLocation();
		getS3Conf().setLocation("");
		final String uri = getS3Conf().getS3URI(uploadurl);
		// list with max-keys=0 only to check that the bucket exists
		final int status;
		method = new S3ListMethod(getS3Conf().normalizePath(uri) + getS3Conf().track("?max-keys=0"));
		method.setS3Conf(getS3Conf());

		try
		{
			try
			{
				method.addRequestHeaders();
				HttpResponse response = getClient().execute(method);
				status = response.getStatusLine().getStatusCode();
			}
			catch (IOException e)
			{
				LogHelper.e(TAG, e.getMessage(), e);
				throw new ClientException(e);
			}
		}
		catch (Throwable t)
		{
			LogHelper.i(TAG, "GET status code = -1");
			method.abort();
			method.releaseConnection();
			throw t;
		}
		LogHelper.i(TAG, "GET status code = " + status);
		final boolean exists = status != 404;
		method.abort();
		method.releaseConnection();
		getS3Conf().setLocation(savedlocation);
		return exists;
	}

	public void createBucket(final String uploadurl, final String bucket, final String acl)
			throws ClientException
	{

		HttpResponse response = null;
		S3PutMethod method = null;

		LogHelper.i(TAG, "Creating bucket: " + bucket);

		if (bucket == null ||
				bucket.length() < 3)
			throw new ClientException("server error", "InvalidBucketName");

		final String baseUrl = uploadurl.endsWith("/") ? uploadurl : uploadurl + "/";
		final String bucketUrl = baseUrl + bucket;
		final String bucketUrlWithSlash = bucketUrl.endsWith("/") ? bucketUrl : bucketUrl + "/";

		String savedlocation = getS3Conf().getLocation();
		getS3Conf().setLocation("");
		method = new S3PutMethod(getS3Conf().normalizePath(getS3Conf().track(bucketUrlWithSlash)));
		// A non-empty acl overrides the configured ACL only for this request; the finally block
		// puts the saved value back.
		String savedacl = getS3Conf().getAcl();
		if (acl != null && acl.length() > 0)
			getS3Conf().setAcl(acl);

		method.setS3Conf(getS3Conf());

		// Security token and storage class headers are set only when the configuration names the
		// header to use.
		String savedsecuritytoken = getS3Conf().getSecurityToken();
		if (savedsecuritytoken != null && savedsecuritytoken.length() > 0)
		{
			if (getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null)
				method.setHeader(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"),
					savedsecuritytoken);
		}

		String savedstorageclass = getS3Conf().getStorageClass();
		if (savedstorageclass != null && savedstorageclass.length() > 0)
		{
			if (getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null)
				method.setHeader(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"),
					savedstorageclass);
		}

		// The location was saved before being cleared; when non-empty it is sent as a
		// LocationConstraint body, and the Content-Type header is removed.
		if (savedlocation != null && savedlocation.length() > 0)
		{
			final String body =
				"<CreateBucketConfiguration>\n" +
				"  <LocationConstraint>" + savedlocation + "</LocationConstraint>\n" +
				"</CreateBucketConfiguration>";

			LogHelper.d(TAG, "Creating bucket with location: " + body);

			method.setEntity(new StringEntity(body,"US-ASCII"));
			method.removeHeaders( "Content-Type" );
		}

		int status = -1;
		try
		{
			method.addRequestHeaders();
			response = getClient().execute(method);
			status = response.getStatusLine().getStatusCode();
		}
		catch (IOException e)
		{
			LogHelper.e(TAG, e.getMessage(), e);
			throw new ClientException(e);
		}
		finally
		{
			if (acl != null && acl.length() > 0)
				getS3Conf().setAcl(savedacl);
			getS3Conf().setLocation(savedlocation);

			LogHelper.i(TAG, "PUT status code = " + status);
			// A non-2xx response goes to handleError, which always throws. After an IOException,
			// status stays -1 and response is null, so the ClientException from the catch block
			// propagates instead.
			if (status/100 != 2)
			{
				if (response != null)
					handleError(response, null);
			}
			else
			{
                method.abort();
                method.releaseConnection();
			}
		}
	}


    /**
     * Always throws. The code and message come from the parsed XML body, or from the HTTP status
     * line when the body is missing or unparsable; a 404 with a bad body and null reason gives
     * ClientException("404", "Not Found"). A non-null reason names a response header whose value
     * becomes the message.
     */
    public void handleError(final HttpResponse response, final String reason)
        throws ClientException
    {
        String errorcode = "";
        String errormessage = "";

        InputStream content = null;
        try
        {
            final String resp=getResponseBodyAsString(response.getEntity(),"UTF-8");
			LogHelper.d(TAG, resp);
			if (resp!=null) {
            // The body is read once as a string for logging, then turned back into bytes because
            // the parser reads a stream.
            content = new ByteArrayInputStream(resp.getBytes("UTF-8"));
            final ErrorHandler h = new ErrorHandler();
            xmlparser.parse(content, h);
            errorcode = h.getCode();
            if (errorcode == null) errorcode = "";
            errormessage = h.getMessage();
            if (errormessage == null) errormessage = "";
			}
        }
        catch (Exception e)
        {
            // Read or parse failures are only logged, so the status-line fallback below still
            // applies.
            LogHelper.e(TAG, e.getMessage(), e);
        }
        finally
        {
            if (content != null)
            {
                try
                {
                    content.close();
                }
                catch (IOException e)
                {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }

        //fall back on HTTP error
        if (errorcode.equals(""))
            errorcode = String.valueOf(response.getStatusLine().getStatusCode());
        if (errormessage.equals(""))
            errormessage = response.getStatusLine().getReasonPhrase();
            
        if (reason == null)
            throw new ClientException(errorcode, errormessage);

        final Header header = response.getFirstHeader(reason);
        if (header != null)
        {
            throw new ClientException("server error", header.getValue());
        }
        else
            throw new ClientException("server error", errorcode + " " + errormessage);
    }


	    		
    /**
     * Sends the file under the given object key (account prefix plus name) and returns the
     * response bytes handed to completion listeners.
     */
    public abstract byte[] upload(final TFile file,final HashMap cp,final URL url,final String name)
		throws ClientException;
}
