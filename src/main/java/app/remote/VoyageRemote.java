/*
 * Builds the URL for one voyage from the configured scheme and host, then sends a GET through
 * HttpClient and returns its response.
 */
package app.remote;

import android.content.Context;

import com.velbevik.dao.model.container.travel.TravelRoles;

import java.time.OffsetDateTime;
import java.util.Locale;

import config.ApiConfig;
import network.HttpClient;
import network.HttpResponse;

/** Fetches one voyage from the server: GET {scheme}://{host}/{voyageId}?role=..., body {"voyage": {...}}. */
public final class VoyageRemote {

    private VoyageRemote() {
    }

    /** The server's voyage as held under role; only changes since "since" when given. */
    public static HttpResponse fetch(int voyageId, OffsetDateTime since, TravelRoles role, Context context) {
        // Locale.US keeps the voyage id in ASCII digits whatever the device locale is.
        StringBuilder url = new StringBuilder(String.format(Locale.US, "%s://%s/%d", ApiConfig.scheme, ApiConfig.host, voyageId));
        // Without a role, the traveler role is requested.
        url.append("?role=").append(role == null ? TravelRoles.ROLE_TRAVELER.getName() : role.getName());
        if (since != null) {
            // since is sent as epoch seconds, so its sub-second part is dropped.
            url.append("&updated_since=").append(since.toEpochSecond());
        }
        return HttpClient.request("GET", url.toString(), network.RequestHeaders.of(context, false), null, true, context);
    }
}
