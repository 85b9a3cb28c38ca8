/*
 * Describes this installation and its screen: getUdid keeps a random id in the "device_info"
 * preferences, and getInfo and get report the device type, with get also giving the screen size in
 * pixels. All type checks use the 600dp smallest-width test that isLargeScreen exposes. Phones are
 * named differently, though: "android_phone" in Info and "android" in the instance fields.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Identity of this installation. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** A random id made on first use and kept for the life of the installation; null without context. */
    public static synchronized String getUdid(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String udid = prefs.getString("udid", null);
        // synchronized stops two first calls from each making an id; apply writes in the
        // background, but later reads in this process see the stored value at once.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    /** What the server is told about this device. */
    public static class Info {
        /** "android_tablet" on screens at least 600dp wide at their narrowest, else "android_phone". */
        public final String deviceType;

        Info(String deviceType) {
            this.deviceType = deviceType;
        }
    }

    public static Info getInfo(Context context) {
        // A 411dp-wide phone gives "android_phone" and an 800dp tablet "android_tablet"; the test
        // uses the narrowest side, so rotation does not change it. The context must not be null
        // here.
        boolean tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        return new Info(tablet ? "android_tablet" : "android_phone");
    }

    /** Kind of device sent to the account API: "android_tablet" on large screens, else "android". */
    public String deviceType;
    /** Screen size in pixels. */
    public int screenHeight;
    public int screenWidth;

    /** This device's description. */
    public static DeviceInfo get(Context context) {
        DeviceInfo info = new DeviceInfo();
        // Unlike getInfo, this accepts a null context: the type becomes "android" and both sizes
        // stay 0.
        boolean tablet = context != null
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        info.deviceType = tablet ? "android_tablet" : "android";
        if (context != null) {
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Pixel sizes follow the current orientation, so height and width swap when the screen
            // rotates.
            info.screenHeight = metrics.heightPixels;
            info.screenWidth = metrics.widthPixels;
        }
        return info;
    }

    /** True on large screens (smallest width of 600 dp or more, as for "android_tablet"). */
    public static boolean isLargeScreen(android.content.res.Resources resources) {
        return resources.getConfiguration().smallestScreenWidthDp >= 600;
    }
}
