/*
 * Collects the upload details and the list of uploaded parts from an XML list-parts response
 * during SAX parsing. Bucket, UploadId, Key and StorageClass are taken from wherever those
 * elements close, and each later one overwrites the last. A Part element opens a PartUpload that
 * its PartNumber, ETag, LastModified and Size children fill, and the Part end tag adds it to the
 * list. Text is buffered from each start tag until the next end tag, so only leaf elements yield
 * values. The getters are meant to be read after parsing finishes.
 */
package landanix.core.bnd.client.s3.rest;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import landanix.core.bnd.client.util.LogHelper;

public class ListPartsResultHandler extends DefaultHandler {

    public static final String BUCKET = "Bucket";
    public static final String UPLOADID = "UploadId";
    public static final String KEY = "Key";
    public static final String STORAGECLASS = "StorageClass";
    public static final String PART = "Part";
    public static final String PARTNUMBER = "PartNumber";
    public static final String LASTMODIFIED = "LastModified";
    public static final String ETAG = "ETag";
    public static final String SIZE = "Size";
    private static final String TAG = ListPartsResultHandler.class.getName();
    private boolean storeChars = false;
    private StringBuffer content = null;
    private String key = null;
    private String bucket = null;
    private String uploadId = null;
    private String storageClass = null;
    /**
     * Raw list of PartUpload objects in document order; it is empty, not null, when the response
     * has no Part.
     */
    private List parts = null;
    private PartUpload currentPart = null;

    public ListPartsResultHandler() {
        parts = new ArrayList();
        bucket = null;
        currentPart = null;
        key = null;
        bucket = null;
        uploadId = null;
        storageClass = null;
    }

    public java.util.List getParts() {
        return parts;
    }

    public String getKey() {
        return key;
    }

    public String getBucket() {
        return bucket;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) {

        content = new StringBuffer();
        storeChars = true;

        // A Part start replaces any part still open, so an earlier Part that never closed is
        // dropped rather than added.
        if (localName.equalsIgnoreCase(PART)) {
            currentPart = new PartUpload();
        }

    }

    public void endElement(String uri, String localName, String qName) {

        // Clearing currentPart after adding it means part fields that appear outside a Part are
        // ignored below.
        if (localName.equalsIgnoreCase(PART)) {
            if (currentPart != null) {
                parts.add(currentPart);
                currentPart = null;
            }
        }

        if (localName.equalsIgnoreCase(BUCKET)) {
            if (content != null) {
                bucket = content.toString();
            }
        }
        if (localName.equalsIgnoreCase(UPLOADID)) {
            if (content != null) {
                uploadId = content.toString();
            }
        }
        if (localName.equalsIgnoreCase(KEY)) {
            if (content != null) {
                key = content.toString();
            }
        }
        if (localName.equalsIgnoreCase(STORAGECLASS)) {
            if (content != null) {
                storageClass = content.toString();
            }
        }

        if (localName.equalsIgnoreCase(LASTMODIFIED)) {
            if (content != null) {
                if (currentPart != null) {
                    currentPart.setLastModified(content.toString());
                }
            }
        }
        if (localName.equalsIgnoreCase(ETAG)) {
            if (content != null) {
                if (currentPart != null) {
                    currentPart.setETag(content.toString());
                }
            }
        }

        if (localName.equalsIgnoreCase(SIZE)) {
            if (content != null) {
                if (currentPart != null) {
                    currentPart.setSize(getLong(content.toString()));
                }
            }
        }
        if (localName.equalsIgnoreCase(PARTNUMBER)) {
            if (content != null) {
                if (currentPart != null) {
                    // Truncating cast; an unparsable number arrives here as -1.
                    currentPart.setPartNumber((int) getLong(content.toString()));
                }
            }
        }

        // Stops collecting, so whitespace between this end tag and the next start tag is not
        // appended.
        storeChars = false;
    }

    public void characters(char ch[], int start, int length) {
        if (storeChars) {
            if (content != null) {
                content.append(new String(ch, start, length));
            }
        }
    }

    /**
     * Returns -1 for null or non-numeric text and logs the parse error, so "12a" gives -1. A bad
     * Size or PartNumber still yields a part instead of aborting the parse.
     */
    private long getLong(String tmp) {
        if (tmp != null) {
            try {
                return Long.parseLong(tmp);
            } catch (NumberFormatException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return -1;
    }
}
