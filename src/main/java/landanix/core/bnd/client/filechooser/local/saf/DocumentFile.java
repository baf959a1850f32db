package landanix.core.bnd.client.filechooser.local.saf;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;

import landanix.core.bnd.client.util.Conf;

/**
 * Serializable document abstraction modelled on androidx DocumentFile.
 * It bridges the DocumentsContract API and returns null/false on Android versions that lack it.
 */
public abstract class DocumentFile implements Serializable {

	private static final long serialVersionUID = 9199032123072619096L;
	
    /** Creates a document with the given parent */
	DocumentFile(DocumentFile newParent) {
        mParent = newParent;
    }

    /**
     * Fixed at construction; children built by createFile, createDirectory and listFiles get the
     * creating document as parent, while the static factories pass null, so a tree root has no
     * parent.
     */
    private final DocumentFile mParent;

    /**
     * Create a DocumentFile representing the filesystem tree structure under
     * the given tree {@link Uri}. Returns {@code null} below API 21.
     *
     * @param context the context used to access the documents provider
     * @param treeUri the tree {@link Uri} to create from.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // DocumentsContract tree Uris need API 21, so callers must be ready for a null document on
        // older devices.
        if (Build.VERSION.SDK_INT >= 21) {
            return new TreeDocumentFile(null, context, DocumentsContractApi21
                    .prepareTreeUri(treeUri));
        } else {
            return null;
        }
    }
    
    /**
     * Create a DocumentFile representing a document at the given
     * {@link Uri}. Returns {@code null} below API 21.
     *
     * @param context the context used to access the documents provider
     * @param singleUri the full tree {@link Uri} to create from.
     */
    public static DocumentFile fromFullTreeUri(Context context, Uri singleUri) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new TreeDocumentFile(null, context, DocumentsContractApi21
                    .prepareFullTreeUri(singleUri));
        } else {
            return null;
        }
    }
    
    /**
     * Indicates whether the given {@link Uri} is a tree Uri. Always false below API 21.
     */
    public static boolean isTreeUri(Context context, Uri treeUri) {
        if (Build.VERSION.SDK_INT >= 21) {
            return DocumentsContractApi21.isTreeUri(context, treeUri);
        } else {
            return false;
        }
    }
    
   /**
     * Indicates whether the given {@link Uri} is a document Uri. Always false below API 19.
     */
    public static boolean isDocumentUri(Context context, Uri uri) {
        // Document Uris only need API 19, so this check works on two levels lower than the tree
        // factories.
        if (Build.VERSION.SDK_INT >= 19) {
            return DocumentsContractApi19.isDocumentUri(context, uri);
        } else {
            return false;
        }
    }

    /**
     * Return the parent file in this tree. If a parent was not provided, it
     * returns null
     */
    public DocumentFile getParentFile() {
        return mParent;
    }

    /**
     * Create a new tree or document file.
     *
     * @param mimeType MIME type of the new file
     * @param displayName name of the new file
     * @return the new file, or null if the new file could not be created
     */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /**
     * Create a new directory with the given name
     *
     * @param displayName name of the new directory
     * @return the new directory, or null if the new directory could not be created
     */
    public abstract DocumentFile createDirectory(String displayName);

    /**
     * Return a content URI for a child document, which both the parent and child
     * must be a part of. Can also return a tree URI associated with the given document.
     *
     * @return the URI representing this document
     */
    public abstract Uri getUri();

    /**
     * Return the display name of the document. It may be of different pattern than the extracted Uri
     *
     * @return the display name of the document
     */
    public abstract String getName();

    /**
     * Return a best-guess local filesystem path for the document. It may be
     * inaccurate depending on the implementation of the {@link android.provider.DocumentsProvider}
     * which provided the {@link Uri}.
     *
     * @return the best guess "real" path for the document.
     */
    public abstract String getUnderlyingLocalPath();
    
    /**
     * Return the MIME type of the document.
     *
     * @return the MIME type of the document.
     */
    public abstract String getType();

    /**
     * Indicates whether this document represents a <em>directory</em> that can
     * contain additional child documents.
     *
     * @return {@code true} if this document is a directory.
     */
    public abstract boolean isDirectory();

    /**
     * Indicates whether this document represents a <em>file</em> that can
     * has a size and stores streamable content.
     *
     * @return {@code true} if this document is a file.
     */
    public abstract boolean isFile();

    /**
     * Return the timestamp of when the document was last modified, in
     * {@link System#currentTimeMillis} format, or {@code 0} if unknown.
     *
     * @return last modified timestamp in milliseconds, or {@code 0}.
     */
    public abstract long lastModified();

    /**
     * Return the size of the document, in bytes, or {@code 0} if unknown.
     *
     * @return size of the document, in bytes, or {@code 0}.
     */
    public abstract long length();

    /**
     * Indicates if the document can be read.
     *
     * @return {@code true} if the document can be read.
     */
    public abstract boolean canRead();

    /**
     * Indicates if the document can be written.
     *
     * @return {@code true} if the document can be written.
     */
    public abstract boolean canWrite();

    /**
     * Delete this document.
     *
     * @return {@code true} if this document was deleted successfully.
     */
    public abstract boolean delete();

    /**
     * Indicates whether this document exists.
     *
     * @return {@code true} if this document exists.
     */
    public abstract boolean exists();

    /**
     * Returns a list of files in this directory
     *
     * @return a list of files.
     */
    public abstract DocumentFile[] listFiles();

    /**
     * Rename this document
     *
     * @param displayName the new document name
     *
     * @return a flag indicating if the operation was carried out successfully or not
     */
    public abstract boolean renameTo(String displayName);

    /**
     * Since serialization erases the Context Object, we need to restore it
     *
     * @param context the calling Activity context
     */
    public abstract void rehydrate(Context context);

    /**
     * Walk the given path below a document, creating every missing directory segment
     *
     * @param pDocument the document from which the path starts
     * @param path the relative path of directories to find or create
     *
     * @return the innermost directory, the given document if the path is empty, or null if a segment could not be created
     */
    public static DocumentFile mkDirs(DocumentFile pDocument, String path) {
        // Normalisation runs first so the slash trimming below sees the normalised form; a null
        // result skips all work and returns the given document unchanged.
        path = Conf.normalizeLocalPath(path);

        // Only proceed with a document and a non-empty path
        if (pDocument != null && path != null && path.length() > 0) {
            // Remove the leading slash if any
            if (path.startsWith("/")) {
                // Only one leading and one trailing slash are removed; "//a" keeps a slash and
                // splits into an empty first segment.
                path = path.substring(1);
            }

            // Remove the trailing slash if any
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            // A slash past index 0 means at least two segments; "a/b/c" splits into three, walked
            // from the outermost directory inward.
            if (path.indexOf("/") > 0) {
                // Determine which segment doesn't exist in the provided document
                String[] segments = path.split("/");
                if (segments != null && segments.length > 0) {
                    for (String segment : segments) {
                        // Each lookup lists the whole current directory, so a deep path costs one
                        // provider listing per segment.
                        DocumentFile cDocument = pDocument.findFile(segment);

                        // Create that missing segment if we can modify the parent DocumentFile
                        if (cDocument == null) { // We need to create it
                            // An existing child is reused by name whether or not it is a
                            // directory, so a file with a segment's name becomes the next parent.
                            pDocument = pDocument.createDirectory(segment);
                        } else {
                            pDocument = cDocument;
                        }

                        // If the segment failed to create halt
                        if (pDocument == null) {
                            // Stops on the first failed segment, so the method returns null rather
                            // than a partial path.
                            break;
                        }
                    }
                }
            } else if (path.length() > 0) { // Make sure that the last segment exists
                DocumentFile cDocument = pDocument.findFile(path);

                // Create that missing segment if we can modify the parent DocumentFile
                if (cDocument == null) { // We need to create it
                    pDocument = pDocument.createDirectory(path);
                } else {
                    pDocument = cDocument;
                }
            }
        }

        return pDocument;
    }

    /**
     * Find the first file matching the given display name
     *
     * @param displayName the document to be found
     *
     * @return the {@link DocumentFile} matching the provided name
     */
    public DocumentFile findFile(String displayName) {
        // Linear scan that returns the first name match, so with duplicate display names the
        // earliest listed wins; a null displayName throws.
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }

        return null;
    }
}
