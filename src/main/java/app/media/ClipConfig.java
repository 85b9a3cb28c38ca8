/*
 * Copies a ClipBuilder's values when built; later changes to the builder don't reach this config.
 */
package app.media;

/** A media entry's clipping. */
public final class ClipConfig {

    public final long startPositionMs;
    public final long endPositionMs;

    public ClipConfig(ClipBuilder builder) {
        this.startPositionMs = builder.startPositionMs;
        this.endPositionMs = builder.endPositionMs;
    }
}
