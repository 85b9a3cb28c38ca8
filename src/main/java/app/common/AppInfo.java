/*
 * Records the POI category that the content was last translated for, in the app settings
 * preferences.
 */
package app.common;

import android.content.Context;

import settings.AppSettings;

/** Stored facts about the app's content. */
public final class AppInfo {

    public static final String KEY_POI_CATEGORY = "KY_POI_CATEGORY";

    private AppInfo() {
    }

    /** Stores the POI category the content was last translated for. */
    public static void update(Context context, String category) {
        // apply writes to disk in the background, but readers in this process see the new value at
        // once.
        AppSettings.prefs(context).edit().putString(KEY_POI_CATEGORY, category).apply();
    }
}
