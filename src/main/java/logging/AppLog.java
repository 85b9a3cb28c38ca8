/*
 * Writes a message to the Android log at warning level under the tag AppLog.
 */
package logging;

import android.util.Log;

/** App log. */
public final class AppLog {

    private AppLog() {
    }

    public static void log(String message) {
        Log.w("AppLog", message);
    }
}
