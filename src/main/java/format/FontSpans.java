/*
 * Builds HTML strings that wrap text in a font tag naming a family.
 */
package format;

import android.text.TextUtils;

/** Wraps label parts in an HTML font-family span, for labels shown through Html.fromHtml. */
public final class FontSpans {

    private FontSpans() {
    }

    /** {@code text} inside {@code <font face="family">}, or the text itself when no family is given. */
    public static String applyFont(String text, String fontFamily) {
        if (TextUtils.isEmpty(fontFamily)) {
            return text;
        }
        // The text is HTML-escaped and the family is inserted as given: applyFont("A&B", "serif")
        // gives <font face="serif">A&amp;B</font>; null text gives an empty span.
        return "<font face=\"" + fontFamily + "\">" + TextUtils.htmlEncode(text == null ? "" : text) + "</font>";
    }
}
