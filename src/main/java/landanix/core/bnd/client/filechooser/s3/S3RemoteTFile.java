/*
 * Holds the metadata of one remote storage entry as plain in-memory values, filled in from listing
 * data instead of queries to the server. Numeric fields use -1 for unknown, and existence and
 * permission questions get fixed answers with no remote call. asClone rebuilds an instance through
 * the full constructor and then copies the remaining fields through setters. setSelected only
 * takes effect for FOLDER or FILE entries. compareTo returns 0 when path and type both match and
 * -1 in every other case, so it never returns a positive value.
 */
package landanix.core.bnd.client.filechooser.s3;

import android.content.Context;
import android.graphics.Bitmap;

import landanix.core.bnd.client.filechooser.TFile;

public class S3RemoteTFile implements TFile {

    private static final long serialVersionUID = 6573050927537002327L;

    /**
     * Numeric metadata starts at -1 to mean unknown, except _hits, which starts at 0.
     */
    private String _absolutePath = null;
    private String _name = null;
    private long _lastModified = -1;
    private long _size = -1;
    private String _alternateName = null;
    private long _alternateLastModified = -1;
    private long _alternateSize = -1;
    private int _type = -1;
    private int _syncType = -1;
    private int _unifiedStatus = -1;
    private String _mimeType = null;
    /**
     * Can change only through setSelected, and only for FOLDER or FILE entries.
     */
    private boolean selected = false;
    private int _icon = -1;
    private Bitmap _iconBitmap = null;
    private boolean _externalForm = false;
    private Object _ext = null;
    private String _shared = null;
    private long _sharedExpiration = -1;
    private long _hits = 0;

    /**
     * Short form used by listings: icon -1, externalForm false, mimeType null.
     */
    public S3RemoteTFile(String absolutePath, String name, long lastModified,
                         long size, int type) {
        this(absolutePath, name, lastModified, size, type, -1, false, null);
    }

    public S3RemoteTFile(String absolutePath, String name, long lastModified,
                         long size, int type, int icon, boolean externalForm, String mimeType) {
        this._absolutePath = absolutePath;
        this._name = name;
        this._size = size;
        this._type = type;
        this._lastModified = lastModified;
        this._icon = icon;
        this._externalForm = externalForm;
        this._mimeType = mimeType;
        // These resets repeat the field initializers, so a newly built instance has no sharing, no
        // hits and unknown sync and unified status.
        this._shared = null;
        this._sharedExpiration = -1;
        this._hits = 0;
        this._syncType = -1;
        this._unifiedStatus = -1;
    }

    @Override
    public TFile asClone() {
        // The ext object and the icon bitmap are handed over by reference, not copied. The type is
        // fixed by the constructor before setSelected runs, so the selection flag carries over
        // whenever the source could hold it.
        S3RemoteTFile clone = new S3RemoteTFile(getAbsolutePath(), getName(), getLastModified(), getSize(), getType(), getIcon(), isExternalForm(), getMimeType());
        clone.setExt(getExt());
        clone.setAlternateLastModified(getAlternateLastModified());
        clone.setAlternateName(getAlternateName());
        clone.setAlternateSize(getAlternateSize());
        clone.setHits(getHits());
        clone.setSyncType(getSyncType());
        clone.setUnifiedStatus(getUnifiedStatus());
        clone.setSelected(isSelected());
        clone.setShared(getShared());
        clone.setSharedExpiration(getSharedExpiration());
        clone.setIconBitmap(getIconBitmap());
        return clone;
    }

    @Override
    public Object getExt() {
        return _ext;
    }

    public void setExt(Object ext) {
        this._ext = ext;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getAbsolutePath() {
        return _absolutePath;
    }

    /**
     * Always true; nothing is checked against the server.
     */
    @Override
    public boolean exists() {
        //FIXME - check if the remote file exists
        return true;
    }

    @Override
    public long getLastModified() {
        return _lastModified;
    }

    /**
     * Does nothing; there is no remote state to reload.
     */
    @Override
    public void rehydrate(Context context) {
    }

    /**
     * Does nothing; setLastModified is the way to change the stored time.
     */
    @Override
    public void updateLastModified(long when) {
    }

    public void setLastModified(long _lastModified) {
        this._lastModified = _lastModified;
    }

    @Override
    public long getSize() {
        return _size;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public String getAlternateName() {
        return _alternateName;
    }

    @Override
    public void setAlternateName(String alternateName) {
        this._alternateName = alternateName;
    }

    @Override
    public long getAlternateLastModified() {
        return _alternateLastModified;
    }

    public void setAlternateLastModified(long _alternateLastModified) {
        this._alternateLastModified = _alternateLastModified;
    }

    @Override
    public long getAlternateSize() {
        return _alternateSize;
    }

    public void setAlternateSize(long _alternateSize) {
        this._alternateSize = _alternateSize;
    }

    @Override
    public int getType() {
        return _type;
    }

    @Override
    public int getSyncType() {
        return _syncType;
    }

    @Override
    public void setSyncType(int _syncType) {
        this._syncType = _syncType;
    }

    @Override
    public int getUnifiedStatus() {
        return _unifiedStatus;
    }

    @Override
    public void setUnifiedStatus(int _unifiedStatus) {
        this._unifiedStatus = _unifiedStatus;
    }

    /**
     * Together with getOwner, getGroup and canWrite, this gives fixed answers: every permission is
     * granted, writes are allowed, and owner and group are null.
     */
    @Override
    public boolean hasPermission(int entity, int permission) {
        //FIXME - handle permissions
        return true;
    }

    @Override
    public String getOwner() {
        //FIXME - handle permissions
        return null;
    }

    @Override
    public String getGroup() {
        //FIXME - handle permissions
        return null;
    }

    @Override
    public boolean canWrite() {
        //FIXME - handle permissions
        return true;
    }

    @Override
    public int getIcon() {
        return _icon;
    }

    public void setIcon(int _icon) {
        this._icon = _icon;
    }

    @Override
    public Bitmap getIconBitmap() {
        return _iconBitmap;
    }

    public void setIconBitmap(Bitmap _iconBitmap) {
        this._iconBitmap = _iconBitmap;
    }

    @Override
    public boolean isExternalForm() {
        return _externalForm;
    }

    @Override
    public String getMimeType() {
        return _mimeType;
    }

    public void setMimeType(String _mimeType) {
        this._mimeType = _mimeType;
    }

    @Override
    public String getShared() {
        return _shared;
    }

    public void setShared(String _shared) {
        this._shared = _shared;
    }

    @Override
    public long getSharedExpiration() {
        return _sharedExpiration;
    }

    public void setSharedExpiration(long _sharedExpiration) {
        this._sharedExpiration = _sharedExpiration;
    }

    @Override
    public long getHits() {
        return _hits;
    }

    public void setHits(long _hits) {
        this._hits = _hits;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // For any other type the call is ignored, so isSelected stays false; for example, an entry
        // built with a type other than FOLDER or FILE can never be selected.
        if (this.getType() == TFile.FOLDER || this.getType() == TFile.FILE) {
            this.selected = selected;
        }
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String toURI() {
        // The URI and path forms are both the stored absolute path, unchanged.
        return this.getAbsolutePath();
    }

    @Override
    public String toPATH() {
        return this.getAbsolutePath();
    }

    @Override
    public int compareTo(TFile another) {
        // The parameter is already a TFile, so the instanceof test only screens out null.
        if (another != null && another instanceof TFile) {
            String anotherPath = another.getAbsolutePath();
            String thisPath = getAbsolutePath();
            // Example: two entries at "/a/b" with the same type give 0. The same path with
            // different types, or a null path on either side, gives -1.
            if (anotherPath != null && thisPath != null && another.getType() == getType()) {
                return anotherPath.equals(thisPath) ? 0 : -1;
            }
        }
        return -1;
    }

}
