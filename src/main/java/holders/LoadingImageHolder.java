/*
 * Holder for a row whose picture loads through a MultiTypeDelegate bound to this holder.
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

/** A row with a picture that is only shown once it has loaded (layout holder_loading_image). */
public class LoadingImageHolder extends RecyclerView.ViewHolder {

    public final RemoteImageView imageView;

    public LoadingImageHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.holder_loading_image);
    }

    public static LoadingImageHolder create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the view itself.
        return new LoadingImageHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_loading_image, parent, false));
    }

    /** Loads the picture; the row's picture is shown when it loaded and hidden when it failed. */
    public void bind(String url) {
        // A new load starts on every bind, so recycled rows ask for their own URL.
        imageView.load(url, new MultiTypeDelegate(this, 15));
    }
}
