/*
 * Shows one remote picture full screen. The URL travels in the arguments, the view is inflated
 * from a layout, and loading starts in onViewCreated with a MultiTypeDelegate as the callback.
 * onImageReady and onImageError switch which of the spinner, image and error views is visible, and
 * isClosing reports whether the screen is going away.
 */
package viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import core.RemoteImageView;

/** Shows one picture (argument "url") full size, with a spinner until it is loaded. */
public class ImageViewerFragment extends Fragment {

    public static final String ARG_URL = "url";

    public RemoteImageView imageView;
    public View contentView;
    private View progressView;
    private View errorView;

    /**
     * The URL goes in the arguments bundle, which is restored when the fragment is recreated.
     */
    public static ImageViewerFragment newInstance(String url) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view.findViewById(R.id.viewer_content);
        imageView = view.findViewById(R.id.viewer_image);
        progressView = view.findViewById(R.id.viewer_progress);
        errorView = view.findViewById(R.id.viewer_error);
        // The spinner is shown before loading starts and stays until one of the result methods
        // hides it.
        progressView.setVisibility(View.VISIBLE);
        // Without arguments the load gets a null URL.
        imageView.load(getArguments() == null ? null : getArguments().getString(ARG_URL), callback());
    }

    /** The load callback of this viewer (MultiTypeDelegate kind 12). */
    protected MultiTypeDelegate callback() {
        // A new delegate is built on each call with this fragment and kind 12, and a subclass may
        // override this to supply another one.
        return new MultiTypeDelegate(this, 12);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // imageView and contentView are null after this, so onImageReady and onImageError must
        // only run while the view exists.
        imageView = null;
        contentView = null;
    }

    /** True while the viewer is going away (removed, or its activity finishing). */
    public boolean isClosing() {
        FragmentActivity activity = getActivity();
        // A missing activity counts as closing.
        return isRemoving() || activity == null || activity.isFinishing();
    }

    public void onImageReady() {
        // Each result method leaves exactly one of the three views visible.
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
    }

    public void onImageError() {
        progressView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }
}
