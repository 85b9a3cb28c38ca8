/*
 * A fragment whose view is a single centre-cropped RemoteImageView that loads the URL from its
 * arguments. An ActionDispatcher of kind 2, bound to the fragment, receives the load outcome.
 * imageHolder wraps that view only between onCreateView and onDestroyView, so outcome handling
 * must check it for null. newInstance passes the URL through the arguments, which survive the
 * fragment being recreated.
 */
package screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.dispatch2.ActionDispatcher;
import app.util5.TaggedHandler;
import core.RemoteImageView;

/**
 * A header picture (argument image_url): shown once loaded, hidden when it cannot be loaded
 * (ActionDispatcher reports the outcome to {@link #imageHolder}).
 */
public class HeaderImageFragment extends Fragment {

    public static final String ARG_IMAGE_URL = "image_url";

    /** The picture's handler; null while the fragment has no view. */
    @Nullable
    public TaggedHandler imageHolder;

    /**
     * The empty public constructor lets the framework recreate the fragment; the URL then comes
     * back from the saved arguments.
     */
    public HeaderImageFragment() {
    }

    public static HeaderImageFragment newInstance(String imageUrl) {
        HeaderImageFragment fragment = new HeaderImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RemoteImageView imageView = new RemoteImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);
        // Created before the load starts, so a result delivered right away already finds the
        // holder.
        imageHolder = new TaggedHandler(imageView, 0);
        // Without arguments the URL is null and is handed to load as it is.
        String url = getArguments() == null ? null : getArguments().getString(ARG_IMAGE_URL);
        imageView.load(url, new ActionDispatcher(this, 2));
        return imageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a late load result does not reach a view that is gone, and so the view can be
        // freed.
        imageHolder = null;
    }
}
