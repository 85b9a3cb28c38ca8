/*
 * Runnable that restarts a loader with a null argument bundle and reports to the given
 * LoadCallback. It finds the LoaderManager through the owner, which must be a Fragment or a
 * FragmentActivity. It does nothing once the fragment manager is null or destroyed.
 */
package actions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;

import loaders.LoadCallback;

/** (Re)starts the loader of the given id for the owner, unless its fragment manager is gone. */
public class FragmentTaskRunnable implements Runnable {

    private final int loaderId;
    private final FragmentManager fragmentManager;
    private final LifecycleOwner owner;
    private final LoadCallback callback;

    public FragmentTaskRunnable(int loaderId, FragmentManager fragmentManager, LifecycleOwner owner,
                                LoadCallback callback) {
        this.loaderId = loaderId;
        this.fragmentManager = fragmentManager;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A run delayed past the screen's teardown stops here, before any LoaderManager is looked
        // up.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }
        LoaderManager loaderManager;
        if (owner instanceof Fragment) {
            loaderManager = LoaderManager.getInstance((Fragment) owner);
        } else if (owner instanceof FragmentActivity) {
            loaderManager = LoaderManager.getInstance((FragmentActivity) owner);
        } else {
            // Any other LifecycleOwner has no LoaderManager lookup here, so the restart is
            // skipped.
            return;
        }
        loaderManager.restartLoader(loaderId, null, callback);
    }
}
