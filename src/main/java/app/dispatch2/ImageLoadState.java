/*
 * Mutable flag recording whether a picture finished loading successfully.
 */
package app.dispatch2;

/** Whether a picture has loaded (ActionDispatcher kind 0 sets it from the load outcome). */
public class ImageLoadState {

    public boolean loaded;

    public ImageLoadState() {
    }
}
