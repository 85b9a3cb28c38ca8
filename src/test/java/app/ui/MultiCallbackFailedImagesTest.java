/*
 * Checks that each of the four card holder types, all built from the same image card layout,
 * reacts to its MultiCallback failure kind in the same way. Each one makes updateView return
 * false, shows the image again and gives it the default destination background. The loop index
 * picks both the holder and the kind, so the holder order and the kind order must stay aligned.
 * The bitmap set beforehand shows whether the handler was reset.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.acis.guides.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import holders.ActivityHolder;
import holders.DestinationHolder;
import holders.GuideHolder;
import holders.ImageHolder;
import holders.LodgingHolder;

/** MultiCallback failed images (kinds 19-22): the card's image handler shows default_destination_bkg. */
@RunWith(RobolectricTestRunner.class)
public class MultiCallbackFailedImagesTest {

    @Test
    public void failedCardImagesShowDefaultBackground() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Order matters here: index i pairs holders[i] with kind 19 + i, so the destination holder
        // gets 19 and the activity holder gets 22.
        ImageHolder[] holders = {
                new DestinationHolder(inflater.inflate(R.layout.holder_image_card, parent, false)),
                new LodgingHolder(inflater.inflate(R.layout.holder_image_card, parent, false)),
                new GuideHolder(inflater.inflate(R.layout.holder_image_card, parent, false)),
                new ActivityHolder(inflater.inflate(R.layout.holder_image_card, parent, false))};
        for (int i = 0; i < holders.length; i++) {
            ImageView image = holders[i].itemView.findViewById(R.id.holder_image);
            Bitmap old = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            image.setImageBitmap(old);
            // The image starts hidden, so the visibility assertion after updateView proves that
            // the callback turned it back on.
            image.setVisibility(View.GONE);
            assertFalse(new MultiCallback(holders[i], 19 + i).updateView());
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(R.drawable.default_destination_bkg, shadowOf(image.getBackground()).getCreatedFromResId());
            // 20-22 reset the handler first (old picture released); 19 keeps it.
            assertEquals(i > 0, old.isRecycled());
        }
    }
}
