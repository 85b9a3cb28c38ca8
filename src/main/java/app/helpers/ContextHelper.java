/*
 * Keeps the application context of the first non-null context passed to init; later init calls
 * change nothing, and get returns null until the first successful init.
 */
package app.helpers;

import android.content.Context;

/** Keeps the application context for code that runs without one. */
public final class ContextHelper {

    private static volatile Context appContext;

    private ContextHelper() {
    }

    public static void init(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static Context get() {
        return appContext;
    }
}
