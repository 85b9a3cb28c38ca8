/*
 * Reads and writes app-wide values in one private preferences file: the chosen language, the
 * distance unit, a pending-restart flag, the push-registration flag, and arbitrary strings,
 * numbers and flags. Static helpers take a Context on each call. getInstance and get return a
 * fresh instance bound to the application context, whose locale is fixed from the language when it
 * is created. getInstance and getToggleMode record the application context in appContext. get also
 * attaches an encrypted store over a separate secure preferences file. Writes use apply, so they
 * reach disk asynchronously but later reads in the process see them.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** App-wide settings kept in the "app_settings" preferences. */
public final class AppSettings {

    public static final String PREFS = "app_settings";
    public static final String KEY_LANGUAGE = "language_code";

    private AppSettings() {
        this.context = null;
        this.locale = Locale.getDefault();
    }

    /**
     * Goes through the application context, so every caller reaches the same file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The app language ("en", "fr", ...): the chosen one, else the device language. */
    public static String getLanguageCode(Context context) {
        // A null context skips the stored choice and falls back to the device language.
        String code = context == null ? null : prefs(context).getString(KEY_LANGUAGE, null);
        // An empty stored code counts as no choice: on a device set to French, "" gives "fr".
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getLanguage();
        }
        return code;
    }

    public static void setLanguageCode(Context context, String code) {
        // The code is stored without any check; an empty code later reads as the device language.
        prefs(context).edit().putString(KEY_LANGUAGE, code).apply();
    }

    // ----- instance side: the settings store handed out by getInstance -----

    public static final String KEY_TOGGLE_MODE = "distance_unit_mode";
    public static final String KEY_RESTART_PENDING = "restart_pending";

    /** Application context of the last store handed out (used by context-free writers). */
    public static Context appContext;

    private final Context context;
    /** The app's current language. */
    public final Locale locale;

    /**
     * The locale is computed once here, so a language saved later does not change an existing
     * instance's locale.
     */
    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
        this.locale = new Locale(getLanguageCode(this.context));
    }

    /** The settings store (language, stored strings). */
    public static AppSettings getInstance(Context context) {
        // Each call builds a new instance; nothing is cached except appContext.
        remember(context);
        return new AppSettings(context);
    }

    static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** Stores a string. */
    public void putString(String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Removes a stored value. */
    public void remove(String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** The locale the app uses for a chosen language code: the code with the device's country when it speaks it. */
    public Locale resolveLanguage(Context ctx, String languageCode) {
        // For example, a device locale of fr_CA with the code "fr" gives fr_CA, keeping the
        // country, while the code "de" gives a locale with the language only.
        Locale device = Locale.getDefault();
        if (languageCode == null || languageCode.isEmpty()) {
            return device;
        }
        if (device.getLanguage().equals(languageCode)) {
            return device;
        }
        return new Locale(languageCode);
    }

    /** Stores the chosen language; it applies from the next start. */
    public void saveLanguage(Context ctx, String languageCode) {
        setLanguageCode(ctx, languageCode);
        // Marks a restart as pending together with storing the code, matching that the language
        // only applies from the next start.
        setRestartPending(ctx, true);
    }

    /** Distance unit: 0 kilometres, 1 miles. */
    public static int getToggleMode(Context context) {
        remember(context);
        // This call also refreshes appContext. A value that was never stored reads as 0, which
        // means kilometres.
        return prefs(context).getInt(KEY_TOGGLE_MODE, 0);
    }

    public static void setToggleMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_TOGGLE_MODE, mode).apply();
    }

    /** Whether a language change waits for the app's restart. */
    public static void setRestartPending(Context context, boolean pending) {
        // A null context is ignored instead of causing a failure.
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_RESTART_PENDING, pending).apply();
    }

    // ----- members used by app.trip.query.TripQueries -----

    public static final String SECURE_PREFS = "secure_settings";
    public static final String KEY_SELECTED_SCOPE = "selected_scope";

    /** The encrypted store: an app.security.SecureStoreOrDownload (its preferences, cipher and cached editor). */
    public Object secureStore;

    /** The settings store with its encrypted store set up. */
    public static AppSettings get(Context context) {
        // Starts from a normal instance, so its locale and appContext are set just as getInstance
        // sets them.
        AppSettings settings = getInstance(context);
        Context appContext = context.getApplicationContext();
        // The secure store uses its own preferences file, separate from app_settings, together
        // with the app's PrefCipher.
        settings.secureStore = new app.security.SecureStoreOrDownload(appContext.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE),
                app.security.PrefCipher.get(appContext));
        return settings;
    }

    /** Removes the stored values under these keys. */
    public void removeKeys(String... keys) {
        // One editor handles all the keys, so they are removed in a single apply.
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * The value comes before the key here, unlike in putString.
     */
    public void putLong(long value, String key) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** The scope of the guide queries: the app language, whose place and city-area names they join. */
    public static String getSelectedScope(Context context) {
        // The scope is the language code, so changing the language changes what these queries
        // match.
        return getLanguageCode(context);
    }

    // ----- members used by BoundingBox, ExpenseSync and ActionDispatcher -----

    /** Same as {@link #getLanguageCode}. */
    public static String getLanguage(Context context) {
        return getLanguageCode(context);
    }

    /** The settings store, for writes such as {@link #putBoolean}. */
    public static AppSettings getPreferences(Context context) {
        return getInstance(context);
    }

    /** Stores a flag. */
    public void putBoolean(String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Stored string, or the default. */
    public String getString(String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /** Stores a number (e.g. a time in epoch milliseconds) under the key. */
    public void put(long value, String key) {
        putLong(value, key);
    }

    /** The app's current language. */
    public Locale getLocale() {
        return locale;
    }

    // ----- members used by app.holder.Delegate -----

    /** Locale of the app language (see {@link #getLanguageCode}). */
    public static Locale getLocale(Context context) {
        // Builds a new Locale on each call from the current stored choice, unlike getLocale(),
        // which keeps the value from creation.
        return new Locale(getLanguageCode(context));
    }

    /**
     * The language code the backend expects: ISO 639-1 in lower case, with the legacy Java codes
     * (iw, in, ji) replaced by the current ones; "en" when none is given.
     */
    public static String toLanguageCode(String language) {
        if (language == null || language.trim().isEmpty()) {
            return "en";
        }
        // Trimmed and lower-cased with Locale.ROOT, so the result does not depend on the device
        // locale: " IW " becomes "he".
        String code = language.trim().toLowerCase(Locale.ROOT);
        switch (code) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return code;
        }
    }

    // ----- member used by app.util5.TaggedHandler -----

    /** Stores a number under the key. */
    public void putInt(int value, String key) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Clears the data of the signed-in user (session and profile) before another user signs in. */
    public static void clearUserData(Context context) {
        // Delegates entirely to AuthHelper; nothing in these preferences is changed here.
        app.common.AuthHelper.clear(context);
    }

    public static final String KEY_PUSH_INFO_PENDING = "push_info_pending";

    /** Whether the push registration was sent with the last login and still has to be bound to the user. */
    public static void setPushInfoPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PUSH_INFO_PENDING, pending).apply();
    }

    public static boolean isPushInfoPending(Context context) {
        // Reads false until setPushInfoPending(true) has been called.
        return prefs(context).getBoolean(KEY_PUSH_INFO_PENDING, false);
    }
}
