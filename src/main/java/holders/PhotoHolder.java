/*
 * Photo cell holder. bind shows the placeholder again, then starts loading the photo through a
 * MultiTypeDelegate bound to this holder.
 */
package holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import core.RemoteImageView;

/** A photo cell: a placeholder until the photo has loaded (layout holder_photo). */
public class PhotoHolder extends RecyclerView.ViewHolder {

    public final View placeholder;
    public final RemoteImageView image;

    public PhotoHolder(@NonNull View itemView) {
        super(itemView);
        placeholder = itemView.findViewById(R.id.holder_photo_placeholder);
        image = itemView.findViewById(R.id.holder_photo_image);
    }

    public static PhotoHolder create(ViewGroup parent) {
        // Not attached to the parent; RecyclerView does that.
        return new PhotoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_photo, parent, false));
    }

    public void bind(String url) {
        // A recycled cell may have hidden the placeholder for its previous photo, so bind shows it
        // again before the new load starts.
        placeholder.setVisibility(View.VISIBLE);
        image.load(url, new MultiTypeDelegate(this, 18));
    }
}
