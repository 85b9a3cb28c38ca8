/*
 * Holder for a row that shows an initials text, a progress view and an image, with a plain Item of
 * name and image URL.
 */
package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;

/**
 * A row whose picture may be missing: the initials of the item's name stand in for it, and a
 * spinner shows while the picture loads (layout holder_initials).
 */
public class EmptyHolder extends RecyclerView.ViewHolder {

    /** What the row shows. */
    public static class Item {
        public String name;
        public String imageUrl;

        public Item(String name, String imageUrl) {
            this.name = name;
            this.imageUrl = imageUrl;
        }
    }

    public final TextView initialsView;
    public final View progressView;
    public final ImageView imageView;
    /**
     * Null until a caller assigns the row's item; this class never sets it.
     */
    public Item item;

    public EmptyHolder(@NonNull View itemView) {
        super(itemView);
        initialsView = itemView.findViewById(R.id.initials_text);
        // The three views are looked up once here; nothing in this class changes their visibility.
        progressView = itemView.findViewById(R.id.initials_progress);
        imageView = itemView.findViewById(R.id.initials_image);
    }
}
