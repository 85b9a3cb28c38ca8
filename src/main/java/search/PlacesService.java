/*
 * A ViewModel that holds at most one PlacesSearch per mode. Each search is created on first
 * request and then returned on every later call, so the searches and their clients outlast
 * configuration changes of the owning activity.
 */
package search;

import androidx.lifecycle.ViewModel;

/** The activity's place-search service: its searches (autocomplete and plain). */
public class PlacesService extends ViewModel {

    private PlacesSearch autocompleteSearch;
    private PlacesSearch plainSearch;

    /**
     * synchronized keeps two threads from creating two searches of the same mode.
     */
    public synchronized Object getSearch(boolean autocomplete) {
        if (autocomplete) {
            if (autocompleteSearch == null) {
                autocompleteSearch = new PlacesSearch(true);
            }
            return autocompleteSearch;
        }
        if (plainSearch == null) {
            plainSearch = new PlacesSearch(false);
        }
        return plainSearch;
    }
}
