/*
 * Loads each glyph font from assets once and returns the same Typeface on later calls. The fonts
 * are kept in a map keyed by asset path and shared by both getters.
 */
package tools;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The glyph fonts of the menu bar, loaded once from assets (fonts/icons.ttf, fonts/symbols.ttf);
 * a font missing from the assets falls back to the default typeface.
 */
public final class FontProvider {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private FontProvider() {
    }

    /**
     * Synchronized because the map is a plain HashMap shared by all callers.
     */
    private static synchronized Typeface load(Context context, String asset) {
        Typeface typeface = CACHE.get(asset);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
            } catch (RuntimeException e) {
                // createFromAsset throws when the asset cannot be read. The default typeface is
                // cached as well, so a failed load is not retried.
                typeface = Typeface.DEFAULT;
            }
            CACHE.put(asset, typeface);
        }
        return typeface;
    }

    public static Typeface getIconFont(Context context) {
        return load(context, "fonts/icons.ttf");
    }

    public static Typeface getSymbolFont(Context context) {
        return load(context, "fonts/symbols.ttf");
    }
}
