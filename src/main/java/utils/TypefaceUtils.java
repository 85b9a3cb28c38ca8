/*
 * Resolves a typeface from a TextAppearance style.
 */
package utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

/** Typefaces of text appearances. */
public final class TypefaceUtils {

    private TypefaceUtils() {
    }

    /** The typeface (family and style) of a TextAppearance style. */
    public static Typeface getTextAppearanceTypeface(int styleId, Context context) {
        // The results are read by position in this array: 0 is textStyle and 1 is fontFamily.
        TypedArray values = context.obtainStyledAttributes(styleId,
                new int[]{android.R.attr.textStyle, android.R.attr.fontFamily});
        try {
            // An unset textStyle gives NORMAL, and an unset family gives null, which
            // Typeface.create takes as the default family; recycle in finally runs even when
            // reading throws.
            int style = values.getInt(0, Typeface.NORMAL);
            String family = values.getString(1);
            return Typeface.create(family, style);
        } finally {
            values.recycle();
        }
    }
}
