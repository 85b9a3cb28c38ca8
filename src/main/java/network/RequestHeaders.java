/*
 * Builds the signed-in user's request headers from the token AuthHelper returns. authorization
 * turns the token into a Bearer value, or "" when signed out, and of puts that value into a JSON
 * header object together with Accept and, for JSON bodies, Content-Type.
 */
package network;

import android.content.Context;

import app.common.AuthHelper;

/** The app's request-header helpers. */
public final class RequestHeaders {

    private RequestHeaders() {
    }

    /** Authorization header value of the signed-in user ("Bearer <token>"), "" when signed out. */
    public static String authorization(Context context) {
        String token = AuthHelper.getToken(context);
        // Returns "" rather than null, so callers such as of can test the result with isEmpty.
        return token == null || token.isEmpty() ? "" : "Bearer " + token;
    }

    /**
     * Request headers of the signed-in user for {@link HttpClient}: Authorization (when signed
     * in), Accept JSON, and with jsonBody the JSON Content-Type.
     */
    public static org.json.JSONObject of(Context context, boolean jsonBody) {
        org.json.JSONObject headers = new org.json.JSONObject();
        try {
            String authorization = authorization(context);
            if (!authorization.isEmpty()) {
                // When signed out, the Authorization header is left out rather than sent empty.
                headers.put("Authorization", authorization);
            }
            headers.put("Accept", "application/json");
            if (jsonBody) {
                headers.put("Content-Type", "application/json");
            }
        } catch (org.json.JSONException e) {
            // JSONObject.put declares JSONException. With these fixed keys and string values it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return headers;
    }
}
