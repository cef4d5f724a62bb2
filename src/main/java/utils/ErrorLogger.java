package utils;

import android.util.Log;

/**
 * One place that records caught exceptions and failed calls, so they land in logcat under the
 * caller's tag.
 */
public class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(String tag, String message) {
        Log.e(tag, message);
    }

    public static void handleException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void handleThrowable(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
