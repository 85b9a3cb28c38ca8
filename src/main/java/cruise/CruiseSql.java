/*
 * Supplies a correlated subquery fragment, so the outer query must name ZVOYAGE as zvoyage and
 * include ZTI_TRIPROLE_RELATION. ifnull turns a missing cruise match into -1.
 */
package cruise;

import com.velbevik.dao.model.container.travel.TravelItemType;

/** SQL for the cruise of a trip. */
public final class CruiseSql {

    private CruiseSql() {
    }

    /**
     * The cruise item id (ZTI_CRUISE.ZID) of the row's voyage and role, or -1; meant inside a query
     * over ZTI_TRIPROLE_RELATION joined to ZVOYAGE.
     */
    public static String cruiseIdSql() {
        // The surrounding spaces let the fragment be concatenated straight into a select list.
        return " ifnull(( select ZTI_RELATION.ZTRIPITEMID from ZTI_RELATION where ZTI_RELATION.zvoyageid = zvoyage.zidmtrip "
                + " and ZTI_RELATION.ZTRIPROLEID = ZTI_TRIPROLE_RELATION.ZTRIPROLEID and ZTI_RELATION.ZTRIPTYPEID = "
                + TravelItemType.CRUISE.id + " limit 1 ), -1) ";
    }
}
