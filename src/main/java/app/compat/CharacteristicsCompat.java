/*
 * Wraps a camera's CameraCharacteristics; get passes a key through and returns the value untyped,
 * so callers must cast it.
 */
package app.compat;

import android.hardware.camera2.CameraCharacteristics;

/** A camera's characteristics. */
public class CharacteristicsCompat {

    public final CameraCharacteristics characteristics;

    public CharacteristicsCompat(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public Object get(CameraCharacteristics.Key<?> key) {
        return characteristics.get(key);
    }
}
