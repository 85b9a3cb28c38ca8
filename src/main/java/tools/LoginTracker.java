/*
 * Builds the parameters of the login analytics event and passes them to AnalyticsTracker.
 */
package tools;

import android.content.Context;
import android.os.Bundle;

import common.AnalyticsTracker;

/** Reports login attempts to analytics. */
public final class LoginTracker {

    private LoginTracker() {
    }

    /** Logs a "login" event with the result code and the login type ("email_password", "okta", ...). */
    public static void trackLogin(Context context, int code, String loginType) {
        Bundle params = new Bundle();
        params.putInt("response_code", code);
        params.putString("method", loginType);
        // Only codes 200 to 299 count as success: 201 gives "success", while 401 and 0 give
        // "failed".
        params.putString("result", code >= 200 && code < 300 ? "success" : "failed");
        AnalyticsTracker.logEvent(context, "login", params);
    }
}
