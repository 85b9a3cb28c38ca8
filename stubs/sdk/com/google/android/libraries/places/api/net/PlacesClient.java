// Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
// reachable registry serves. Not the real library: only the members the app calls. Predictions
// and places come from the place search of the app's server (GET /places/search?query=, host from
// the setting "places.host", else "api.host"), which matches the typed text against the places it
// holds; the place id names a result of this process.
package com.google.android.libraries.places.api.net;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlacesClient {

    private static final Map<String, JSONObject> FOUND = new ConcurrentHashMap<>();
    private static final Executor BACKGROUND = Executors.newCachedThreadPool();

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.call(BACKGROUND, () -> {
            String host = System.getProperty("places.host", System.getProperty("api.host", "places.googleapis.com"));
            URL url = new URL("https://" + host + "/places/search?query="
                    + URLEncoder.encode(request.getQuery(), StandardCharsets.UTF_8.name()));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = url.openStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray places = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).optJSONArray("places");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int i = 0; places != null && i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                FOUND.put(place.optString("id"), place);
                String address = place.optString("address");
                predictions.add(new AutocompletePrediction(place.optString("id"),
                        address.isEmpty() ? place.optString("name") : place.optString("name") + ", " + address));
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        // The requested fields are ignored: every field the stored result has is filled in, where
        // the real client returns only those asked for.
        JSONObject found = FOUND.get(request.getPlaceId());
        if (found == null) {
            return Tasks.forException(new IllegalArgumentException("Unknown place id: " + request.getPlaceId()));
        }
        List<AddressComponent> components = found.has("city")
                ? Collections.singletonList(new AddressComponent(found.optString("city"), "locality"))
                : new ArrayList<>();
        LatLng latLng = found.has("latitude") && found.has("longitude")
                ? new LatLng(found.optDouble("latitude"), found.optDouble("longitude")) : null;
        Integer utcOffset = found.has("utc_offset_minutes") ? found.optInt("utc_offset_minutes") : null;
        // A missing name or address gives an empty string here, not null as in the real SDK; only
        // a missing phone gives null.
        Place place = new Place(request.getPlaceId(), found.optString("name"), found.optString("address"),
                found.optString("phone", null), latLng, utcOffset, components);
        return Tasks.forResult(new FetchPlaceResponse(place));
    }
}
