/*
 * Checks Delegate image callbacks: the loading flags of photo and cover loaders, and the
 * default_destination_bkg fallback in chat, guide and destination views. Views are attached to the
 * content FrameLayout of a fresh activity, loads point at a cache file that never exists, and
 * Db.await polls until the failures arrive. The destination case calls the delegate directly and
 * needs no wait.
 */
package app.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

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

import core.ChatMessageHolder;
import core.RemoteImageView;
import covers.CoverLoader;
import guides.GuideCard;
import holders.DestinationHolder;
import photos.PhotoLoader;
import testsupport.Db;

/** Delegate image callbacks: loading flags (kinds 14, 16) and default_destination_bkg on failure (8, 9, else). */
@RunWith(RobolectricTestRunner.class)
public class DelegateImagesTest {

    private ActivityController<GuidesActivity> controller;
    private FrameLayout parent;
    private String missing;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GuidesActivity.class).setup();
        parent = new FrameLayout(controller.get());
        controller.get().setContentView(parent);
        missing = Uri.fromFile(new File(controller.get().getCacheDir(), "missing.png")).toString();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Returns an image view attached at a fixed 40x40 size, so its load has real dimensions to
     * work with.
     */
    private RemoteImageView attached() {
        RemoteImageView view = new RemoteImageView(controller.get());
        parent.addView(view, new FrameLayout.LayoutParams(40, 40));
        return view;
    }

    @Test
    public void loadersAreBusyUntilTheLoadFails() throws Exception {
        PhotoLoader photo = new PhotoLoader(attached());
        CoverLoader cover = new CoverLoader(attached());
        photo.load(missing);
        cover.load(missing);
        // The flags are already true right after load returns, before the failure arrives.
        assertTrue(photo.isLoading && cover.isLoading);
        // A failed load clears both flags.
        assertTrue(Db.await(() -> !photo.isLoading && !cover.isLoading));
    }

    @Test
    public void failedPicturesShowDefaultBackground() throws Exception {
        ChatMessageHolder chat = ChatMessageHolder.create(parent);
        parent.addView(chat.itemView);
        chat.bind("Hello", missing);
        View chatImage = chat.binding.imageView;
        GuideCard card = GuideCard.create(parent);
        parent.addView(card.itemView);
        // An overlay is set first, so a null color filter later proves the failure cleared it.
        card.coverView.setOverlayColor(0xff000000);
        card.bind("Oslo", missing);
        // The wait ends when the chat image has a background and the card's filter is gone, both
        // set by failure handlers.
        assertTrue(Db.await(() -> chatImage.getBackground() != null && card.coverView.getColorFilter() == null));
        assertEquals(View.VISIBLE, chatImage.getVisibility());
        // The chat image gets the default as its background, while the guide card gets it as its
        // drawable.
        assertEquals(R.drawable.default_destination_bkg, shadowOf(chatImage.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.default_destination_bkg, shadowOf(card.coverView.getDrawable()).getCreatedFromResId());

        DestinationHolder destination = new DestinationHolder(
                LayoutInflater.from(controller.get()).inflate(R.layout.holder_image_card, parent, false));
        destination.image.setOverlayColor(0xff000000);
        // Kind 8 handles the failure at once, returns false, clears the overlay and shows the
        // default picture.
        assertFalse(new Delegate(destination, 8).onLoadFailed());
        assertEquals(null, destination.image.getColorFilter());
        assertEquals(R.drawable.default_destination_bkg, shadowOf(destination.image.getDrawable()).getCreatedFromResId());
    }
}
