/*
 * Immutable copy of a LiveBuilder's target offset, taken when built.
 */
package app.media;

/** A media entry's live-playback settings. */
public final class LiveConfig {

    public final long targetOffsetMs;

    public LiveConfig(LiveBuilder builder) {
        this.targetOffsetMs = builder.targetOffsetMs;
    }
}
