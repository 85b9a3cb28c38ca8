/*
 * Callbacks for a remote image's load, retry and failure.
 */
package imageload;

/** Told when a remote image has been shown or could not be loaded. */
public interface ImageLoadCallback {

    void onImageLoaded();

    /** Called before a new attempt to load the same image. */
    void onRetry();

    /** Returns true when the failure has been handled and no fallback image should be shown. */
    boolean onImageFailed();
}
