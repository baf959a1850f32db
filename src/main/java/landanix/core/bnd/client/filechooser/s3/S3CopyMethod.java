/*
 * Sends an HTTP PUT that copies an S3 object on the server: the request URI is the target, and the
 * source path comes from the "from" URL. setS3Conf must come before addRequestHeaders, and the
 * caller's own optional headers must already be on the request, because addRequestHeaders reads
 * them back. Without V4 signing, it collects the non-empty headers into a sorted map, adds the
 * copy-source header and signs with S3Conf. With V4 signing, it sets the copy source and the
 * payload hash and lets SignatureV4 add the Authorization header.
 */
package landanix.core.bnd.client.filechooser.s3;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpPut;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3CopyMethod extends HttpPut 
{
    private static final String TAG = S3CopyMethod.class.getName();
    
    private S3Conf      s3Conf    = null;
    private String      fromPath  = null;
    /**
     * Passed unchanged to the non-V4 signature call.
     */
    private boolean     crossBucket = false;

    public S3CopyMethod() 
    {
        super();
    }
    
    /**
     * fromPath is the file part of the URL, that is the path plus any query; a malformed URL is
     * logged, fromPath stays null and no copy-source header is sent.
     */
    public S3CopyMethod(String to, String from, boolean crossBuk) 
    {
        super(to);
        
        try 
        {
            URL url = new URL(from);
            
            fromPath = url.getFile();

            crossBucket = crossBuk;
        }
        catch (MalformedURLException e) 
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    public void setS3Conf(S3Conf conf) 
    {
        s3Conf = conf;
    }

    /**
     * Requires setS3Conf first. The same date string goes into the Date header and into the
     * signature.
     */
    public void addRequestHeaders() 
    {
        String dateTimeGMT = s3Conf.formatDateTimeGMT();
        
        super.setHeader("Date", dateTimeGMT);

        if (!s3Conf.isV4SignatureEnabled())
        {    
            // Each optional header is looked up in two steps: the storage property gives its name,
            // then the value comes from the request if the caller set it.
            String acl = null;
            if (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")) != null)
                {    
                    acl = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();
                }
            }
    
            String storageClass = null;
            if (s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")) != null)
                {
                    storageClass = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")).getValue();
                }
            }
    
            String encryption = null;
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")) != null)
                {    
                    encryption = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")).getValue();
                }
            }    
    
            String encryptionCopyAlgorithm = null;
            if (s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")) != null)
                {    
                    encryptionCopyAlgorithm = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
                }
            }
    
            String encryptionCopyKey = null;
            if (s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER")) != null)
                {    
                    encryptionCopyKey = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
                }
            }
    
            String encryptionCopyKeyMd5 = null;
            if (s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")) != null)
                {    
                    encryptionCopyKeyMd5 = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
                }
            }
    
            String encryptionAlgorithm = null;
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")) != null)
                {    
                    encryptionAlgorithm = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
                }
            }
    
            String encryptionKey = null;
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")) != null)
                {    
                    encryptionKey = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
                }
            }
    
            String encryptionKeyMd5 = null;
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER") != null)
            {
                if (this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")) != null)
                {    
                    encryptionKeyMd5 = this.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
                }
            }
    
            // A TreeMap keeps header names sorted, so the signature always sees the headers in the
            // same order.
            TreeMap<String, String> headers = new TreeMap<String, String>();
            
            if (fromPath != null)
            {    
                // Unless a bucket is configured and virtual host is exactly "false", the bucket is
                // read from the host name and put in front of the path; if parseBucketName yields
                // "photos", then "/a.jpg" becomes "/photos/a.jpg".
                if (s3Conf.getBucket() == null ||
                    s3Conf.getBucket().equals("") ||
                    s3Conf.getVirtualHost() == null || 
                    !s3Conf.getVirtualHost().equalsIgnoreCase("false"))
                {    
                    String bucket = s3Conf.parseBucketName(this.getURI().getHost());
                
                    if (bucket != null)
                    {     
                        fromPath = "/" + bucket + this.fromPath;    
                    }
                }
                
                // The copy source goes both on the request and into the signed header map.
                super.setHeader(s3Conf.getStorageProperty("COPY_SOURCE_HEADER"), fromPath);
                
                headers.put(s3Conf.getStorageProperty("COPY_SOURCE_HEADER"), fromPath);
            }
            
            // Empty or absent values are left out of the signed map.
            if (storageClass != null && !storageClass.equals(""))
            {
                headers.put(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"), storageClass);
            }
    
            if (encryption != null && !encryption.equals(""))
            {
                headers.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"), encryption);
            }
    
            if (encryptionCopyAlgorithm != null && !encryptionCopyAlgorithm.equals(""))
            {    
                headers.put(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), encryptionCopyAlgorithm);
            }
            
            if (encryptionCopyKey != null && !encryptionCopyKey.equals(""))
            {    
                headers.put(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER"), encryptionCopyKey);
            }
            
            if (encryptionCopyKeyMd5 != null && !encryptionCopyKeyMd5.equals(""))
            {    
                headers.put(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), encryptionCopyKeyMd5);
            }
            
            if (encryptionAlgorithm != null && !encryptionAlgorithm.equals(""))
            {
                headers.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), encryptionAlgorithm);
            }
            
            if (encryptionKey != null && !encryptionKey.equals(""))
            {    
                headers.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), encryptionKey);
            }
            
            if (encryptionKeyMd5 != null && !encryptionKeyMd5.equals(""))
            {    
                headers.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), encryptionKeyMd5);
            }
            
            if (acl != null && !acl.equals(""))
            {
                headers.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), acl);
            }
            
            // The signature covers the method, the date, the host, the encoded path and query, and
            // the sorted header map.
            String signature = s3Conf.getS3Signature(this.getMethod(), null, null, dateTimeGMT, this.getURI().getHost(), 
                                                     s3Conf.encodePath(this.getURI().getPath()), 
                                                     s3Conf.encodePath(this.getURI().getQuery()), headers, crossBucket);
            
            // Authorization has the form "<AUTH_SIGNATURE property> keyId:signature"; with no key
            // id or no signature the request goes out with only the Date header set here.
            if (signature != null && (s3Conf.getKeyId() != null) && (s3Conf.getKeyId().length() > 0))
            {
                super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + 
                                s3Conf.getKeyId() + ":" + signature);
            }
        }
        else
        {
            // Without a key id the V4 branch adds nothing beyond the Date header.
            if ((s3Conf.getKeyId() != null) && (s3Conf.getKeyId().length() > 0))
            {    
                try
                {
                    if (fromPath != null)
                    {    
                        if (s3Conf.getBucket() == null ||
                            s3Conf.getBucket().equals("") ||
                            s3Conf.getVirtualHost() == null || 
                            !s3Conf.getVirtualHost().equalsIgnoreCase("false"))
                        {    
                            String bucket = s3Conf.parseBucketName(this.getURI().getHost());
                        
                            if (bucket != null)
                            {     
                                fromPath = "/" + bucket + this.fromPath;    
                            }
                        }
                
                        super.setHeader(s3Conf.getStorageProperty("COPY_SOURCE_HEADER"), fromPath);
                    }            
                    
                    // The hash is set as x-amz-content-sha256 and passed to
                    // applyRequestAuthorizationHeader, so the header and the signing use the same
                    // value.
                    String hash = SignatureV4.getPayloadHash(this);
                    
                    this.setHeader("x-amz-content-sha256", hash);
                                        
                    SignatureV4.applyRequestAuthorizationHeader(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), 
                                                                this, 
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
     * Only drops the configuration; setS3Conf is needed again before another addRequestHeaders
     * call.
     */
    public void releaseConnection()
    {
        s3Conf = null;
    }
}
