/*
 * Image card holder that also keeps the card picture as a RemoteImageView and loads it from a URL.
 */
package holders;

import android.view.View;

import androidx.annotation.NonNull;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import core.RemoteImageView;

/** A guide card of a list (layout holder_image_card). */
public class GuideHolder extends ImageHolder {

    /** The card's picture (holder_image), loaded from a URL. */
    public final RemoteImageView image;

    public GuideHolder(@NonNull View itemView) {
        super(itemView);
        // The same holder_image view that the base class wraps in imageHandler.
        image = itemView.findViewById(R.id.holder_image);
    }

    /** Loads the card's picture; a failure shows the default background. */
    public void bindImage(String url) {
        // The delegate carries this holder and the number 16.
        image.load(url, new MultiTypeDelegate(this, 16));
    }
}
