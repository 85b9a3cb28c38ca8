/*
 * Holds one constant, the refresh interval; the private constructor blocks instantiation.
 */
package common;

/** How often shared guide data is refreshed. */
public final class UpdateSettings {

    /** One day, in seconds. */
    public static final long REFRESH_INTERVAL_SECONDS = 24L * 60L * 60L;

    private UpdateSettings() {
    }
}
