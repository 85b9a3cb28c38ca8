/*
 * Runnable that carries a target, an argument and a kind, and acts on them on the main thread.
 * Kind 23 reveals a view on a fragment's screen. Every other kind asks a TripDetails target to
 * reload the image named by the argument's tag.
 */
package app.download;

import android.view.View;

import androidx.fragment.app.Fragment;

import fragments.FragmentUtils;

/**
 * A screen task run on the main thread; {@code kind} picks it.
 * 23: the trip screen in create mode shows its "create new" block ({@code arg}, a View) once the
 * screen is ready. 8: a trip item's picture failed to load; it is loaded again (arg is the
 * tag "loaded_<item>_<variant>" set on the image view).
 */
public class ImageDownloadTask implements Runnable {

    public final Object target;
    public final Object arg;
    public final int kind;

    public ImageDownloadTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 23: {
                Fragment fragment = (Fragment) target;
                // The fragment may already be detached or gone when this runs, so the view is left
                // untouched in that case.
                if (FragmentUtils.isUnavailable(fragment)) {
                    return;
                }
                ((View) arg).setVisibility(View.VISIBLE);
                return;
            }
            // Every kind other than 23 lands here, not only 8, so target must be a TripDetails and
            // arg a String.
            default:
                ((app.tripdetails.TripDetails) target).reloadImage((String) arg);
        }
    }
}
