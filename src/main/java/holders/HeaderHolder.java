/*
 * Holder that keeps a header's image and loading view, looked up once.
 */
package holders;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;

/** A list header with a picture and the view shown while it loads (layout holder_header). */
public class HeaderHolder extends RecyclerView.ViewHolder {

    public final ImageView imageView;
    public final View loadingView;

    public HeaderHolder(@NonNull View itemView) {
        super(itemView);
        // Both ids must exist in the inflated layout, or these fields are null.
        imageView = itemView.findViewById(R.id.header_image);
        loadingView = itemView.findViewById(R.id.header_loading);
    }
}
