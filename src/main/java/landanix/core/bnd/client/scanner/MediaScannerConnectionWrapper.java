/*
 * Sends one file to the Android media scanner, choosing the scanner class by the platform API
 * level, which is read once when the class loads.
 */
package landanix.core.bnd.client.scanner;

import android.content.Context;

import java.lang.reflect.Field;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.util.LogHelper;

public class MediaScannerConnectionWrapper {
    private final static String TAG = MediaScannerConnectionWrapper.class.getName();

    public static int APILEVEL = -1;

    static {
        // SDK_INT is read by reflection so the class still loads where that field does not exist.
        // The older string field SDK is the fallback, and -1 means neither could be read.
        try {
            final Field field = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
            APILEVEL = field.getInt(field);
        } catch (Exception e) { //support for API 3
            try {
                final Field field = Class.forName("android.os.Build$VERSION").getField("SDK");
                APILEVEL = Integer.parseInt((String)field.get(field));
            } catch (Exception e2) {
                APILEVEL = -1;
            }
        }
    }

    public static void scan(Context context, TFile file) {
        try {
            // An unknown level of -1 also takes the older path. Any exception, including one from
            // a null file, is logged and not thrown.
            if (APILEVEL < 8) { //support for APIs 3-7
                new SingleMediaScanner(context, file.getAbsolutePath());
            } else { //support for API 8 and later
                RegularMediaScannerConnection.scan(context, file.getAbsolutePath());
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }
}
