/*
 * Answers single-document questions (name, MIME type, size, date, permissions, existence) by
 * querying the document Uri through the ContentResolver one column at a time, and deletes
 * documents. The private queryForString and queryForLong helpers read the first row. They fall
 * back to the caller's default on a missing row, a null cell or an exception, and always close the
 * cursor through closeQuietly, which DocumentsContractApi21 also uses. Each public method issues
 * its own queries, so canWrite costs two provider round trips whose answers may come from
 * different moments.
 */
package landanix.core.bnd.client.filechooser.local.saf;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.util.List;

import landanix.core.bnd.client.util.LogHelper;

/**
 * DocumentsContract queries on a single document (API 19), modelled on the androidx helper of the
 * same name. Every query failure is logged and gives the empty answer (null, false or 0).
 */
@TargetApi(19)
class DocumentsContractApi19 {

    private static final String TAG = DocumentsContractApi19.class.getName();

    /**
     * Authority of the platform provider that serves the external storage volumes.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static boolean isDocumentUri(Context context, Uri self) {
        return DocumentsContract.isDocumentUri(context, self);
    }

    /**
     * Null when the provider gives no row or a null display name, or when the query fails.
     */
    public static String getName(Context context, Uri self) {
        return queryForString(context, self, DocumentsContract.Document.COLUMN_DISPLAY_NAME, null);
    }

    /**
     * The MIME type exactly as the provider reports it, including the directory type; null on any
     * failure.
     */
    private static String getRawType(Context context, Uri self) {
        return queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE, null);
    }

    /**
     * The MIME type of a file; null for a directory.
     */
    public static String getType(Context context, Uri self) {
        final String rawType = getRawType(context, self);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(rawType)) {
            // A failed query also gives null here, so null alone can't tell a directory from an
            // unreadable document.
            return null;
        } else {
            return rawType;
        }
    }

    /**
     * Best guess of the file system path of a document of the external storage provider, whose
     * document ids are "volume:relative/path": the volume "primary" is the primary external
     * storage, any other volume is mounted under /storage. Documents of other providers have no
     * known path (null).
     */
    public static String getUnderlyingLocalPath(Context context, Uri self) {
        String result = null;

        try {
            if (self != null && EXTERNAL_STORAGE_AUTHORITY.equals(self.getAuthority())) {
                // A bare tree Uri ("tree/ID") names its root; any other form names a document.
                final List<String> paths = self.getPathSegments();
                final String documentId;
                // For example tree/primary:Music has exactly two segments and yields the tree's
                // root id, while tree/primary:Music/document/primary:Music/a.mp3 yields the
                // document's own id.
                if (paths.size() == 2 && "tree".equals(paths.get(0))) {
                    documentId = DocumentsContract.getTreeDocumentId(self);
                } else {
                    documentId = DocumentsContract.getDocumentId(self);
                }
                // Ids with no colon, or with a colon at index 0, have no volume and leave the
                // result null.
                final int split = documentId.indexOf(':');
                if (split > 0) {
                    final String volume = documentId.substring(0, split);
                    final String relativePath = documentId.substring(split + 1);
                    final String root;
                    // For instance primary:Music/a.mp3 becomes the primary storage directory plus
                    // /Music/a.mp3, and volA:Music becomes /storage/volA/Music.
                    if ("primary".equalsIgnoreCase(volume)) {
                        root = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        root = "/storage/" + volume;
                    }
                    // An empty relative path, as in primary:, gives the volume root with no
                    // trailing slash.
                    result = (relativePath.length() > 0) ? root + "/" + relativePath : root;
                }
            }
        } catch (Exception e) {
            // Exceptions, such as DocumentsContract rejecting a Uri that carries no document id,
            // are logged and leave the result null.
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    public static boolean isDirectory(Context context, Uri self) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(getRawType(context, self));
    }

    public static boolean isFile(Context context, Uri self) {
        final String type = getRawType(context, self);
        // Any non-empty, non-directory MIME type counts as a file, so a failed query (null type)
        // makes the document neither a file nor a directory.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type) || TextUtils.isEmpty(type)) {
            return false;
        } else {
            return true;
        }
    }

    public static long lastModified(Context context, Uri self) {
        // Zero when the provider leaves the column null or the query fails, so 0 also means
        // unknown; length below uses the same fallback.
        return queryForLong(context, self, DocumentsContract.Document.COLUMN_LAST_MODIFIED, 0);
    }

    public static long length(Context context, Uri self) {
        return queryForLong(context, self, DocumentsContract.Document.COLUMN_SIZE, 0);
    }

    /**
     * The permission check runs first, so a document without a read grant costs no provider query.
     */
    public static boolean canRead(Context context, Uri self) {
        // Ignore if grant doesn't allow read
        if (context.checkCallingOrSelfUriPermission(self, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Ignore documents without MIME
        if (TextUtils.isEmpty(getRawType(context, self))) {
            return false;
        }

        return true;
    }

    public static boolean canWrite(Context context, Uri self) {
        // Ignore if grant doesn't allow write
        if (context.checkCallingOrSelfUriPermission(self, android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Both the type and the flags are queried before either is tested; a failed flags query
        // gives 0, which makes every flag test below fail and the result false.
        final String type = getRawType(context, self);
        final int flags = queryForInt(context, self, DocumentsContract.Document.COLUMN_FLAGS, 0);

        // Ignore documents without MIME
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        // Deletable documents considered writable
        if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }

        // A directory lacking the create flag falls through to the write-flag test, so a directory
        // that reports FLAG_SUPPORTS_WRITE is also taken as writable.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)
                && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            // Directories that allow create considered writable
            return true;
        } else if (!TextUtils.isEmpty(type)
                && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
            // Writable normal files considered writable
            return true;
        }

        return false;
    }

    public static boolean delete(Context context, Uri self) {
        try {
            // Any exception from the provider is logged and turned into false.
            return DocumentsContract.deleteDocument(context.getContentResolver(), self);
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public static boolean exists(Context context, Uri self) {
        final ContentResolver resolver = context.getContentResolver();

        Cursor c = null;
        try {
            // Only the id column is fetched; any row at all means the document exists, while a
            // null cursor or an exception means it does not.
            c = resolver.query(self, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            LogHelper.d(TAG, "Failed query: " + e);
            return false;
        } finally {
            closeQuietly(c);
        }
    }

    private static String queryForString(Context context, Uri self, String column, String defaultValue) {
        final ContentResolver resolver = context.getContentResolver();

        Cursor c = null;
        try {
            c = resolver.query(self, new String[]{column}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            LogHelper.d(TAG, "Failed query: " + e);
            return defaultValue;
        } finally {
            closeQuietly(c);
        }
    }

    private static int queryForInt(Context context, Uri self, String column, int defaultValue) {
        // The narrowing cast keeps only the low 32 bits of the long, which is enough for the flags
        // column it is used for.
        return (int) queryForLong(context, self, column, defaultValue);
    }

    private static long queryForLong(Context context, Uri self, String column, long defaultValue) {
        final ContentResolver resolver = context.getContentResolver();

        Cursor c = null;
        try {
            c = resolver.query(self, new String[]{column}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            LogHelper.d(TAG, "Failed query: " + e);
            return defaultValue;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Package-private so DocumentsContractApi21 can share it; runtime exceptions from close are
     * rethrown and only checked ones are swallowed.
     */
    static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }
}
