// Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
// reachable registry serves. Not the real library: only the members the app calls. Predictions
// and places come from Android's Geocoder (the place id names a Geocoder result of this process).
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlacesClient {

    private static final Map<String, Address> FOUND = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(request.getQuery(), 5);
            if (addresses != null) {
                for (Address address : addresses) {
                    String id = "geocoder:" + NEXT_ID.getAndIncrement();
                    FOUND.put(id, address);
                    predictions.add(new AutocompletePrediction(id, describe(address)));
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Address address = FOUND.get(request.getPlaceId());
        if (address == null) {
            return Tasks.forException(new IllegalArgumentException("Unknown place id: " + request.getPlaceId()));
        }
        List<AddressComponent> components = new ArrayList<>();
        if (address.getLocality() != null) {
            components.add(new AddressComponent(address.getLocality(), "locality"));
        }
        if (address.getAdminArea() != null) {
            components.add(new AddressComponent(address.getAdminArea(), "administrative_area_level_1"));
        }
        if (address.getCountryName() != null) {
            components.add(new AddressComponent(address.getCountryName(), "country"));
        }
        if (address.getPostalCode() != null) {
            components.add(new AddressComponent(address.getPostalCode(), "postal_code"));
        }
        String name = address.getFeatureName() != null ? address.getFeatureName() : describe(address);
        LatLng latLng = address.hasLatitude() && address.hasLongitude()
                ? new LatLng(address.getLatitude(), address.getLongitude()) : null;
        Place place = new Place(request.getPlaceId(), name, describe(address), address.getPhone(), latLng, null, components);
        return Tasks.forResult(new FetchPlaceResponse(place));
    }

    static String describe(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        if (text.length() == 0 && address.getFeatureName() != null) {
            text.append(address.getFeatureName());
        }
        return text.toString();
    }
}
