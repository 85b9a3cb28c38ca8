/*
 * A FrameLayout filled by one center-cropped RemoteImageView. load loads a picture by URL and
 * passes an ActionDispatcher of kind 14, built on this panel, to report the outcome. load resets
 * imageLoaded first, so the flag never carries over from an earlier picture.
 */
package overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dispatch2.ActionDispatcher;
import core.RemoteImageView;

/**
 * A panel laid over a screen with a picture; {@link #imageLoaded} says whether the picture
 * loaded (ActionDispatcher kind 14).
 */
public class OverlayPanel extends FrameLayout {

    public boolean imageLoaded;

    private final RemoteImageView imageView;

    public OverlayPanel(Context context) {
        // Panels created in code go through the attribute constructor, so the image view is set up
        // either way.
        this(context, null);
    }

    public OverlayPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new RemoteImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Loads the panel's picture; imageLoaded is false until it is shown. */
    public void load(String url) {
        imageLoaded = false;
        imageView.load(url, new ActionDispatcher(this, 14));
    }
}
