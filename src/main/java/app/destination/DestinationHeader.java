/*
 * Frame layout holding a full-size, centre-cropped cover picture. The picture's outcome flows back
 * to this header through a TaggedHandler callback that writes imageLoaded.
 */
package app.destination;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velbevik.view.component.ImageViewWithCallBack;

import app.util5.TaggedHandler;

/** The header of a destination with its cover picture; when the picture fails, the default destination background shows. Whether its picture is shown is kept in {@link #imageLoaded}. */
public class DestinationHeader extends FrameLayout {

    /** True once the picture loaded; false when it failed (set by TaggedHandler kind 23). */
    public boolean imageLoaded;
    public final ImageViewWithCallBack imageView;

    /** Helper of {@link #imageView}: visibility, background, callback. */
    public final TaggedHandler imageHandler;

    public DestinationHeader(Context context) {
        this(context, null);
    }

    public DestinationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image view is created in code and fills the whole frame, so the cover always spans
        // the header.
        imageView = new ImageViewWithCallBack(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // imageHandler wraps the image view itself and handles its visibility, background and
        // callback.
        imageHandler = new TaggedHandler(imageView, 0);
        // The callback is a second TaggedHandler that holds this header, which is how the load
        // outcome reaches imageLoaded and the default background.
        imageHandler.setImageCallback(new TaggedHandler(this, 23));
    }
}
