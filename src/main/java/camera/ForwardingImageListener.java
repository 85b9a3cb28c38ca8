/*
 * Connects the listener of a wrapped reader to the reader that wraps it.
 */
package camera;

/**
 * Image-available listener that forwards to another listener, reporting the wrapping reader
 * instead of the wrapped one (kind 12), so the listener takes images through the wrapper.
 */
public final class ForwardingImageListener implements OnImageAvailableListener {

    public final ImageReaderProxy outer;
    public final OnImageAvailableListener listener;
    public final int kind;

    public ForwardingImageListener(ImageReaderProxy outer, OnImageAvailableListener listener, int kind) {
        this.outer = outer;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onImageAvailable(ImageReaderProxy reader) {
        // The reader passed in is not used: whichever reader fired, the listener always receives
        // outer, and every kind behaves the same way.
        listener.onImageAvailable(outer);
    }
}
