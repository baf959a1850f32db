/*
 * Wraps one documents-provider Uri and passes every operation to the DocumentsContractApi19/21
 * helpers together with mContext and mUri. Metadata getters keep the first non-null answer in
 * fields that survive serialization, while the Context and Uri are transient, so after
 * deserialization rehydrate must run before any other call. Documents made by createFile,
 * createDirectory and listFiles take this object as parent and share its context. renameTo
 * replaces the Uri and its string form and clears the cached name and type.
 */
package landanix.core.bnd.client.filechooser.local.saf;

import android.content.Context;
import android.net.Uri;

/**
 * Serializable tree document modelled on androidx TreeDocumentFile.
 *
 * The Uri is not serialized; it is re-created from its string form on rehydration.
 */
class TreeDocumentFile extends DocumentFile {

	private static final long serialVersionUID = 1172402196896803505L;
	
	/**
	 * When true, the seven metadata getters return a stored value instead of querying the provider
	 * again; canRead, canWrite, delete and exists query every time.
	 */
	private static final boolean CACHE_ENABLED = true;   // Caches provider query results

    /**
     * Transient, so both are null after deserialization until rehydrate restores them; provider
     * calls made before that receive a null context or Uri.
     */
    private transient Context mContext;
    private transient Uri mUri;

    /**
     * String form of the Uri, kept so rehydrate can rebuild mUri; it is updated by renameTo.
     */
    private String sUri;

    /**
     * Cached string metadata; null means not yet known, so a query that itself returns null is
     * repeated on the next call.
     */
    private String cName;
    private String cType;
    private String cUPath;

    /**
     * Boxed so that null can mean not yet queried, while a real result of 0 or false stays cached.
     */
    private Long cLastModified;
    private Long cSize;

    private Boolean cDirectory;
    private Boolean cFile;

    /** Creates a tree document with the given parent */
    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);

        mContext = context;
        mUri = uri;
        sUri = uri.toString();
    }

    @Override
    public void rehydrate(Context context) {
        mContext = context;
        if (sUri != null) {
            // Rebuilt from the current Uri, including any rename made before serialization.
            mUri  = DocumentsContractApi21.prepareFullTreeUri(Uri.parse(sUri));
        }
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        // The provider creates the child under mUri; a null Uri means creation failed and is
        // passed on as a null document.
        Uri result = DocumentsContractApi21.createFile(mContext, mUri, mimeType, displayName);
        return (result != null) ? new TreeDocumentFile(this, mContext, result) : null;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        Uri result = DocumentsContractApi21.createDirectory(mContext, mUri, displayName);
        return (result != null) ? new TreeDocumentFile(this, mContext, result) : null;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String getName() {
        // If caching is enabled use the cached name, otherwise query it
        if (CACHE_ENABLED && cName != null) {
            return cName;
        }

        // Stored even when null, which leaves the cache empty so the next call queries again.
        cName = DocumentsContractApi19.getName(mContext, mUri);

        return cName;
    }
    
    @Override
    public String getUnderlyingLocalPath() {
        if (CACHE_ENABLED && cUPath != null) {
            return cUPath;
        }

        cUPath = DocumentsContractApi19.getUnderlyingLocalPath(mContext, mUri);

        return cUPath;
    }

    @Override
    public String getType() {
        if (CACHE_ENABLED && cType != null) {
            return cType;
        }

        cType = DocumentsContractApi19.getType(mContext, mUri);

        return cType;
    }

    @Override
    public boolean isDirectory() {
        if (CACHE_ENABLED && cDirectory != null) {
            return cDirectory.booleanValue();
        }

        // Once stored, the flag is not refreshed, not even by renameTo, for the life of this
        // object.
        cDirectory = DocumentsContractApi19.isDirectory(mContext, mUri);

        return cDirectory;
    }

    @Override
    public boolean isFile() {
        if (CACHE_ENABLED && cFile != null) {
            return cFile.booleanValue();
        }

        cFile = DocumentsContractApi19.isFile(mContext, mUri);

        return cFile;
    }

    @Override
    public long lastModified() {
        if (CACHE_ENABLED && cLastModified != null) {
            return cLastModified;
        }

        cLastModified = DocumentsContractApi19.lastModified(mContext, mUri);

        return cLastModified;
    }

    @Override
    public long length() {
        if (CACHE_ENABLED && cSize != null) {
            return cSize;
        }

        cSize = DocumentsContractApi19.length(mContext, mUri);

        return cSize;
    }
    
    @Override
    public boolean canRead() {
        return DocumentsContractApi19.canRead(mContext, mUri);
    }

    @Override
    public boolean canWrite() {
        return DocumentsContractApi19.canWrite(mContext, mUri);
    }

    @Override
    public boolean delete() {
        return DocumentsContractApi19.delete(mContext, mUri);
    }

    @Override
    public boolean exists() {
        return DocumentsContractApi19.exists(mContext, mUri);
    }

    @Override
    public DocumentFile[] listFiles() {
        // Every child gets a fresh object with empty caches, so DocumentFile.findFile makes one
        // name query per child on each search.
        Uri[] childUris = DocumentsContractApi21.listFiles(mContext, mUri);
        DocumentFile[] result = new DocumentFile[childUris.length];
        for (int i = 0; i < childUris.length; i++) {
            result[i] = new TreeDocumentFile(this, mContext, childUris[i]);
        }
        return result;
    }

    @Override
    public boolean renameTo(String displayName) {
        Uri result = DocumentsContractApi21.renameTo(mContext, mUri, displayName);
        // A null result means the provider refused the rename, and this object's Uri and caches
        // stay unchanged.
        if (result != null) {
            // Cached name and type are cleared after a rename so they are queried again.
            mUri = result;
            // Keeps the string form in step so that a later rehydrate rebuilds the renamed Uri
            // rather than the old one; the size, date and kind caches are not cleared.
            sUri = result.toString();
            cName = null;
            cType = null;
            return true;
        } else {
            return false;
        }
    }
}
