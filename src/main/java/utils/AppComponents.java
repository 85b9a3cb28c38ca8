/*
 * Lazily creates one process-wide holder of the application context.
 */
package utils;

import android.content.Context;

/** The app-wide objects (made once, from the application context). */
public final class AppComponents {

    private static AppComponents instance;

    public final Context applicationContext;

    private AppComponents(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized AppComponents getInstance(Context context) {
        // Only the first caller's context is used, and later ones are ignored. Keeping the
        // application context keeps activities from being held, and synchronized makes concurrent
        // first calls create one instance.
        if (instance == null) {
            instance = new AppComponents(context.getApplicationContext());
        }
        return instance;
    }
}
