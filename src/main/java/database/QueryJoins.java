/*
 * Builds the SQL left join from a role's ZTI_TRIPROLE_RELATION row to its ZTI_RELATION rows of one
 * item type.
 */
package database;

import com.velbevik.dao.model.container.travel.TravelItemType;

/** Joins of the trip item relations. */
public final class QueryJoins {

    private QueryJoins() {
    }

    /** Joins ZTI_RELATION rows of this item type for the ZTI_TRIPROLE_RELATION row in the query. */
    public static String relationJoinSql(TravelItemType type) {
        // Because this is a left join, roles without such a relation still appear, with null
        // ZTI_RELATION columns.
        return " left join ZTI_RELATION ON ZTI_RELATION.ZVOYAGEID=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + " AND ZTI_RELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID AND ZTI_RELATION.ZTRIPTYPEID="
                + type.id + " ";
    }
}
