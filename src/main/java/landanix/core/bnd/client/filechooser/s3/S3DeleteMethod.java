/*
 * Sends an HTTP DELETE to S3 and signs it the same way as the copy request, minus the copy-source
 * and encryption headers. Without V4 signing, only the caller's optional ACL header goes into the
 * signed header map. With V4 signing, it sets the payload hash and lets SignatureV4 add the
 * Authorization header. setS3Conf must come before addRequestHeaders.
 */
package landanix.core.bnd.client.filechooser.s3;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpDelete;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3DeleteMethod extends HttpDelete {
    private static final String TAG = S3DeleteMethod.class.getName();
    
    private S3Conf  s3Conf  = null;

    public S3DeleteMethod() {
        super();
    }
    
    public S3DeleteMethod(String uri) {
        super(uri);
    }

    public void setS3Conf(S3Conf conf) {
        this.s3Conf = conf;
    }    

    /**
     * Requires setS3Conf first; the Date value set here is also the one that gets signed.
     */
    public void addRequestHeaders() 
    {
        String dateTimeGMT = s3Conf.formatDateTimeGMT();
        super.setHeader("Date", dateTimeGMT);

        if (!s3Conf.isV4SignatureEnabled())
        {    
            String acl = null;
            if (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")) != null)
                {    
                    acl = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();
                }
            }
    
            TreeMap<String, String> headers = new TreeMap<String, String>();
    
            // An ACL header that is missing or empty is left out of the signature.
            if (acl != null && !acl.equals(""))
            {
                headers.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), acl);
            }
    
            String signature = s3Conf.getS3Signature(this.getMethod(), null, null, dateTimeGMT, 
                                                    this.getURI().getHost(), 
                                                    s3Conf.encodePath(this.getURI().getPath()),
                                                    s3Conf.encodePath(this.getURI().getQuery()),
                                                    headers, false);
    
            // With no key id or no signature, no Authorization header is added.
            if (signature != null && (s3Conf.getKeyId() != null) && (s3Conf.getKeyId().length() > 0))
            {
                super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + 
                                s3Conf.getKeyId() + ":" + signature);
            }
        }
        else
        {
            // Without a key id nothing is signed; any error during V4 signing is logged and not
            // rethrown.
            if ((s3Conf.getKeyId() != null) && (s3Conf.getKeyId().length() > 0))
            {    
                try
                {    
                    String hash = SignatureV4.getPayloadHash(this);
                    
                    this.setHeader("x-amz-content-sha256", hash);
    
                    SignatureV4.applyRequestAuthorizationHeader(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), this, 
                                                                s3Conf.getKeyId(), s3Conf.getKey(), hash, 
                                                                s3Conf.getRegion());
                }
                catch (Exception e)
                {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }
    }   
    
    /**
     * Only clears the configuration reference.
     */
    public void releaseConnection()
    {
        s3Conf = null;
    }
}
