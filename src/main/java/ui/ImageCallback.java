/*
 * Callback pair for image loading; the failure method reports whether a fallback is still needed.
 */
package ui;

/** Told when an image view's image has loaded or failed to load. */
public interface ImageCallback {

    void onImageLoaded();

    /** Returns true when the failure was handled (no fallback image needed). */
    boolean onImageFailed();
}
