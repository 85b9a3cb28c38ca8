/*
 * Checks that Delegate, built with kind 26 over a Bundle, stores metadata the way
 * MediaMetadata.Builder does, accepting or rejecting each put according to the key's expected
 * type. For every key, the builder and the delegate run the same put, and their outcomes must
 * print identically, whether the outcome is a value or an exception.
 */
package app.holder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Delegate kind 26 fills a Bundle as MediaMetadata(Compat).Builder does: the key's type decides. */
@RunWith(RobolectricTestRunner.class)
public class MediaMetadataShimTest {

    /**
     * Turns a call into a comparable string: its result, or the exception's simple class name and
     * message. Both sides may fail, as long as they fail alike.
     */
    private static String outcome(Callable<Object> call) {
        try {
            return String.valueOf(call.call());
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void keyTypesCheckedAsTheBuilder() {
        Bitmap art = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        String[] keys = {MediaMetadata.METADATA_KEY_DURATION, MediaMetadata.METADATA_KEY_TITLE,
                MediaMetadata.METADATA_KEY_ART, MediaMetadata.METADATA_KEY_USER_RATING, "app.custom"};
        for (String key : keys) {
            Bundle bundle = new Bundle();
            // A fresh Bundle, delegate and builder for each key keep one key's puts from leaking
            // into the next key's checks.
            Delegate delegate = new Delegate(bundle, 26);
            MediaMetadata.Builder builder = new MediaMetadata.Builder();
            // Delegate.putLong and putText take the value before the key, the reverse of the
            // builder's order.
            assertEquals(key, outcome(() -> builder.putLong(key, 9L).build().getLong(key)),
                    outcome(() -> { delegate.putLong(9L, key); return bundle.getLong(key); }));
            assertEquals(key, outcome(() -> builder.putString(key, "s").build().getString(key)),
                    outcome(() -> { delegate.putString(key, "s"); return bundle.getCharSequence(key); }));
            assertEquals(key, outcome(() -> builder.putText(key, "t").build().getText(key)),
                    outcome(() -> { delegate.putText("t", key); return bundle.getCharSequence(key); }));
            assertEquals(key, outcome(() -> builder.putBitmap(key, art).build().getBitmap(key) == art),
                    outcome(() -> { delegate.putBitmap(key, art); return bundle.getParcelable(key) == art; }));
        }
    }
}
