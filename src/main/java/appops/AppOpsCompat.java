/*
 * Static helpers around AppOpsManager: mapping a permission to its op, fetching a typed system
 * service, and noting an op on behalf of a package.
 */
package appops;

import android.app.AppOpsManager;
import android.content.Context;

/** App-op lookups for permission checks. */
public final class AppOpsCompat {

    private AppOpsCompat() {
    }

    /** The app op of a permission, or null when it has none. */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static <T> T getService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    /** Notes the op for the package on behalf of the caller; the mode, never throwing. */
    public static int noteOp(AppOpsManager appOpsManager, String op, String packageName) {
        // The no-throw variant reports a denial through the returned mode rather than by raising
        // SecurityException.
        return appOpsManager.noteProxyOpNoThrow(op, packageName);
    }
}
