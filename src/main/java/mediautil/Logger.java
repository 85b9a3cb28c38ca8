package mediautil;

import android.util.Log;

/** Log of the media code. */
public final class Logger {

    private static final String TAG = "Media";

    private Logger() {
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
