/*
 * Card view holding one centre-cropped picture that fills the card. The picture reports its load
 * outcome to a TaggedHandler of kind 28 that holds this card, and that handler updates
 * imageLoaded.
 */
package app.entries;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velbevik.view.component.ImageViewWithCallBack;

import app.util5.TaggedHandler;

/** An entry shown as a card with its picture. Whether its picture is shown is kept in {@link #imageLoaded}. */
public class EntryCardView extends androidx.cardview.widget.CardView {

    /** True once the picture loaded; false when it failed (set by TaggedHandler kind 28). */
    public boolean imageLoaded;
    public final ImageViewWithCallBack imageView;

    public EntryCardView(Context context) {
        this(context, null);
    }

    public EntryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageViewWithCallBack(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The picture is added in code with match-parent size, so it covers the card's whole
        // content area.
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The callback is built around this card, so the handler can reach both imageLoaded and
        // the card's views.
        imageView.setImageCallBack(new TaggedHandler(this, 28));
    }
}
