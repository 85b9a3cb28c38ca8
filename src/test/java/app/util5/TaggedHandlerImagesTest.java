/*
 * Verifies how TaggedHandler image callbacks update the views that own them. A loaded bitmap sets
 * each owner's imageLoaded flag and a failure clears it; the destination header also becomes
 * visible again with a default background. A trip item's image view shows or hides itself
 * depending on whether its TripDetails holds a non-blank image URL.
 */
package app.util5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.acis.guides.R;
import com.velbevik.view.component.ImageViewWithCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.destination.DestinationHeader;
import app.entries.EntryCardView;
import app.entries.EntryView;
import app.gallery.GalleryItemView;
import app.tripdetails.TripDetails;
import app.viewmodel.ModelHolder;

/** TaggedHandler image callbacks: imageLoaded flags (17, 23, 27, 28) and the trip item's header image (else). */
@RunWith(RobolectricTestRunner.class)
public class TaggedHandlerImagesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This is a tiny 4x4 bitmap; setting any bitmap on these image views is what fires the loaded
     * callback in these tests.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void viewsRecordWhetherTheirImageLoaded() {
        GalleryItemView gallery = new GalleryItemView(context);
        EntryView entry = new EntryView(context);
        EntryCardView card = new EntryCardView(context);
        DestinationHeader header = new DestinationHeader(context);
        gallery.imageView.setImageBitmap(bitmap());
        entry.imageView.setImageBitmap(bitmap());
        card.imageView.setImageBitmap(bitmap());
        header.imageView.setImageBitmap(bitmap());
        assertTrue(gallery.imageLoaded && entry.imageLoaded && card.imageLoaded && header.imageLoaded);

        // For these three views, the failure is reported by a new kind-0 handler wrapped around
        // each image view, not by a handler the owning view keeps.
        for (ImageViewWithCallBack view : new ImageViewWithCallBack[]{gallery.imageView, entry.imageView, card.imageView}) {
            new TaggedHandler(view, 0).notifyImageFailed();
        }
        // The header is hidden first, so the checks below show that its failure path makes the
        // image view visible again and sets the default destination background.
        header.imageView.setVisibility(View.GONE);
        header.imageHandler.notifyImageFailed();
        assertFalse(gallery.imageLoaded || entry.imageLoaded || card.imageLoaded || header.imageLoaded);
        assertEquals(View.VISIBLE, header.imageView.getVisibility());
        assertEquals(R.drawable.default_destination_bkg, shadowOf(header.imageView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tripItemImageShownOnlyWithAUrl() {
        ImageViewWithCallBack view = new ImageViewWithCallBack(context);
        TaggedHandler handler = new TaggedHandler(view, 0);
        TripDetails details = new TripDetails();
        details.imageUrl = "https://cdn.example/trip.jpg";
        // The view's callback wraps a ModelHolder of the details and a handler, and it reads
        // details.imageUrl on every callback. Changing the field between loads therefore changes
        // the outcome.
        view.setImageCallBack(new TaggedHandler(new ModelHolder(details, handler), 0));
        view.setVisibility(View.GONE);
        view.setImageBitmap(bitmap());
        assertEquals(View.VISIBLE, view.getVisibility());

        // A URL made only of whitespace counts as no URL, so the next load hides the view.
        details.imageUrl = " ";
        view.setImageBitmap(bitmap());
        assertEquals(View.GONE, view.getVisibility());

        details.imageUrl = "https://cdn.example/trip.jpg";
        view.setVisibility(View.VISIBLE);
        // Even with a URL, a failure hides the view and returns false.
        assertFalse(view.callback.onImageFailed());
        assertEquals(View.GONE, view.getVisibility());

        // Without details the view is left as it is.
        view.setImageCallBack(new TaggedHandler(new ModelHolder(null, handler), 0));
        view.setImageBitmap(bitmap());
        // Visibility is reset after the load, so the assertion below isolates the failure
        // callback.
        view.setVisibility(View.VISIBLE);
        assertFalse(view.callback.onImageFailed());
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
