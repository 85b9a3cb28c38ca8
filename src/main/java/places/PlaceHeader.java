/*
 * A RecyclerView view holder that looks up R.id.holder_image once, at creation, and keeps it
 * wrapped in a TaggedHandler with argument 0.
 */
package places;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;

import app.util5.TaggedHandler;

/**
 * The header row of a place screen (layout holder_image_card): its picture is handled through
 * {@link #imageHolder}; ActionDispatcher reports the picture's load outcome to it.
 */
public class PlaceHeader extends RecyclerView.ViewHolder {

    public final TaggedHandler imageHolder;

    public PlaceHeader(@NonNull View itemView) {
        super(itemView);
        // The layout must contain R.id.holder_image; otherwise null is handed to TaggedHandler.
        imageHolder = new TaggedHandler(itemView.findViewById(R.id.holder_image), 0);
    }
}
