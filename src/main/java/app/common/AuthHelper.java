/*
 * Keeps the signed-in user's session in one private SharedPreferences file, "user_session". The
 * static getters and setters handle the id and the token, and loadProfile and saveProfile on the
 * single shared instance handle the full profile. hasSession combines the id and token checks, and
 * clear wipes the whole file. Every access goes through the application context, so the context
 * passed in is not held.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in user's id and token, kept in the "user_session" preferences. */
public final class AuthHelper {

    static final String PREFS = "user_session";
    static final String KEY_USER_ID = "user_id";
    static final String KEY_TOKEN = "auth_token";

    private AuthHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Id of the signed-in user, -1 when nobody is signed in. */
    public static int getUserId(Context context) {
        // A null context reads as signed out, giving -1 here and null from getToken; the setters
        // have no such check and need a context.
        if (context == null) {
            return -1;
        }
        return prefs(context).getInt(KEY_USER_ID, -1);
    }

    public static void setUserId(Context context, int userId) {
        prefs(context).edit().putInt(KEY_USER_ID, userId).apply();
    }

    /** Auth token of the signed-in user, or null. */
    public static String getToken(Context context) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * getInstance ignores its context and always returns this one instance, which holds no state;
     * every value is read from preferences on each call.
     */
    private static final AuthHelper INSTANCE = new AuthHelper();

    /** The helper, for the profile methods. */
    public static AuthHelper getInstance(Context context) {
        return INSTANCE;
    }

    /** The signed-in user's profile as stored (id -1 and empty fields when nobody is signed in). */
    public UserProfile loadProfile(Context context) {
        // Keys missing from the file give the same defaults as a new UserProfile, so reading while
        // signed out yields id -1, a null token and empty strings.
        SharedPreferences p = prefs(context);
        UserProfile profile = new UserProfile();
        profile.id = p.getInt(KEY_USER_ID, -1);
        profile.authToken = p.getString(KEY_TOKEN, null);
        profile.username = p.getString("username", "");
        profile.email = p.getString("email", "");
        profile.firstName = p.getString("first_name", "");
        profile.lastName = p.getString("last_name", "");
        profile.phone = p.getString("phone", "");
        profile.urlName = p.getString("url_name", "");
        profile.avatarUrl = p.getString("avatar_url", "");
        profile.metadata = p.getString("metadata", "");
        profile.identifier = p.getString("identifier", "");
        profile.needResetPassword = p.getBoolean("need_reset_password", false);
        profile.status = p.getInt("status", 0);
        return profile;
    }

    /** Stores the profile as the signed-in user's. */
    public void saveProfile(UserProfile profile, Context context) {
        // All fields go through one editor and one apply, so in-process readers see the whole
        // profile change at once; a null string field removes its key and reads back as its
        // default.
        prefs(context).edit()
                .putInt(KEY_USER_ID, profile.id)
                .putString(KEY_TOKEN, profile.authToken)
                .putString("username", profile.username)
                .putString("email", profile.email)
                .putString("first_name", profile.firstName)
                .putString("last_name", profile.lastName)
                .putString("phone", profile.phone)
                .putString("url_name", profile.urlName)
                .putString("avatar_url", profile.avatarUrl)
                .putString("metadata", profile.metadata)
                .putString("identifier", profile.identifier)
                .putBoolean("need_reset_password", profile.needResetPassword)
                .putInt("status", profile.status)
                .apply();
    }

    // ----- GuideUtils' session -----

    /** True when a user is signed in (a stored user id with its session token). */
    public static boolean hasSession(Context context) {
        // Both parts must hold: an id above 0 and a non-empty token, so an id of 0 or a token
        // alone does not count as a session.
        return getUserId(context) > 0 && !android.text.TextUtils.isEmpty(getToken(context));
    }

    /** Forgets the signed-in user: id, token and profile. */
    public static void clear(Context context) {
        // Clears every key in the file, the profile fields included, since they share the file.
        prefs(context).edit().clear().apply();
    }
}
