/*
 * Saves one string setting through the app's shared settings store, and drops the value while that
 * store has no context yet.
 */
package com.velbevik.view.settings.app;

import settings.AppSettings;

/** Writes a setting of the settings screens into the app's settings store. */
public final class PreferenceWriter {

    private PreferenceWriter() {
    }

    public static void putString(String key, String value) {
        if (AppSettings.appContext == null) {
            return;
        }
        AppSettings.prefs(AppSettings.appContext).edit().putString(key, value).apply();
    }
}
