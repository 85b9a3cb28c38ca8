/*
 * Holds the sign-in state of one SSO screen: the offered providers, the selected one and the
 * trimmed e-mail. The screen calls bindButtons once, setEmail on each edit, then canSignIn,
 * onSignInStarted and signIn. signIn sends the current provider and e-mail as JSON. The button
 * fields are plain Objects and are cast to View wherever they are used.
 */
package sso;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import app.util4.AppHelper;
import com.acis.guides.R;
import common.StringUtils;
import network.HttpClient;
import network.HttpResponse;

/**
 * Sign-in through the company's single sign-on provider: the backend checks the traveller's
 * e-mail with the chosen provider (POST /user/sso_auth) and answers with the account's auth data.
 * With two providers offered, {@link #primaryButton} and {@link #secondaryButton} choose between them.
 */
public class SsoClient {

    public boolean hasButtons;
    public Object primaryButton;
    public Object secondaryButton;

    private final String[] providers;
    private String provider;
    private String email = "";

    public SsoClient(String[] providers) {
        // A null or empty list falls back to a single built-in provider, so providers[0] always
        // exists and provider is never null.
        this.providers = providers == null || providers.length == 0 ? new String[]{"okta"} : providers;
        this.provider = this.providers[0];
    }

    /** Shows the provider choice on the two buttons when two providers are offered. */
    public void bindButtons(View primary, View secondary) {
        // A choice is shown only with more than one provider and both views present. With three or
        // more providers, only the first two can be picked.
        hasButtons = providers.length > 1 && primary != null && secondary != null;
        primaryButton = primary;
        secondaryButton = secondary;
        if (!hasButtons) {
            if (primary != null) {
                primary.setVisibility(View.GONE);
            }
            if (secondary != null) {
                secondary.setVisibility(View.GONE);
            }
            return;
        }
        // Labels are set only when primary is a TextView, and secondary is then cast without a
        // check.
        if (primary instanceof android.widget.TextView) {
            ((android.widget.TextView) primary).setText(providers[0]);
            ((android.widget.TextView) secondary).setText(providers[1]);
        }
        primary.setOnClickListener(v -> select(0));
        secondary.setOnClickListener(v -> select(1));
        // Selecting 0 at the start highlights the first button and matches the provider chosen in
        // the constructor.
        select(0);
    }

    private void select(int index) {
        // Index is only 0 or 1, coming from the two click listeners.
        provider = providers[index];
        ((View) primaryButton).setSelected(index == 0);
        ((View) secondaryButton).setSelected(index == 1);
    }

    public void setEmail(String email) {
        // Null becomes "" and surrounding whitespace is stripped before the e-mail is stored.
        this.email = email == null ? "" : email.trim();
    }

    /** True when an e-mail to sign in with was entered; otherwise the user is told. */
    public boolean canSignIn(FragmentActivity activity) {
        if (StringUtils.isValidEmail(email)) {
            return true;
        }
        AppHelper.showErrorStringRes(R.string.Please_enter_a_valid_email, activity);
        return false;
    }

    /** The provider buttons are locked while the sign-in runs. */
    public void onSignInStarted() {
        // Without bound buttons there is nothing to lock.
        if (hasButtons) {
            ((View) primaryButton).setEnabled(false);
            ((View) secondaryButton).setEnabled(false);
        }
    }

    /** Asks the backend to sign the traveller in through the provider; the answer holds auth_data on success. */
    public Object signIn(Context context) {
        JSONObject body = new JSONObject();
        // A JSONException is returned as an HttpResponse with error set instead of being thrown,
        // so callers handle it like a failed request.
        try {
            body.put("provider", provider);
            body.put("email", email);
            JSONObject device = new JSONObject();
            device.put("system", "mobile_app");
            device.put("platform", "android");
            device.put("locale", Locale.getDefault().toString());
            body.put("device", device);
        } catch (JSONException e) {
            HttpResponse failed = new HttpResponse();
            failed.error = e;
            return failed;
        }
        // The current provider and e-mail are read at call time, so the last selection and edit
        // win.
        return HttpClient.requestJson("POST", "/user/sso_auth", network.RequestHeaders.of(context, true), body, true, context);
    }

    public String getProvider() {
        return provider;
    }
}
