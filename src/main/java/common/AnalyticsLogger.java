/*
 * Logs FirebaseAnalytics' standard SELECT_CONTENT event with the caller's bundle through the
 * context's FirebaseAnalytics instance; a null context logs nothing.
 */
package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Standard analytics events. */
public final class AnalyticsLogger {

    private AnalyticsLogger() {
    }

    /** Logs a "select_content" event with the given parameters. */
    public static void logSelectContent(Context context, Bundle parameters) {
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, parameters);
    }
}
