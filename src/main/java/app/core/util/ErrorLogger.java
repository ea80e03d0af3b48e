package app.core.util;

import android.util.Log;

/**
 * Logs errors that the screens catch and carry on from.
 */
public class ErrorLogger {
    public static final String TAG = "Forum";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Error error) {
        log(error);
    }
}
