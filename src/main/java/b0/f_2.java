package b0;

import androidx.camera.core.impl.m0_2;
import androidx.camera.core.impl.n0_2;

/**
 * Image-available listener that forwards to another listener, reporting the wrapping reader
 * instead of the wrapped one (kind 12), so the listener takes images through the wrapper.
 */
public final class f_2 implements m0_2 {

    public final n0_2 outer;
    public final m0_2 listener;
    public final int kind;

    public f_2(n0_2 outer, m0_2 listener, int kind) {
        this.outer = outer;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onImageAvailable(n0_2 reader) {
        listener.onImageAvailable(outer);
    }
}
