/*
 * Turns the server's sign-in response into the app's signed-in state or an error dialog. The body
 * is parsed as JSON, and success needs both a successful response and an auth_data object. The
 * analytics event is logged first in either branch. On success the uuid and token go into
 * AppSettings, GuideUtils stores the session in the database, and the guides screen opens.
 */
package login;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import com.acis.guides.R;

import app.util4.AppHelper;
import common.StringUtils;
import fragments.FragmentUtils;
import settings.AppSettings;
import util.AnalyticsUtils;

/**
 * Finishes a sign-in from the server's answer: on success the account (uuid, token, user id) is
 * kept and the guides screen opens; otherwise the server's message (or the generic one) is shown.
 * Either way a "login" analytics event records the outcome and the method.
 */
public final class AuthResultHandler {

    private AuthResultHandler() {
    }

    public static void handle(network.HttpResponse response, String provider, FragmentActivity activity) {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        Context context = activity.getApplicationContext();
        JSONObject json = StringUtils.toJson(response == null ? null : (String) response.body);
        JSONObject authData = json.optJSONObject("auth_data");
        Bundle event = new Bundle();
        event.putString("method", provider);
        // A successful status alone is not enough: without auth_data the sign-in counts as failed
        // and shows an error.
        if (response != null && response.isSuccessful() && authData != null) {
            event.putString("result", "success");
            AnalyticsUtils.logEvent(context, "login", event);
            String uuid = authData.optString("uuid");
            String token = authData.optString("user_auth_token");
            AppSettings store = AppSettings.get(context);
            store.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uuid);
            store.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", token);
            // If saving the session fails, the error is only logged. The settings are already
            // written and the guides screen still opens.
            try {
                app.util2.GuideUtils.saveUserSession(response, app.util5.SqlDatabase.getInstance(context), context);
            } catch (org.json.JSONException e) {
                StringUtils.logException(e, true);
            }
            // optString returns an empty string for a missing uuid, so the analytics user id is
            // set only when one was actually sent.
            if (!StringUtils.isEmpty(uuid)) {
                AnalyticsUtils.setUserId(context, uuid);
            }
            FragmentUtils.openGuides(activity);
            return;
        }
        event.putString("result", "failed");
        AnalyticsUtils.logEvent(context, "login", event);
        JSONObject result = json.optJSONObject("result");
        // The server's own message is preferred. A missing result object, a missing message or
        // empty text falls back to the generic retry text.
        String message = result == null ? null : result.optString("message", null);
        if (StringUtils.isEmpty(message)) {
            message = activity.getString(R.string.An_error_has_occured__please_try_later);
        }
        AppHelper.showErrorMessage(activity.getString(R.string.An_error_has_occurred), message, activity);
    }
}
