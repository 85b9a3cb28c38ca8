/*
 * Wraps two cancellations so screens can call them with a null session or service, in which case
 * nothing happens.
 */
package subscriptions;

import places.PlacesListener;
import places.PlacesSession;

import search.PlacesSearch;
import search.PlacesService;

/** Ends the screens' subscriptions (null-safe). */
public final class Subscriptions {

    private Subscriptions() {
    }

    public static void unsubscribe(PlacesSession session, PlacesListener listener) {
        if (session != null) {
            session.unsubscribe(listener);
        }
    }

    public static void cancelSearch(PlacesService service, PlacesSearch.Listener listener) {
        // The object returned by getSearch(true) is cast to PlacesSearch, whose cancel takes the
        // listener.
        if (service != null) {
            ((PlacesSearch) service.getSearch(true)).cancel(listener);
        }
    }
}
