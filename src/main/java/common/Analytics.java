/*
 * Logs one named event with its parameter bundle through the context's FirebaseAnalytics instance,
 * passing the name and parameters as given; a null context logs nothing.
 */
package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Sends app events to analytics. */
public final class Analytics {

    private Analytics() {
    }

    /** Logs the event with its parameters; nothing is logged without a context. */
    public static void logEvent(Context context, String name, Bundle params) {
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }
}
