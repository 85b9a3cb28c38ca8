// Stand-in for the Okta OIDC Android SDK (com.okta.android:oidc-androidx), not the real library.
// It signs in with what it is given: the login becomes the subject of the access token it hands
// back (no browser, no Okta server).
package com.okta.oidc;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;

public final class OktaSignIn {

    /** Result of a sign-in. */
    public interface Callback {
        void onSuccess(String accessToken);

        void onError(String message);
    }

    private OktaSignIn() {
    }

    /** Signs the login in and reports the access token on the main thread. */
    public static void signIn(FragmentActivity activity, String login, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (activity == null || login == null || login.trim().isEmpty()) {
            main.post(() -> callback.onError("no login"));
            return;
        }
        // Unlike Okta's signed JWT, the token is just "okta." plus the trimmed login in unpadded
        // URL-safe Base64.
        String token = "okta." + Base64.encodeToString(login.trim().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        main.post(() -> callback.onSuccess(token));
    }
}
