// Stand-in for the Google Places SDK for Android, which no reachable registry serves. Not the real
// library: only the members the app calls.
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public final class AddressComponent {

    private final String name;
    private final List<String> types;

    /**
     * Takes exactly one type; the real class takes a list.
     */
    public AddressComponent(String name, String type) {
        this.name = name;
        this.types = Collections.singletonList(type);
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
