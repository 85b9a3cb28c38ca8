/*
 * Mutable; its value is copied into a LiveConfig when that is built.
 */
package app.media;

/** Builds a media entry's live-playback settings: unset by default. */
public class LiveBuilder {

    public long targetOffsetMs = -9223372036854775807L;
}
