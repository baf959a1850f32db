/*
 * Builds and works on tree-based document Uris by calling DocumentsContract statics and, for
 * listing, a ContentResolver query. prepareTreeUri and prepareFullTreeUri turn the Uris a picker
 * returns into tree/ID/document/ID form. listFiles needs that form, and every child Uri it builds
 * takes its tree from self. Create and rename return the provider's new Uri or null, so the Uri
 * held before a rename should be replaced by the returned one.
 */
package landanix.core.bnd.client.filechooser.local.saf;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

import landanix.core.bnd.client.util.LogHelper;

/**
 * DocumentsContract operations on document trees (API 21), modelled on the androidx helper of the
 * same name. Failures are logged and give null, or an empty listing.
 */
@TargetApi(21)
class DocumentsContractApi21 {

    private static final String TAG = DocumentsContractApi21.class.getName();

    private static final String PATH_TREE = "tree";

    /**
     * The document Uri of the root of a tree Uri, as picked with ACTION_OPEN_DOCUMENT_TREE.
     */
    public static Uri prepareTreeUri(Uri treeUri) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    /**
     * The document Uri of a document inside a tree ("tree/ID/document/ID"). A document Uri outside
     * any tree is returned as it is.
     */
    public static Uri prepareFullTreeUri(Uri singleUri) {
        // A Uri that is already tree/ID/document/ID is rebuilt from its own document id and so
        // comes back equal.
        if (isTreePath(singleUri)) {
            return DocumentsContract.buildDocumentUriUsingTree(singleUri, DocumentsContract.getDocumentId(singleUri));
        }
        return singleUri;
    }

    /**
     * True for a content Uri whose path starts with a tree segment (what
     * DocumentsContract.isTreeUri answers from API 24).
     */
    public static boolean isTreeUri(Context context, Uri uri) {
        // The context is not used; the answer rests on the Uri alone.
        return isTreePath(uri);
    }

    private static boolean isTreePath(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return false;
        }
        final List<String> paths = uri.getPathSegments();
        return (paths.size() >= 2 && PATH_TREE.equals(paths.get(0)));
    }

    public static Uri createFile(Context context, Uri self, String mimeType, String displayName) {
        try {
            // Self must be the parent directory's document Uri; any exception from the provider is
            // logged and gives null.
            return DocumentsContract.createDocument(context.getContentResolver(), self, mimeType, displayName);
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static Uri createDirectory(Context context, Uri self, String displayName) {
        return createFile(context, self, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    /**
     * The children of a directory document, never null: empty when it has none or the query fails.
     */
    public static Uri[] listFiles(Context context, Uri self) {
        final ContentResolver resolver = context.getContentResolver();
        // getDocumentId throws on a Uri without a document id, and this call sits outside the try,
        // so such an exception reaches the caller instead of giving an empty listing.
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(self,
                DocumentsContract.getDocumentId(self));
        final ArrayList<Uri> results = new ArrayList<Uri>();

        Cursor c = null;
        try {
            c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    final String documentId = c.getString(0);
                    // Each child is built under self's tree, so it keeps self's tree segment.
                    final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(self, documentId);
                    results.add(documentUri);
                }
            }
        } catch (Exception e) {
            // Rows read before a failure stay in the result, so a listing may be partial.
            LogHelper.d(TAG, "Failed query: " + e);
        } finally {
            DocumentsContractApi19.closeQuietly(c);
        }

        return results.toArray(new Uri[results.size()]);
    }

    /**
     * The new Uri of the renamed document, or null when the provider refused.
     */
    public static Uri renameTo(Context context, Uri self, String displayName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), self, displayName);
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
