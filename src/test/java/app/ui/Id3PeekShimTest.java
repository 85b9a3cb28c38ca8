package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.common.Metadata;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Id3Peeker;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** MultiCallback.readId3Tag peeks stacked ID3 tags as media3's Id3Peeker does; buildParams wraps a source's map. */
@RunWith(RobolectricTestRunner.class)
public class Id3PeekShimTest {

    private static byte[] tag(String title) {
        byte[] text = ("\u0003" + title).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frames = 10 + text.length;
        out.writeBytes(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames});
        out.writeBytes(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte) text.length, 0, 0});
        out.writeBytes(text);
        return out.toByteArray();
    }

    private static DefaultExtractorInput input(byte[] data) throws Exception {
        ByteArrayDataSource source = new ByteArrayDataSource(data);
        source.open(new DataSpec(Uri.EMPTY));
        return new DefaultExtractorInput(source, 0, data.length);
    }

    @Test
    public void stackedTagsPeekedAsMedia3() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(tag("First"));
        file.writeBytes(tag("Second"));
        file.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x10, 0x00, 1, 2, 3, 4, 5, 6, 7, 8});
        for (byte[] data : new byte[][]{file.toByteArray(), new byte[]{1, 2, 3}, new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0}}) {
            DefaultExtractorInput lib = input(data);
            DefaultExtractorInput ours = input(data);
            Metadata expected = new Id3Peeker().peekId3Data(lib, null);
            Metadata actual = new MultiCallback(3).readId3Tag(ours, null);
            assertEquals(expected, actual);
            assertEquals(lib.getPeekPosition(), ours.getPeekPosition());
        }
        Metadata first = new MultiCallback(3).readId3Tag(input(file.toByteArray()), null);
        assertEquals(1, first.length());
        assertEquals("First", ((androidx.media3.extractor.metadata.id3.TextInformationFrame) first.get(0)).values.get(0));
        assertNull(new MultiCallback(3).readId3Tag(input(new byte[]{1, 2, 3}), null));
    }

    @Test
    public void requestParamsWrapTheSourcesEntries() {
        java.util.Map<String, String> map = java.util.Collections.singletonMap("q", "Oslo");
        assertEquals(map, new MultiCallback((params.ParamSource) () -> map, 0).buildParams().values);
    }
}
