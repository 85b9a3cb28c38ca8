/*
 * A full-screen fragment showing one fit-centred RemoteImageView loaded from the image_url
 * argument. The load outcome goes to an ActionDispatcher of kind 25 bound to this screen, and on a
 * failure it can call showDefaultImage to put the bundled default destination picture in place.
 * The imageView field lives only as long as the fragment's view.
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

import com.acis.guides.R;

import app.dispatch2.ActionDispatcher;
import core.RemoteImageView;

/**
 * One picture on the whole screen (argument image_url); the default destination picture when it
 * cannot be loaded (ActionDispatcher kind 25).
 */
public class ImageScreen extends Fragment {

    public static final String ARG_IMAGE_URL = "image_url";

    private RemoteImageView imageView;

    /**
     * The framework needs this constructor to recreate the screen; newInstance puts the URL in the
     * arguments, which survive recreation.
     */
    public ImageScreen() {
    }

    public static ImageScreen newInstance(String imageUrl) {
        ImageScreen screen = new ImageScreen();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        screen.setArguments(args);
        return screen;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        imageView = new RemoteImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = getArguments() == null ? null : getArguments().getString(ARG_IMAGE_URL);
        // The dispatcher holds the fragment rather than the view, so it can reach
        // showDefaultImage.
        imageView.load(url, new ActionDispatcher(this, 25));
        return imageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field lets showDefaultImage ignore a result that arrives after the view is
        // destroyed.
        imageView = null;
    }

    /** Shows the default destination picture in place of the one that failed. */
    public void showDefaultImage() {
        // A failure reported after onDestroyView finds no view, so nothing happens.
        if (imageView != null) {
            imageView.setImageResource(R.drawable.default_destination_bkg);
        }
    }
}
