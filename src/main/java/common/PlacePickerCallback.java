/*
 * Callback pair for the place search: canHandle tells whether a request code belongs to this
 * receiver, and onPlaceSelected receives the picked Place.
 */
package common;

import com.google.android.libraries.places.api.model.Place;

/** Receives the place picked in the place search. */
public interface PlacePickerCallback {

    void onPlaceSelected(int requestCode, Place place);

    /** Whether this receiver takes results of the request code. */
    boolean canHandle(int requestCode);
}
