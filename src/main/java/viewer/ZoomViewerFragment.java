/*
 * An image viewer fragment, built on ImageViewerFragment, that switches its picture between normal
 * size and double size on a double tap. newInstance stores the url under ARG_URL in the fragment's
 * arguments. onViewCreated runs the base setup first and then sends every touch on imageView
 * through a GestureDetector whose listener changes the scale.
 */
package viewer;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dispatch.MultiTypeDelegate;

/** The picture viewer whose picture can be zoomed by double tap (2x, again to fit). */
public class ZoomViewerFragment extends ImageViewerFragment {

    public static ZoomViewerFragment newInstance(String url) {
        ZoomViewerFragment fragment = new ZoomViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected MultiTypeDelegate callback() {
        return new MultiTypeDelegate(this, 13);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        android.view.GestureDetector detector = new android.view.GestureDetector(view.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(android.view.MotionEvent e) {
                        // Any scale above 1x goes back to 1x, and 1x or less goes to 2x.
                        // Successive double taps therefore alternate 1 → 2 → 1.
                        float scale = imageView.getScaleX() > 1f ? 1f : 2f;
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                        return true;
                    }
                });
        // The listener returns the detector's result, so a touch counts as handled only when the
        // detector consumes it. This call replaces any earlier touch listener on imageView.
        imageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }
}
