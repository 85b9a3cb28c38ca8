/*
 * Mutable fields that a ClipConfig copies once when built; the start defaults to 0.
 */
package app.media;

/** Builds a media entry's clipping: whole item by default. */
public class ClipBuilder {

    public long startPositionMs;
    public long endPositionMs = Long.MIN_VALUE;
}
