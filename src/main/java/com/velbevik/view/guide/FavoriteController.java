/*
 * Reads and flips whether one guide SKU belongs to a string set stored in the app's preferences
 * under favorite_guides. Every call reads the preferences again, so nothing is cached here.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import settings.AppSettings;

/** The favourite state of one guide, kept in the settings. */
public class FavoriteController {

    public static final String KEY_FAVORITE_GUIDES = "favorite_guides";

    private final Context context;
    private final String guideSku;

    public FavoriteController(Context context, String guideSku) {
        this.context = context.getApplicationContext();
        this.guideSku = guideSku;
    }

    public boolean isFavorite() {
        return AppSettings.prefs(context).getStringSet(KEY_FAVORITE_GUIDES, new HashSet<>()).contains(guideSku);
    }

    /** Adds the guide to the favourites, or removes it. */
    public void toggleFavorite() {
        SharedPreferences prefs = AppSettings.prefs(context);
        // The set returned by getStringSet must not be changed in place, so it is copied before
        // editing.
        Set<String> favorites = new HashSet<>(prefs.getStringSet(KEY_FAVORITE_GUIDES, new HashSet<>()));
        // remove returns false when the SKU was absent, so one call either drops it or adds it.
        if (!favorites.remove(guideSku)) {
            favorites.add(guideSku);
        }
        prefs.edit().putStringSet(KEY_FAVORITE_GUIDES, favorites).apply();
    }
}
