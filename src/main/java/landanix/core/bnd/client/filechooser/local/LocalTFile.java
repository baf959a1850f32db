/*
 * Adapts a local file-system entry to the TFile interface used by the file chooser. An instance
 * wraps either a java.io.File or a DocumentFile, or holds plain values passed to its constructor.
 * Every getter checks _file first, then _documentFile, then falls back to the stored fields, so
 * the live backing always wins. Recycle-bin entries (type 3) backed by a DocumentFile report the
 * alternate timestamp and size instead of the document's own. asClone rebuilds an instance over
 * the same backing and copies the extra state across.
 */
package landanix.core.bnd.client.filechooser.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.saf.DocumentFile;

public class LocalTFile implements TFile, Serializable {

	public static final String SAFOPENMODE_DIRECT = "direct";
	public static final String SAFOPENMODE_LOCALCOPY = "localcopy";
	public static final String SAFOPENMODE_LOCALMAP = "localmap";
	
	private static final long serialVersionUID = -3180010160728786880L;

	/**
	 * Only one backing is set by each constructor; the stored fields below are read only when both
	 * of these are null.
	 */
	private File _file = null;
	private DocumentFile _documentFile = null;
	
	private String _absolutePath = null;
	private String _name = null;
	private long _lastModified = -1;
	private long _size = -1;
	
	//recycle bin related
	private String _alternateName = null;
	private long _alternateLastModified = -1;
	private long _alternateSize = -1;
	
	private int _type = -1;
	private int _syncType = -1;
	private int _unifiedStatus = -1;

	private int _icon = -1;
	/**
	 * Transient, so the bitmap is dropped when the object is serialized and is null after
	 * deserialization.
	 */
	private transient Bitmap _iconBitmap = null;
	private boolean _externalForm = false;
	
	private String _mimeType = null;
	
	/**
	 * Changes only through setSelected, which ignores the call unless getType() is 0 or 1.
	 */
	private boolean selected = false;
	
	private Object _ext = null;
	
	private String _shared = null;
	private long _sharedExpiration = -1;
	
	private long _hits = 0;

	public LocalTFile(File file) {
		this._file = file;
	}
	
	public LocalTFile(String absolutePath, String name, long lastModified, long size, int type, int icon, boolean external, String mimetype) {
		this._absolutePath = absolutePath;
		this._name = name;
		this._size = size;
		this._type = type;
		this._lastModified = lastModified;
		this._icon = icon;
		this._externalForm = external;
		this._mimeType = mimetype;
		this._shared = null;
		this._sharedExpiration = -1;
		this._hits = 0;
		this._syncType = -1;
		this._unifiedStatus = -1;
	}

	public LocalTFile(DocumentFile file) {
		this._documentFile = file;
	}

	public DocumentFile getDocumentFile() {
		return _documentFile;
	}
	
	/**
	 * Defaults to no icon (-1), not external form, and no MIME type.
	 */
	public LocalTFile(String absolutePath, String name, long lastModified, long size, int type) {
		this(absolutePath, name, lastModified, size, type, -1, false, null);
	}

	@Override
	public TFile asClone() {
		LocalTFile ret = null;
		
		if (_file != null) {
			ret = new LocalTFile(_file);
			
		} else if (_documentFile != null) {
			ret = new LocalTFile(_documentFile);
			// The stored type is copied only for DocumentFile backings, because getType keeps a
			// stored 3 there. A File backing derives its type again, and the value constructor
			// already receives it.
			ret.setType(_type);
			
		} else {
			ret = new LocalTFile(getAbsolutePath(), getName(), getLastModified(), getSize(), getType(), getIcon(), isExternalForm(), getMimeType());
		}
		// ext and the icon bitmap are shared by reference with the clone, not duplicated.
		ret.setExt(this.getExt());
		ret.setAlternateLastModified(getAlternateLastModified());
		ret.setAlternateName(getAlternateName());
		ret.setAlternateSize(getAlternateSize());
		ret.setHits(getHits());
		ret.setSyncType(getSyncType());
		ret.setUnifiedStatus(getUnifiedStatus());
		
		// setSelected is guarded by type, so a clone of type -1 or 3 stays unselected even if this
		// one was marked.
		ret.setSelected(isSelected());

		ret.setShared(getShared());
		ret.setSharedExpiration(getSharedExpiration());
		
		ret.setIconBitmap(getIconBitmap());

		return ret;
	}

	@Override
	public Object getExt() {
		return _ext;
	}

	public void setExt(Object ext) {
		this._ext = ext;
	}

	@Override
	public String getAbsolutePath() {
		String absolutePath = null;
		if (_file != null) {
			absolutePath = _file.getAbsolutePath();
		} else if (_documentFile != null) {
			// A DocumentFile is identified by its URI string, which is null when the document has
			// no URI.
			Uri uri = _documentFile.getUri();
			if (uri != null) {
				absolutePath = uri.toString();
			}
		} else {
			absolutePath = _absolutePath;
		}
		return absolutePath;
	}

	@Override
	public long getLastModified() {
		long ret = -1;
		if (_file != null) {
			ret = _file.lastModified();
		} else if (_documentFile != null) {
			// type 3 is a recycle bin entry
			if (_type == 3) {
				// Recycle-bin entries use the timestamp stored with setAlternateLastModified
				// instead of the document's.
				ret = _alternateLastModified;
			} else {
				ret = _documentFile.lastModified();
			}
		} else {
			ret = _lastModified;
		}
		return ret;
	}

	@Override
	public String getName() {
		String ret = null;
		if (_file != null) {
			ret = _file.getName();
		} else if (_documentFile != null) {
			ret = _documentFile.getName();
		} else {
			ret = _name;
		}
		return ret;
	}

	@Override
	public long getSize() {
		long ret = 0;
		if (_file != null) {
			ret = _file.length();
		} else if (_documentFile != null) {
			if (_type == 3) {
				// Same recycle-bin rule as getLastModified, using the stored alternate size.
				ret = _alternateSize;
			} else {
				ret = _documentFile.length();
			}
		} else {
			ret = _size;
		}
		return ret;
	}

	@Override
	public String getAlternateName() {
		return this._alternateName;
	}

	@Override
	public void setAlternateName(String name) {
		this._alternateName = name;
	}

	@Override
	public long getAlternateLastModified() {
		return _alternateLastModified;
	}

	public void setAlternateLastModified(long lastModified) {
		this._alternateLastModified = lastModified;
	}

	@Override
	public long getAlternateSize() {
		return _alternateSize;
	}
	
	public void setAlternateSize(long size) {
		this._alternateSize = size;
	}

	// -1 unknown, 0 file, 1 folder, 3 recycle bin entry
	@Override
	public int getType() {
		int type = -1;
		// A File that is neither a directory nor a regular file, for example one that does not
		// exist, stays -1.
		if (_file != null) {
			if (_file.isDirectory()) {
				type = 1;
			}  else if (_file.isFile()) {
				type = 0;
			}
		} else if (_documentFile != null) {
			// Only a stored 3 survives for DocumentFile backings; any other stored type is ignored
			// and worked out again from the document.
			if (_type == 3) {
				type = _type;
			} else {
				if (_documentFile.isDirectory()) {
					type = 1;
				} else if (_documentFile.isFile()) {
					type = 0;
				}
			}
		} else {
			type = _type;
		}
		return type;
	}

	public void setType(int type) {
		this._type = type;
	}
	
	@Override
	public int getSyncType() {
		return this._syncType;
	}
	
	@Override
	public void setSyncType(int syncType) {
		this._syncType = syncType;
	}
	
	@Override
	public int getUnifiedStatus() {
		return this._unifiedStatus;
	}
	
	@Override
	public void setUnifiedStatus(int unifiedStatus) {
		this._unifiedStatus = unifiedStatus;
	}
	
	// permission type 0 is read, 1 is write; external entries always grant
	@Override
	public boolean hasPermission(int entity, int permission) {
		// The entity argument is not consulted. Permission codes other than 0 and 1, and
		// value-only entries, give false unless the entry is in external form.
		boolean ret = false;
		if (_file != null) {
			if (permission == 0) {
				ret = _file.canRead();
			} else if (permission == 1) {
				ret = _file.canWrite();
			}
		} else if (_documentFile != null) {
			if (permission == 0) {
				ret = _documentFile.canRead();
			} else if (permission == 1) {
				ret = _documentFile.canWrite();
			}
		}
		if (isExternalForm()) {
			ret = true;
		}
		return ret;
	}

	@Override
	public String getMimeType() {
		return this._mimeType;
	}

	public void setMimeType(String mime) {
		this._mimeType = mime;
	}

	@Override
	public String getShared() {
		return this._shared;
	}

	public void setShared(String shared) {
		this._shared = shared;
	}
	
	@Override
	public long getSharedExpiration() {
		return this._sharedExpiration;
	}
	
	public void setSharedExpiration(long sharedExpiration) {
		this._sharedExpiration = sharedExpiration;
	}
	
	@Override
	public long getHits() {
		return this._hits;
	}
	
	public void setHits(long hits) {
		this._hits = hits;
	}
	
	@Override
	public boolean isHidden() {
		boolean ret = false;
		if (_file != null) {
			ret = _file.isHidden();
		}
		return ret;
	}
	
	@Override
	public boolean exists() {
		// Value-only entries have nothing to check, so they report true.
		boolean ret = true;
		if (_file != null) {
			ret = _file.exists();
		} else if (_documentFile != null) {
			ret = _documentFile.exists();
		}
		return ret;
	}

	@Override
	public boolean canWrite() {
		boolean ret = false;
		if (_file != null) {
			ret = _file.canWrite();
		} else if (_documentFile != null) {
			ret = _documentFile.canWrite();
		}
		return ret;
	}

	@Override
	public boolean isLink() {
		return false;
	}

	@Override
	public int getIcon() {
		return _icon;
	}
	
	public void setIcon(int icon) {
		this._icon = icon;
	}
	
	@Override
	public Bitmap getIconBitmap() {
		return this._iconBitmap;
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		this._iconBitmap = iconBitmap;
	}
	
	@Override
	public boolean isExternalForm() {
		return _externalForm;
	}
	
	@Override
	public boolean isSelected() {
		return this.selected;
	}
	
	@Override
	public void setSelected(boolean selected) {
		// getType may query the file system or the document on each call here.
		if (getType() == 1 || getType() == 0) {
			this.selected = selected;
		}
	}
	
	@Override
	public String getGroup() {
		return null;
	}
	
	@Override
	public String getOwner() {
		return null;
	}
	
	@Override
	public void updateLastModified(long lastModified) {
		// Only File-backed entries with a positive time are updated, and the success result of
		// setLastModified is discarded.
		if (_file != null && lastModified > 0) {
			this._file.setLastModified(lastModified);
		}
	}
	
	@Override
	public String toURI() {
		// In external form the absolute path is returned unchanged. Otherwise it is turned into a
		// URI: a file: URI for File and value-only entries, and the document's own URI for
		// DocumentFile entries.
		String uri = getAbsolutePath();
		if (!isExternalForm()) {
			if (_file != null) {
				uri = Uri.fromFile(_file).toString();
				
			} else if (_documentFile != null) {
				uri = _documentFile.getUri().toString();
			
			} else {
				uri = Uri.fromFile(new File(uri)).toString();
			}
		}
		return uri;
	}
	
	@Override
	public String toPATH() {
		// For DocumentFile entries the path is rebuilt from names: a document "c.txt" under
		// parents "b" and "a", whose root has an empty name, gives "a/b/c.txt".
		String path = getAbsolutePath();
		if (_documentFile != null) {
			path = _documentFile.getName();
			DocumentFile parent = _documentFile;
			int loopCtr = 0;
			while((parent = parent.getParentFile()) != null) {
				if (parent.getName() != null && parent.getName().length() > 0) {
					path = parent.getName() + "/" + path;
					loopCtr++;
					// Stops after 17 ancestors have been prepended, so a long parent chain is cut
					// short.
					if (loopCtr > 16) {
						break;
					}
				} else {
					break;
				}
			}
		} 
		
		// Recycle-bin entries keep their path as it is; otherwise "/x/archive.zip" with alternate
		// name "inner" becomes "/x/archive.zip/inner".
		if (getAlternateName() != null && getAlternateName().length() > 0 && getType() != 3) {
			path = path + "/" + getAlternateName();
		}

		// If the document name was null and no ancestor was prepended, the absolute path (the URI
		// string) is used instead.
		if (path == null) {
			path = getAbsolutePath();
		}
		
		return path;
	}

	@Override
	public void rehydrate(Context context) {
		// Only DocumentFile backings take the context; File and value-only entries ignore the
		// call.
		if (_documentFile != null) {
			_documentFile.rehydrate(context);
		}
	}
	
	@Override
	public int compareTo(TFile file) {
		// Returns 0 only when both types match and both absolute paths are non-null and equal;
		// every other case gives -1, so this works as an equality test rather than an ordering.
		if (file != null) {
			if (file instanceof TFile) {
				String targetAbsulutePath = file.getAbsolutePath();
				String absulutePath = this.getAbsolutePath();
				if (targetAbsulutePath != null && absulutePath != null) {
					if (file.getType() == this.getType() && targetAbsulutePath.equals(absulutePath)) {
						return 0;
					}
				}
			}
		}
		return -1;
	}
}
