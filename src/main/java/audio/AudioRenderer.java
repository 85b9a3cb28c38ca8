/*
 * Holds the dispatcher through which this renderer's audio events reach a listener.
 */
package audio;

/** An audio renderer: its events go out through its dispatcher. */
public class AudioRenderer {

    public final AudioEventDispatcher eventDispatcher;

    public AudioRenderer(AudioEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
