/*
 * A document record compared by id, type, file name, URL and presigned URL. cacheKey and localPath
 * are left out of equals and hashCode, so records that differ only in those two fields count as
 * equal.
 */
package app.poi;

import java.util.Objects;

/** A document attached to a place of the itinerary. */
public class PoiDocument {
    public int id;
    public String fileName;
    public String cacheKey;
    public String localPath;
    public String url;
    public String presignedUrl;
    public int type;

    public PoiDocument(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PoiDocument)) return false;
        PoiDocument other = (PoiDocument) obj;
        return id == other.id && type == other.type && Objects.equals(fileName, other.fileName)
                && Objects.equals(url, other.url) && Objects.equals(presignedUrl, other.presignedUrl);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal documents always get the same
        // hash.
        return Objects.hash(id, type, fileName, url, presignedUrl);
    }
}
