/*
 * Plain holder for the number, ETag, size and last-modified text of one part, filled through its
 * setters. The -1 and null starting values mark a field that has not been set.
 */
package landanix.core.bnd.client.s3.rest;

/**
 * One uploaded part of a multipart upload, as a list-parts response gives it.
 */
public class PartUpload {

    private int partNumber = -1;
    private String eTag = null;
    private long size = -1;
    /**
     * Kept as the text received, not parsed into a date.
     */
    private String lastModified = null;

    public PartUpload() {
        super();
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
