/*
 * Checks how view holders react to image loads and load progress. MultiTypeDelegate receives
 * result callbacks through Glide for the photo and banner holders, and MultiCallback toggles
 * spinners and initials. NATIVE graphics mode lets Bitmap encode a real PNG that Glide can decode
 * from a file URI. Each test builds holders against a FrameLayout set as the activity's content,
 * and tearDown destroys the activity so the launcher's count of live instances stays right for
 * other tests in the sandbox. Asynchronous loads are waited for by polling the main looper.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.ui.MultiCallback;
import holders.BackgroundHolder;
import holders.BannerHolder;
import holders.EmptyHolder;
import holders.HeaderHolder;
import holders.LoadingImageHolder;
import holders.PhotoHolder;
import progress.ProgressHolder;

/** Holder pictures: MultiTypeDelegate load results (through Glide) and MultiCallback load progress. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HolderImagesTest {

    private org.robolectric.android.controller.ActivityController<GuidesActivity> controller;
    private FragmentActivity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GuidesActivity.class).setup();
        activity = controller.get();
        parent = new FrameLayout(activity);
        // Holders are created against this parent and then added to it, so their views sit in the
        // activity's hierarchy.
        activity.setContentView(parent);
    }

    /** The launcher counts its live instances (GuidesActivityStartTest runs in this sandbox too). */
    @org.junit.After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds. Returns false on timeout so the assert fails
        // instead of hanging.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private String picture() throws Exception {
        // Every call rewrites the same pic.png in the cache dir. The result is an 8x8 PNG at
        // quality 100, returned as a file URI.
        File file = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri(file);
    }

    private static String Uri(File file) {
        // Returns the URI string whether or not the file exists, which lets tests point binds at
        // missing.png.
        return android.net.Uri.fromFile(file).toString();
    }

    @Test
    public void photoAndBannerShowImageOrFallBack() throws Exception {
        PhotoHolder photo = PhotoHolder.create(parent);
        parent.addView(photo.itemView);
        photo.bind(picture());
        // A successful load shows the image and hides the placeholder.
        assertTrue(await(() -> photo.image.getVisibility() == View.VISIBLE && photo.placeholder.getVisibility() == View.GONE));

        PhotoHolder broken = PhotoHolder.create(parent);
        parent.addView(broken.itemView);
        // The image starts out VISIBLE, so a later INVISIBLE can only come from the failure path.
        broken.image.setVisibility(View.VISIBLE);
        broken.bind(Uri(new File(activity.getCacheDir(), "missing.png")));
        assertTrue(await(() -> broken.image.getVisibility() == View.INVISIBLE));
        assertEquals(View.VISIBLE, broken.placeholder.getVisibility());

        BannerHolder banner = BannerHolder.create(parent);
        parent.addView(banner.itemView);
        banner.bind(Uri(new File(activity.getCacheDir(), "missing.png")));
        // A failed banner hides its whole item view. Binding a real picture to the same holder
        // shows the view again.
        assertTrue(await(() -> banner.itemView.getVisibility() == View.GONE));
        banner.bind(picture());
        assertTrue(await(() -> banner.itemView.getVisibility() == View.VISIBLE));
    }

    @Test
    public void loadingAndBackgroundHoldersOnFailure() {
        LoadingImageHolder loading = LoadingImageHolder.create(parent);
        // For kind 15, onImageFailed returns false and hides the image view. onImageLoaded shows
        // it again.
        assertFalse(new MultiTypeDelegate(loading, 15).onImageFailed());
        assertEquals(View.GONE, loading.imageView.getVisibility());
        new MultiTypeDelegate(loading, 15).onImageLoaded();
        assertEquals(View.VISIBLE, loading.imageView.getVisibility());

        BackgroundHolder background = BackgroundHolder.create(parent);
        // The background starts out GONE, so a VISIBLE view showing default_destination_bkg proves
        // the failure fallback applied it.
        background.background.setVisibility(View.GONE);
        assertFalse(new MultiTypeDelegate(background, 17).onImageFailed());
        assertEquals(View.VISIBLE, background.background.getVisibility());
        assertEquals(R.drawable.default_destination_bkg,
                shadowOf(background.background.getBackground()).getCreatedFromResId());
    }

    @Test
    public void loadProgressSpinnersAndInitials() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        ProgressHolder progress = new ProgressHolder(inflater.inflate(R.layout.holder_progress_image, parent, false));
        MultiCallback progressCallback = new MultiCallback(progress, 16);
        progressCallback.showProgress();
        assertEquals(View.VISIBLE, progress.progressBar.getVisibility());
        // updateView returns false and makes the spinner INVISIBLE, which keeps its layout space,
        // rather than GONE.
        assertFalse(progressCallback.updateView());
        assertEquals(View.INVISIBLE, progress.progressBar.getVisibility());

        HeaderHolder header = new HeaderHolder(inflater.inflate(R.layout.holder_header, parent, false));
        new MultiCallback(header, 17).showProgress();
        assertEquals(View.VISIBLE, header.loadingView.getVisibility());
        new MultiCallback(header, 17).updateView();
        // For a header, by contrast, the loading view becomes GONE.
        assertEquals(View.GONE, header.loadingView.getVisibility());

        EmptyHolder empty = new EmptyHolder(inflater.inflate(R.layout.holder_initials, parent, false));
        empty.item = new EmptyHolder.Item("Anna Berg", null);
        MultiCallback emptyCallback = new MultiCallback(empty, 3);
        // While loading, the initials are hidden and the progress view shown. updateView swaps
        // them back and fills in initials from the name's two words, here "AB".
        emptyCallback.showProgress();
        assertEquals(View.GONE, empty.initialsView.getVisibility());
        assertEquals(View.VISIBLE, empty.progressView.getVisibility());
        emptyCallback.updateView();
        assertEquals(View.VISIBLE, empty.initialsView.getVisibility());
        assertEquals(View.GONE, empty.progressView.getVisibility());
        assertEquals("AB", empty.initialsView.getText().toString());
    }
}
