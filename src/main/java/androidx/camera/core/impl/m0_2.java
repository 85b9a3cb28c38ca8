package androidx.camera.core.impl;

/**
 * Told when a new image can be taken from an image reader (the app's own reader interfaces under
 * this package name; CameraX itself is not part of the build).
 */
public interface m0_2 {

    void onImageAvailable(camera.ImageReaderProxy reader);
}
