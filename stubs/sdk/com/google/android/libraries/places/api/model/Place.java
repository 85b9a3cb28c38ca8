// Stand-in for the Google Places SDK for Android, which no reachable registry serves. Not the real
// library: only the members the app calls.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    /**
     * Holds only the fields the app asks for; the real enum has many more.
     */
    public enum Field {
        ID, NAME, ADDRESS, PHONE_NUMBER, LAT_LNG, UTC_OFFSET, ADDRESS_COMPONENTS
    }

    private final String id;
    private final String name;
    private final String address;
    private final String phoneNumber;
    private final LatLng latLng;
    private final Integer utcOffsetMinutes;
    private final AddressComponents addressComponents;

    public Place(String id, String name, String address, String phoneNumber, LatLng latLng, Integer utcOffsetMinutes,
                 List<AddressComponent> addressComponents) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.latLng = latLng;
        this.utcOffsetMinutes = utcOffsetMinutes;
        this.addressComponents = addressComponents == null ? null : new AddressComponents(addressComponents);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public Integer getUtcOffsetMinutes() {
        return utcOffsetMinutes;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }
}
