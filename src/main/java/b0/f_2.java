package b0;

import androidx.camera.core.impl.m0_2;

/**
 * Image-available listener that forwards to another listener, reporting the wrapping reader
 * instead of the wrapped one (kind 12), so the listener takes images through the wrapper.
 */
public final class f_2 implements m0_2 {

    public final camera.ImageReaderProxy outer;
    public final m0_2 listener;
    public final int kind;

    public f_2(camera.ImageReaderProxy outer, m0_2 listener, int kind) {
        this.outer = outer;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onImageAvailable(camera.ImageReaderProxy reader) {
        listener.onImageAvailable(outer);
    }
}
