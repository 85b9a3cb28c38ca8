/*
 * Tests the image helpers of TripQueries under Robolectric: PNGs written into app storage are
 * decoded into downscaled bitmaps, sample sizes are computed from decoded bounds alone, and media
 * entries are built for local file paths. The store helper writes a picture at the FileStorage
 * path for a name and returns only the name, which loadScaledBitmap resolves against the same
 * storage again.
 */
package app.trip.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.media.MediaEntry;
import app.storage.FileStorage;

/** Downscaled bitmaps of stored pictures, and media items for local files. */
@RunWith(RobolectricTestRunner.class)
// Native decodeFile needs java.io opened to Robolectric (not set in the surefire config).
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageFilesTest {

    /**
     * Writes a black PNG of the given size at the storage path for name; mkdirs runs first so the
     * folder exists before ImageIO writes the file, and the bare name is returned for the loader.
     */
    private static String store(Context context, String name, int width, int height) throws Exception {
        File file = new File(FileStorage.forContext(context).getPath(name));
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return name;
    }

    @Test
    public void scaledBitmapFitsIn200Px() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 1000x600 must fit in 200 px: 1000/4 = 250 is still too wide, so the divisor becomes 8,
        // giving 125x75 with the aspect ratio kept.
        Bitmap big = TripQueries.loadScaledBitmap(context, store(context, "big.png", 1000, 600));
        assertEquals(125, big.getWidth());
        assertEquals(75, big.getHeight());
        // A 150x90 picture already fits within 200 px, so it is decoded at full size; an empty
        // name yields null rather than an exception.
        Bitmap small = TripQueries.loadScaledBitmap(context, store(context, "small.png", 150, 90));
        assertEquals(150, small.getWidth());
        assertNull(TripQueries.loadScaledBitmap(context, ""));
    }

    @Test
    public void sampleSizeIsPowerOfTwoKeepingLongestSideUnderMax() {
        // Each case is width, height, max and expected sample. The 400 and 401 pair marks the
        // boundary: 400/2 = 200 fits, while 401/2 = 200.5 does not, so the next power, 4, is used.
        int[][] cases = {{4000, 3000, 1000, 4}, {3000, 4000, 1000, 4}, {1000, 1000, 1000, 1}, {1001, 10, 1000, 2},
                {400, 100, 200, 2}, {401, 100, 200, 4}};
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            int sample = TripQueries.calculateInSampleSize(options, c[2]);
            assertEquals(c[0] + "x" + c[1], c[3], sample);
            // Integer division makes this check looser than the expected values above; it only
            // guards that the longest side ends up at or under max.
            assertTrue(Math.max(c[0], c[1]) / sample <= c[2]);
        }
    }

    @Test
    public void mediaItemForLocalFile() {
        Context context = RuntimeEnvironment.getApplication();
        // Type 7 maps to typeCode 6 and type 6 to 15, while type 3 leaves typeCode null; the id
        // becomes the decimal mediaId and the path becomes a file URI.
        MediaEntry video = TripQueries.createMediaItem(12, 7, context, "Clip", "/data/clip.mp4");
        assertEquals("12", video.mediaId);
        assertEquals(Integer.valueOf(6), video.metadata.typeCode);
        assertEquals("Clip", video.metadata.title);
        assertEquals(Uri.fromFile(new File("/data/clip.mp4")), video.localConfig.uri);
        MediaEntry audio = TripQueries.createMediaItem(13, 6, context, null, "/data/a.mp3");
        assertEquals(Integer.valueOf(15), audio.metadata.typeCode);
        // A null title is stored as an empty string, not as null.
        assertEquals("", audio.metadata.title);
        assertNull(TripQueries.createMediaItem(14, 3, context, "x", "/data/x").metadata.typeCode);
    }
}
