/*
 * Extracts the UploadId text from an XML response while a SAX parser runs, for reading through
 * getUploadId afterwards; it stays null if no such element appears.
 */
package landanix.core.bnd.client.s3.rest;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MultipartUploadResultHandler extends DefaultHandler {

    public static final String UPLOADID = "UploadId";
    private boolean storeChars = false;
    private StringBuffer content = null;
    private String uploadId = null;

    public MultipartUploadResultHandler() {
        uploadId = null;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) {

        content = new StringBuffer();
        storeChars = true;
    }

    public void endElement(String uri, String localName, String qName) {

        // Case-insensitive match. If UploadId occurs more than once the last one wins, and its
        // text is whatever characters arrived since its start tag.
        if (localName.equalsIgnoreCase(UPLOADID)) {
            if (content != null) {
                uploadId = content.toString();
            }
        }

        storeChars = false;
    }

    public void characters(char ch[], int start, int length) {
        if (storeChars) {
            if (content != null) {
                content.append(new String(ch, start, length));
            }
        }
    }
}
