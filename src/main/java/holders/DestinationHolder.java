/*
 * Image card holder that also keeps the card picture as a RemoteImageView, so it can load it from
 * a URL.
 */
package holders;

import android.view.View;

import androidx.annotation.NonNull;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import core.RemoteImageView;

/** A destination card of a list (layout holder_image_card). */
public class DestinationHolder extends ImageHolder {

    /** The card's picture (holder_image), loaded from a URL. */
    public final RemoteImageView image;
    /** Same view as {@link #image}. */
    public final View imageView;

    public DestinationHolder(@NonNull View itemView) {
        super(itemView);
        // Same id the base class wraps in imageHandler, so imageHandler and image refer to one
        // view, which must fit both types.
        image = itemView.findViewById(R.id.holder_image);
        imageView = image;
    }

    /** Loads the card's picture; a failure shows the default background. */
    public void bindImage(String url) {
        // The delegate carries this holder and the number 14.
        image.load(url, new MultiTypeDelegate(this, 14));
    }
}
