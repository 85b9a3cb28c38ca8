/*
 * Keeps the device's push token and the id of the user it is bound to in one private preferences
 * file, and turns them into the registration object sent with a login. getPushInfo reads the token
 * under KEY_TOKEN and yields null until a non-empty one is stored. bindUser writes the user id
 * into the same file. runAsync hands a UserSessionTask to EventBus's background executor together
 * with the application context.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.DeviceInfo;
import tasks.EventBus;
import tasks.UserSessionTask;

/** The device's push registration (kept in the "push" preferences) and work on it. */
public final class PushNotifications {

    static final String PREFS = "push";
    static final String KEY_TOKEN = "token";
    static final String KEY_USER_ID = "user_id";

    private PushNotifications() {
    }

    /**
     * Goes through the application context, so every caller, whether an activity or a service,
     * reaches the same preferences file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Runs the session task off the main thread. */
    public static void runAsync(UserSessionTask task, Context context) {
        // The application context is captured instead of the caller's, so the background task does
        // not hold an activity that may be destroyed before the task runs.
        Context app = context.getApplicationContext();
        EventBus.executeInBackground(() -> task.run(app));
    }

    /**
     * The push registration sent with a login: {"token", "platform": "android", "udid"}, or null
     * while the device has no push token.
     */
    public static JSONObject getPushInfo(Context context) {
        String token = prefs(context).getString(KEY_TOKEN, null);
        // An empty token counts as missing, so a login never sends a registration without a token.
        if (token == null || token.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject()
                    .put("token", token)
                    .put("platform", "android")
                    .put("udid", DeviceInfo.getUdid(context));
        } catch (JSONException e) {
            // A failed build is treated like a missing token, so callers only need to check for
            // null.
            return null;
        }
    }

    /** Records which user the registration belongs to. */
    public static void bindUser(Context context, int userId) {
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // id.
        prefs(context).edit().putInt(KEY_USER_ID, userId).apply();
    }
}
