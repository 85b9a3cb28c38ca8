/*
 * Wraps Glide so a view loads a picture from a URL and reports the outcome to either an
 * ImageLoadCallback or an ImageLoadListener. In both paths a failure is reported first, and the
 * placeholder is set only when the receiver returns false. Success is reported before Glide puts
 * the drawable into the view. placeholderRes is the only state and persists across loads; reset or
 * cancelRequest stops a pending request before the view is reused.
 */
package core;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velbevik.view.component.ImageViewWithCallBack;

import imageload.ImageLoadCallback;
import images.ImageLoadListener;

/**
 * An image view that shows a picture from a URL (through Glide) and tells a callback when it is
 * shown or could not be loaded. Until a picture is shown it shows its placeholder.
 */
public class RemoteImageView extends ImageViewWithCallBack {

    /**
     * A drawable resource id. The value 0 means there is no placeholder, so a failure leaves the
     * view as it is.
     */
    private int placeholderRes;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Loads the picture; the callback hears of the result (a failure it does not handle shows the placeholder). */
    public void load(String url, final ImageLoadCallback callback) {
        Glide.with(this).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                if (!callback.onImageFailed()) {
                    showPlaceholder();
                }
                // Returning true keeps Glide from applying its own failure handling to the view,
                // so the placeholder step above is the only failure display.
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                callback.onImageLoaded();
                // Returning false lets Glide set the drawable into this view after the callback.
                return false;
            }
        }).into(this);
    }

    /** Loads the picture; the listener hears when loading starts and when it fails. */
    public void load(String url, final ImageLoadListener listener) {
        load(url, listener, null);
    }

    /**
     * Loads the picture; the listener hears when loading starts and when it fails, onReady (may be
     * null) runs when the picture is shown.
     */
    public void load(String url, final ImageLoadListener listener, final Runnable onReady) {
        // The start is reported before the request is made, so the listener always hears it before
        // any result.
        listener.onLoadStarted();
        Glide.with(this).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                if (!listener.onLoadFailed()) {
                    showPlaceholder();
                }
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                listener.onLoadSuccess();
                if (onReady != null) {
                    // onReady runs inside Glide's ready callback, before Glide sets the drawable
                    // into this view.
                    onReady.run();
                }
                return false;
            }
        }).into(this);
    }

    /** Stops a load under way. */
    public void cancelRequest() {
        try {
            Glide.with(this).clear(this);
        } catch (IllegalArgumentException | IllegalStateException destroyed) {
            // the screen is gone, or called from the load's own callback: nothing is loading any more
        }
    }

    /** Stops loading and empties the view. */
    public void reset() {
        cancelRequest();
        // Clearing the drawable after the cancel leaves the view empty, so a later setPlaceholder
        // shows its picture right away.
        setImageDrawable(null);
    }

    public void setVisibilityState(int visibility) {
        setVisibility(visibility);
    }

    public void setBackgroundResourceId(int resId) {
        setBackgroundResource(resId);
    }

    /** Tints the picture with the colour (0: no tint). */
    public void setOverlayColor(int color) {
        if (color == 0) {
            clearColorFilter();
        } else {
            // SRC_ATOP paints the colour over the picture's opaque pixels and leaves transparent
            // pixels clear.
            setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** The picture shown while none is loaded; shown now when the view is empty. */
    public void setPlaceholder(int resId) {
        placeholderRes = resId;
        // A picture already on screen stays; the new placeholder is used only on an empty view or
        // after a later failure.
        if (getDrawable() == null) {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        if (placeholderRes != 0) {
            setImageResource(placeholderRes);
        }
    }
}
