/*
 * Signs an HTTP PUT to S3-style storage in the same way as the POST variant, but the older scheme
 * also signs the request's Content-MD5 header. Attach a configuration with setS3Conf and put the
 * body and headers in place before addRequestHeaders, since both schemes read the current headers,
 * URI and payload. The older scheme builds a sorted map of selected configured headers and writes
 * an Authorization header from the returned signature. The V4 scheme sets a payload hash header
 * and delegates signing to SignatureV4.
 */
package landanix.core.bnd.client.s3.rest;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpPut;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3PutMethod extends HttpPut {

	/**
	 * Holds names, credentials and signing helpers. It must be non-null when addRequestHeaders
	 * runs, and releaseConnection sets it back to null.
	 */
	private S3Conf s3Conf =  null;
	
	public S3PutMethod(){
		super();
	}

	public S3PutMethod(String uri){
		super(uri);
	}
	
	public void setS3Conf(S3Conf s3Conf){
		this.s3Conf = s3Conf;
	}
	
	public void addRequestHeaders(){
		String date = s3Conf.formatDateTimeGMT();
		// Set before signing so the Date header carries the same string that the older signature
		// is computed over.
		super.setHeader("Date", date);
		if (!s3Conf.isV4SignatureEnabled()) {
			
			// A missing Content-MD5 or Content-Type yields null rather than an exception, and
			// these values are passed to getS3Signature as they are.
			String contentMD5 = (getFirstHeader("Content-MD5")!=null)?getFirstHeader("Content-MD5").getValue():null;
			String contentType = (getFirstHeader("Content-Type")!=null)?getFirstHeader("Content-Type").getValue():null;
			
			// The header name comes from a storage property. An unset property or an absent header
			// gives null, which later keeps that header out of allHeaders.
			String headerACL = (s3Conf.getStorageProperty("ACL_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("ACL_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("ACL_HEADER")).getValue():null;
			String headerAMZSec = (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue():null;
			
			
			String amz_storageclass = (s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")).getValue():null;
			String amz_serverside_encryption = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")).getValue():null;
			String AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue():null;
			String AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue():null;
			String AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue():null;
			
			// Sorted by natural String order of the header names, independent of the order of the
			// puts that follow.
			TreeMap<String,String> allHeaders = new TreeMap<String,String>();
			// A header whose value is null or empty is left out of the signed set, although an
			// empty one remains on the request.
			if(headerACL!=null && !headerACL.equals("")) 				allHeaders.put(s3Conf.getStorageProperty("ACL_HEADER"), headerACL);
			if(amz_storageclass !=null && !amz_storageclass.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"), amz_storageclass);
			if(amz_serverside_encryption!=null && !amz_serverside_encryption.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"), amz_serverside_encryption);
			if(AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER!=null && !AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER);
			if(AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER!=null && !AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER);
			if(AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER!=null && !AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER);
			if(headerAMZSec!=null && !headerAMZSec.equals("")) 			allHeaders.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), headerAMZSec);
			
			// Unlike POST, the Content-MD5 value is signed here. Path and query are passed through
			// encodePath first.
			String signature = s3Conf.getS3Signature(getMethod(), contentMD5, contentType, date, getURI().getHost(), s3Conf.encodePath(getURI().getPath()), s3Conf.encodePath(getURI().getQuery()), allHeaders, false);
			if (signature!=null) {
				// No Authorization header is written without a non-empty key id. For example,
				// AUTH_SIGNATURE "P", key id "K" and signature "S" give "P K:S".
				if (s3Conf.getKeyId()!=null && s3Conf.getKeyId().length()>0)
					super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + s3Conf.getKeyId() + ":" + signature);
			}
		} else {
			if (s3Conf.getKeyId() != null && s3Conf.getKeyId().length() > 0) {
				try {
					// The payload hash is computed from this request and stored as
					// x-amz-content-sha256 before the authorization step receives the request.
					String payloadHash = SignatureV4.getPayloadHash(this);
					this.setHeader("x-amz-content-sha256", payloadHash);
					SignatureV4.applyRequestAuthorizationHeader(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), this, s3Conf.getKeyId(), s3Conf.getKey(), payloadHash, s3Conf.getRegion());
				} catch (Exception e) { 
					// Errors are only logged under TAG, so a failed signing does not stop the
					// caller from sending the request.
					LogHelper.e(TAG, e.getMessage(), e);
				}
			
			}
		}
	}
	
	public void releaseConnection(){
		// Clears the configuration, so calling addRequestHeaders again fails until setS3Conf is
		// called.
		this.s3Conf = null;
	}
	
	private static final String TAG  = "landanix.core.bnd.client.s3.rest.S3PutMethod";
}
