/*
 * Loads a cover into a RemoteImageView. isLoading is cleared only by the onReady runnable, which
 * runs when the picture is shown.
 */
package covers;

import app.holder.Delegate;
import core.RemoteImageView;

/** Loads a cover picture into a view; isLoading tells whether a load is under way. */
public class CoverLoader {

    public final RemoteImageView view;
    public boolean isLoading;

    public CoverLoader(RemoteImageView view) {
        this.view = view;
    }

    public void load(String url) {
        view.load(url, new Delegate(this, 16), () -> isLoading = false);
    }
}
