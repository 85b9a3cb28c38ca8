/*
 * Enumerates trip item kinds, each with a fixed id from 1 to 7.
 */
package com.velbevik.dao.model.container.travel;

/** Kinds of trip items; ids are stored in ZTI_RELATION.ZTRIPTYPEID. */
public enum TravelItemType {
    DESTINATION(1),
    TRANSPORT(2),
    ACCOMMODATION(3),
    ACTIVITY(4),
    CRUISE(5),
    MAIN_SCREEN_VISIT(6),
    SERVICE(7);

    /**
     * This number is what gets stored, not the ordinal, so reordering the constants leaves stored
     * rows valid.
     */
    public final int id;

    TravelItemType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
