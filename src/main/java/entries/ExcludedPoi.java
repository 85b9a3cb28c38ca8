/*
 * A plain mutable holder that pairs a guide id with a POI id.
 */
package entries;

/** A POI the server excludes from a guide (a ZEXCLUDEDPOI row). */
public class ExcludedPoi {

    public int guideId;
    public int poiId;

    public ExcludedPoi() {
    }
}
