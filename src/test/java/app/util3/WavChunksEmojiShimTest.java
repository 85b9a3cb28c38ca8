/*
 * Checks AppUtils' WAV reading against the layout that media3's extractor input uses, and its
 * emoji consistency set against the platform's. wav builds a little-endian buffer: a 12-byte
 * header with caller-chosen tags, then a fmt chunk whose declared size the caller picks, a LIST
 * chunk and a data chunk. input wraps that buffer in a DefaultExtractorInput, so a test can check
 * the read position after a chunk search and see which bytes were consumed.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Set;

import wav.WavChunkHeader;

/** app/util3/AppUtils WAV header reading as media3's WavHeaderReader, and the emoji consistency set. */
@RunWith(RobolectricTestRunner.class)
public class WavChunksEmojiShimTest {

    /**
     * This is the chunk id that findWavChunk searches for; the returned header's id must equal it.
     */
    private static final int DATA = 0x64617461;

    private static DefaultExtractorInput input(byte[] data) throws Exception {
        ByteArrayDataSource source = new ByteArrayDataSource(data);
        source.open(new DataSpec(Uri.EMPTY));
        return new DefaultExtractorInput(source, 0, data.length);
    }

    private static byte[] wav(String riff, String form, long firstChunkSize) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // The header is a 4-byte tag, a size, then a 4-byte form tag; only the two tags change
        // between the isWavFile cases.
        b.put(riff.getBytes()).putInt(50).put(form.getBytes());
        // RIFF chunks with an odd size are padded to an even length, so the 13 declared bytes are
        // followed by one pad byte, 14 in all.
        b.put("fmt ".getBytes()).putInt((int) firstChunkSize).put(new byte[14]); // 13-byte body + pad
        b.put("LIST".getBytes()).putInt(4).put(new byte[4]);
        b.put("data".getBytes()).putInt(4).put(new byte[]{1, 2, 3, 4});
        return b.array();
    }

    @Test
    public void wavFileAndChunksFound() throws Exception {
        // Both RIFF and RF64 headers with form WAVE are accepted; a different form or a different
        // leading tag is rejected.
        assertTrue(AppUtils.isWavFile(input(wav("RIFF", "WAVE", 13))));
        assertTrue(AppUtils.isWavFile(input(wav("RF64", "WAVE", 13))));
        assertFalse(AppUtils.isWavFile(input(wav("RIFF", "AVI ", 13))));
        assertFalse(AppUtils.isWavFile(input(wav("FORM", "WAVE", 13))));

        DefaultExtractorInput in = input(wav("RIFF", "WAVE", 13));
        // Skipping the 12-byte header makes the search start at the first chunk header.
        in.skipFully(12);
        // fmt takes 8 + 13 + 1 = 22 bytes and LIST takes 8 + 4 = 12, so the search ends at 46.
        WavChunkHeader data = AppUtils.findWavChunk(DATA, in, new ParsableByteArray(8));
        assertEquals(DATA, data.id);
        assertEquals(4, data.size);
        // unknown chunks skipped with the odd chunk's padding byte; the data header is only peeked
        assertEquals(12 + 22 + 12, in.getPosition());

        // A declared size just under the 32-bit limit is more than the buffer holds, and
        // findWavChunk must throw ParserException instead of trying to skip it.
        DefaultExtractorInput huge = input(wav("RIFF", "WAVE", 0xFFFFFFF0L));
        huge.skipFully(12);
        assertThrows(ParserException.class, () -> AppUtils.findWavChunk(DATA, huge, new ParsableByteArray(8)));
    }

    @Test
    public void emojiConsistencySetAsThePlatform() {
        Set<?> platform;
        // On platform levels without EmojiConsistency the lookup throws; catching Throwable also
        // covers linkage errors, and the expected set then falls back to empty, so ours must be
        // empty too.
        try {
            platform = android.text.EmojiConsistency.getEmojiConsistencySet();
        } catch (Throwable e) {
            platform = Collections.emptySet();
        }
        Set<?> ours = AppUtils.getEmojiConsistencySet();
        assertEquals(platform.size(), ours.size());
        for (Object item : ours) {
            // Only the size is compared with the platform, so every element must also be an int[].
            assertTrue(item instanceof int[]);
        }
    }
}
