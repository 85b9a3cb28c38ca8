/*
 * Static helpers shared across areas: error and permission texts, and cursor readers that find
 * columns by name. It also covers encrypted column access through ColumnCipher, a camera
 * permission request, and lenient string formatting. Every typed reader goes through columnIndex,
 * so column name matching works the same everywhere. The readers use only the cursor's current
 * row, so the caller must position the cursor first.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import app.util5.ColumnCipher;
import com.acis.guides.R;
import com.velbevik.view.guide.GuideActivityFragment;

/**
 * Map and app helpers (members added by several areas), and the cursor column readers: columns
 * are read by name; a missing column or SQL NULL gives 0 / null ("" for the Safe variant).
 * Subclassed by app.expense.ExpenseSync, which uses the readers unqualified.
 */
public class MapAppUtils {

    protected MapAppUtils() {
    }

    /** The generic error text shown when a request fails. */
    public static String getErrorMessage(Context context) {
        // A null context gives "" instead of throwing.
        return context == null ? "" : context.getString(R.string.An_error_has_occurred);
    }

    /** The system's label of the "allow all the time" location option. */
    public static String getBackgroundLocationLabel(Context context) {
        if (context == null) {
            return "";
        }
        // getBackgroundPermissionOptionLabel exists only from API 30. On older versions, or when
        // it gives an empty label, the app's own string is used.
        if (Build.VERSION.SDK_INT >= 30) {
            CharSequence label = context.getPackageManager().getBackgroundPermissionOptionLabel();
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        }
        return context.getString(R.string.Allow_all_the_time);
    }

    // ---- column readers ----

    /** The index of the column, matched ignoring case as SQL names are; -1 when missing. */
    public static int columnIndex(String column, Cursor cursor) {
        // When the direct lookup gives -1, the names are scanned ignoring case. The first match
        // wins, and -1 comes back only when none matches; "zname" finds a column named ZNAME.
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            String[] names = cursor.getColumnNames();
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(column)) {
                    return i;
                }
            }
        }
        return index;
    }

    public static int getIntColumn(String column, Cursor cursor) {
        int index = columnIndex(column, cursor);
        // A missing column gives 0 instead of throwing; a present column is read as the cursor
        // converts its value. The three readers below work the same way.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static long getLongColumn(String column, Cursor cursor) {
        int index = columnIndex(column, cursor);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    public static double getDoubleColumn(String column, Cursor cursor) {
        int index = columnIndex(column, cursor);
        return index < 0 ? 0.0 : cursor.getDouble(index);
    }

    public static float getFloatColumn(String column, Cursor cursor) {
        int index = columnIndex(column, cursor);
        return index < 0 ? 0f : cursor.getFloat(index);
    }

    /** The text of the column; null for SQL NULL or a missing column. */
    public static String getStringColumn(String column, Cursor cursor) {
        int index = columnIndex(column, cursor);
        // A missing column gives null; otherwise the result is whatever getString returns for the
        // current row.
        return index < 0 ? null : cursor.getString(index);
    }

    /** The text of the column; "" for SQL NULL or a missing column. */
    public static String getStringColumnSafe(String column, Cursor cursor) {
        String value = getStringColumn(column, cursor);
        return value == null ? "" : value;
    }

    // ---- encrypted columns (key from settings, see app.util5.ColumnCipher) ----

    /** The decrypted text of an encrypted column ("" when empty). */
    public static String getStringColumnDecoded(String column, Cursor cursor, ColumnCipher decoder) {
        return decoder.decrypt(getStringColumn(column, cursor));
    }

    /** The decrypted text of an encrypted column ("" when empty). */
    public static String decryptString(String column, Cursor cursor, Context context) {
        // Fetches the cipher from the context on every call; getDecryptedStringColumn also ends up
        // here.
        return getStringColumnDecoded(column, cursor, ColumnCipher.get(context));
    }

    /** Same as {@link #decryptString}. */
    public static String getDecryptedStringColumn(String column, Cursor cursor, Context context) {
        return decryptString(column, cursor, context);
    }

    /** The text as stored in an encrypted column (null stays null). */
    public static String encryptString(Context context, String plain) {
        return ColumnCipher.get(context).encrypt(plain);
    }

    // ---- messages ----

    /** The error text shown when a server request fails. */
    public static String getServerErrorMessage(Context context) {
        return getErrorMessage(context);
    }

    /** Same as {@link #getServerErrorMessage}. */
    public static String getErrorText(Context context) {
        return getErrorMessage(context);
    }

    /**
     * Asks for the camera permission with the fragment's camera request code; when the system
     * says a reason should be shown first, a dialog explains it and OK asks.
     */
    public static void showCameraAccessDialog(GuideActivityFragment fragment) {
        final GuideActivityFragment target = fragment;
        final String[] permission = {android.Manifest.permission.CAMERA};
        // The system asks for a rationale typically after an earlier refusal. The dialog then
        // explains first, only OK sends the request, and Cancel asks nothing. Otherwise the
        // request goes out at once, and its result reaches the fragment under cameraRequestCode.
        if (target.shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(target.requireContext())
                    .setMessage(R.string.camera_access_message)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> target.requestPermissions(permission, target.cameraRequestCode))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            target.requestPermissions(permission, target.cameraRequestCode);
        }
    }

    // ---- checks ----

    /**
     * The template with each "%s" replaced by the next argument; arguments left over are
     * appended in square brackets.
     */
    public static String formatLenient(String template, Object... args) {
        // A null template becomes the text "null". A null args array is treated as one argument,
        // so formatLenient("v=%s", (Object[]) null) gives "v=(Object[])null".
        template = String.valueOf(template);
        if (args == null) {
            args = new Object[]{"(Object[])null"};
        }
        // The initial capacity guesses 16 characters per argument, and the builder grows when that
        // is too little.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        // Each pass fills the next "%s". The loop stops when either arguments or placeholders run
        // out, and other % sequences are copied unchanged.
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        // The rest of the template is copied, unfilled "%s" included: formatLenient("%s and %s",
        // 1) gives "1 and %s".
        builder.append(template, templateStart, template.length());
        // Leftover arguments go in brackets: formatLenient("x=%s", 1, 2, 3) gives "x=1 [2, 3]".
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /** Throws IllegalArgumentException when value is negative; returns it otherwise. */
    public static long requireNonNegative(long value, String name) {
        // Zero passes. A value of -3 with name "count" throws with the message "count (-3) must be
        // >= 0".
        if (value < 0) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
        return value;
    }
}
