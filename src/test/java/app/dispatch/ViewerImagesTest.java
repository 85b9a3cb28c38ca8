/*
 * Drives image loads through real fragments and list holders hosted in a Robolectric
 * GuidesActivity, and checks which views each success or failure leaves visible. A load either
 * points at a small PNG freshly written to the cache directory or at a cache file that is never
 * created, so the same screens are tested on both paths. Each test puts its view into the content
 * FrameLayout and polls with Db.await until the asynchronous load has settled. A fresh activity is
 * built before every test and destroyed after it, so no fragment or holder carries over between
 * tests.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import gallery.GalleryPage;
import holders.DestinationHolder;
import holders.GuideHolder;
import testsupport.Db;
import viewer.ImageViewerFragment;
import viewer.ZoomViewerFragment;

/** MultiTypeDelegate viewer images (kinds 11-13) and destination/guide card failures (14, 16), through Glide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerImagesTest {

    /**
     * Kept so tearDown can move the same activity through the rest of its lifecycle.
     */
    private ActivityController<GuidesActivity> controller;
    private GuidesActivity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GuidesActivity.class).setup();
        activity = controller.get();
        parent = new FrameLayout(activity);
        // show() replaces fragments into this container by id, so it needs a generated id that no
        // inflated layout can already be using.
        parent.setId(View.generateViewId());
        activity.setContentView(parent);
    }

    @After
    public void tearDown() {
        // Runs the activity to destroyed so the fragments it hosts end before the next test builds
        // its own activity.
        controller.pause().stop().destroy();
    }

    /**
     * Writes an 8x8 ARGB bitmap as lossless PNG to pic.png and returns its file URI, giving the
     * loader a real image that decodes. Every call overwrites the same file.
     */
    private String picture() throws Exception {
        File file = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Returns a URI for missing.png, which nothing here ever writes, so any load of it fails.
     */
    private String missing() {
        return Uri.fromFile(new File(activity.getCacheDir(), "missing.png")).toString();
    }

    /**
     * commitNow applies the transaction before returning, so the fragment's view exists when the
     * caller reads it. Replace removes whatever fragment the container held before.
     */
    private <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(parent.getId(), fragment).commitNow();
        return fragment;
    }

    @Test
    public void galleryPageOverlayFollowsTheLoad() throws Exception {
        GalleryPage page = show(GalleryPage.newInstance(picture(), "Harbour"));
        View overlay = (View) page.overlay;
        // Success path: the wait ends only once the page has set its loaded flag and shown its
        // overlay.
        assertTrue(Db.await(() -> page.imageLoaded && overlay.getVisibility() == View.VISIBLE));

        GalleryPage broken = show(GalleryPage.newInstance(missing(), "Harbour"));
        // The flag is forced to true first, so seeing it turn false proves the failure callback
        // cleared it and does not just show that it was never set.
        broken.imageLoaded = true;
        assertTrue(Db.await(() -> !broken.imageLoaded));
        assertEquals(View.GONE, ((View) broken.overlay).getVisibility());
    }

    @Test
    public void viewersShowImageOrError() throws Exception {
        ImageViewerFragment viewer = show(ImageViewerFragment.newInstance(picture()));
        View root = viewer.requireView();
        // The progress view going away marks the end of the load; after that the image is visible
        // and the error view stays hidden.
        assertTrue(Db.await(() -> root.findViewById(R.id.viewer_progress).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, viewer.imageView.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.viewer_error).getVisibility());

        ZoomViewerFragment zoom = show(ZoomViewerFragment.newInstance(missing()));
        View zoomRoot = zoom.requireView();
        // The zoom viewer gets the missing file, so it should reach the opposite state: the error
        // shown, and both the image and the progress hidden.
        assertTrue(Db.await(() -> zoomRoot.findViewById(R.id.viewer_error).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, zoom.imageView.getVisibility());
        assertEquals(View.GONE, zoomRoot.findViewById(R.id.viewer_progress).getVisibility());

        // A viewer going away still reports the failure as handled and leaves its views alone.
        activity.getSupportFragmentManager().beginTransaction().remove(zoom).commitNow();
        assertTrue(new MultiTypeDelegate(zoom, 13).onImageFailed());
    }

    @Test
    public void destinationAndGuideCardsFallBackToDefaultBackground() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(activity);
        DestinationHolder destination = new DestinationHolder(inflater.inflate(R.layout.holder_image_card, parent, false));
        GuideHolder guide = new GuideHolder(inflater.inflate(R.layout.holder_image_card, parent, false));
        parent.addView(destination.itemView);
        parent.addView(guide.itemView);
        // Both images start INVISIBLE, so the later VISIBLE checks show that the failure handler
        // revealed them.
        destination.image.setVisibility(View.INVISIBLE);
        guide.image.setVisibility(View.INVISIBLE);
        destination.bindImage(missing());
        guide.bindImage(missing());
        // The wait ends once both holders have a background set by their failure handlers.
        assertTrue(Db.await(() -> destination.image.getBackground() != null && guide.image.getBackground() != null));
        for (core.RemoteImageView image : new core.RemoteImageView[]{destination.image, guide.image}) {
            assertEquals(View.VISIBLE, image.getVisibility());
            // The shadow drawable records the resource it was inflated from, which identifies the
            // default background without comparing pixels.
            assertEquals(R.drawable.default_destination_bkg, shadowOf(image.getBackground()).getCreatedFromResId());
        }
        // Kind 16 on the guide holder reports the failure as not handled (false), unlike kind 13
        // on the detached viewer above.
        assertFalse(new MultiTypeDelegate(guide, 16).onImageFailed());
    }
}
