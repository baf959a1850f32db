/*
 * Derives each volume's root from the per-app files folders the platform reports, by cutting each
 * path at its Android/data segment, and names the volumes by their position.
 */
package landanix.core.bnd.client.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the roots of the external storage volumes the app can reach.
 */
public class ExternalStorage {

    private static final String SD_CARD = "sdCard";
    private static final String EXTERNAL_SD_CARD = "externalSdCard";

    private static final String TAG = ExternalStorage.class.getName();

    /**
     * Maps each mounted volume to its root: the primary one under "sdCard", the first secondary
     * one (a removable card) under "externalSdCard", further ones under "externalSdCard2",
     * "externalSdCard3", ... A volume's root is taken from the app's own files folder on it
     * (ROOT/Android/data/PACKAGE/files).
     */
    public static Map<String, File> getAllStorageLocations(Context context) {
        Map<String, File> map = new HashMap<String, File>();

        try {
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            if (dirs != null) {
                // Counts only secondary volumes whose root was found, so the names have no gaps:
                // dirs of [primary, null, X, Y] map X to externalSdCard and Y to externalSdCard2.
                int secondary = 0;
                for (int i = 0; i < dirs.length; i++) {
                    File root = getVolumeRoot(dirs[i]);
                    if (root == null) {
                        continue;
                    }
                    // A missing primary entry leaves no sdCard key; a secondary volume never takes
                    // its place.
                    if (i == 0) {
                        map.put(SD_CARD, root);
                    } else {
                        secondary++;
                        map.put(secondary == 1 ? EXTERNAL_SD_CARD : EXTERNAL_SD_CARD + secondary, root);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return map;
    }

    private static File getVolumeRoot(File appFilesDir) {
        File result = null;

        if (appFilesDir != null) {
            String path = appFilesDir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // index > 0 needs a prefix before the segment:
            // /storage/emulated/0/Android/data/pkg/files gives /storage/emulated/0, and a path
            // without the segment gives null.
            if (index > 0) {
                result = new File(path.substring(0, index));
            }
        }

        return result;
    }
}
