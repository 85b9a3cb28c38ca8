/*
 * Reads the 8-byte header of a RIFF chunk without consuming any input. peekFully copies the bytes
 * into the caller's scratch buffer. The id is then read big-endian and the size little-endian as
 * unsigned.
 */
package wav;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

/** The 8-byte header of a RIFF/WAV chunk: its four-character id (big-endian int) and body size. */
public final class WavChunkHeader {

    /** Size of a chunk header in bytes. */
    public static final int SIZE_IN_BYTES = 8;

    public final int id;
    public final long size;

    private WavChunkHeader(int id, long size) {
        this.id = id;
        this.size = size;
    }

    /** Reads the header at the input's peek position (without advancing it) into {@code scratch}. */
    public static WavChunkHeader peek(ExtractorInput input, ParsableByteArray scratch) throws IOException {
        // scratch must hold at least 8 bytes. Only the peek position moves, so the caller can
        // still skip or read the chunk afterwards.
        input.peekFully(scratch.getData(), 0, SIZE_IN_BYTES);
        // Resetting the position makes the reads start at the bytes just copied, whatever scratch
        // held before.
        scratch.setPosition(0);
        int id = scratch.readInt();
        // Reading the size as unsigned keeps values above 2^31 − 1 positive in the long, up to
        // 4294967295.
        long size = scratch.readLittleEndianUnsignedInt();
        return new WavChunkHeader(id, size);
    }
}
