/*
 * Static helpers that decide whether a data file must be fetched again. buildKey names the file,
 * isStale compares a server timestamp with the one remembered for that key, and markStored records
 * the timestamp after storing. The caller owns the map and passes it to each call.
 */
package entries;

import java.util.HashMap;

/**
 * Which data files need loading: the timestamp of the version stored last is kept per key, and a
 * file is stale when it has none or an older one.
 */
public final class EntryCache {

    private EntryCache() {
    }

    /** The key of one data file: location, trip and city SKUs, language (null for the main file) and the previous ids. */
    public static String buildKey(int locationId, String tripSku, String languageCode, int prevCityId, int prevTripId,
                                  boolean hasSubjectChanged, String citySku) {
        // Every part is joined with '|'. Example: location 3, trip "T", city "C", no language,
        // previous ids 0 and 0 and an unchanged subject give "3|T|C|main|0|0|0".
        return locationId + "|" + tripSku + "|" + citySku + "|" + (languageCode == null ? "main" : languageCode)
                + "|" + prevCityId + "|" + prevTripId + "|" + (hasSubjectChanged ? 1 : 0);
    }

    public static boolean isStale(String key, long timestamp, HashMap<String, Long> cachedTimestamps) {
        // A null map means nothing is cached, so every file counts as stale.
        Long cached = cachedTimestamps == null ? null : cachedTimestamps.get(key);
        return cached == null || cached < timestamp;
    }

    /** Records that the version with this timestamp is now stored. */
    public static void markStored(String key, long timestamp, HashMap<String, Long> cachedTimestamps) {
        // With a null map nothing is recorded, and isStale then keeps reporting stale.
        if (cachedTimestamps != null) {
            cachedTimestamps.put(key, timestamp);
        }
    }
}
