/*
 * A mutable holder of a location id, its per-language data files keyed by language code, and the
 * main file.
 */
package entries;

import java.util.Map;

/** The data files of one location (city or guide): one per language code, and the main one. */
public class LanguageInfo {
    public int id;
    public Map<String, LanguageEntry> urlLanguages;
    public LanguageEntry urlMain;
}
