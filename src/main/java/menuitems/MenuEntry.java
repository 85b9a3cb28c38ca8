package menuitems;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One entry of the voyage menu bar: title per language, icon glyph, and the link it opens. */
public class MenuEntry {

    public final Map<String, String> titles = new HashMap<>();
    public String icon;
    public String link;

    /** From {"title": {"en": ..., "fr": ...} or a plain text, "icon", "link"}. */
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
        link = json.optString("link");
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
