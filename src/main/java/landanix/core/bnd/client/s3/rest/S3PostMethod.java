/*
 * Builds the authentication headers for an HTTP POST to S3-style storage, using either an older
 * header signature or V4 signing depending on the attached configuration. Call setS3Conf, then add
 * the content and custom headers, then call addRequestHeaders, because signing reads the headers
 * and URI already on the request. The older path collects selected configured headers, gets a
 * signature from the configuration and writes Authorization. The V4 path hashes the payload and
 * hands the request to SignatureV4.
 */
package landanix.core.bnd.client.s3.rest;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpPost;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3PostMethod extends HttpPost {
	/**
	 * Supplies the date format, header-name properties, credentials and signing. It is null until
	 * setS3Conf is called, and addRequestHeaders uses it without a null check.
	 */
	private S3Conf s3Conf =  null;
	
	public S3PostMethod(){
		super();
	}

	public S3PostMethod(String uri){
		super(uri);
	}
	
	public void setS3Conf(S3Conf s3Conf){
		this.s3Conf = s3Conf;
	}
	
	public void addRequestHeaders(){
		// Date is set before either path runs, and the older path signs this same string, so the
		// header and the signature agree.
		String date = s3Conf.formatDateTimeGMT();
		super.setHeader("Date", date);
		if (!s3Conf.isV4SignatureEnabled()) {
			
			String contentType = (getFirstHeader("Content-Type")!=null)?getFirstHeader("Content-Type").getValue():null;

			// Each header name is itself a storage property. If the property is unset or the
			// request lacks that header, the value is null and the header stays out of the
			// signature.
			String headerACL = (s3Conf.getStorageProperty("ACL_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("ACL_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("ACL_HEADER")).getValue():null;
			
			String headerAMZSec = (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue():null;
			
			String amz_storageclass = (s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")).getValue():null;
			
			String amz_serverside_encryption = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")).getValue():null;
			String AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue():null;
			String AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue():null;
			String AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER = (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null)?getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue():null;
			
			// TreeMap orders the names by natural String order, so the signature sees them sorted
			// whatever the order of the puts below.
			TreeMap<String,String> allHeaders = new TreeMap<String,String>();
			// Null and empty values are both skipped, so a header set to "" stays on the request
			// but is not signed.
			if(headerACL!=null && !headerACL.equals("")) 				allHeaders.put(s3Conf.getStorageProperty("ACL_HEADER"), headerACL);
			if(amz_storageclass !=null && !amz_storageclass.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"), amz_storageclass);
			if(amz_serverside_encryption!=null && !amz_serverside_encryption.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"), amz_serverside_encryption);
			if(AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER!=null && !AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER);
			if(AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER!=null && !AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER);
			if(AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER!=null && !AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER.equals("")) allHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER);
			if(headerAMZSec!=null && !headerAMZSec.equals("")) 			allHeaders.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), headerAMZSec);
			
			// Content-MD5 is passed as null for POST. Path and query go through encodePath before
			// signing.
			String signature = s3Conf.getS3Signature(getMethod(), null, contentType, date, getURI().getHost(), s3Conf.encodePath(getURI().getPath()), s3Conf.encodePath(getURI().getQuery()), allHeaders, false);
			if (signature!=null) {
				// With no key id, no Authorization header is written even if a signature came
				// back. With AUTH_SIGNATURE "P", key id "K" and signature "S", the value is "P
				// K:S".
				if (s3Conf.getKeyId()!=null && s3Conf.getKeyId().length()>0)
					super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + s3Conf.getKeyId() + ":" + signature);
			}
		} else {
			if (s3Conf.getKeyId() != null && s3Conf.getKeyId().length() > 0) {
				try {
					// The hash is set as x-amz-content-sha256 first, so that header is already on
					// the request handed to applyRequestAuthorizationHeader.
					String payloadHash = SignatureV4.getPayloadHash(this);
					this.setHeader("x-amz-content-sha256", payloadHash);
					SignatureV4.applyRequestAuthorizationHeader(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), this, s3Conf.getKeyId(), s3Conf.getKey(), payloadHash, s3Conf.getRegion());
				} catch (Exception e) {
					// A failure in hashing or signing is logged under TAG and not rethrown, so the
					// caller gets no exception.
					LogHelper.e(TAG, e.getMessage(), e);
				}
			
			}
		}
	}
	
	public void releaseConnection(){
		// Once this runs, the configuration is gone, and a later addRequestHeaders fails on its
		// first s3Conf access.
		this.s3Conf = null;
	}
	
	private static final String TAG  = "landanix.core.bnd.client.s3.rest.S3PostMethod";
}
