/*
 * Scans one file over an explicit MediaScannerConnection. Constructing the object connects, the
 * connect callback starts the scan, and the completion callback logs and disconnects, so callers
 * only need to create an instance.
 */
package landanix.core.bnd.client.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import landanix.core.bnd.client.util.LogHelper;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final static String TAG = MediaScannerConnection.MediaScannerConnectionClient.class.getName();

    private MediaScannerConnection mMs;
    private String mFile;

    public SingleMediaScanner(Context context, String f) {
        mFile = f;
        mMs = new MediaScannerConnection(context, this);
        mMs.connect();
    }

    public void onMediaScannerConnected() {
        if (mMs != null) {
            // A null MIME type lets the scanner infer the type from the file name.
            mMs.scanFile(mFile, null);
        }
    }

    public void onScanCompleted(String path, Uri uri) {
        if (mMs != null) {
            LogHelper.i(TAG, "Scanned " + mFile);
            mMs.disconnect();
        }
    }
}
