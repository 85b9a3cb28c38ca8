/*
 * A frame that fills itself with one center-cropped image view and passes that view's load
 * callback to a TaggedHandler built with this cell and kind 17, which records the outcome in
 * imageLoaded.
 */
package app.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velbevik.view.component.ImageViewWithCallBack;

import app.util5.TaggedHandler;

/** A gallery cell with one picture. Whether its picture is shown is kept in {@link #imageLoaded}. */
public class GalleryItemView extends FrameLayout {

    /** True once the picture loaded; false when it failed (set by TaggedHandler kind 17). */
    public boolean imageLoaded;
    public final ImageViewWithCallBack imageView;

    public GalleryItemView(Context context) {
        // Cells made in code get no XML attributes; both constructors end in the same setup.
        this(context, null);
    }

    public GalleryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageViewWithCallBack(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // MATCH_PARENT both ways lets the crop fill the whole cell at any size.
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setImageCallBack(new TaggedHandler(this, 17));
    }
}
