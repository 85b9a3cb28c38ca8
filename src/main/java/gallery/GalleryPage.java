/*
 * Gallery page fragment. newInstance stores the URL and caption in its arguments. onViewCreated
 * shows the caption, hides the overlay, and starts loading the image with a MultiTypeDelegate
 * bound to this page.
 */
package gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import core.RemoteImageView;

/** One picture of a gallery (arguments "url" and "caption"), its caption shown over it once loaded. */
public class GalleryPage extends Fragment {

    public static final String ARG_URL = "url";
    public static final String ARG_CAPTION = "caption";

    public boolean imageLoaded;
    public GalleryOverlay overlay;
    public RemoteImageView image;

    /**
     * The arguments Bundle survives fragment re-creation, which is why the values go there and not
     * into fields.
     */
    public static GalleryPage newInstance(String url, String caption) {
        GalleryPage page = new GalleryPage();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_CAPTION, caption);
        page.setArguments(args);
        return page;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        overlay = view.findViewById(R.id.gallery_overlay);
        image = view.findViewById(R.id.gallery_image);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.gallery_caption)).setText(args == null ? "" : args.getString(ARG_CAPTION, ""));
        // The overlay starts hidden, whatever the caption.
        overlay.setOverlayVisibility(View.GONE);
        // With no arguments the load is asked for a null URL.
        image.load(args == null ? null : args.getString(ARG_URL), new MultiTypeDelegate(this, 11));
    }
}
