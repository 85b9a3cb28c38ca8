/*
 * Pairs an audio event listener with the handler of its thread.
 */
package audio;

import android.os.Handler;

/** Hands audio renderer events to a listener on the listener's thread (handler). */
public class AudioEventDispatcher {

    /** Gets the audio events. */
    public interface Listener {
        void onAudioSinkError(Exception error);
    }

    public final Handler handler;
    public final Listener listener;

    public AudioEventDispatcher(Handler handler, Listener listener) {
        // Without a listener there is nothing to deliver, so the handler is dropped and stays
        // null.
        this.handler = listener == null ? null : handler;
        this.listener = listener;
    }
}
