/*
 * Resolves a plain File path to a persisted, writable document tree whose local folder contains
 * it, then walks or creates documents below that tree one path segment at a time. mkDirs,
 * deleteFile and getOutputStream all take the same route: findGrantedTree picks the tree,
 * getRelativePath cuts the tree's folder off the absolute path, and findDocument follows the rest.
 * The grant helpers work on the resolver's persisted list, so a tree must have been saved with
 * saveRWPermission before the file operations can find it. Every call except getOutputStream
 * catches its own failures and reports them as false or as no action.
 */
package landanix.core.bnd.client.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import landanix.core.bnd.client.filechooser.local.saf.DocumentFile;

/**
 * Storage calls that need API 19 or later: the app's cache folder on the secondary card, the
 * persisted read/write grants of document trees (Storage Access Framework), and file operations on
 * the write-protected secondary card, which go through a granted tree that holds the path.
 */
@TargetApi(19)
public class API19 {

    private static final String TAG = API19.class.getName();

    /**
     * The same read and write pair is taken and released, so a release matches exactly what
     * saveRWPermission persisted.
     */
    private static final int RW_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * The app's own cache folder on the secondary external storage, the one place of that card
     * the app may write to directly; null when there is no secondary storage.
     */
    public static File getExternalApplicationCacheFolder(Context context) {
        File result = null;

        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        if (dirs != null) {
            // Index 0 is the primary storage and is skipped; the loop stops at the first non-null
            // later entry, so a card listed as null is passed over.
            for (int i = 1; i < dirs.length && result == null; i++) {
                result = dirs[i];
            }
        }

        return result;
    }

    /**
     * True when the app holds a persisted read and write grant on the Uri.
     */
    public static boolean hasRWPermission(Context context, Uri uri) {
        boolean result = false;

        if (uri != null) {
            List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission permission : permissions) {
                // Matching is on the exact Uri, so a document inside a granted tree does not count
                // unless its own Uri was granted.
                if (uri.equals(permission.getUri()) && permission.isReadPermission() && permission.isWritePermission()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Keeps the read and write grant given with a picked Uri across restarts.
     */
    public static void saveRWPermission(Context context, Uri uri) {
        try {
            // When no grant came with the Uri this throws and the failure is only logged, so
            // callers can confirm the result with hasRWPermission.
            context.getContentResolver().takePersistableUriPermission(uri, RW_FLAGS);
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Gives back a persisted read and write grant.
     */
    public static void releaseRWPermission(Context context, Uri uri) {
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, RW_FLAGS);
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Creates the directory and its missing parents on a write-protected storage.
     *
     * @return true when the directory exists afterwards
     */
    public static boolean mkDirs(Context context, File file) {
        boolean result = false;

        try {
            DocumentFile root = findGrantedTree(context, file);
            if (root != null) {
                // A non-null document from DocumentFile.mkDirs counts as success; the result is
                // also false when no granted tree covers the path.
                result = DocumentFile.mkDirs(root, getRelativePath(root, file)) != null;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Deletes a file or directory of a write-protected storage.
     *
     * @return true when it was deleted
     */
    public static boolean deleteFile(Context context, File file) {
        boolean result = false;

        try {
            DocumentFile root = findGrantedTree(context, file);
            if (root != null) {
                DocumentFile document = findDocument(root, getRelativePath(root, file));
                // When the file is the tree's own folder, the relative path is empty and
                // findDocument returns the root, so this check refuses to delete the granted root.
                if (document != null && document != root) {
                    result = document.delete();
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Opens a file of a write-protected storage for writing, creating it and its folders when
     * missing.
     *
     * @param mode "w" to truncate, "wa" to append (null counts as "w")
     * @return the stream, or null when no granted tree holds the file
     */
    public static OutputStream getOutputStream(Context context, File file, String mode) throws FileNotFoundException {
        OutputStream result = null;

        DocumentFile root = findGrantedTree(context, file);
        if (root != null) {
            String relativePath = getRelativePath(root, file);
            DocumentFile document = findDocument(root, relativePath);
            if (document == null) {
                // Example: tree folder /storage/card/Music and file /storage/card/Music/a/b.mp3
                // give relative path a/b.mp3 and index 1, so folder a is made and b.mp3 is created
                // in it; for b.mp3 alone the index is -1 and the root becomes the parent.
                int index = relativePath.lastIndexOf('/');
                DocumentFile parent = (index > 0) ? DocumentFile.mkDirs(root, relativePath.substring(0, index)) : root;
                if (parent != null) {
                    document = parent.createFile(getMimeType(file), file.getName());
                }
            }
            // An existing directory at the path yields no stream, and failures of openOutputStream
            // are not caught here but reach the caller.
            if (document != null && !document.isDirectory()) {
                result = context.getContentResolver().openOutputStream(document.getUri(), (mode != null) ? mode : "w");
            }
        }

        return result;
    }

    /**
     * The persisted writable tree whose folder holds the file, as a document of that folder; null
     * below API 21 (no trees) or when no grant holds it.
     */
    private static DocumentFile findGrantedTree(Context context, File file) {
        if (Build.VERSION.SDK_INT < 21 || file == null) {
            return null;
        }

        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            // Only write access is required here, and a grant whose tree has no local path is
            // skipped.
            if (permission.isWritePermission() && DocumentFile.isTreeUri(context, uri)) {
                DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
                String treePath = (tree != null) ? tree.getUnderlyingLocalPath() : null;
                // The added slash keeps /storage/card/Music from matching /storage/card/Musical/x;
                // when granted trees nest, the first match in the resolver's list wins.
                if (treePath != null && (path.equals(treePath) || path.startsWith(treePath + "/"))) {
                    return tree;
                }
            }
        }

        return null;
    }

    /**
     * Expects the root's local path to be a prefix of the file's absolute path, as findGrantedTree
     * ensures: root /storage/card and file /storage/card/a/b give a/b, and equal paths give the
     * empty string.
     */
    private static String getRelativePath(DocumentFile root, File file) {
        String relativePath = file.getAbsolutePath().substring(root.getUnderlyingLocalPath().length());
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        return relativePath;
    }

    /**
     * Walks the relative path down from the root without creating anything; the root itself for
     * an empty path, null when a segment is missing.
     */
    private static DocumentFile findDocument(DocumentFile root, String relativePath) {
        DocumentFile document = root;

        if (relativePath.length() > 0) {
            for (String segment : relativePath.split("/")) {
                // Empty segments, such as those from a doubled slash, are skipped instead of
                // looked up.
                if (segment.length() > 0) {
                    document = document.findFile(segment);
                    if (document == null) {
                        break;
                    }
                }
            }
        }

        return document;
    }

    private static String getMimeType(File file) {
        String mimeType = null;

        String name = file.getName();
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            // The extension is lower-cased with Locale.US, so PHOTO.JPG looks up jpg whatever the
            // device language; a name with no dot, or an extension the map does not know, falls
            // back to application/octet-stream.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(index + 1).toLowerCase(Locale.US));
        }

        return (mimeType != null) ? mimeType : "application/octet-stream";
    }
}
