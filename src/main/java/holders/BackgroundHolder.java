/*
 * Header holder with a background view and a remote image on top. bind starts loading the URL with
 * a MultiTypeDelegate bound to this holder.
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

/**
 * A header with a picture over a background (layout holder_background); when the picture cannot
 * be loaded the default background shows instead.
 */
public class BackgroundHolder extends RecyclerView.ViewHolder {

    public final View background;
    public final RemoteImageView image;

    public BackgroundHolder(@NonNull View itemView) {
        super(itemView);
        background = itemView.findViewById(R.id.holder_background);
        image = itemView.findViewById(R.id.holder_background_image);
    }

    public static BackgroundHolder create(ViewGroup parent) {
        // Not attached to the parent; RecyclerView adds it.
        return new BackgroundHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_background, parent, false));
    }

    public void bind(String url) {
        // Each bind starts a new load for the given URL.
        image.load(url, new MultiTypeDelegate(this, 17));
    }
}
