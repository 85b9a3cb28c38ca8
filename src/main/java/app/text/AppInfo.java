/*
 * Loads the app's label and version name into static fields on the first getInstance call, using
 * the application context, and returns that same instance on every later call.
 */
package app.text;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The app's name and version, read once from the package. */
public final class AppInfo {

    /** The app's display name; set by {@link #getInstance(Context)}. */
    public static volatile String appName = "";
    /**
     * Version name of the installed package; it stays empty until getInstance runs, and is also
     * empty when the package lookup fails or reports no version.
     */
    public static volatile String versionName = "";

    private static AppInfo instance;

    private AppInfo() {
    }

    public static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            appName = String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
            try {
                PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                versionName = info.versionName == null ? "" : info.versionName;
            } catch (Exception e) {
                versionName = "";
            }
            instance = new AppInfo();
        }
        return instance;
    }
}
