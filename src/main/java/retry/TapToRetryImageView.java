/*
 * A frame holding one full-size, centre-cropped RemoteImageView that loads a URL and reports the
 * outcome through an ActionDispatcher of kind 1 bound to this view. The last URL is remembered, so
 * a tap on the frame while the picture is not visible loads it again. loadingHolder wraps the same
 * image view for whatever handles that outcome.
 */
package retry;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dispatch2.ActionDispatcher;
import app.util5.TaggedHandler;
import core.RemoteImageView;

/**
 * A picture that hides when it cannot be loaded; a tap then loads it again. {@link #loadingHolder}
 * handles the picture (ActionDispatcher kind 1 shows or hides it).
 */
public class TapToRetryImageView extends FrameLayout {

    public final TaggedHandler loadingHolder;

    private final RemoteImageView imageView;
    private String url;

    public TapToRetryImageView(Context context) {
        this(context, null);
    }

    public TapToRetryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new RemoteImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingHolder = new TaggedHandler(imageView, 0);
        setOnClickListener(v -> {
            // A tap while the picture is visible, or before any load, does nothing, so a shown
            // picture is never reloaded.
            if (url != null && imageView.getVisibility() != VISIBLE) {
                load(url);
            }
        });
    }

    public void load(String url) {
        // Stored before loading, so a failure reported for this load can be retried with the same
        // URL.
        this.url = url;
        imageView.load(url, new ActionDispatcher(this, 1));
    }
}
