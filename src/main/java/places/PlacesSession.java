package places;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fragments.FragmentUtils;

/**
 * The activity's place-search session: one autocomplete session token for the searches of a
 * form, the place loaded last, and the listeners told when it changes.
 */
public class PlacesSession extends ViewModel {

    private final List<PlacesListener> listeners = new CopyOnWriteArrayList<>();
    private AutocompleteSessionToken token;
    private PlacesState state;
    private boolean interactive = true;

    /** The activity's session, with the listener registered (it gets the current state at once if there is one). */
    public static PlacesSession create(PlacesListener listener, FragmentActivity activity) {
        PlacesSession session = (PlacesSession) FragmentUtils.getService(PlacesSession.class, activity);
        session.subscribe(listener);
        return session;
    }

    public void subscribe(PlacesListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            if (state != null) {
                listener.onPlacesState(state);
            }
        }
    }

    public void unsubscribe(PlacesListener listener) {
        listeners.remove(listener);
    }

    /** The token of the current autocomplete session (a new one after each picked place). */
    public synchronized AutocompleteSessionToken getToken() {
        if (token == null) {
            token = AutocompleteSessionToken.newInstance();
        }
        return token;
    }

    /** A place was picked and loaded: the session ends and the listeners get it. */
    public void publish(PlacesState newState) {
        synchronized (this) {
            token = null;
            state = newState;
        }
        for (PlacesListener listener : listeners) {
            listener.onPlacesState(newState);
        }
    }

    public PlacesState getState() {
        return state;
    }

    /** While a form is being saved, no new search can be started. */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    @Override
    protected void onCleared() {
        listeners.clear();
    }
}
