/*
 * Wraps a stream as a multipart file body whose MIME type and charset can be changed after it is
 * built. Every overridden getter reads the two fields instead of the values given to the parent,
 * so the Content-Type, media type and subtype always follow the latest setMimeType and setCharset.
 */
package landanix.core.bnd.client.http;

import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * A multipart file part read from a stream whose MIME type and charset are set after it is made.
 * The part's Content-Type header is built from them: the MIME type (application/octet-stream
 * until set) and the charset when one is set.
 */
public class CustomInputStreamBody extends InputStreamBody {

	private String mimeType = ContentType.DEFAULT_BINARY.getMimeType();
	private String charset = null;

	public CustomInputStreamBody(InputStream in, String filename) {
		super(in, filename);
	}

	/**
	 * A null or empty type keeps the current one.
	 */
	public void setMimeType(String mimeType) {
		if (mimeType != null && mimeType.length() > 0) {
			this.mimeType = mimeType;
		}
	}

	/**
	 * A null or empty charset sends none.
	 */
	public void setCharset(String charset) {
		this.charset = (charset != null && charset.length() > 0) ? charset : null;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.create(mimeType, charset);
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String getMediaType() {
		// A type with a slash gives the part before it: "text/plain" gives "text". A type without
		// a slash, such as "text", is returned whole.
		int i = mimeType.indexOf('/');
		return (i != -1) ? mimeType.substring(0, i) : mimeType;
	}

	@Override
	public String getSubType() {
		int i = mimeType.indexOf('/');
		// With no slash there is no subtype, so the result is null; "text/plain" gives "plain".
		return (i != -1) ? mimeType.substring(i + 1) : null;
	}

	@Override
	public String getCharset() {
		return charset;
	}
}
