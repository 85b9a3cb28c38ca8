/*
 * Fetches a trip item's document link from the backend and reduces the answer so the returned
 * response's body is just the link text. An unsuccessful status, an unparsable JSON body and an
 * empty link all collapse to null, so callers only test for null.
 */
package requests;

import android.content.Context;

import org.json.JSONObject;

import config.ApiConfig;
import network.HttpClient;
import network.HttpResponse;

/** The backend's documents of trip items. */
public final class DocumentRequests {

    private DocumentRequests() {
    }

    /**
     * Asks for the link of the item's document (GET &lt;base&gt;/documents/&lt;item&gt;/link). On success the
     * response's body is the link (the "url" of a JSON answer, else the text); null otherwise.
     */
    public static HttpResponse fetch(int itemId, Context context) {
        HttpResponse response = HttpClient.request("GET", ApiConfig.BASE_URL + "/documents/" + itemId + "/link",
                network.RequestHeaders.of(context, false), "", true, context);
        if (!response.isSuccessful()) {
            return null;
        }
        // Trimming first lets a JSON body with leading whitespace still pass the "{" check.
        String text = response.getBodyText() == null ? "" : response.getBodyText().trim();
        if (text.startsWith("{")) {
            try {
                text = new JSONObject(text).optString("url", "");
            } catch (org.json.JSONException e) {
                return null;
            }
        }
        if (text.isEmpty()) {
            return null;
        }
        // Only the body field is replaced with the link; for example, {"url":"x"} becomes x.
        response.body = text;
        return response;
    }
}
