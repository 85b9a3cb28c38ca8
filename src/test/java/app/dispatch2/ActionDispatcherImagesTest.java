/*
 * Checks ActionDispatcher's image callbacks for header rows, header fragments and several
 * standalone image widgets. Header rows are driven directly through onLoadFailed on inflated
 * cards. The fragments and widgets instead start a real load of a file that does not exist, are
 * polled with Db.await until it fails, and are then called with onLoadSuccess or onLoadFailed by
 * hand. Every test shares a fresh activity whose content is a FrameLayout with a generated id, and
 * that activity is destroyed afterwards.
 */
package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import destinations.DestinationHeader;
import guides.GuideHeader;
import overlay.OverlayPanel;
import places.PlaceHeader;
import retry.TapToRetryImageView;
import screens.HeaderImageFragment;
import screens.ImageScreen;
import testsupport.Db;
import tours.TourHeader;

/** ActionDispatcher header images (11, 20, 22, 23, 25, else) and other images (0, 1, 14). */
@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherImagesTest {

    private ActivityController<GuidesActivity> controller;
    private GuidesActivity activity;
    private FrameLayout parent;
    private String missing;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GuidesActivity.class).setup();
        activity = controller.get();
        parent = new FrameLayout(activity);
        parent.setId(View.generateViewId());
        activity.setContentView(parent);
        // URI of a cache file that is never written, so every load of it fails.
        missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png")).toString();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Inflates an image card, gives its image a 4x4 bitmap and then hides it. A failure handler
     * must both reveal the image and replace or clear the bitmap for the assertions below to pass.
     */
    private View card() {
        View card = LayoutInflater.from(activity).inflate(R.layout.holder_image_card, parent, false);
        ((ImageView) card.findViewById(R.id.holder_image)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        card.findViewById(R.id.holder_image).setVisibility(View.GONE);
        return card;
    }

    /**
     * Returns the resource id the shadow recorded for the current drawable. It only identifies a
     * picture that was set from a resource, not one from setImageBitmap.
     */
    private static int shownRes(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void headerRowsShowDefaultImageOnFailure() {
        View destination = card();
        View place = card();
        View tour = card();
        View guide = card();
        // Kind 11 on a destination header reports the failure as not handled. The return values of
        // the other three kinds are not checked.
        assertFalse(new ActionDispatcher(new DestinationHeader(destination), 11).onLoadFailed());
        new ActionDispatcher(new PlaceHeader(place), 20).onLoadFailed();
        new ActionDispatcher(new TourHeader(tour), 22).onLoadFailed();
        new ActionDispatcher(new GuideHeader(guide), 23).onLoadFailed();
        // Every kind reveals its row, including the guide header, which gets no default picture.
        for (View row : new View[]{destination, place, tour, guide}) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.holder_image).getVisibility());
        }
        assertEquals(R.drawable.default_destination_bkg, shownRes(destination.findViewById(R.id.holder_image)));
        assertEquals(R.drawable.default_destination_bkg, shownRes(place.findViewById(R.id.holder_image)));
        assertEquals(R.drawable.default_destination_bkg, shownRes(tour.findViewById(R.id.holder_image)));
        // The guide header is emptied, not given a default picture.
        ImageView guideImage = guide.findViewById(R.id.holder_image);
        // Accepts either no drawable or a BitmapDrawable whose bitmap was cleared. The cast
        // assumes any drawable left behind is a BitmapDrawable.
        assertTrue(guideImage.getDrawable() == null
                || ((android.graphics.drawable.BitmapDrawable) guideImage.getDrawable()).getBitmap() == null);
    }

    @Test
    public void headerScreensFallBackWhenThePictureFails() throws Exception {
        ImageScreen screen = ImageScreen.newInstance(missing);
        // Here the screen is added rather than replaced, because the container is still empty.
        activity.getSupportFragmentManager().beginTransaction().add(parent.getId(), screen).commitNow();
        ImageView screenImage = (ImageView) screen.requireView();
        // The failure gives the image a drawable, which the next line identifies as the default
        // background.
        assertTrue(Db.await(() -> screenImage.getDrawable() != null));
        assertEquals(R.drawable.default_destination_bkg, shownRes(screenImage));

        HeaderImageFragment header = HeaderImageFragment.newInstance(missing);
        activity.getSupportFragmentManager().beginTransaction().replace(parent.getId(), header).commitNow();
        View headerImage = header.requireView();
        // On failure the header fragment hides its image instead of showing a fallback.
        assertTrue(Db.await(() -> headerImage.getVisibility() == View.GONE));
        // Kind 2 success on the same fragment makes the image visible again, synchronously.
        new ActionDispatcher(header, 2).onLoadSuccess();
        assertEquals(View.VISIBLE, headerImage.getVisibility());

        // Once the fragment is gone the result is ignored.
        activity.getSupportFragmentManager().beginTransaction().remove(header).commitNow();
        // Removing the fragment clears its imageHolder, and this is what makes the later callback
        // a no-op.
        assertNull(header.imageHolder);
        new ActionDispatcher(header, 2).onLoadFailed();
        // The image stays VISIBLE from the success call above, so the late failure changed
        // nothing.
        assertEquals(View.VISIBLE, headerImage.getVisibility());
    }

    @Test
    public void otherImagesTrackTheirLoad() throws Exception {
        ImageLoadState state = new ImageLoadState();
        // Kind 0 only toggles the loaded flag of an ImageLoadState: true on success, false on
        // failure.
        new ActionDispatcher(state, 0).onLoadSuccess();
        assertTrue(state.loaded);
        new ActionDispatcher(state, 0).onLoadFailed();
        assertFalse(state.loaded);

        TapToRetryImageView retry = new TapToRetryImageView(activity);
        OverlayPanel panel = new OverlayPanel(activity);
        // The fixed 40x40 size gives both widgets real dimensions for their loads.
        parent.addView(retry, new FrameLayout.LayoutParams(40, 40));
        parent.addView(panel, new FrameLayout.LayoutParams(40, 40));
        // The retry widget's first child is the image whose visibility its callbacks change.
        View retryImage = retry.getChildAt(0);
        retry.load(missing);
        // Preset to true so that false afterwards proves the failed load cleared it.
        panel.imageLoaded = true;
        panel.load(missing);
        assertTrue(Db.await(() -> retryImage.getVisibility() == View.GONE));
        // Read right after the retry image settles, with no wait of its own for the panel.
        assertFalse(panel.imageLoaded);
        // Kinds 1 and 14 undo the failure state: the retry image is shown again and the panel's
        // flag is set.
        new ActionDispatcher(retry, 1).onLoadSuccess();
        assertEquals(View.VISIBLE, retryImage.getVisibility());
        new ActionDispatcher(panel, 14).onLoadSuccess();
        assertTrue(panel.imageLoaded);
    }
}
