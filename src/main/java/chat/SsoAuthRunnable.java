/*
 * Builds the page address by putting the host into the format and routing the result through the
 * API configuration. When run, it opens that address in the signed-in web view from the activity.
 */
package chat;

import androidx.fragment.app.FragmentActivity;

import app.trip.data.TripQueries;
import fragments.FragmentUtils;

/** Opens a single-sign-on page (URL format + host) in the signed-in web view. */
public class SsoAuthRunnable implements Runnable {

    private final FragmentActivity activity;
    private final String urlFormat;
    private final String host;
    private final int kind;

    public SsoAuthRunnable(FragmentActivity activity, String urlFormat, String host, int kind) {
        this.activity = activity;
        this.urlFormat = urlFormat;
        this.host = host;
        this.kind = kind;
    }

    /** The SSO page address, e.g. https://api.travelapp.example/v1/travelers/certify_sso_auth. */
    public String url() {
        // urlFormat needs one string placeholder, which String.format fills with host before the
        // result is routed.
        return config.ApiConfig.route(String.format(urlFormat, host));
    }

    @Override
    public void run() {
        // If FragmentUtils reports the activity as invalid, the request is dropped with no
        // message.
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        // kind 0: the page keeps its own links in the web view
        TripQueries.openAuthorizedWebView(url(), kind != 0, activity);
    }
}
