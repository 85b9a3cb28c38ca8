/*
 * Maps trip roles stored as ids 1 to 7 to lower-case names, with a lookup by id and a name test
 * for the locked role.
 */
package com.velbevik.dao.model.container.travel;

/** The role a user has on a trip; ids are stored in ZTI_TRIPROLE_RELATION.ZTRIPROLEID. */
public enum TravelRoles {
    ROLE_TRAVELER(1, "traveler"),
    ROLE_TOUR_LEADER(2, "tour_leader"),
    ROLE_BOH_WATERMARK(3, "boh_watermark"),
    ROLE_PRINCIPAL(4, "principal"),
    ROLE_LEAD_TRAVELER(5, "lead_traveler"),
    ROLE_APPROVER(6, "approver"),
    ROLE_LOCKED(7, "locked");

    public final int id;
    private final String roleName;

    TravelRoles(int id, String roleName) {
        this.id = id;
        this.roleName = roleName;
    }

    public String getName() {
        return roleName;
    }

    /** The role with this id; an unknown id is a traveller. */
    public static TravelRoles getRoleById(int id) {
        // Linear search over all constants; an id not listed, such as 0 or 8, falls back to
        // ROLE_TRAVELER instead of null.
        for (TravelRoles role : values()) {
            if (role.id == id) {
                return role;
            }
        }
        return ROLE_TRAVELER;
    }

    /** True for the locked role's name (case ignored): such a trip is read only. */
    public static boolean isLocked(String name) {
        // The call is made on the constant's name, so a null argument returns false instead of
        // throwing.
        return ROLE_LOCKED.roleName.equalsIgnoreCase(name);
    }
}
