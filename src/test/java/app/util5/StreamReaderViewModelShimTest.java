/*
 * Checks two separate roles of TaggedHandler. One reads unsigned big-endian values, skips bytes
 * and fills buffers from an input stream, and signals end of input with imageparse's
 * EndOfFileException. The other returns the same ViewModel instance that a ViewModelProvider gives
 * for an activity.
 */
package app.util5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** TaggedHandler as Glide's image-header stream reader and as a ViewModel lookup. */
@RunWith(RobolectricTestRunner.class)
public class StreamReaderViewModelShimTest {

    /**
     * An empty named subclass is needed because the lookup only accepts named classes. The
     * anonymous class at the end of the second test is rejected with an IllegalArgumentException.
     */
    public static class CountModel extends ViewModel {
    }

    @Test
    public void readsUintsSkipsAndFillsLikeGlidesStreamReader() throws Exception {
        // The bytes 0x12 and 0x34 read as 0x1234, high byte first, and 0xFF reads as 255 because
        // it is unsigned. skip(2) then drops 1 and 2, which leaves 3 to 6 for the buffer fill.
        TaggedHandler reader = new TaggedHandler(new ByteArrayInputStream(new byte[]{0x12, 0x34, (byte) 0xFF, 1, 2, 3, 4, 5, 6}), 0);
        assertEquals(0x1234, reader.getUInt16());
        assertEquals(255, reader.getUInt8());
        assertEquals(2, reader.skip(2));
        // A negative count moves nothing and returns 0.
        assertEquals(0, reader.skip(-5));
        byte[] buffer = new byte[8];
        assertEquals(0, reader.read(0, buffer));
        // Asking for 8 bytes when only 4 remain returns 4, and the rest of the buffer keeps its
        // zeros.
        assertEquals(4, reader.read(8, buffer));
        assertArrayEquals(new byte[]{3, 4, 5, 6, 0, 0, 0, 0}, buffer);
        // at the end: skip gives 0, uint8 and read throw Glide's end-of-file
        assertEquals(0, reader.skip(10));
        assertThrows(imageparse.EndOfFileException.class, reader::getUInt8);
        assertThrows(imageparse.EndOfFileException.class, () -> reader.read(2, buffer));
    }

    @Test
    public void viewModelUnderTheDefaultKeyAsViewModelProvider() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewModel ours = new TaggedHandler(activity).getViewModel(CountModel.class);
        // Both lookups return the same instance, so the handler stores the model under the
        // provider's default key and shares it with ViewModelProvider.
        assertSame(new ViewModelProvider(activity).get(CountModel.class), ours);
        assertSame(ours, new TaggedHandler(activity).getViewModel(CountModel.class));
        ViewModel anonymous = new ViewModel() { };
        assertThrows(IllegalArgumentException.class, () -> new TaggedHandler(activity).getViewModel(anonymous.getClass()));
        activity.finish();
    }
}
