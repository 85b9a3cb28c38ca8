/*
 * A Bolts continuation that closes one data file's load chain. It keeps every value needed to
 * rebuild that file's cache key and records the entry's timestamp in cachedTimestamps only when
 * the chain did not fault and an entry exists. It then reports the language code and any error to
 * the listener. Returning the incoming task lets later continuations see the same result or fault.
 */
package continuations;

import java.util.HashMap;

import app.util5.ResultListener;
import bolts.Continuation;
import bolts.Task;
import entries.EntryCache;
import entries.LanguageEntry;

/**
 * The last step of one data file's chain: when the chain succeeded, the file's timestamp is
 * recorded as stored; either way the listener is told, and the chain's task is passed on.
 */
public class EntryTask implements Continuation<Object, Task<Object>> {

    private final LanguageEntry entry;
    private final int locationId;
    private final String languageCode;
    private final boolean hasSubjectChanged;
    private final int prevCityId;
    private final int prevTripId;
    private final String tripSku;
    private final String citySku;
    private final HashMap<String, Long> cachedTimestamps;
    private final ResultListener listener;

    public EntryTask(LanguageEntry entry, int locationId, String languageCode, boolean hasSubjectChanged,
                     int prevCityId, int prevTripId, String tripSku, String citySku,
                     HashMap<String, Long> cachedTimestamps, ResultListener listener) {
        this.entry = entry;
        this.locationId = locationId;
        this.languageCode = languageCode;
        this.hasSubjectChanged = hasSubjectChanged;
        this.prevCityId = prevCityId;
        this.prevTripId = prevTripId;
        this.tripSku = tripSku;
        this.citySku = citySku;
        this.cachedTimestamps = cachedTimestamps;
        this.listener = listener;
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        Exception error = task.isFaulted() ? task.getError() : null;
        if (error == null && entry != null) {
            // The key is rebuilt from the constructor values, so these must match the ones used
            // when the entry was requested, or the timestamp is stored under a different key.
            EntryCache.markStored(EntryCache.buildKey(locationId, tripSku, languageCode, prevCityId, prevTripId,
                    hasSubjectChanged, citySku), entry.timestamp, cachedTimestamps);
        }
        if (listener != null) {
            listener.onEntryLoaded(languageCode, error);
        }
        return task;
    }
}
