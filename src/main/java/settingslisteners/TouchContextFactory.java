/*
 * A Runnable that writes the distance unit into AppSettings when run, using the context and mode
 * fixed when it was built.
 */
package settingslisteners;

import android.content.Context;

import settings.AppSettings;

/** Stores a distance-unit choice: mode 0 kilometres, 1 miles. */
public class TouchContextFactory implements Runnable {

    public final Context context;
    public final int mode;

    public TouchContextFactory(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        AppSettings.setToggleMode(context, mode);
    }
}
