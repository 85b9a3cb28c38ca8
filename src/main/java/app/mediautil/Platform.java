/*
 * Read once when the class loads, then constant for the life of the process.
 */
package app.mediautil;

import android.os.Build;

/** The platform the app runs on. */
public final class Platform {

    /** Android API level of the device. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Platform() {
    }
}
