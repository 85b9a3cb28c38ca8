/*
 * Pairs a camera capture session with an untyped params object, both fixed when the object is
 * made.
 */
package app.compat;

import android.hardware.camera2.CameraCaptureSession;

/** A capture session on API 28+, where no handler needs to be kept with it. */
public class SessionCompatApi28 {

    public final CameraCaptureSession session;
    public final Object params;

    public SessionCompatApi28(CameraCaptureSession session, Object params) {
        this.session = session;
        this.params = params;
    }
}
