/*
 * Reads bits from a byte array using one bit position shared by all the read and skip methods.
 */
package bits;

/** Reads a byte array bit by bit, most significant bit first. */
public class BitReader {

    private final byte[] data;
    private final int limitBits;
    private int position;

    public BitReader(byte[] data) {
        this(data, data.length);
    }

    public BitReader(byte[] data, int limitBytes) {
        this.data = data;
        this.limitBits = limitBytes * 8;
    }

    public int bitsLeft() {
        return limitBits - position;
    }

    public int getPosition() {
        return position;
    }

    public boolean readBit() {
        // position >> 3 picks the byte and 0x80 >> (position & 7) picks the bit within it; for
        // example, position 10 tests mask 0x20 of byte 1.
        boolean bit = (data[position >> 3] & (0x80 >> (position & 7))) != 0;
        position++;
        return bit;
    }

    /** Reads up to 32 bits as an unsigned value (32 bits give the raw int). */
    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Each bit shifts in at the bottom, so bits 1, 0, 1 give 5.
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    public void skipBit() {
        skipBits(1);
    }

    public void skipBits(int count) {
        position += count;
        // Skips stop at the limit, so bitsLeft does not go negative from a skip.
        if (position > limitBits) {
            position = limitBits;
        }
    }
}
