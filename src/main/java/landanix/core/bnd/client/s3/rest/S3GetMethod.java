/*
 * Builds an HTTP GET that signs itself for an S3-style service when addRequestHeaders is called.
 * setS3Conf must be called first, and any security-token or customer-encryption headers must
 * already be set, because their values are read from the request. With V4 signing disabled, it
 * signs the date, path, query and those headers into a legacy Authorization header. Otherwise it
 * sets a payload hash header and applies a V4 signature. releaseConnection only drops the
 * configuration reference.
 */
package landanix.core.bnd.client.s3.rest;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3GetMethod extends HttpGet
{
    private static final String TAG=S3GetMethod.class.getName();

    private S3Conf s3Conf = null;

    public S3GetMethod()
    {
        super();
    }

    public S3GetMethod(final String uri)
    {
        super(uri);
    }

    public void setS3Conf(final S3Conf s3Conf)
    {
        this.s3Conf = s3Conf;
    }

    /**
     * Date is set first in both modes, since both signatures cover the timestamp.
     */
    public void addRequestHeaders()
    {
        final String date = s3Conf.formatDateTimeGMT();
        super.setHeader("Date", date);
        if (!s3Conf.isV4SignatureEnabled()) {
        String range = null;
        if (getFirstHeader("Range") != null)
            range = getFirstHeader("Range").getValue();

        String security = null;
        if (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER") != null)
            if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")) != null)
                security = getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();

        String encryption_customer_algorithm = null;
        if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER") != null)
            if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")) != null)
                encryption_customer_algorithm = getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
       
        String encryption_customer_key = null;
        if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER") != null)
            if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")) != null)
            	encryption_customer_key = getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();

        String encryption_customer_key_md5 = null;
        if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER") != null)
            if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")) != null)
            	encryption_customer_key_md5 = getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
        
        // The TreeMap sorts the signed header names, so the signature input does not depend on the
        // order the headers were set; empty values are left out.
        final TreeMap extraSignedWithTimestampHeaders = new TreeMap();

        if (encryption_customer_algorithm != null && !encryption_customer_algorithm.equals(""))
        	extraSignedWithTimestampHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), encryption_customer_algorithm);

        if (encryption_customer_key != null && !encryption_customer_key.equals(""))
        	extraSignedWithTimestampHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), encryption_customer_key);

        if (encryption_customer_key_md5 != null && !encryption_customer_key_md5.equals(""))
        	extraSignedWithTimestampHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), encryption_customer_key_md5);

        if (security != null && !security.equals(""))
            extraSignedWithTimestampHeaders.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), security);

        // The Authorization header is added only when a signature was produced and a key id is
        // configured; otherwise the request goes out unsigned.
        final String sig = s3Conf.getS3Signature(getMethod(), null, null, date, getURI().getHost(), s3Conf.encodePath(getURI().getPath()), s3Conf.encodePath(getURI().getQuery()),
                                    extraSignedWithTimestampHeaders, false);
        if (sig != null && s3Conf.getKeyId() != null && s3Conf.getKeyId().length() > 0)
        	super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + s3Conf.getKeyId() + ":" + sig);
        } else {
        	if (s3Conf.getKeyId()!=null&&s3Conf.getKeyId().length() > 0) {
        		try {
				// The payload hash header is set before signing because the V4 signer also
				// receives it; signing errors are logged and the request stays unsigned.
				final String payloadHash = SignatureV4.getPayloadHash(this);
				setHeader("x-amz-content-sha256", payloadHash);
				
				SignatureV4.applyRequestAuthorizationHeader(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), this, s3Conf.getKeyId(), s3Conf.getKey(), payloadHash, s3Conf.getRegion());
                        	} catch (Exception e) {
                        		LogHelper.e(TAG, e.getMessage(), e);
				}
        	}
        		    
        }
    }

    /**
     * Clears the configuration, so setS3Conf must be called again before addRequestHeaders is
     * reused.
     */
    public void releaseConnection()
    {
        this.s3Conf = null;
    }
}
