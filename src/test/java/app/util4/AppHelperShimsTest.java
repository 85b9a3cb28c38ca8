/*
 * Checks that AppHelper's precondition, long-math, stream, character, DOS-date and zip-header
 * helpers give the same results as the Guava and zip4j methods they match. outcome turns a call
 * into a string: its value, or the simple class name and message of whatever it threw. same
 * asserts that two calls give equal strings, so results, exception types and message texts must
 * all match exactly. The inputs sit at the edges: empty and out-of-range indexes, overflow limits,
 * short reads and headers without AES data.
 */
package app.util4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Preconditions;
import com.google.common.math.LongMath;

import net.lingala.zip4j.model.AESExtraDataRecord;
import net.lingala.zip4j.model.LocalFileHeader;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.util.Zip4jUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.math.RoundingMode;

/** AppHelper's Guava and zip4j shims give the libraries' own results. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperShimsTest {

    /**
     * Unlike Supplier, this interface lets the lambdas throw checked exceptions such as
     * IOException.
     */
    interface Call {
        Object run() throws Exception;
    }

    /** The result, or the class and message of what was thrown. */
    private static String outcome(Call call) {
        try {
            // String.valueOf turns a null result into "null", so calls that return nothing compare
            // equal.
            return String.valueOf(call.run());
        } catch (Throwable t) {
            // Catching Throwable also turns errors into compared text, so a failure on one side
            // shows up as a mismatch instead of ending the test early.
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    private static void same(Call guava, Call app) {
        assertEquals(outcome(guava), outcome(app));
    }

    @Test
    public void preconditionsThrowAsGuava() {
        same(() -> { Preconditions.checkArgument(false); return "ok"; },
                () -> { AppHelper.checkArgument(false); return "ok"; });
        same(() -> { Preconditions.checkState(false); return "ok"; },
                () -> { AppHelper.checkState(false); return "ok"; });
        // AppHelper's overloads take their arguments in a different order from Guava. For example,
        // checkArgumentWithInt(7, "bad %s", false) lines up with checkArgument(false, "bad %s",
        // 7).
        same(() -> { Preconditions.checkArgument(false, "bad %s", 7); return "ok"; },
                () -> { AppHelper.checkArgumentWithInt(7, "bad %s", false); return "ok"; });
        same(() -> { Preconditions.checkArgument(false, "bad %s", 9L); return "ok"; },
                () -> { AppHelper.checkArgumentLong(false, "bad %s", 9L); return "ok"; });
        same(() -> { Preconditions.checkArgument(false, "x=%s", "a"); return "ok"; },
                () -> { AppHelper.checkArgumentObject("a", "x=%s", false); return "ok"; });
        same(() -> { Preconditions.checkState(false, "s %s", "v"); return "ok"; },
                () -> { AppHelper.checkStateObject("v", "s %s", false); return "ok"; });
        same(() -> { Preconditions.checkState(false, (Object) "msg"); return "ok"; },
                () -> { AppHelper.checkStateMessage(false, "msg"); return "ok"; });
        // The AppHelper lambda returns null after its call, so the outcome depends only on the
        // exception each side throws.
        same(() -> Preconditions.checkNotNull(null, (Object) null),
                () -> { AppHelper.checkNotNull(null, null); return null; });
        // The pairs cover first index, index equal to size, negative index, index past size and
        // negative size. Index equal to size fails checkElementIndex but passes
        // checkPositionIndex.
        for (int[] c : new int[][]{{0, 3}, {3, 3}, {-1, 3}, {4, 3}, {1, -2}}) {
            same(() -> Preconditions.checkElementIndex(c[0], c[1]),
                    () -> { AppHelper.checkElementIndex(c[0], c[1]); return c[0]; });
            same(() -> Preconditions.checkPositionIndex(c[0], c[1]),
                    () -> { AppHelper.checkPositionIndex(c[0], c[1]); return c[0]; });
        }
        // Each triple is start, end, size: an empty range at the end, start after end, negative
        // start, end past size, and both past size.
        for (int[] c : new int[][]{{0, 3, 3}, {2, 1, 3}, {-1, 2, 3}, {1, 5, 3}, {4, 5, 3}}) {
            same(() -> { Preconditions.checkPositionIndexes(c[0], c[1], c[2]); return "ok"; },
                    () -> { AppHelper.checkRangeIndex(c[0], c[1], c[2]); return "ok"; });
        }
    }

    @Test
    public void mathMatchesLongMath() {
        // The values include 2^32 and ±3037000500, whose square just exceeds Long.MAX_VALUE, plus
        // both long extremes and 2^62, so every overflow path of multiply and add is reached.
        long[] values = {0, 1, -1, 2, 3, 7, -7, 12, 18, 1L << 32, 3037000500L, -3037000500L,
                Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE / 2 + 1};
        for (long a : values) {
            for (long b : values) {
                same(() -> LongMath.saturatedMultiply(a, b), () -> AppHelper.saturatedMultiply(a, b));
                same(() -> LongMath.checkedAdd(a, b), () -> AppHelper.checkedAdd(a, b));
                // Guava's gcd rejects negative arguments, so for those pairs AppHelper must throw
                // the same exception with the same message.
                same(() -> LongMath.gcd(a, b), () -> AppHelper.gcd(a, b));
                // Division by zero is skipped; every RoundingMode is tried, including UNNECESSARY,
                // which throws ArithmeticException when the division is inexact.
                if (b != 0) {
                    for (RoundingMode mode : RoundingMode.values()) {
                        same(() -> LongMath.divide(a, b, mode), () -> AppHelper.divideRounded(a, b, mode));
                    }
                }
            }
        }
    }

    /** A stream that hands out at most two bytes per read. */
    private static InputStream trickle(byte[] data) {
        // Capping each read at two bytes forces the helpers to loop over short reads instead of
        // getting everything in one call.
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        };
    }

    @Test
    public void zipStreamHelpersMatchZip4j() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7};
        // The sizes are empty, shorter than, equal to and longer than the seven available bytes;
        // at 8 the stream ends before the buffer fills.
        for (int size : new int[]{0, 5, 7, 8}) {
            same(() -> { byte[] b = new byte[size]; Zip4jUtil.readFully(trickle(data), b); return java.util.Arrays.toString(b); },
                    () -> { byte[] b = new byte[size]; AppHelper.readFully(trickle(data), b); return java.util.Arrays.toString(b); });
        }
        // Each triple is offset, length and buffer size, including a length past the buffer, a
        // negative offset and a zero length.
        for (int[] c : new int[][]{{1, 5, 8}, {0, 9, 9}, {0, 0, 3}, {-1, 2, 3}, {2, 4, 5}}) {
            same(() -> { byte[] b = new byte[c[2]]; return Zip4jUtil.readFully(trickle(data), b, c[0], c[1]) + java.util.Arrays.toString(b); },
                    () -> { byte[] b = new byte[c[2]]; return AppHelper.readAtMost(trickle(data), b, c[0], c[1]) + java.util.Arrays.toString(b); });
        }
        // An empty stream shows what each helper returns when nothing at all can be read.
        same(() -> AppHelper.readAtMost(trickle(new byte[0]), new byte[2], 0, 2),
                () -> Zip4jUtil.readFully(trickle(new byte[0]), new byte[2], 0, 2));
        // The non-ASCII characters make the flag matter, because the true and false conversions
        // give different bytes for them.
        char[] chars = "Łódź é".toCharArray();
        assertArrayEquals(Zip4jUtil.convertCharArrayToByteArray(chars, true), AppHelper.toBytes(chars, true));
        assertArrayEquals(Zip4jUtil.convertCharArrayToByteArray(chars, false), AppHelper.toBytes(chars, false));
        // The DOS values are a small one, a typical packed date and time, and one with bits set
        // above the low 32.
        for (long dos : new long[]{0x00210000L, 0x5A9C6B3DL, (1234L << 32) | 0x4F3A8C21L}) {
            assertEquals(Zip4jUtil.dosToExtendedEpochTme(dos), AppHelper.dosDateToMillis(dos));
        }
    }

    @Test
    public void aesStrengthFromHeaderAsZip4j() {
        // plain is DEFLATE with no AES record, aes is AES_INTERNAL_ONLY with a record naming
        // STORE, and broken is AES_INTERNAL_ONLY with no record at all.
        LocalFileHeader plain = new LocalFileHeader();
        plain.setCompressionMethod(CompressionMethod.DEFLATE);
        LocalFileHeader aes = new LocalFileHeader();
        aes.setCompressionMethod(CompressionMethod.AES_INTERNAL_ONLY);
        AESExtraDataRecord record = new AESExtraDataRecord();
        record.setCompressionMethod(CompressionMethod.STORE);
        aes.setAesExtraDataRecord(record);
        LocalFileHeader broken = new LocalFileHeader();
        broken.setCompressionMethod(CompressionMethod.AES_INTERNAL_ONLY);
        for (LocalFileHeader header : new LocalFileHeader[]{plain, aes, broken}) {
            same(() -> Zip4jUtil.getCompressionMethod(header), () -> AppHelper.readAesStrength(header));
        }
    }

    @Test
    public void workSqlText() {
        StringBuilder sb = new StringBuilder("IN (");
        AppHelper.appendPlaceholders(3, sb);
        // appendPlaceholders writes n question marks separated by commas and leaves the closing
        // parenthesis to the caller.
        assertEquals("IN (?,?,?", sb.toString());
        // The index name is the table and column names without their leading Z, joined by
        // underscores: ZPOI, ZCITY, ZSUBJECT gives POI_CITY_SUBJECT.
        assertEquals("CREATE INDEX IF NOT EXISTS POI_CITY_SUBJECT ON ZPOI (ZCITY,ZSUBJECT);",
                AppHelper.buildCreateIndexSql("ZPOI", "ZCITY", "ZSUBJECT"));
    }
}
