/*
 * A process-wide registry of bitmaps held through weak references, so tracking never keeps a
 * bitmap alive. Callers register with track or recycle and free the whole batch at once with
 * recycleAll. Both synchronized methods lock the class, so two threads never change the shared
 * list at the same time.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Keeps track of the marker and bubble bitmaps made at run time so they can be freed together. */
public final class BitmapRecycler {

    private static final List<WeakReference<Bitmap>> TRACKED = new ArrayList<>();

    private BitmapRecycler() {
    }

    /** Remembers the drawable's bitmap, to be freed by {@link #recycleAll}. */
    public static synchronized void track(BitmapDrawable drawable) {
        if (drawable == null || drawable.getBitmap() == null) {
            return;
        }
        // Every registration first drops references whose bitmap has already been collected, so
        // the list doesn't fill with dead entries.
        for (Iterator<WeakReference<Bitmap>> it = TRACKED.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        TRACKED.add(new WeakReference<>(drawable.getBitmap()));
    }

    /** Same as {@link #track}: the bitmap is freed with the others, not now. */
    public static void recycle(BitmapDrawable drawable) {
        // Not synchronized itself; the lock is taken inside track.
        track(drawable);
    }

    /** Frees every tracked bitmap (when the map screen goes away). */
    public static synchronized void recycleAll() {
        for (WeakReference<Bitmap> ref : TRACKED) {
            Bitmap bitmap = ref.get();
            // Skips bitmaps collected meanwhile or already recycled elsewhere.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // The list is empty afterwards, so a later track starts a new batch.
        TRACKED.clear();
    }
}
