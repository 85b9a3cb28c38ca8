/*
 * Checks assorted TripQueries helpers against the libraries they mirror: media3's escaped-value
 * and MPEG-H header readers on a BitReader, CameraX's choice of a camera id for a lens facing,
 * Material's attribute resolution, and small list and array utilities. Inputs are tiny hand-made
 * byte arrays or Robolectric shadows. Most checks compare the result with the library call on the
 * same input.
 */
package app.trip.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.ContextThemeWrapper;

import com.google.android.material.resources.MaterialAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.List;

import bits.BitReader;
import camera.CameraManagerWrapper;
import kotlin.collections.builders.ListBuilder;

/** TripQueries shims: media3 DRM/MPEG-H helpers, CameraX camera choice, Material attributes, list helpers. */
@RunWith(RobolectricTestRunner.class)
public class MediaCameraListShimsTest {

    /**
     * Packs the ints into bytes and reads an escaped value with widths of 5, then 8, then 16 bits.
     */
    private static int escaped(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return TripQueries.readEscapedValue(new BitReader(data), 5, 8, 16);
    }

    @Test
    public void mpeghFieldsAndDrmErrorsAsMedia3() {
        assertEquals(12, escaped(0x60));
        // Five one bits (31) escape to the next 8 bits, here 00001010 = 10, giving 31 + 10 = 41.
        // In the next case a full 8-bit 255 escapes again, and the 16 bits then read 100, so 31 +
        // 255 + 100 = 386.
        assertEquals(41, escaped(0xF8, 0x50));
        assertEquals(386, escaped(0xFF, 0xF8, 0x03, 0x20));
        // An escape with too few bits left, or no data at all, yields -1.
        assertEquals(-1, escaped(0xF8));
        assertEquals(-1, escaped());
        // A third width of 32 bits is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TripQueries.readEscapedValue(new BitReader(new byte[8]), 5, 8, 32));

        int[][] headers = {{0, 0, 0}, {0, 0x10, 0}, {0, 0x18, 0}};
        int[] ends = {13, 18, 24};
        // Each header sets more flag bits in its second byte, and skipHeaderFields consumes more
        // bits: 13, then 18, then 24.
        for (int i = 0; i < headers.length; i++) {
            byte[] data = new byte[4];
            for (int j = 0; j < 3; j++) data[j] = (byte) headers[i][j];
            BitReader reader = new BitReader(data);
            TripQueries.skipHeaderFields(reader);
            assertEquals(ends[i], reader.getPosition());
        }
        // type 0 skips one 6-bit field; type 1 skips (count+1) 7-bit entries: 3 → 4 × 7
        BitReader type0 = new BitReader(new byte[4]);
        TripQueries.skipPresentationConfig(type0);
        assertEquals(8, type0.getPosition());
        // 0x46 is 01000110: a 2-bit type 01 followed by a 5-bit count 00011 = 3.
        BitReader type1 = new BitReader(new byte[]{0x46, 0, 0, 0, 0});
        TripQueries.skipPresentationConfig(type1);
        assertEquals(2 + 5 + 28, type1.getPosition());

        // media3 applies the DRM workarounds on API 34 only; Robolectric runs 35
        NoSuchMethodError busy = new NoSuchMethodError("Landroid/media/ResourceBusyException;.<init>(Ljava/lang/String;)V");
        // Both checks return false here, even for messages that name the matching exception.
        assertFalse(TripQueries.isResourceBusyInitError(busy));
        assertFalse(TripQueries.isNotProvisionedInitError(new NoSuchMethodError("Landroid/media/NotProvisionedException;.<init>(")));
    }

    private static CameraCharacteristics facing(int lensFacing) {
        // A shadow characteristics object with only LENS_FACING set.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        return characteristics;
    }

    @Test
    public void skippedCameraIdAsCameraXHeuristic() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 faces back and camera 1 faces front; id 2 is listed below but is never
        // registered.
        shadowOf(manager).addCamera("0", facing(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", facing(CameraCharacteristics.LENS_FACING_FRONT));
        CameraManagerWrapper cameras = new CameraManagerWrapper(context);
        List<String> ids = Arrays.asList("0", "1", "2");
        // Facing 1 picks "1" and facing 0 picks "0". A null facing, a list without "1", or facing
        // 2 all give null.
        assertEquals("1", TripQueries.findCameraIdForFacing(cameras, 1, ids));
        assertEquals("0", TripQueries.findCameraIdForFacing(cameras, 0, ids));
        assertNull(TripQueries.findCameraIdForFacing(cameras, null, ids));
        assertNull(TripQueries.findCameraIdForFacing(cameras, 1, Arrays.asList("0", "2")));
        assertNull(TripQueries.findCameraIdForFacing(cameras, 2, ids));
    }

    @Test
    public void attributesResolvedAsMaterialAttributes() {
        // The theme resolves some of these attributes but not layout_width, so both found and
        // missing cases are compared.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light);
        int[] attributes = {android.R.attr.windowActionBar, android.R.attr.windowNoTitle, android.R.attr.colorPrimary, android.R.attr.layout_width};
        for (int attribute : attributes) {
            for (boolean fallback : new boolean[]{true, false}) {
                // The shim takes the attribute before the context, the reverse of
                // MaterialAttributes.
                assertEquals(MaterialAttributes.resolveBoolean(context, attribute, fallback), TripQueries.resolveBoolean(attribute, context, fallback));
            }
            assertEquals(MaterialAttributes.resolve(context, attribute) == null, TripQueries.resolveAttribute(attribute, context) == null);
        }
        assertEquals(MaterialAttributes.resolve(context, android.R.attr.colorPrimary).data,
                TripQueries.resolveRequiredAttribute(context, android.R.attr.colorPrimary, "View").data);
        // A missing required attribute throws, with the same message MaterialAttributes builds for
        // the same component name.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> TripQueries.resolveRequiredAttribute(context, android.R.attr.layout_width, "ChipGroup"));
        assertEquals(assertThrows(IllegalArgumentException.class,
                () -> MaterialAttributes.resolveTypedValueOrThrow(context, android.R.attr.layout_width, "ChipGroup")).getMessage(), missing.getMessage());
    }

    @Test
    public void listHelpersAndBlankApiKey() {
        Object[] items = {"a", "b"};
        // Index 1 is nulled and index 5, past the end, is ignored, while -1 still throws.
        TripQueries.clearArrayItem(1, items);
        TripQueries.clearArrayItem(5, items);
        assertArrayEquals(new Object[]{"a", null}, items);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> TripQueries.clearArrayItem(-1, items));

        ListBuilder<String> builder = new ListBuilder<>();
        builder.add("x");
        builder.add("y");
        // The list returned from the builder rejects further adds.
        List<String> built = TripQueries.buildList(builder);
        assertEquals(Arrays.asList("x", "y"), built);
        assertThrows(UnsupportedOperationException.class, () -> built.add("z"));
        assertEquals(List.of(7), TripQueries.singletonList(7));
        assertEquals("", TripQueries.getApiKey());
    }
}
