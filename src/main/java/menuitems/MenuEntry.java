package menuitems;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One entry of the voyage menu bar: title per language, icon glyph, and the link it opens. */
public class MenuEntry {

    public final Map<String, String> titles = new HashMap<>();
    public String icon;
    public String link;

    /** From {"title": {"en": ..., "fr": ...} or a plain text, "icon", "url"} (an entry of a trip's menu_items). */
    public MenuEntry(JSONObject json) {
        JSONObject localized = json.optJSONObject("title");
        if (localized != null) {
            for (java.util.Iterator<String> keys = localized.keys(); keys.hasNext(); ) {
                String language = keys.next();
                titles.put(language.toLowerCase(Locale.ROOT), localized.optString(language));
            }
        } else {
            titles.put("", json.optString("title"));
        }
        icon = json.optString("icon");
        link = json.optString("url");
    }

    /** The entries of the main trip's menu (menu_items of its JSON); none without a main trip. */
    public static ArrayList<MenuEntry> ofMainTrip(Context context) {
        ArrayList<MenuEntry> entries = new ArrayList<>();
        JSONObject trip = app.trip.query.TripQueries.getMainVoyageJson(app.util5.SqlDatabase.getInstance(context));
        JSONArray items = trip == null ? null : trip.optJSONArray("menu_items");
        for (int i = 0; items != null && i < items.length(); i++) {
            entries.add(new MenuEntry(items.optJSONObject(i)));
        }
        return entries;
    }

    /** The title in the language, else in English, else any title there is ("" when none). */
    public CharSequence getTitle(String language) {
        String key = language == null ? "" : language.toLowerCase(Locale.ROOT);
        if (titles.containsKey(key)) {
            return titles.get(key);
        }
        if (titles.containsKey("en")) {
            return titles.get("en");
        }
        return titles.isEmpty() ? "" : titles.values().iterator().next();
    }
}
