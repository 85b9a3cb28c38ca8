/*
 * Sends the backend request that removes one transport from a trip and reduces the answer to the
 * response or null.
 */
package transport;

import android.content.Context;

import java.util.Locale;

import config.ApiConfig;
import network.HttpClient;
import network.HttpResponse;

/** The backend's transports of a trip (trains, car rentals, ...). */
public final class TransportApi {

    private TransportApi() {
    }

    /**
     * Deletes the transport from the trip: DELETE https://HOST/&lt;voyage&gt;/transports/&lt;id&gt;.
     * Returns the response when the server deleted it, null otherwise.
     */
    public static HttpResponse delete(int voyageId, Context context, int transportId) {
        String url = String.format(Locale.US, "%s://%s/%d/transports/%d", "https", ApiConfig.HOST, voyageId, transportId);
        HttpResponse response = HttpClient.request("DELETE", url, network.RequestHeaders.of(context, false), "",
                true, context);
        // Every unsuccessful status gives null, so the return value alone does not tell which
        // failure happened.
        return response.isSuccessful() ? response : null;
    }
}
