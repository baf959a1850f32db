/*
 * Forwards tagged messages at verbose, debug, info and error level, with or without a throwable,
 * after checking one process-wide switch.
 */
package landanix.core.bnd.client.util;

import android.util.Log;

/**
 * Logging front for the whole app. Every level goes to android.util.Log, and only while
 * LOG_ENABLED is set; OptionsActivity toggles it at run time (long click on the change-log button).
 */
public class LogHelper {

    /**
     * Off by default: nothing is written to the system log until debug logging is switched on.
     */
    public static boolean LOG_ENABLED = false;

    public static void v(String tag, String msg) {
        if (LOG_ENABLED) {
            // String.valueOf turns a null message, such as a null getMessage() passed in by
            // callers, into the text "null" before it reaches Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        // The flag is read on each call, so switching it takes effect from the very next message.
        if (LOG_ENABLED) {
            Log.v(tag, String.valueOf(msg), tr);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LOG_ENABLED) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (LOG_ENABLED) {
            Log.i(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLED) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        // Error level is gated like the others, so even caught failures leave no trace while the
        // switch is off.
        if (LOG_ENABLED) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
