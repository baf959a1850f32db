/*
 * Gives entries from the SharePoint listing a type of their own while adding no behaviour. Both
 * constructors pass straight through to S3RemoteTFile, so defaults, selection rules and comparison
 * are inherited unchanged.
 */
package landanix.core.bnd.client.filechooser.sharepoint;

import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;

@SuppressWarnings ("serial")
public class SPRemoteTFile extends S3RemoteTFile {

    // Same defaults as the parent's short constructor: icon -1, externalForm false, mimeType null.
    public SPRemoteTFile(String absolutePath, String name, long lastModified,
                         long size, int type) {
        this(absolutePath, name, lastModified, size, type, -1, false, null);
    }

    public SPRemoteTFile(String absolutePath, String name, long lastModified,
                         long size, int type, int icon, boolean externalForm, String mimeType) {
        super(absolutePath, name, lastModified, size, type, icon, externalForm, mimeType);
    }
}
