/*
 * Banner holder wrapping one remote image. create inflates the layout, and bind starts loading the
 * URL through a MultiTypeDelegate bound to this holder.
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

/** A banner row, shown only when its picture loaded (layout holder_banner). */
public class BannerHolder extends RecyclerView.ViewHolder {

    public final RemoteImageView banner;

    public BannerHolder(@NonNull View itemView) {
        super(itemView);
        banner = itemView.findViewById(R.id.holder_banner_image);
    }

    public static BannerHolder create(ViewGroup parent) {
        return new BannerHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_banner, parent, false));
    }

    public void bind(String url) {
        // Each bind asks for the new URL, so a recycled row shows its own banner.
        banner.load(url, new MultiTypeDelegate(this, 19));
    }
}
