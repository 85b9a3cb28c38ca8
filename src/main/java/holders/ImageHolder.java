/*
 * Base card holder. It wraps the card picture in a TaggedHandler and keeps the title view;
 * subclasses add their own handling on the same picture view.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;
import com.velbevik.view.component.ImageViewWithCallBack;

import app.util5.TaggedHandler;

/**
 * A list card with a picture (handled through {@link #imageHandler}) and a title (layout
 * holder_image_card). Base of the destination, lodging, guide and activity cards.
 */
public class ImageHolder extends RecyclerView.ViewHolder {

    public final TaggedHandler imageHandler;
    public final TextView titleView;

    public ImageHolder(@NonNull View itemView) {
        super(itemView);
        // The cast happens at assignment, so a holder_image of another view type throws when the
        // holder is made.
        ImageViewWithCallBack imageView = itemView.findViewById(R.id.holder_image);
        // Wrapped with tag 0.
        imageHandler = new TaggedHandler(imageView, 0);
        titleView = itemView.findViewById(R.id.holder_title);
    }
}
