package profile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

import app.util5.SqlDatabase;

/**
 * Settings of the signed-in user's account (features the backend turns on for it, such as
 * "merge_user"), kept in the "profile_settings" preferences of the app.
 */
public final class ProfileSettings {

    static final String PREFS = "profile_settings";

    private ProfileSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The value of the setting, null when it is not set. With enabledOnly a setting whose value is
     * "false" or "0" counts as not set.
     */
    public static Object find(String name, boolean enabledOnly, SqlDatabase db) {
        String value = prefs(db.context).getString(name, null);
        if (value == null) {
            return null;
        }
        if (enabledOnly && ("false".equalsIgnoreCase(value) || "0".equals(value))) {
            return null;
        }
        return value;
    }

    /** Replaces the stored settings by the given ones (the "settings" object of the account). */
    public static void save(Context context, JSONObject settings) {
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                editor.putString(key, String.valueOf(settings.opt(key)));
            }
        }
        editor.apply();
    }
}
