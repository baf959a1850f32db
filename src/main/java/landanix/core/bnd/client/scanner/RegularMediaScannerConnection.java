/*
 * Asks the media scanner to index a single file through the static MediaScannerConnection.scanFile
 * call, and logs the path when the scan completes.
 */
package landanix.core.bnd.client.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import landanix.core.bnd.client.util.LogHelper;

//requires API 8
public class RegularMediaScannerConnection {
    private final static String TAG = RegularMediaScannerConnection.class.getName();

    public static void scan(Context context, String filePath) {
        try {
            // Passing null as the MIME type list lets the scanner work out the type from the file
            // extension. The call returns at once, and the listener runs later with the scanned
            // path.
            MediaScannerConnection.scanFile(context,
                                            new String[]{filePath},
                                            null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {
                                                        LogHelper.i(TAG, "Scanned " + path);
                                                    }
                                            });
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }
}
