/*
 * Interface for a camera zoom: its range, adding zoom to a capture request, resetting it, and
 * updating from each capture result.
 */
package app.zoom;

import android.hardware.camera2.TotalCaptureResult;

import app.capture.RequestOptionsBuilder;

/** A camera's zoom. */
public interface ZoomControl {

    float getMinZoom();

    float getMaxZoom();

    void addRequestOption(RequestOptionsBuilder builder);

    void resetZoom();

    void onCaptureResult(TotalCaptureResult result);
}
