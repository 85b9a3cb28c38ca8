/*
 * Runnable that delivers one audio event to the dispatcher's listener when run.
 */
package audio;

/** An audio event delivered on the dispatcher's thread. kind 4: an audio sink error. */
public class DispatchTask implements Runnable {

    private final AudioEventDispatcher dispatcher;
    private final Exception error;
    private final int kind;

    public DispatchTask(AudioEventDispatcher dispatcher, Exception error, int kind) {
        this.dispatcher = dispatcher;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 4 delivers anything, as an audio sink error; other kinds and a missing
        // listener do nothing.
        if (kind == 4 && dispatcher.listener != null) {
            dispatcher.listener.onAudioSinkError(error);
        }
    }
}
