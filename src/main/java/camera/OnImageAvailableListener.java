/*
 * One-method listener; the reader passed in is the one to take images from.
 */
package camera;

/** Told when a new image can be taken from an image reader. */
public interface OnImageAvailableListener {

    void onImageAvailable(ImageReaderProxy reader);
}
