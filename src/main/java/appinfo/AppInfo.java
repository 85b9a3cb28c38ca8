/*
 * Caches, once per process, an object carrying the application package name.
 */
package appinfo;

import android.app.Application;

/** This app's identity: its id is the application package name. */
public final class AppInfo {

    private static AppInfo instance;

    public final String id;

    private AppInfo(String id) {
        this.id = id;
    }

    public static synchronized AppInfo getInstance(Application application) {
        // Synchronized lazy creation keeps a single instance; later calls ignore their application
        // argument.
        if (instance == null) {
            instance = new AppInfo(application.getPackageName());
        }
        return instance;
    }
}
