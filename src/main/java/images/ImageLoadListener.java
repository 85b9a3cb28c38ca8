/*
 * Listener for the start and failure of a picture load, with an optional success callback.
 */
package images;

/** Told when a picture starts loading and when it failed. */
public interface ImageLoadListener {

    void onLoadStarted();

    /** Returns true when the failure was handled and no placeholder should be shown. */
    boolean onLoadFailed();

    /** The picture is shown (RemoteImageView tells it). */
    default void onLoadSuccess() {
    }
}
