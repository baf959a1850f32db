/*
 * Converts between text or bytes and Base64 through android.util.Base64, adding only the UTF-8
 * step for strings; the class holds no state.
 */
package landanix.core.bnd.client.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Base64 coder used by Conf and S3Conf. Text is taken and given as UTF-8. The encoded form is one
 * line with no line breaks, so it can go straight into a header, a signature or a policy.
 */
public class Base64 implements Serializable {

    private static final String CHARSET = "UTF8";

    public Base64() {
        super();
    }

    /**
     * Decodes Base64 text into the string it encodes; bad input throws IllegalArgumentException.
     */
    public String decode(String data) {
        try {
            return new String(decodeBase64(data), CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrap into an unchecked exception is
            // not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes Base64 text into bytes; bad input throws IllegalArgumentException.
     */
    public byte[] decodeBase64(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    public String encodeBase64(String data) {
        try {
            // Example: "hi" becomes the bytes 68 69 and then "aGk="; a null string throws
            // NullPointerException from getBytes.
            return encodeBase64(data.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encodeBase64(byte[] data) {
        // NO_WRAP is what keeps the output on one line, even for long input.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
