// Stand-in for the Google Places SDK for Android (com.google.android.libraries.places), which no
// reachable registry serves. Not the real library: only the members the app calls, backed by
// Android's own Geocoder.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static volatile boolean initialized;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        // Checks only for null and stores neither key nor context, which the real SDK keeps.
        if (apiKey == null) {
            throw new IllegalArgumentException("API key must not be null");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(context.getApplicationContext());
    }
}
