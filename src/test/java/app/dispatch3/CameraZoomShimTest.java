/*
 * Builds CameraCharacteristics through Robolectric's shadow, optionally setting
 * SCALER_AVAILABLE_MAX_DIGITAL_ZOOM. It wraps them in CharacteristicsCompat and checks the zoom
 * bounds that a kind-0 MultiTypeHandler reports.
 */
package app.dispatch3;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.compat.CharacteristicsCompat;

/** MultiTypeHandler's Camera2 zoom range: 1.0 up to SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, never below 1. */
@RunWith(RobolectricTestRunner.class)
public class CameraZoomShimTest {

    /**
     * A null max leaves the key unset, so the handler has to cope with a missing value.
     */
    private static MultiTypeHandler zoom(Float max) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (max != null) {
            ShadowCameraCharacteristics shadow = (ShadowCameraCharacteristics) org.robolectric.shadow.api.Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, max);
        }
        return new MultiTypeHandler(new CharacteristicsCompat(characteristics), 0);
    }

    @Test
    public void zoomRange() {
        assertEquals(1f, zoom(4f).getMinZoom(), 0);
        assertEquals(4f, zoom(4f).getMaxZoom(), 0);
        // A reported maximum of 0.5 is raised to 1, and a missing one also gives 1. The maximum
        // therefore never falls below the minimum of 1.
        assertEquals(1f, zoom(0.5f).getMaxZoom(), 0);
        assertEquals(1f, zoom(null).getMaxZoom(), 0);
    }
}
