/*
 * Builds and signs an HTTP HEAD request from an S3Conf just before it is sent. setS3Conf must be
 * called before addRequestHeaders, because that method reads the configuration on its first line
 * and would throw NullPointerException on a null field. addRequestHeaders always sets Date. When
 * V4 signing is off, it signs the method, date, host, encoded path and query, and any configured
 * amz headers the caller already put on the request. When V4 signing is on, it hands the request
 * to SignatureV4 along with a payload hash.
 */
package landanix.core.bnd.client.filechooser.s3;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpHead;

import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.SignatureV4;
import landanix.core.bnd.client.util.LogHelper;

public class S3HeadMethod extends HttpHead {

    /**
     * Log tag passed to LogHelper when V4 signing fails.
     */
    private static final String TAG = S3HeadMethod.class.getName();
    private S3Conf s3Conf = null;

    public S3HeadMethod() {
        super();
    }

    public S3HeadMethod(String uri) {
        super(uri);
    }

    public void setS3Conf(S3Conf s3Conf) {
        this.s3Conf = s3Conf;
    }

    /**
     * Date is set before either branch, so the header is already on the request when signing runs,
     * and the older signature is computed from this same string.
     */
    public void addRequestHeaders() {
        String httpDate = s3Conf.formatDateTimeGMT();
        super.setHeader("Date", httpDate);
        if (!s3Conf.isV4SignatureEnabled()) {
            String contentMD5 = null;
            String amz = null;
            String amzSecurity = null;
            String amzSSECustomerAlgorithm = null;
            String amzSSECustomerKey = null;
            String amzSSECustomerKeyMD5 = null;
            // Each lookup captures a value only when the storage property names a header and that
            // header is already on this request, so callers must add these headers before calling
            // addRequestHeaders.
            if (s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER") != null) {
                if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")) != null) {
                    amzSecurity = getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();
                }
            }
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER") != null) {
                if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")) != null) {
                    amzSSECustomerAlgorithm = getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
                }
            }
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER") != null) {
                if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")) != null) {
                    amzSSECustomerKey = getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
                }
            }
            if (s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER") != null) {
                if (getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")) != null) {
                    amzSSECustomerKeyMD5 = getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
                }
            }
            // TreeMap iterates its String keys in natural order whatever the insertion order, and
            // headers with empty values are left out of it.
            TreeMap<String, String> amzHeaders = new TreeMap<String, String>();
            if (amzSSECustomerAlgorithm != null && !amzSSECustomerAlgorithm.equals("")) {
                amzHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), amzSSECustomerAlgorithm);
            }
            if (amzSSECustomerKey != null && !amzSSECustomerKey.equals("")) {
                amzHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), amzSSECustomerKey);
            }
            if (amzSSECustomerKeyMD5 != null && !amzSSECustomerKeyMD5.equals("")) {
                amzHeaders.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), amzSSECustomerKeyMD5);
            }
            if (amzSecurity != null && !amzSecurity.equals("")) {
                amzHeaders.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), amzSecurity);
            }
            // contentMD5 and amz stay null on this path, and the path and query pass through
            // s3Conf.encodePath before signing.
            String signature = s3Conf.getS3Signature(
                    getMethod(),
                    contentMD5,
                    amz,
                    httpDate,
                    getURI().getHost(),
                    s3Conf.encodePath(getURI().getPath()),
                    s3Conf.encodePath(getURI().getQuery()),
                    amzHeaders,
                    false
            );
            // Without a signature or a non-empty key id, no Authorization header is added;
            // otherwise its value has the form "<AUTH_SIGNATURE property> <keyId>:<signature>".
            if (signature != null && s3Conf.getKeyId() != null && s3Conf.getKeyId().length() > 0) {
                super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + s3Conf.getKeyId() + ":" + signature);
            }
        } else {
            // An empty or null key id skips V4 signing entirely, so only Date is added.
            if (s3Conf.getKeyId() != null && s3Conf.getKeyId().length() > 0) {
                try {
                    // The payload hash is computed from this request and set as
                    // x-amz-content-sha256 before the authorization header is applied, and that
                    // same hash is passed to the signer.
                    String hash = SignatureV4.getPayloadHash(this);
                    setHeader("x-amz-content-sha256", hash);
                    SignatureV4.applyRequestAuthorizationHeader(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), this, s3Conf.getKeyId(), s3Conf.getKey(), hash, s3Conf.getRegion());
                } catch (Exception e) {
                    // Any signing exception is logged and not rethrown, so the caller goes on with
                    // whatever headers were set by then.
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Overrides the inherited method with one that only clears s3Conf, so calling
     * addRequestHeaders again needs another setS3Conf first.
     */
    public void releaseConnection() {
        s3Conf = null;
    }
}
