/*
 * Builds backend URLs from ApiConfig.HOST and the voyage id, and sends activity and transport
 * changes as JSON through HttpClient. Only addActivity filters the answer. The transport calls
 * return the response whatever its status, so their callers must check isSuccessful.
 */
package trips;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

import config.ApiConfig;
import network.HttpClient;
import network.HttpResponse;

/** The backend's trip items: activities added to a trip, transports created or changed. */
public final class TripRemoteApi {

    private TripRemoteApi() {
    }

    /**
     * Adds the activity to the trip: POST https://HOST/&lt;voyage&gt;/activities/&lt;activity&gt;.
     * Returns the response when the server added it, null otherwise.
     */
    public static Object addActivity(int voyageId, Context context, int activityId) {
        // Locale.US keeps the ids in ASCII digits whatever the device locale is.
        String url = String.format(Locale.US, "https://%s/%d/activities/%d", ApiConfig.HOST, voyageId, activityId);
        // The body is an empty JSON object, since the ids in the path say what to add.
        HttpResponse response = HttpClient.request("POST", url, network.RequestHeaders.of(context, true),
                new JSONObject(), true, context);
        // Typed as Object, this holds the HttpResponse on success and null otherwise.
        return response.isSuccessful() ? response : null;
    }

    /** Creates a transport in the trip: POST https://HOST/&lt;voyage&gt;/transports with the transport JSON. */
    public static HttpResponse createTransport(int voyageId, Context context, JSONObject transport) {
        String url = String.format(Locale.US, "https://%s/%d/transports", ApiConfig.HOST, voyageId);
        return HttpClient.request("POST", url, network.RequestHeaders.of(context, true), transport, true, context);
    }

    /** Changes a transport: PUT https://HOST/&lt;voyage&gt;/transports/&lt;id&gt; with the transport JSON. */
    public static HttpResponse updateTransport(int voyageId, int transportId, JSONObject transport, Context context) {
        String url = String.format(Locale.US, "https://%s/%d/transports/%d", ApiConfig.HOST, voyageId, transportId);
        return HttpClient.request("PUT", url, network.RequestHeaders.of(context, true), transport, true, context);
    }
}
