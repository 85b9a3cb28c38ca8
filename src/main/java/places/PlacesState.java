package places;

import com.google.android.libraries.places.api.model.Place;

/** The place a places session has loaded (null until one is picked). */
public class PlacesState {

    public final Place place;

    public PlacesState(Place place) {
        this.place = place;
    }
}
