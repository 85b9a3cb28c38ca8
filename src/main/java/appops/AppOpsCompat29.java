/*
 * Static helpers for app-op checks: getting the AppOpsManager, checking an op for a uid and
 * package, and reading the context's op package name.
 */
package appops;

import android.app.AppOpsManager;
import android.content.Context;

/** App-op lookups available from Android 10. */
public final class AppOpsCompat29 {

    private AppOpsCompat29() {
    }

    public static AppOpsManager getAppOpsManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static int checkOpNoThrow(AppOpsManager appOpsManager, String op, int uid, String packageName) {
        // A null manager counts as MODE_IGNORED instead of failing.
        return appOpsManager == null ? AppOpsManager.MODE_IGNORED : appOpsManager.checkOpNoThrow(op, uid, packageName);
    }

    /** The package name used for app-op checks of this context. */
    public static String getPackageName(Context context) {
        return context.getOpPackageName();
    }
}
