/*
 * Keeps, as one public array, the names of the seven tables whose rows are tied to one voyage by a
 * zvoyageid column; the class cannot be instantiated.
 */
package com.velbevik.dao.model.container.travel;

/** Tables whose rows belong to one voyage through their zvoyageid column. */
public final class TravelTables {

    public static final String[] VOYAGE_TABLES = {
            "ZTI_DESTINATION",
            "ZTI_TRANSPORT",
            "ZTI_ACCOMMODATION",
            "ZTI_RELATION",
            "ZTI_VISIT_RELATION",
            "ZACTIVEITEM",
            "ZPMCRELATION",
    };

    private TravelTables() {
    }
}
