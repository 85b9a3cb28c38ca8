/*
 * Collects a small side-sheet positioning class together with a companion of unrelated static
 * helpers. AppHelper's instance methods read the sheet's measured sizes from SideSheetBehavior
 * through the reflective extension properties at the end, and each branches on edge 0 versus any
 * other edge. The companion holds argument and state checks, overflow-aware long arithmetic,
 * stream and zip helpers, an install-referrer reader, WorkManager setup and query building, and
 * SQL builders and queries over the guide's tag and POI tables. Its dialog launchers resolve what
 * they need (a context, a fragment manager or both) through FragmentUtils and return without
 * showing anything when either is missing. Most dialogs funnel into showPositiveDialog,
 * showConfirmDialog/showDialogInternal or showErrorMessage, and tag selection pairs
 * updateTagSelection with hasNoUnselectedTag and buildTagQuery.
 */
package app.util4

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import lists.ListComparator
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkQuery
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkTypeConverters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.customview.poolingcontainer.callPoolingContainerOnRelease
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import app.common.FlagStore
import app.common.LocationChecks
import common.StringUtils
import app.util5.DatabaseQuery
import app.util5.SelectBuilder
import app.util5.SqlDatabase
import dialogs.DialogHelper
import dialogs.FragmentHelper
import dialogs.LoadingDialog
import app.geo.GeoPoint
import app.navigation.Maneuver
import app.poi.PoiSql
import app.data.UserPoiQueries
import settings.AppSettings
import fragments.FragmentUtils
import app.util.MapAppUtils
import app.util6.AppUtils
import com.acis.guides.R
import com.google.android.material.sidesheet.SideSheetBehavior
import io.branch.referral.PrefHelper
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.AbstractFileHeader
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.util.InternalZipConstants
import androidx.core.content.ContextCompat
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.nio.CharBuffer
import java.time.OffsetDateTime
import java.util.BitSet
import java.util.Calendar
import java.util.Collections
import java.util.UUID
import kotlin.math.abs

/**
 * Works out side-sheet offsets and margins for a sheet on one edge: edge 0 takes the first branch
 * of every method, and any other value takes the second. The sizes come from the reflective
 * SideSheetBehavior extensions below, so each call reads the behavior's current measurements.
 * Example with childWidth 300, innerMargin 16 and parentWidth 1080: edge 0 gives a min offset of
 * -316, and any other edge gives 1080 as min and 764 as max.
 */
class AppHelper(@JvmField val behavior: SideSheetBehavior<*>, @JvmField val edge: Int) {
    /**
     * Edge 0 yields -(childWidth + innerMargin), e.g. -316 for 300 and 16; any other edge yields
     * parentWidth unchanged.
     */
    fun computeMinOffset(): Int = when (edge) {
        0 -> -behavior.childWidth - behavior.innerMargin
        else -> behavior.parentWidth
    }

    fun computeMaxOffset(): Int = when (edge) {
        // Both branches clamp at 0, so a child wider than its parent, or a negative inner edge,
        // never gives a negative result. For example, parentWidth 1080, childWidth 300 and
        // innerMargin 16 give 764 for a non-zero edge, while a 1200-wide child gives 0.
        0 -> (behavior.parentInnerEdge + behavior.innerMargin).coerceAtLeast(0)
        else -> (behavior.parentWidth - behavior.childWidth - behavior.innerMargin).coerceAtLeast(0)
    }

    fun getChildOffset(child: View): Int = when (edge) {
        // Reports the child's position in the same terms as the two offset bounds: edge 0 measures
        // from the child's right side plus the margin, and other edges measure from its left side
        // minus the margin; e.g. left 764 with margin 16 gives 748.
        0 -> child.getRight() + behavior.innerMargin
        else -> child.getLeft() - behavior.innerMargin
    }

    fun getEdgeIndex(): Int = when (edge) {
        // Maps edge 0 to 1 and every other edge to 0.
        0 -> 1
        else -> 0
    }

    fun setSheetMargin(layoutParams: ViewGroup.MarginLayoutParams, margin: Int) {
        // Only one side's margin is written; the opposite margin keeps whatever value it had.
        when (edge) {
            0 -> layoutParams.leftMargin = margin
            else -> layoutParams.rightMargin = margin
        }
    }

    companion object {
        /**
         * Throws an IllegalArgumentException with no message when expression is false; the
         * variants further down add a message built by MapAppUtils.formatLenient.
         */
        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        /**
         * Accepts 0..size inclusive, so index == size passes; e.g. index 5 with size 5 returns,
         * while 6 or -1 throws with the text built by checkIndex.
         */
        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(checkIndex(index, size, "index"))
            }
        }

        /**
         * Builds, but does not throw, the text for an out-of-range index. A negative index is
         * reported first; then a negative size throws IllegalArgumentException; otherwise the
         * index is described as too large without being tested again. Both callers here reach it
         * only after their range check failed. Example: checkIndex(-1, 3, "index") returns the
         * must-not-be-negative text.
         */
        @JvmStatic
        fun checkIndex(index: Int, size: Int, desc: String?): String {
            if (index < 0) {
                return MapAppUtils.formatLenient("%s (%s) must not be negative", desc, index)
            } else if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            } else {
                return MapAppUtils.formatLenient("%s (%s) must not be greater than size (%s)", desc, index, size)
            }
        }

        /**
         * Multiplies two longs and clamps to Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping.
         * Summing the leading zeros of each value and of its complement counts their redundant
         * sign bits; above 65 the product surely fits, so the wrapped product is returned
         * untouched. Example: 3 × 5 gives 62 + 61 = 123, so 15 comes back; 2^62 × 4 gives 1 + 61 =
         * 62, below 64, so the result is Long.MAX_VALUE.
         */
        @JvmStatic
        fun saturatedMultiply(a: Long, b: Long): Long {
            var naiveProduct = a * b
            var leadingZeros = a.countLeadingZeroBits() + a.inv().countLeadingZeroBits()
            leadingZeros += b.countLeadingZeroBits() + b.inv().countLeadingZeroBits()
            if (leadingZeros <= 65) {
                // Long.MAX_VALUE plus the sign bit of a xor b: when the signs differ this wraps to
                // Long.MIN_VALUE, otherwise it stays Long.MAX_VALUE.
                val limit = Long.MAX_VALUE + ((a xor b) ushr 63)
                // Below 64 redundant bits overflow is certain; at 64 or 65 it is confirmed by
                // dividing back, with a != 0 guarding that division. A negative a times
                // Long.MIN_VALUE is caught on its own because dividing back cannot see it: -1 ×
                // Long.MIN_VALUE wraps to Long.MIN_VALUE, and Long.MIN_VALUE / -1 wraps back to b.
                if (leadingZeros < 64 || (b == Long.MIN_VALUE && a < 0) || (a != 0L && naiveProduct / a != b)) {
                    naiveProduct = limit
                }
            }
            return naiveProduct
        }

        /**
         * Binary GCD of two longs: common factors of two are split off first and restored at the
         * end, so the loop works on odd values only. Example: gcd(12, 18) strips to 3 (two twos)
         * and 9 (one two). One pass turns 9 into 3 and the difference 6 into 3, the loop stops,
         * and 3 shl min(2, 1) returns 6.
         */
        @JvmStatic
        fun gcd(a: Long, b: Long): Long {
            MapAppUtils.requireNonNegative(a, "a")
            MapAppUtils.requireNonNegative(b, "b")
            // gcd(0, b) is b and gcd(a, 0) is a, so gcd(0, 0) is 0; this also keeps 0, whose
            // countTrailingZeroBits is 64, out of the shifts below.
            if (a == 0L) {
                return b
            } else if (b == 0L) {
                return a
            }
            val aTwos = a.countTrailingZeroBits()
            var reducedA = a shr aTwos
            val bTwos = b.countTrailingZeroBits()
            var reducedB = b shr bTwos
            while (reducedA != reducedB) {
                val delta = reducedA - reducedB
                // delta shr 63 is all ones when delta is negative and zero otherwise, so this is
                // delta when reducedA < reducedB and 0 otherwise, without a branch.
                val minDeltaOrZero = delta and (delta shr 63)
                // Subtracting minDeltaOrZero twice turns delta into |reducedA - reducedB|, and
                // adding it to reducedB turns reducedB into the smaller of the two. Both values
                // are odd and unequal inside the loop, so the difference is even and non-zero, and
                // the next line always strips at least one factor of two.
                reducedA = delta - minDeltaOrZero - minDeltaOrZero
                reducedB += minDeltaOrZero
                reducedA = reducedA shr reducedA.countTrailingZeroBits()
            }
            return reducedA shl minOf(aTwos, bTwos)
        }

        /**
         * Divides p by q with the given rounding. Kotlin's / truncates toward zero, so div is
         * already the answer for exact divisions and for DOWN. Every other mode either keeps div
         * or moves one step away from zero through div + signum. A q of 0 throws
         * ArithmeticException from the first division.
         */
        @JvmStatic
        fun divideRounded(p: Long, q: Long, mode: RoundingMode): Long {
            val div = p / q
            val rem = p - q * div
            if (rem == 0L) {
                return div
            } else {
                // signum is the sign of the exact quotient: (p xor q) shr 63 is -1 when the signs
                // differ and 0 otherwise, and or-ing with 1 turns those into -1 and 1.
                val signum = 1 or ((p xor q) shr 63).toInt()
                when (mode) {
                    // rem is non-zero on this path, so UNNECESSARY always throws here.
                    RoundingMode.UNNECESSARY -> if (rem != 0L) {
                        throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                    }
                    RoundingMode.DOWN -> return div
                    // For a positive quotient truncation already equals the floor; for a negative
                    // one, control leaves the when and returns div + signum, one lower. E.g. -7 /
                    // 2 truncates to -3 and floors to -4.
                    RoundingMode.FLOOR -> if (signum >= 0) {
                        return div
                    }
                    // UP always rounds away from zero, which the shared div + signum after the
                    // when provides.
                    RoundingMode.UP -> {}
                    // Mirror of FLOOR: truncation is already the ceiling for a negative quotient,
                    // so only positive ones move up. signum is never 0, so <= 0 means negative.
                    RoundingMode.CEILING -> if (signum <= 0) {
                        return div
                    }
                    RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                        val absRem = abs(rem)
                        // Equals 2|rem| - |q|, whose sign compares |rem| with half of |q| without
                        // doubling rem. Example p = 7, q = 2: div is 3 and rem is 1, giving 1 - (2
                        // - 1) = 0, an exact tie; HALF_UP gives 4, HALF_EVEN gives 4 because 3 is
                        // odd, and HALF_DOWN gives 3. With p = -7 the same tie gives -4 for
                        // HALF_UP.
                        val cmpRemToHalfDivisor = absRem - (abs(q) - absRem)
                        return if (cmpRemToHalfDivisor == 0L) {
                            if (mode == RoundingMode.HALF_UP || (mode == RoundingMode.HALF_EVEN && (0x1L and div) != 0L)) {
                                div + signum
                            } else {
                                div
                            }
                        } else if (cmpRemToHalfDivisor > 0) {
                            div + signum
                        } else {
                            div
                        }
                    }
                    else -> throw AssertionError()
                }
                // Reached by UP, by FLOOR with a negative quotient and by CEILING with a positive
                // one; each moves one step away from zero.
                return div + signum
            }
        }

        /**
         * Fills b completely or throws IOException. After the first read, up to 14 further reads
         * top up the buffer; a read returning 0 still uses one of those attempts, and -1 ends
         * them. A first read of 0 bytes skips the loop, so it throws unless b is empty; an empty b
         * returns 0, because a zero-length read reports 0, which equals the size.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFully(input: InputStream, b: ByteArray): Int {
            // -1 on the very first read means the stream ended before any byte arrived.
            var readLength = input.read(b)
            if (readLength == -1) {
                throw IOException("Unexpected EOF reached when trying to read stream")
            }
            if (readLength != b.size) {
                // Negative counts other than -1 are rejected before one could be used as an offset
                // for the next read.
                if (readLength < 0) {
                    throw IOException("Invalid readLength")
                }
                var lastRead = 0
                if (readLength != 0) {
                    var missing = b.size - readLength
                    var counter = 1
                    // counter starts at 1 and the loop runs while it is below 15, which caps the
                    // top-up reads at 14.
                    while (readLength < b.size && lastRead != -1 && counter < 15) {
                        lastRead = input.read(b, readLength, missing)
                        if (lastRead > 0) {
                            readLength += lastRead
                            missing -= lastRead
                        }
                        ++counter
                    }
                }
                // Once the attempts run out or the stream ends, a buffer that is still short is an
                // error, not a partial result.
                if (readLength != b.size) {
                    throw IOException("Cannot read fully into byte buffer")
                }
            }
            return readLength
        }

        /**
         * Reads up to len bytes into b at off, looping because one read may return fewer. It
         * returns len when the stream has enough, the count read so far when the stream ends
         * early, and -1 only when it ends before any byte arrives. For example, len 10 with 4
         * bytes left returns 4. len 0 returns 0 without touching the stream, and off + len past
         * the end of b throws before reading.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readAtMost(input: InputStream, b: ByteArray, off: Int, len: Int): Int {
            if (off < 0) {
                throw IllegalArgumentException("Negative offset")
            } else if (len < 0) {
                throw IllegalArgumentException("Negative length")
            } else if (len == 0) {
                return 0
            } else if (off + len > b.size) {
                throw IllegalArgumentException("Length greater than buffer size")
            } else {
                var readTotal = 0
                var readLength: Int
                while (readTotal != len) {
                    readLength = input.read(b, off + readTotal, len - readTotal)
                    if (readLength == -1) {
                        // A partial result is reported as its count; -1 is kept for a stream that
                        // was already at its end.
                        return if (readTotal == 0) -1 else readTotal
                    }
                    readTotal += readLength
                }
                return readTotal
            }
        }

        /**
         * Turns chars into bytes in one of two ways. With encrypt set they are UTF-8 encoded, so
         * 'é' becomes two bytes, 0xC3 0xA9. Without it, or if encoding throws, each char keeps
         * only its low 8 bits, so 'é' becomes the single byte 0xE9 and a char above 0xFF loses its
         * high byte.
         */
        @JvmStatic
        fun toBytes(chars: CharArray, encrypt: Boolean): ByteArray {
            if (encrypt) {
                try {
                    val byteBuffer = InternalZipConstants.CHARSET_UTF_8.encode(CharBuffer.wrap(chars))
                    // The encoded buffer's backing array can be larger than its content, so the
                    // output is sized from limit() rather than from the capacity.
                    val output = ByteArray(byteBuffer.limit())
                    byteBuffer.get(output)
                    return output
                } catch (e: Exception) {
                    val output = ByteArray(chars.size)
                    for (j in chars.indices) {
                        output[j] = chars[j].code.toByte()
                    }
                    return output
                }
            } else {
                val output = ByteArray(chars.size)
                for (j in chars.indices) {
                    output[j] = chars[j].code.toByte()
                }
                return output
            }
        }

        /**
         * Returns the header's compression method unless it is the AES_INTERNAL_ONLY marker. In
         * that case the method is read from the AES extra data record, and a marked header without
         * that record throws ZipException.
         */
        @JvmStatic
        @Throws(ZipException::class)
        fun readAesStrength(header: AbstractFileHeader): CompressionMethod? {
            val strength: CompressionMethod = header.compressionMethod
            if (strength != CompressionMethod.AES_INTERNAL_ONLY) {
                return strength
            } else {
                val extraDataRecord = header.aesExtraDataRecord
                    ?: throw ZipException("AesExtraDataRecord not present in local header for aes encrypted data")
                return extraDataRecord.compressionMethod
            }
        }

        /**
         * Queries the content provider at providerUriString for one referrer row and builds a
         * MetaInstallReferrer from it; only the first row is read. Each of these cases ends in
         * null: a null or empty cursor, a missing column, a bad URL escape, empty content after
         * stripping, or unparsable JSON. Most of them log a PrefHelper.Debug line first.
         */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun readInstallReferrer(context: Context, providerUriString: String): MetaInstallReferrer? {
            val columns = arrayOf("install_referrer", "is_ct", "actual_timestamp")
            val uri = Uri.parse(providerUriString)

            // use closes the cursor on every return inside the block; a null cursor skips the
            // block and falls through to the final null.
            context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val referrerTimeColumnIndex = cursor.getColumnIndex("actual_timestamp")
                    val isClickThroughColumnIndex = cursor.getColumnIndex("is_ct")
                    val referrerColumnIndex = cursor.getColumnIndex("install_referrer")

                    // getColumnIndex returns -1 for a missing column, so all three must be present
                    // before any value is read.
                    if (referrerTimeColumnIndex != -1 && isClickThroughColumnIndex != -1 && referrerColumnIndex != -1) {
                        val referrerTimestamp = cursor.getLong(referrerTimeColumnIndex)
                        // The click-through flag is stored as an int, and only 1 counts as true.
                        val isClickThrough = cursor.getInt(isClickThroughColumnIndex) == 1
                        val installReferrer = cursor.getString(referrerColumnIndex)

                        // Extract utm_content
                        val utmContentPrefix = "utm_content="
                        // The referrer is URL-decoded, and replace then removes utm_content=
                        // wherever it appears, not only at the start, leaving the value to be
                        // parsed as JSON. For example, utm_content%3D%7B%22t%22%3A5%7D decodes to
                        // utm_content={"t":5} and becomes {"t":5}.
                        val utmContent = try {
                            val decodedReferrer = URLDecoder.decode(installReferrer, "UTF-8")
                            decodedReferrer.replace(utmContentPrefix, "")
                        } catch (e: IllegalArgumentException) {
                            PrefHelper.Debug("getMetaInstallReferrerDetails - Error decoding URL: $e")
                            return null
                        }

                        // If utm_content is empty, return null
                        if (utmContent.isEmpty()) {
                            PrefHelper.Debug("getMetaInstallReferrerDetails - utm_content is empty for provider $providerUriString")
                            return null
                        }

                        val logString = "getMetaInstallReferrerDetails - Got Meta Install Referrer as " +
                                (if (isClickThrough) "click-through" else "view-through") + " from provider " +
                                "$providerUriString: $installReferrer"
                        PrefHelper.Debug(logString)

                        try {
                            // Parse utm_content
                            val metaJsonObject = JSONObject(utmContent)
                            // getLong throws JSONException when "t" is missing or not a number,
                            // and the catch below turns that into null.
                            val clickTimestamp = metaJsonObject.getLong("t")

                            // Pairs the click time from the JSON with the provider's
                            // actual_timestamp column; the raw, still-encoded referrer string is
                            // what gets stored.
                            return MetaInstallReferrer(
                                MetaInstallReferrer.KEY,
                                installReferrer,
                                clickTimestamp,
                                isClickThrough,
                                referrerTimestamp
                            )
                        } catch (e: JSONException) {
                            PrefHelper.Debug("getMetaInstallReferrerDetails - JSONException in queryProvider: $e")
                            return null // Error parsing the JSON
                        }
                    } else {
                        PrefHelper.Debug("getMetaInstallReferrerDetails - Required column not found in cursor for provider $providerUriString")
                    }
                } else {
                    PrefHelper.Debug("getMetaInstallReferrerDetails - cursor is empty or null for provider $providerUriString")
                }
            }

            return null
        }

        /**
         * Builds a solid drawable with a 20 pixel radius on the chosen corners and square corners
         * elsewhere; its colour also depends on isBottomSheetShowing. cornerRadii takes four x/y
         * pairs in the order top-left, top-right, bottom-right, bottom-left. While the bottom
         * sheet shows, the first two pairs take topRight and then topLeft, so the two top flags
         * trade corners: topLeft = true alone rounds the top-right corner. The bottom flags map
         * the same way in both branches.
         */
        @JvmStatic
        fun createRoundedBackground(topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean, isBottomSheetShowing: Boolean, context: Context): GradientDrawable {
            // creating a new GradientDrawable
            val drawable = GradientDrawable()

            // setting the color
            drawable.setColor(if (isBottomSheetShowing) ContextCompat.getColor(context, R.color.ultraLightGreyColor_pressed) else ContextCompat.getColor(context, R.color.topBarBkgColor))

            // including each corner separately
            if (isBottomSheetShowing) {
                drawable.cornerRadii = floatArrayOf(
                    if (topRight) 20f else 0f, if (topRight) 20f else 0f,
                    if (topLeft) 20f else 0f, if (topLeft) 20f else 0f,
                    if (bottomRight) 20f else 0f, if (bottomRight) 20f else 0f,
                    if (bottomLeft) 20f else 0f, if (bottomLeft) 20f else 0f
                )
            } else {
                drawable.cornerRadii = floatArrayOf(
                    if (topLeft) 20f else 0f, if (topLeft) 20f else 0f,
                    if (topRight) 20f else 0f, if (topRight) 20f else 0f,
                    if (bottomRight) 20f else 0f, if (bottomRight) 20f else 0f,
                    if (bottomLeft) 20f else 0f, if (bottomLeft) 20f else 0f
                )
            }

            return drawable
        }

        // Builds the work database, its trackers and schedulers, and wraps them in the work manager instance.
        @JvmStatic
        fun createWorkManager(context: Context, builder: Configuration): WorkManagerImpl {
            val executor = builder.executor
            // The task executor runs work on a serial wrapper around the configured executor and
            // keeps a main-thread handler.
            val taskExecutor = WorkManagerTaskExecutor(executor)
            // Both the database and the work manager receive the application context, so neither
            // keeps a reference to the context the caller passed.
            val applicationContext = context.applicationContext
            // Database queries go to the task executor's serial executor, so they run one at a
            // time on the configured executor.
            val queryExecutor = taskExecutor.serialTaskExecutor
            // A boolean resource, read from context's resources on each call, chooses between the
            // test database and the normal one.
            val isTestConfiguration = context.resources.getBoolean(R.bool.workmanager_test_configuration)
            // The test configuration builds the database in memory, so no file is created; otherwise
            // the file is "androidx.work.workdb". Either way it gets the cleanup callback, every
            // schema migration and the destructive fallback, and runs its queries on queryExecutor.
            val database = WorkDatabase.create(applicationContext, queryExecutor, isTestConfiguration)
            // Builds the four constraint trackers, the processor and the schedulers: the system job
            // scheduler first (enabling SystemJobService), then the greedy one.
            return WorkManagerImpl(
                context.applicationContext,
                builder, taskExecutor,
                database
            )
        }

        /**
         * Shows the no-network dialog with a Settings button and a capitalized try-again button.
         * tagQuery is a string resource whose text is passed as the dialog's fifth argument.
         * Without a context or a fragment manager nothing is shown.
         */
        @JvmStatic
        fun showNoNetworkDialog(tagQuery: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return
            val fragmentManager = FragmentUtils.getFragmentManager(activity) ?: return

            DialogHelper.showWithSettings(
                56800,
                context.getString(R.string.No_network_is_detected),
                context.getString(R.string.Settings),
                StringUtils.capitalize(context.getString(R.string.try_again)),
                context.getString(tagQuery),
                null,
                fragmentManager
            )
        }

        /**
         * Same dialog as showNoNetworkDialog, but with its own dialog id and Later in place of try
         * again; checkNetworkOrShowLater shows this one.
         */
        @JvmStatic
        fun showNoNetworkDialogLater(tagQuery: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return
            val fragmentManager = FragmentUtils.getFragmentManager(activity) ?: return

            DialogHelper.showWithSettings(
                58600,
                context.getString(R.string.No_network_is_detected),
                context.getString(R.string.Settings),
                context.getString(R.string.Later),
                context.getString(tagQuery),
                null,
                fragmentManager
            )
        }

        /**
         * Shows errorMessage with a single Cancel button through showPositiveDialog.
         */
        @JvmStatic
        fun showCancelDialogText(errorMessage: String?, f: LifecycleOwner) {
            val context = FragmentUtils.getContext(f) ?: return

            showPositiveDialog(
                56700,
                context.getString(R.string.Cancel),
                errorMessage,
                f
            )
        }

        /**
         * Checks connectivity first: when offline, the Later variant of the no-network dialog
         * appears instead of any download error. With no Data, a generic message gets Cancel and
         * OK buttons. With Data, the file name under key BCD_1 goes into both the message and the
         * dialog's data argument, with Contact us and try again buttons and a different dialog id.
         */
        @JvmStatic
        fun showDownloadError(data: Data?, activity: LifecycleOwner) {
            if (!checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) return

            if (data == null) {
                val context = FragmentUtils.getContext(activity) ?: return
                val supportEmail = "support@mail.example"

                val message = context.getString(
                    R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING,
                    supportEmail
                )

                val dialogContext = FragmentUtils.getContext(activity) ?: return
                showConfirmDialog(
                    57400,
                    dialogContext.getString(R.string.Cancel),
                    dialogContext.getString(R.string.OK),
                    message,
                    null,
                    activity
                )
            } else {
                val context = FragmentUtils.getContext(activity) ?: return
                val supportEmail = "support@mail.example"
                // Data.getString returns null for a missing key, so fileName can be null here and
                // is still formatted into the message.
                val fileName = data.getString("BCD_1")

                val message = context.getString(
                    R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                    fileName,
                    supportEmail
                )

                showConfirmDialog(
                    57000,
                    context.getString(R.string.Contact_us),
                    context.getString(R.string.try_again),
                    message,
                    fileName,
                    activity
                )
            }
        }

        /**
         * Asks for confirmation before aborting the download, using Cancel and OK buttons. poiName
         * is passed as the dialog's data argument and does not appear in the message text.
         */
        @JvmStatic
        fun showAbortDownloadDialog(poiName: String?, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            val buttonPositiveText = context.getString(R.string.Cancel)
            val buttonNegativeText = context.getString(R.string.OK)
            val message = context.getString(
                R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__
            )

            showConfirmDialog(
                57900,
                buttonPositiveText,
                buttonNegativeText,
                message,
                poiName,
                activity
            )
        }

        /**
         * Same as showCancelDialogText, with the arguments in the other order, a FragmentActivity
         * as the owner and its own dialog id.
         */
        @JvmStatic
        fun showCancelDialog(activity: FragmentActivity, errorMessage: String?) {
            val context = FragmentUtils.getContext(activity) ?: return

            showPositiveDialog(
                56600,
                context.getString(R.string.Cancel),
                errorMessage,
                activity
            )
        }

        /**
         * Any dialog found under the "loading" tag is dismissed through FragmentHelper before a
         * new LoadingDialog is shown under that same tag. The bundle carries tagQuery under the
         * key "facebook-session", the button text, an empty data string and the message. Only a
         * fragment manager is needed, no context.
         */
        @JvmStatic
        fun showProgressDialog(
            tagQuery: Int,
            buttonPositive: String?,
            loadingMessage: String?,
            activity: LifecycleOwner
        ) {
            val fragmentManager = FragmentUtils.getFragmentManager(activity) ?: return

            FragmentHelper.dismissByTag(fragmentManager, "loading")

            val dialogHelper = LoadingDialog()
            val bundle = Bundle().apply {
                putInt("facebook-session", tagQuery)
                putString("KEY_BTN_POSITIVE", buttonPositive)
                putString("KY_DATA", "")
                putString("KY_TEXT", loadingMessage)
            }
            dialogHelper.setArguments(bundle)
            dialogHelper.show(fragmentManager, "loading")
        }

        /**
         * Shows errorMessage with an OK button, under the same dialog id that showOkMessage uses.
         */
        @JvmStatic
        fun showOkMessageText(errorMessage: String?, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            showPositiveDialog(
                56200,
                context.getString(R.string.OK),
                errorMessage,
                activity
            )
        }

        /**
         * Resolves errorLine as a string resource and shows it like showOkMessageText. It returns
         * early, before any string lookup, when there is no fragment manager.
         */
        @JvmStatic
        fun showOkMessage(errorLine: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return
            if (FragmentUtils.getFragmentManager(activity) == null) return

            val errorMessage = context.getString(errorLine)

            val dialogContext = FragmentUtils.getContext(activity) ?: return

            showPositiveDialog(
                56200,
                dialogContext.getString(R.string.OK),
                errorMessage,
                activity
            )
        }

        /**
         * Shared end point of the single-button dialogs: each goes through
         * DialogHelper.showMessage with the fragment manager resolved from activity.
         */
        @JvmStatic
        fun showPositiveDialog(
            dialogId: Int,
            buttonPositive: String?,
            errorMessage: String?,
            activity: LifecycleOwner
        ) {
            val fragmentManager = FragmentUtils.getFragmentManager(activity) ?: return

            DialogHelper.showMessage(
                dialogId,
                buttonPositive,
                errorMessage,
                fragmentManager
            )
        }

        /**
         * Two-button dialog on the DialogHelper.showConfirm path; the dialog stays cancelable. The
         * "loading" tag passed along is used only by the other branch of showDialogInternal.
         */
        @JvmStatic
        fun showConfirmDialog(
            dialogTag: Int,
            positiveButton: String?,
            negativeButton: String?,
            errorMessage: String?,
            data: String?,
            activity: LifecycleOwner
        ) {
            showDialogInternal(
                dialogTag,
                positiveButton,
                negativeButton,
                errorMessage,
                data,
                errorTag = "loading",
                notCancelable = false,
                useStandardDialog = true,
                activity = activity
            )
        }

        /**
         * With useStandardDialog, the work goes to DialogHelper.showConfirm. Otherwise a
         * DialogHelper fragment is built by hand: any dialog under errorTag is dismissed first,
         * and the new one is then shown under errorTag. Its arguments pass null for three slots
         * and false for the last two flags.
         */
        @JvmStatic
        fun showDialogInternal(
            dialogTag: Int,
            positiveButton: String?,
            negativeButton: String?,
            errorMessage: String?,
            data: String?,
            errorTag: String?,
            notCancelable: Boolean,
            useStandardDialog: Boolean,
            activity: LifecycleOwner
        ) {
            val fragmentManager = FragmentUtils.getFragmentManager(activity) ?: return

            if (useStandardDialog) {
                DialogHelper.showConfirm(
                    dialogTag,
                    positiveButton,
                    negativeButton,
                    errorMessage,
                    data,
                    notCancelable,
                    fragmentManager
                )
            } else {
                FragmentHelper.dismissByTag(fragmentManager, errorTag)

                val dialog = DialogHelper()
                val dialogCreateParams = DialogHelper.createArguments(
                    dialogTag,
                    null,
                    positiveButton,
                    null,
                    negativeButton,
                    errorMessage,
                    data,
                    null,
                    notCancelable,
                    false,
                    false
                )

                dialog.setArguments(dialogCreateParams)
                dialog.show(fragmentManager, errorTag)
            }
        }

        /**
         * Titled dialog with an OK button; every error helper below that takes a title ends here.
         */
        @JvmStatic
        fun showErrorMessage(title: String?, text: String?, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return
            val fragmentManager = FragmentUtils.getFragmentManager(activity) ?: return

            DialogHelper.showTitledMessage(
                title,
                context.getString(R.string.OK),
                text,
                fragmentManager
            )
        }

        /**
         * Returns true only when a connection is detected. It returns false without a dialog when
         * there is no context, and false after showing the no-network dialog when offline.
         */
        @JvmStatic
        fun checkNetworkOrShowError(tagQuery: Int, activity: LifecycleOwner): Boolean {
            val context = FragmentUtils.getContext(activity) ?: return false
            if (AppUtils.hasInternetConnection(context)) {
                return true
            } else {
                showNoNetworkDialog(tagQuery, activity)
                return false
            }
        }

        /**
         * Same contract as checkNetworkOrShowError, but shows the Later variant of the no-network
         * dialog.
         */
        @JvmStatic
        fun checkNetworkOrShowLater(tagQuery: Int, activity: LifecycleOwner): Boolean {
            val context = FragmentUtils.getContext(activity) ?: return false
            return if (AppUtils.hasInternetConnection(context)) {
                true
            } else {
                showNoNetworkDialogLater(tagQuery, activity)
                false
            }
        }

        /**
         * Resolves title as a string resource and shows that text as the message of a Cancel
         * dialog via showCancelDialogText.
         */
        @JvmStatic
        fun showErrorStringRes(title: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            showCancelDialogText(
                context.getString(title),
                activity
            )
        }

        /**
         * Adds the fixed Whoops__ title string and shows message with an OK button.
         */
        @JvmStatic
        fun showErrorText(message: String?, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            showErrorMessage(
                context.getString(R.string.Whoops__),
                message,
                activity
            )
        }

        /**
         * Both title and message are string resources resolved through the same context.
         */
        @JvmStatic
        fun showErrorDialog(title: Int, message: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            showErrorMessage(
                context.getString(title),
                context.getString(message),
                activity
            )
        }

        /**
         * Resolves message as a string resource and shows it under the Whoops__ title via
         * showErrorText.
         */
        @JvmStatic
        fun showErrorById(message: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            showErrorText(context.getString(message), activity)
        }

        /**
         * Uses the Missing_informations string as the title and the resolved errorMessage resource
         * as the text.
         */
        @JvmStatic
        fun showMissingInfoError(errorMessage: Int, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            showErrorMessage(
                context.getString(R.string.Missing_informations),
                context.getString(errorMessage),
                activity
            )
        }

        /**
         * Puts the exception's message in braces on a second line under a generic error text. A
         * null message shows as {null}, because string concatenation writes null that way.
         */
        @JvmStatic
        fun showExceptionDialog(exception: Exception, activity: LifecycleOwner) {
            val context = FragmentUtils.getContext(activity) ?: return

            val exceptionMessage = context.getString(R.string.An_error_has_occured__please_try_later)
            val additionalErrorMessage = "{" + exception.message + "}"
            val fullErrorMessage = "$exceptionMessage\n$additionalErrorMessage"

            showErrorMessage(
                context.getString(R.string.Whoops__),
                fullErrorMessage,
                activity
            )
        }

        // Walks the view and all of its descendants and tells each pooling-container listener that
        // its view is released (the listeners of each view run last-added first).
        @JvmStatic
        fun notifyPoolingContainers(view: View) {
            view.callPoolingContainerOnRelease()
        }

        /**
         * Accepts 0 until size, with size itself excluded, unlike checkPositionIndex; e.g. index 5
         * with size 5 throws IndexOutOfBoundsException. A negative size is reported as
         * IllegalArgumentException, but only when index is not negative.
         */
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                message = MapAppUtils.formatLenient("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = MapAppUtils.formatLenient("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        /**
         * Accepts 0 ≤ start ≤ end ≤ size, so an empty range with start == end is allowed. On
         * failure the message blames start if it lies outside 0..size, then end if it lies
         * outside, and otherwise the order; e.g. start 3, end 2, size 5 reports end being less
         * than start.
         */
        @JvmStatic
        fun checkRangeIndex(start: Int, end: Int, size: Int) {
            if ((start < 0) || (end < start) || (end > size)) {
                throw IndexOutOfBoundsException(if (start in 0..size) {
                    if (end in 0..size) {
                        MapAppUtils.formatLenient("end index (%s) must not be less than start index (%s)", end, start)
                    } else {
                        checkIndex(end, size, "end index")
                    }
                } else {
                    checkIndex(start, size, "start index")
                }
                )
            }
        }

        /**
         * errorMessage.toString() turns a null message into the text "null".
         */
        @JvmStatic
        fun checkStateMessage(expression: Boolean, errorMessage: String?) {
            if (!expression) {
                throw IllegalStateException(errorMessage.toString())
            }
        }

        @JvmStatic
        fun checkState(expression: Boolean) {
            if (!expression) {
                throw IllegalStateException()
            }
        }

        /**
         * The template is formatted with errorMessageArg only when the check fails.
         */
        @JvmStatic
        fun checkStateObject(errorMessageArg: Any?, errorMessageTemplate: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalStateException(MapAppUtils.formatLenient(errorMessageTemplate, errorMessageArg))
            }
        }

        /**
         * Writes placeholderCount question marks joined by commas, e.g. 3 gives ?,?,?; zero or a
         * negative count writes nothing. buildWorkQuery uses this for each of its IN lists.
         */
        @JvmStatic
        fun appendPlaceholders(placeholderCount: Int, stringBuilder: StringBuilder) {
            if (placeholderCount > 0) {
                val placeholderList = List(placeholderCount) { "?" }
                stringBuilder.append(placeholderList.joinToString(","))
            }
        }

        /**
         * Overflow is possible only when a and b share a sign and the sum's sign differs from it.
         * The check passes when a and b have different signs, or when a and the sum have the same
         * sign. Example: Long.MAX_VALUE + 1 wraps negative, both tests fail and
         * ArithmeticException is thrown; Long.MAX_VALUE + (-1) passes on the first test.
         */
        @JvmStatic
        fun checkedAdd(a: Long, b: Long): Long {
            val naiveSum = a + b
            if (!(((a xor b) < 0L) || ((a xor naiveSum) >= 0L))) {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
            return naiveSum
        }

        /**
         * Throws IllegalArgumentException carrying errorMessage as given, which may be null.
         */
        @JvmStatic
        fun checkArgumentMessage(expression: Boolean, errorMessage: String?) {
            if (!expression) {
                throw IllegalArgumentException(errorMessage)
            }
        }

        /**
         * Formats the template with its one Int argument only when expression is false.
         */
        @JvmStatic
        fun checkArgumentWithInt(errorMessageArg: Int, errorMessageTemplate: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(MapAppUtils.formatLenient(errorMessageTemplate, errorMessageArg))
            }
        }

        /**
         * Same as checkArgumentWithInt, but with a Long argument and the condition first.
         */
        @JvmStatic
        fun checkArgumentLong(expression: Boolean, errorMessageTemplate: String?, errorMessageArg: Long) {
            if (!expression) {
                throw IllegalArgumentException(MapAppUtils.formatLenient(errorMessageTemplate, errorMessageArg))
            }
        }

        /**
         * Object variant, with the same argument order as checkStateObject.
         */
        @JvmStatic
        fun checkArgumentObject(errorMessageArg: Any?, errorMessageTemplate: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(MapAppUtils.formatLenient(errorMessageTemplate, errorMessageArg))
            }
        }

        /**
         * The low 32 bits hold a packed DOS date and time: years since 1980 in bits 25-31, month
         * 1-12 in bits 21-24, day in bits 16-20, hour in bits 11-15, minute in bits 5-10, and
         * halved seconds in bits 0-4. The high 32 bits are added to the result as extra
         * milliseconds. Fields are interpreted in the default time zone, because
         * Calendar.getInstance() is used.
         */
        @JvmStatic
        fun dosDateToMillis(dosDateTime: Long): Long {
            val mtime = dosDateTime shr 32
            val date = dosDateTime and 0xFFFFFFFFL
            val calendar = Calendar.getInstance()
            // Calendar months are 0-based, hence the -1. Seconds are doubled by shifting left once
            // before masking, so a stored 10 becomes 20. E.g. a year field of 44, month 3 and day
            // 15 set 2024, Calendar month 2 (March) and day 15.
            calendar.set(
                (date shr 25 and 0x7FL).toInt() + 1980,
                (date shr 21 and 0x0FL).toInt() - 1,
                (date shr 16 and 0x1FL).toInt(),
                (date shr 11 and 0x1FL).toInt(),
                (date shr 5 and 0x3FL).toInt(),
                (date shl 1 and 0x3EL).toInt()
            )
            // Calendar.getInstance() starts from the current moment, so its leftover milliseconds
            // must be cleared or they would leak into the result.
            calendar[Calendar.MILLISECOND] = 0
            return (calendar.time.time + mtime)
        }

        /**
         * Sets ZISSELECTED on a group of tags. When selected is given, that value is written. When
         * it is null, the value becomes 1 while hasNoUnselectedTag finds an unselected tag and 0
         * once it finds none, including when that lookup fails. byRelation is passed to
         * hasNoUnselectedTag as forTours.
         */
        @JvmStatic
        fun updateTagSelection(subjectId: Int, byRelation: Boolean, poiId: Int, selected: Boolean?, sql: SqlDatabase) {
            val recordTag = ContentValues()
            val isSelected = if (selected != null) {
                if (selected) 1 else 0
            } else {
                if (!hasNoUnselectedTag(subjectId, poiId, sql, byRelation)) 1 else 0
            }
            recordTag.put("ZISSELECTED", isSelected)
            // Only tags whose flag is the opposite of the new value are matched, through
            // isSelected xor 1; writing 1 touches rows that are currently 0. A positive poiId
            // picks tags through POI relations pointing at that POI; otherwise the tags of
            // subjectId's POIs are picked.
            if (poiId > 0) {
                sql.update(
                    "ztag",
                    "ztag.zidmtrip in ( SELECT TAGTO.zidmtrip   FROM zsubject        LEFT JOIN        ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject        LEFT JOIN        zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf        LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN zpoi ON zpoi.zcity = city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag ON zmodeltag.ZMODELIDSHARE=zpoi.zidshare AND zmodeltag.zmodelid=zpoi.zidmtrip  AND zmodeltag.zmodeltype='poi' LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip  WHERE  zguide.zisselected = 1   AND TAGTO. ZISSELECTED = " +
                            (isSelected xor 1) +
                            "     AND  ZTAGCONFITEM.ztag > 0         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   zpoi.ZHIDDEN  = 0    AND ZPOIRELATION.ztopoi =" +
                            poiId + " AND zmodeltag.ztag =202 GROUP BY MODELTAGTO.ztag )",
                    recordTag,
                    null
                )
            } else {
                sql.update(
                    "ztag",
                    "ztag.zidmtrip in (  SELECT TAGTO.zidmtrip  FROM zsubject LEFT JOIN ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject LEFT JOIN zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide LEFT JOIN zpoi ON zpoi.zcity = city.zidmtrip LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip  WHERE  zguide.zisselected = 1  AND zpoi.zsubject = zsubject.zidmtrip    AND ZPOI.ZISACTIVE = 1  AND zpoi.ZHIDDEN  = 0  AND TAGTO. ZISSELECTED  = " +
                            (isSelected xor 1) + " AND zsubject.zidmtrip = " + subjectId + " GROUP BY MODELTAGTO.ztag )",
                    recordTag,
                    null
                )
            }
        }

        /**
         * Returns the cursor from buildPoiCursor for every sort except the two date sorts given a
         * full window. For ac_date or trip_dates with both window ends, rows are rebuilt as
         * UserPoiQueries, rows without a tripDate are dropped, and the rest are sorted with
         * ListComparator(7) and copied into a new matrix cursor. Any exception while reading
         * yields null rather than a partial cursor.
         */
        @JvmStatic
        fun queryByDateOrDistance(
            orderBy: String?,
            winStart: OffsetDateTime?,
            winEnd: OffsetDateTime?,
            cityOrSearchFilter: String?,
            location: Location?,
            useNearMe: Boolean,
            sql: SqlDatabase
        ): Cursor? {
            // For the distance sort, the location is used only when one is given and AppUtils
            // reports location as available; otherwise the POIs are queried without a position.
            if ("distance".equals(orderBy, ignoreCase = true)) {
                if (location != null && AppUtils.isLocationAvailable(sql.context)) {
                    return buildPoiCursor(cityOrSearchFilter, orderBy, GeoPoint(location), sql)
                }
                return buildPoiCursor(cityOrSearchFilter, orderBy, null, sql)
            }
            // Sort names are compared case-insensitively. An unknown sort, or a missing window
            // end, returns the unprocessed cursor.
            if (!"ac_date".equals(orderBy, ignoreCase = true) && !"trip_dates".equals(orderBy, ignoreCase = true) ||
                winStart == null || winEnd == null
            ) {
                return buildPoiCursor(cityOrSearchFilter, orderBy, null, sql)
            }
            val list = ArrayList<UserPoiQueries>()
            try {
                // use closes the cursor even when reading throws. A null cursor leaves the list
                // empty, which gives an empty matrix cursor.
                buildPoiCursor(cityOrSearchFilter, orderBy, null, sql).use { cursor ->
                    val flag = FlagStore.getInstance(sql.context).enabled
                    // The window length in days is computed once and shared by every row.
                    val days = app.util3.AppUtils.daysBetweenRounded(winStart, winEnd).toDouble()
                    while (cursor != null && cursor.moveToNext()) {
                        val row = UserPoiQueries.fromCursor(days, winStart, winEnd, flag, cursor, useNearMe, sql)
                        if (row.tripDate != null) {
                            list.add(row)
                        }
                    }
                    @Suppress("UNCHECKED_CAST")
                    Collections.sort(list, ListComparator(7) as Comparator<in UserPoiQueries>)
                }
            } catch (e: Exception) {
                return null
            }
            // Rows are added in sorted order, so the returned cursor is already sorted.
            val matrixCursor = AppUtils.createPoiColumnsCursor()
            for (row in list) {
                matrixCursor.addRow(row.toRow())
            }
            return matrixCursor
        }

        /**
         * Lists the distinct tags of active tour POIs whose relations point to active, visible
         * POIs of subjectId in the same city, sorted case-insensitively by name. The name is the
         * translation for the current language when one exists and the base name otherwise. Each
         * row gives the name, the tag id and its ZISSELECTED flag.
         */
        @JvmStatic
        fun queryTourTags(subjectId: Int, sql: SqlDatabase): Cursor? {
            val language = AppSettings.getLanguageCode(sql.context)
            return sql.rawQuery(
                " SELECT " + SelectBuilder.ifNull("TAGTRANSLATION.zname", "TAGTO.zname") +
                        " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip " +
                        DatabaseQuery.tagTranslationJoin(language) +
                        " WHERE  zsubject.ztype='tour' AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" +
                        subjectId +
                        " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN = 0  ) GROUP BY MODELTAGTO.ztag order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
                null
            )
        }

        /**
         * Throws NullPointerException for a null value; a null message becomes the text "null".
         */
        @JvmStatic
        fun checkNotNull(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message.toString())
            }
        }

        /**
         * Reads the column PoiSql.nameColumn picks for the current language, from the main trip
         * role's visit whose POI share id equals tripRoleId. Ids below 1 return null without
         * querying. Only the first row's first column is read, and a null cursor, no rows or any
         * exception gives null.
         */
        @JvmStatic
        fun queryMainTripRole(tripRoleId: Int, sql: SqlDatabase): String? {
            if (tripRoleId < 1) {
                return null
            }

            try {
                val query = " select  " + PoiSql.nameColumn(AppSettings.getLanguageCode(sql.context)) +
                        " from ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  left JOIN ZTI_VISIT_RELATION ON ZTI_VISIT_RELATION.ZVOYAGEID=ZVOYAGE.ZIDMTRIP AND ZTI_VISIT_RELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID left JOIN ZVISIT ON ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK  where  ZTI_TRIPROLE_RELATION.zismain = 1   and zvisit.zpoiidshare = " +
                        tripRoleId

                val c = sql.rawQuery(query, null)
                return c?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            } catch (e: Exception) {
                return null
            }
        }

        // Returns true when the tag query finds no unselected tag, or when it fails.
        @JvmStatic
        fun hasNoUnselectedTag(subjectId: Int, poiId: Int, sql: SqlDatabase, forTours: Boolean): Boolean {
            try {
                var result = false
                // compareCounts is false, so this is one of the limit 1 queries that select a tag
                // id.
                val cursor = sql.rawQuery(buildTagQuery(subjectId, poiId, forTours, false), null)
                if (cursor != null) {
                    cursor.use {
                        // No row, or a first column of 0 or less, counts as no unselected tag; the
                        // poi and subject variants only return ids above 0.
                        if (!it.moveToFirst() || it.getInt(0) <= 0) {
                            result = true
                        }
                    }
                } else {
                    result = true
                }
                return result
            } catch (e: Exception) {
                return true
            }
        }

        /**
         * InputType.TYPE_NULL marks a field whose input type disables editing; any other input
         * type counts as editable.
         */
        @JvmStatic
        fun isEditable(text: EditText): Boolean {
            return text.inputType != InputType.TYPE_NULL
        }

        /**
         * Rejects NaN, values outside ±90 latitude or ±180 longitude, and the exact point (0, 0);
         * infinities fail the range tests. E.g. (0.0, 10.0) passes, while (0.0, 0.0) and (91.0,
         * 0.0) do not.
         */
        @JvmStatic
        fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
            return !latitude.isNaN() && !longitude.isNaN() && (latitude != 0.0 || longitude != 0.0) &&
                    !(latitude > 90.0) && !(latitude < -90.0) && !(longitude > 180.0) && !(longitude < -180.0)
        }

        /**
         * Chooses one of four queries in fixed priority: a positive poiId wins, then forTours,
         * then compareCounts, then the plain subject query. All but the compareCounts one select
         * one unselected tag id with limit 1, so they act as existence checks. The poiId variant
         * ignores subjectId.
         */
        @JvmStatic
        fun buildTagQuery(subjectId: Int, poiId: Int, forTours: Boolean, compareCounts: Boolean): String {
            if (poiId > 0) {
                return "  SELECT TAGTO.zidmtrip   FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN       ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN       zpoi ON zpoi.zcity = city.zidmtrip LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip  WHERE zguide.zisselected = 1   AND TAGTO. ZISSELECTED  = 0  AND    TAGTO.zidmtrip>0       AND  ZTAGCONFITEM.ztag > 0         AND zpoi.zsubject = zsubject.zidmtrip        AND  ZPOI.ZISACTIVE = 1       AND   zpoi.ZHIDDEN  = 0    AND ZPOIRELATION.ztopoi =" +
                        poiId + " AND MODELTAGTO.ztag =202 limit 1 "
            }
            if (forTours) {
                return " SELECT  TAGTO.zidmtrip FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip  WHERE  zsubject.ztype='tour' AND TAGTO.ZISSELECTED  = 0 AND zsubject.zisactive=1 AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  AND (MODELTAGTO.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ) AND ( TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=" +
                        subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN = 0  )" + " limit 1 "
            }
            // Returns one row with one boolean column. It is 1 when the count of all joined tags
            // of subjectId differs from the count restricted to ZISSELECTED = 1, that is, when
            // some tag is not selected. The %s sits in the ON clause of the ztag join, so the
            // condition nulls out tags, which count() then skips, instead of removing rows.
            if (compareCounts) {
                // %s is filled with an optional selection condition
                val countQuery = "(" +
                        "  SELECT count(TAGTO.zidmtrip) FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zisselected = 1 AND zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN   zpoi ON zpoi.zcity = city.zidmtrip  AND     zpoi.zsubject = zsubject.zidmtrip  AND      ZPOI.ZISACTIVE = 1  AND          zpoi.ZHIDDEN  = 0  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'        LEFT JOIN       ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf  AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag        LEFT JOIN       ztag TAGTO ON %s  MODELTAGTO.ztag = TAGTO.zidmtrip          WHERE         zsubject.zidmtrip = " +
                        subjectId +
                        ") "
                // The same template is formatted twice: with an empty condition for COUNT_ALL, and
                // with TAGTO.ZISSELECTED = 1 AND for the count aliased COUNT_UNSELECTED.
                return "select  COUNT_ALL!=COUNT_UNSELECTED  from  (            select    (    " + String.format(countQuery, "") +
                        " )  as COUNT_ALL  ,    (    " + String.format(countQuery, " TAGTO.ZISSELECTED  = 1 AND ") +
                        ") as COUNT_UNSELECTED ) "
            }
            return "  SELECT TAGTO.zidmtrip FROM zsubject       LEFT JOIN       ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject       LEFT JOIN       zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf       LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide       LEFT JOIN zpoi ON zpoi.zcity = city.zidmtrip LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid = zpoi.zidmtrip  AND MODELTAGTO.ZMODELIDSHARE = zpoi.zidshare  AND MODELTAGTO.zmodeltype ='poi'  LEFT JOIN ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND ZTAGCONFITEM.ztag = MODELTAGTO.ztag  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag = TAGTO.zidmtrip  WHERE  zguide.zisselected = 1   AND TAGTO.ZISSELECTED  = 0     AND  ZTAGCONFITEM.ztag > 0  AND TAGTO.zidmtrip > 0  AND zsubject.zidmtrip = " +
                    subjectId +
                    " AND zpoi.zsubject = zsubject.zidmtrip  AND  ZPOI.ZISACTIVE = 1  AND zpoi.ZHIDDEN  = 0  AND MODELTAGTO.ztag > 0 " +
                    " limit 1 "
        }

        @JvmStatic
        fun stopPlaybackIfNeeded(player: Player?) {
            // Stops only a playing player whose current item has media type 6 (video).
            // Other items keep playing.
            if (player != null && player.isPlaying) {
                val mediaItem = player.currentMediaItem
                if (mediaItem != null) {
                    // mediaType is nullable, and items whose metadata carries no type are left
                    // playing.
                    val mediaType = mediaItem.mediaMetadata.mediaType
                    if (mediaType != null && mediaType == MediaMetadata.MEDIA_TYPE_VIDEO) {
                        player.stop()
                    }
                }
            }
        }

        /**
         * Builds a SELECT over workspec that ANDs one IN filter per non-empty list of the
         * WorkQuery: states, ids, tags and unique names, in that order. conjunction starts as
         * WHERE and becomes AND after the first filter, and args grow in placeholder order. E.g.
         * one state plus tags a and b give WHERE state IN (?) AND id IN (SELECT work_spec_id FROM
         * worktag WHERE tag IN (?,?)) with three args. An empty query gives SELECT * FROM
         * workspec;.
         */
        @JvmStatic
        fun buildWorkQuery(querySpec: WorkQuery): SimpleSQLiteQuery {
            val args = ArrayList<Any?>()
            val builder = StringBuilder("SELECT * FROM workspec")
            val states = querySpec.states
            var conjunction: String
            if (states.isNotEmpty()) {
                // WorkTypeConverters.stateToInt turns each state into the int bound to its
                // placeholder.
                val stateValues = states.map { WorkTypeConverters.stateToInt(it) }
                builder.append(" WHERE state IN (")
                appendPlaceholders(stateValues.size, builder)
                builder.append(")")
                args.addAll(stateValues)
                conjunction = " AND"
            } else {
                conjunction = " WHERE"
            }
            val ids = querySpec.ids
            if (ids.isNotEmpty()) {
                // Each id is cast to UUID and bound as its string form.
                val idValues = ids.map { (it as UUID).toString() }
                builder.append(conjunction + " id IN (")
                appendPlaceholders(ids.size, builder)
                builder.append(")")
                args.addAll(idValues)
                conjunction = " AND"
            }
            val tags = querySpec.tags
            if (tags.isNotEmpty()) {
                builder.append(conjunction + " id IN (SELECT work_spec_id FROM worktag WHERE tag IN (")
                appendPlaceholders(tags.size, builder)
                builder.append("))")
                args.addAll(tags)
                conjunction = " AND"
            }
            val uniqueWorkNames = querySpec.uniqueWorkNames
            if (uniqueWorkNames.isNotEmpty()) {
                builder.append(conjunction + " id IN (SELECT work_spec_id FROM workname WHERE name IN (")
                appendPlaceholders(uniqueWorkNames.size, builder)
                builder.append("))")
                args.addAll(uniqueWorkNames)
            }
            val query = builder.append(";").toString()
            return SimpleSQLiteQuery(query, args.toTypedArray())
        }

        /**
         * The index name drops the first character of the table name and of each column name,
         * joined by underscores. E.g. table ZPOI with ZCITY and ZSUBJECT gives CREATE INDEX IF NOT
         * EXISTS POI_CITY_SUBJECT ON ZPOI (ZCITY,ZSUBJECT);. An empty table or column name throws
         * from substring(1), and no columns gives an empty ().
         */
        @JvmStatic
        fun buildCreateIndexSql(table: String, vararg columns: String): String {
            var indexName = "CREATE INDEX IF NOT EXISTS " + table.substring(1)
            for (column in columns) {
                indexName = indexName + "_" + column.substring(1)
            }
            var sql = indexName + " ON " + table + " ("
            for (i in columns.indices) {
                sql += columns[i]
                if (i < columns.size - 1) {
                    sql += ","
                }
            }
            return sql + ");"
        }

        /**
         * Maps a maneuver and a street to its instruction text; a null or unlisted maneuver gives
         * an empty string. For the turn and slight variants, an empty street selects the template
         * without a street, while HEAD keeps its one template and passes an empty street. The five
         * transit maneuvers always use their single template, with the street passed through
         * StringUtils.orDefault with an empty default.
         */
        @JvmStatic
        fun getManeuverText(maneuver: Maneuver?, street: String?, context: Context): String {
            if (maneuver == Maneuver.HEAD) {
                if (StringUtils.isEmpty(street)) {
                    return context.getString(R.string.Head_STRING, "")
                }
                return context.getString(R.string.Head_STRING, street)
            }
            if (maneuver == Maneuver.CONTINUE) {
                if (StringUtils.isEmpty(street)) {
                    return context.getString(R.string.Continue)
                }
                return context.getString(R.string.Continue_onto_STRING, street)
            }
            if (maneuver == Maneuver.RIGHT) {
                val direction = context.getString(R.string.Right)
                if (StringUtils.isEmpty(street)) {
                    return context.getString(R.string.Turn_STRING, direction)
                }
                return context.getString(R.string.Turn_STRING_at_STRING, direction, street)
            }
            if (maneuver == Maneuver.LEFT) {
                val direction = context.getString(R.string.Left)
                // Only LEFT also treats a lone newline as no street; the other turn variants would
                // put it into their at template.
                if (!StringUtils.isEmpty(street) && street != "\n") {
                    return context.getString(R.string.Turn_STRING_at_STRING, direction, street)
                }
                return context.getString(R.string.Turn_STRING, direction)
            }
            if (maneuver == Maneuver.SLIGHT_LEFT) {
                val direction = context.getString(R.string.Left)
                if (StringUtils.isEmpty(street)) {
                    return context.getString(R.string.Slight_STRING, direction)
                }
                return context.getString(R.string.Slight_STRING_at_STRING, direction, street)
            }
            if (maneuver == Maneuver.SLIGHT_RIGHT) {
                val direction = context.getString(R.string.Right)
                if (StringUtils.isEmpty(street)) {
                    return context.getString(R.string.Slight_STRING, direction)
                }
                return context.getString(R.string.Slight_STRING_at_STRING, direction, street)
            }
            if (maneuver == Maneuver.ENTER) {
                return context.getString(R.string.Enter_Metro_at_Station_STRING, StringUtils.orDefault(street, ""))
            }
            if (maneuver == Maneuver.EXIT) {
                return context.getString(R.string.Stop_and_Exit_Metro_at_Station_STRING, StringUtils.orDefault(street, ""))
            }
            if (maneuver == Maneuver.STOP) {
                return context.getString(R.string.Stop_at_Station_STRING, StringUtils.orDefault(street, ""))
            }
            if (maneuver == Maneuver.TAKEMETRO) {
                return context.getString(R.string.Take_line_STRING, StringUtils.orDefault(street, ""))
            }
            if (maneuver == Maneuver.TRANSIT) {
                return context.getString(R.string.Transit_to_Station_STRING, StringUtils.orDefault(street, ""))
            }
            return ""
        }

        /**
         * Queries active, visible POIs of selected categories in selected guides for the main
         * trip's current period, optionally narrowed by a search condition. A POI is kept if it
         * lies inside either of two boxes that LocationChecks.boundsAround builds, with 500.0,
         * around the bound points from UserPoiQueries.getBoundPoint(true) and
         * getBoundPoint(false). If either bound point is missing, the result is null and no query
         * runs.
         */
        @JvmStatic
        fun buildPoiCursor(query: String?, sort: String?, location: GeoPoint?, sql: SqlDatabase): Cursor? {
            val hasLocation = location != null
            val bounds = UserPoiQueries.getBoundPoint(true, sql)
            val bounds2 = UserPoiQueries.getBoundPoint(false, sql)
            val cursor: Cursor?
            if (bounds != null && bounds2 != null) {
                val directionFilter = LocationChecks.boundsAround(bounds, 500.0)
                val cityAreaFilter = LocationChecks.boundsAround(bounds2, 500.0)
                val columns = SelectBuilder.poiColumns
                val language = AppSettings.getLanguageCode(sql.context)
                val tripPeriodJoin = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  LEFT JOIN ztrip ON ztrip.zismain = 1   LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT = zsubject.zidmtrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZPERIODTYPESUBJECT.ZPERIODTYpe   LEFT JOIN ZCATEGORY ON ZCATEGORY.zsubject =zsubject.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip " +
                        DatabaseQuery.poiTranslationJoin("ZPOI.ZIDMTRIP", language) +
                        DatabaseQuery.categoryTranslationJoin("ZPOI.ZCATEGORY", language) +
                        DatabaseQuery.cityAreaTranslationJoin("ZPOI.ZCITYAREA", language) +
                        " left join zpicture ON ZPOI.zpicture>0 AND ZPOI.zpicture = zpicture.zidmtrip " +
                        DatabaseQuery.commonJoins(false, true)
                val filter1 =
                    " (ZPOI.ZLATITUDE BETWEEN ${directionFilter.minLat} AND ${directionFilter.maxLat}" +
                            " AND ZPOI.zlongitude BETWEEN ${directionFilter.minLon} AND ${directionFilter.maxLon})"
                val filter2 =
                    "  ( ZPOI.ZLATITUDE BETWEEN ${cityAreaFilter.minLat} AND ${cityAreaFilter.maxLat}" +
                            " AND ZPOI.zlongitude BETWEEN ${cityAreaFilter.minLon} AND ${cityAreaFilter.maxLon})"
                val tripPeriodFilter = StringBuilder(
                    " zguide.zisselected=1  AND ZPERIODTYPE.zidmtrip = ztrip.zcurrentperiod  AND ZPOI.zsubject =zcategory.zsubject AND zpoi.zcategory=zcategory.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0 "
                )
                // The OR group is opened here and closed after filter2 in the query call. The
                // clause therefore reads AND ( box 1 OR box 2 ), followed by the sort condition.
                tripPeriodFilter.append(if (StringUtils.isEmpty(query)) "" else " AND " + DatabaseQuery.searchCondition(query))
                    .append(" AND zcategory.ZISSELECTED=1  AND ( ")
                    .append(filter1)
                    .append(" OR ")
                // Without a location, both coordinates are passed to sortCondition as -500.0 with
                // hasLocation false; the Others string is handed over as well.
                cursor = sql.query(
                    "ZSUBJECT",
                    tripPeriodJoin,
                    columns,
                    tripPeriodFilter.append(filter2).append(" ) ")
                        .append(if (!StringUtils.isEmpty("")) " AND () " else "")
                        .append(
                            SelectBuilder.sortCondition(
                                sort,
                                if (location == null) -500.0 else location.latitude,
                                if (location != null) location.longitude else -500.0,
                                hasLocation,
                                sql.context.getString(R.string.Others),
                                false
                            )
                        ).toString(),
                    emptyArray<String>(),
                    null
                )
            } else {
                cursor = null
            }
            return cursor
        }
    }
}

// SideSheetBehavior keeps the sheet's measurements (taken in onLayoutChild) behind package-private
// getters with no public counterpart; these read them (the parent's inner edge is its left, for a
// left-edge sheet).
private fun SideSheetBehavior<*>.readMeasure(getter: String): Int =
    SideSheetBehavior::class.java.getDeclaredMethod(getter).apply { isAccessible = true }.invoke(this) as Int

/**
 * Each access looks the getter up by name and calls it reflectively, so the value is read fresh
 * every time; a missing method throws NoSuchMethodException.
 */
private val SideSheetBehavior<*>.childWidth: Int get() = readMeasure("getChildWidth")
private val SideSheetBehavior<*>.parentWidth: Int get() = readMeasure("getParentWidth")
private val SideSheetBehavior<*>.innerMargin: Int get() = readMeasure("getInnerMargin")
private val SideSheetBehavior<*>.parentInnerEdge: Int
    get() {
        // Reads the behavior's private viewRef field. When the reference, the sheet view or its
        // parent is missing, the result is 0.
        val sheetRef = SideSheetBehavior::class.java.getDeclaredField("viewRef")
            .apply { isAccessible = true }.get(this) as java.lang.ref.WeakReference<*>?
        return ((sheetRef?.get() as View?)?.parent as View?)?.left ?: 0
    }
