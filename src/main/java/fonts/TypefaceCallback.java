/*
 * A listener that is handed a Typeface once the font is available.
 */
package fonts;

import android.graphics.Typeface;

/** Told when a downloadable or resource font has been loaded. */
public interface TypefaceCallback {

    void onTypefaceReady(Typeface typeface);
}
