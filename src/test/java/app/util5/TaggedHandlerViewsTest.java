/*
 * Covers two TaggedHandler roles. A helper built from width and height fractions caps an
 * ImageViewWithCallBack to that share of the screen, forwards its image callbacks, sets visibility
 * and background, and releases the bitmap and callback. A task wrapper shows a loading view when a
 * task starts and removes it when the task finishes: a LoadingDialog for kind 7, a
 * ProgressFragment's progress view otherwise.
 */
package app.util5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.common.DeviceInfo;
import app.progress.ProgressFragment;
import dialogs.LoadingDialog;
import ui.ImageCallback;

/** TaggedHandler's image-view helper (kind 11) and the loading view around a task (kind 7 / else). */
@RunWith(RobolectricTestRunner.class)
public class TaggedHandlerViewsTest {

    @Test
    public void imageViewHelperCapsSizeAndReleases() {
        FragmentActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        ImageViewWithCallBack view = new ImageViewWithCallBack(activity);
        TaggedHandler helper = new TaggedHandler(0.6f, 0.8f, view);
        DeviceInfo info = DeviceInfo.get(activity);
        // Each cap is the screen size times the fraction, truncated to int; for example, a width
        // of 320 pixels at 0.6 gives 192.
        assertEquals((int) (info.screenWidth * 0.6f), view.getMaxWidth());
        assertEquals((int) (info.screenHeight * 0.8f), view.getMaxHeight());
        // An unconfigured view keeps the unlimited maximum, which shows the cap above comes from
        // the helper.
        assertEquals(Integer.MAX_VALUE, new ImageViewWithCallBack(activity).getMaxWidth());
        // A zero width fraction leaves the earlier width cap in place.
        new TaggedHandler(0f, 0.5f, view);
        assertEquals((int) (info.screenWidth * 0.6f), view.getMaxWidth());

        List<String> heard = new ArrayList<>();
        helper.setImageCallback(new ImageCallback() {
            public void onImageLoaded() { heard.add("loaded"); }
            public boolean onImageFailed() { heard.add("failed"); return true; }
        });
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Loading the bitmap fires onImageLoaded, then notifyImageFailed fires onImageFailed on
        // the same registered callback, in that order.
        view.setImageBitmap(bitmap);
        helper.notifyImageFailed();
        assertEquals(List.of("loaded", "failed"), heard);
        helper.setVisibilityValue(View.INVISIBLE);
        assertEquals(View.INVISIBLE, view.getVisibility());
        helper.setBackgroundResourceId(R.drawable.default_destination_bkg);
        assertEquals(R.drawable.default_destination_bkg, shadowOf(view.getBackground()).getCreatedFromResId());
        // Release recycles the bitmap, leaves the drawable without a bitmap and clears the view's
        // callback.
        helper.release();
        assertTrue(bitmap.isRecycled());
        assertNull(((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
        assertNull(view.callback);
    }

    @Test
    public void loadingViewShownThenClosed() {
        FragmentActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog();
        dialog.owner = activity;
        // Kind 7 wraps the dialog, and starting the task shows it under the tag "loading" in the
        // owner activity's fragment manager.
        TaggedHandler loading = new TaggedHandler(dialog, 7);
        loading.onTaskStarted();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loading") == dialog && dialog.isAdded());
        loading.onTaskFinished();
        // The looper is idled and pending transactions are flushed because the dismissal does not
        // take effect synchronously.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());

        ProgressFragment screen = new ProgressFragment();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "progress").commitNow();
        screen.progressView = new View(activity);
        screen.progressView.setVisibility(View.GONE);
        // Any kind other than 7, here 3, wraps a ProgressFragment. Starting shows progressView,
        // and finishing hides it and removes the fragment.
        TaggedHandler task = new TaggedHandler(screen, 3);
        task.onTaskStarted();
        assertEquals(View.VISIBLE, screen.progressView.getVisibility());
        task.onTaskFinished();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, screen.progressView.getVisibility());
        assertFalse(screen.isAdded());
    }
}
