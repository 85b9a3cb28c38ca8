package misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/** Permission and arithmetic helpers. */
public final class MiscUtils {

    private MiscUtils() {
    }

    /** The permission that reads the user's pictures on this Android version. */
    public static String mediaPermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean hasMediaPermission(Context context) {
        return context != null
                && ContextCompat.checkSelfPermission(context, mediaPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /** a + b, throwing ArithmeticException on int overflow. */
    public static int checkedAdd(int a, int b) {
        return Math.addExact(a, b);
    }
}
