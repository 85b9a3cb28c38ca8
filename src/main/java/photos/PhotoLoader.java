/*
 * Starts loading a URL into its RemoteImageView, passing a Delegate of kind 14 and a callback that
 * clears isLoading.
 */
package photos;

import app.holder.Delegate;
import core.RemoteImageView;

/** Loads a photo into a view; isLoading tells whether a load is under way. */
public class PhotoLoader {

    public final RemoteImageView view;
    public boolean isLoading;

    public PhotoLoader(RemoteImageView view) {
        this.view = view;
    }

    public void load(String url) {
        view.load(url, new Delegate(this, 14), () -> isLoading = false);
    }
}
