/*
 * Holds one data file's URL and its change timestamp; toString joins them as url@timestamp, e.g.
 * "file.json@42".
 */
package entries;

/** A downloadable data file of a guide: where it is, and when it last changed (epoch seconds). */
public class LanguageEntry {
    public String url;
    public long timestamp;

    public LanguageEntry(String url, long timestamp) {
        this.url = url;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return url + "@" + timestamp;
    }
}
