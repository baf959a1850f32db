/*
 * Builds an HTTP GET for bucket listings that signs itself for an S3-style service; setS3Conf must
 * be called before addRequestHeaders. The legacy signature covers the date, path, query and, when
 * set, the security-token header. The V4 mode adds a payload hash header and a V4 Authorization
 * header.
 */
package landanix.core.bnd.client.s3.rest;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3ListMethod extends HttpGet
{
    private static final String TAG=S3ListMethod.class.getName();
    
    private S3Conf s3Conf = null;

    public S3ListMethod()
    {
        super();
    }

    public S3ListMethod(final String uri)
    {
        super(uri);
    }

    public void setS3Conf(final S3Conf s3Conf)
    {
        this.s3Conf = s3Conf;
    }

    public void addRequestHeaders()
    {
        final String date = s3Conf.formatDateTimeGMT();
        super.setHeader("Date", date);
        if (!s3Conf.isV4SignatureEnabled()) {
        String security = null;
        if (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER") != null)
            if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")) != null)
                security = getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();

        // Sorted map of extra signed headers; only a non-empty security token is added.
        final TreeMap extraSignedWithTimestampHeaders = new TreeMap();

        if (security != null && !security.equals(""))
            extraSignedWithTimestampHeaders.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), security);

        final String sig = s3Conf.getS3Signature(getMethod(), null, null, date, getURI().getHost(), s3Conf.encodePath(getURI().getPath()), s3Conf.encodePath(getURI().getQuery()),
                                    extraSignedWithTimestampHeaders, false);
        // No key id or no signature leaves the request without an Authorization header.
        if (sig != null && s3Conf.getKeyId() != null && s3Conf.getKeyId().length() > 0)
        	super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + s3Conf.getKeyId() + ":" + sig);
        } else {
        	if (s3Conf.getKeyId()!=null&&s3Conf.getKeyId().length() > 0) {
        		// Errors while hashing or signing are logged, and the request is sent unsigned.
        		try {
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
     * Only drops the configuration reference, so it must be set again before reuse.
     */
    public void releaseConnection()
    {
        this.s3Conf = null;
    }
}
