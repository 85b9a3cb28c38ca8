/*
 * Wraps the Google Places library for one owner. The client is created on first need, and the
 * library is initialized with the configured key only if nothing initialized it before; the client
 * is then reused. search registers a form's listener once and tells it right away when no client
 * can be made, and cancel removes the listener. The listener list is copy-on-write, so it may be
 * changed from other threads while it is being read.
 */
package search;

import android.content.Context;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import settings.AppSettings;

/**
 * Access to the Places service for an activity: the client (the API key is a setting,
 * "places.api.key" as a system property or app setting) and the forms' search listeners, which
 * are told when searching is not possible.
 */
public class PlacesSearch {

    /** Told when the place search can't be used. */
    public interface Listener {
        void onSearchUnavailable();
    }

    public final boolean autocomplete;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private PlacesClient client;

    public PlacesSearch(boolean autocomplete) {
        this.autocomplete = autocomplete;
    }

    /** The Places API key configured for the app, "" when none. */
    public static String apiKey(Context context) {
        // The system property wins over the app setting. A missing setting gives "", which is
        // passed to Places as it is.
        String key = System.getProperty("places.api.key");
        if (key == null) {
            key = AppSettings.prefs(context).getString("places.api.key", "");
        }
        return key;
    }

    /** The client, or null when the service refuses the configured key. */
    public synchronized PlacesClient getClient(Context context) {
        // synchronized together with the null check creates the client once per instance. A failed
        // attempt leaves the client null, so the next call tries again.
        if (client == null) {
            Context app = context.getApplicationContext();
            try {
                // Places is initialized once per process, so a later instance reuses that setup
                // and its key.
                if (!Places.isInitialized()) {
                    Places.initialize(app, apiKey(app));
                }
                // Created with the application context, so the client does not keep an activity
                // alive.
                client = Places.createClient(app);
            } catch (RuntimeException e) {
                // a key the service refuses: no search
                return null;
            }
        }
        return client;
    }

    /** Prepares searching for the activity's form; the listener hears if it can't be done. */
    public void search(Context context, Listener listener) {
        // Each listener is stored at most once, so repeated calls do not duplicate it.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Only the listener of this call is told, and only when no client exists; a null listener
        // is skipped.
        if (getClient(context) == null && listener != null) {
            listener.onSearchUnavailable();
        }
    }

    public void cancel(Listener listener) {
        listeners.remove(listener);
    }
}
