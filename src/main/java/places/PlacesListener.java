package places;

/** Receives the state of a places session (the loaded place). */
public interface PlacesListener {

    void onPlacesState(PlacesState state);
}
