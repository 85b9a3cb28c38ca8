/*
 * Wraps FirebaseAnalytics so that calls without a context are ignored and events always get a
 * parameter bundle.
 */
package util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Analytics events with parameters, and the user they are counted for. */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    public static void logEvent(Context context, String name, Bundle params) {
        if (context == null || name == null) {
            return;
        }
        // A null event name is dropped, and null parameters are sent as an empty Bundle.
        FirebaseAnalytics.getInstance(context).logEvent(name, params == null ? new Bundle() : params);
    }

    public static void setUserId(Context context, String userId) {
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }
}
