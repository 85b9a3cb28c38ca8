/*
 * Represents a latitude/longitude rectangle that is loaded from ZBOUNDINGBOX rows of the local SQL
 * database and turned into map bounds for the Skobbler and Google Maps APIs. Static lookups build
 * SQL with language-dependent join fragments and select the projection from getProjection. They
 * read the first row with fromCursor, which finds columns by their aliases. Exceptions are
 * swallowed and null or an empty value is returned. findAt falls back to findCurrent, which keeps
 * its result in FlagStore's currentBounds. Other helpers find a trip destination near a point,
 * look up a guide's map package, and set or reset the zcity zismain flags.
 */
package app.region;

import settings.AppSettings;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import app.util.MapAppUtils;
import app.util4.AppHelper;
import app.util5.DatabaseQuery;
import app.util5.SelectBuilder;
import app.util5.SqlDatabase;
import app.holder.VoyageDestination;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velbevik.dao.model.container.travel.TravelItemType;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;

import app.geo.GeoPoint;

import app.trip.DestinationOpener;
import guide.GuideItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import app.common.FlagStore;
import app.common.LocationChecks;

public final class BoundingBox implements Serializable {
    /**
     * The four extents use the same coordinate values that contains and containsLocation compare
     * against; fromCursor fills them from the ZBOUNDINGBOX min/max latitude and longitude columns.
     */
    public double maxLat;
    public double maxLon;
    public double minLat;
    public double minLon;
    /**
     * Filled only by fromCursor from the CITY_ID alias; equals compares nothing else, so every box
     * built by the other constructors shares the default 0 and compares equal.
     */
    public int cityId;
    public String mapPackage;
    /**
     * fromCursor derives isCityArea and isGuide from the model type column; the cursor and
     * four-value constructors set isCityArea to false and isGuide to true.
     */
    public boolean isCityArea;
    /**
     * Both zoom levels are rounded up from the stored doubles in fromCursor, and they stay 0 in
     * boxes built any other way.
     */
    public int maxZoom;
    public int minZoom;
    public int parentRegion;
    public boolean isGuide;
    /**
     * Set by fromCursor only when the stored center is a valid coordinate; otherwise getCenter
     * computes it lazily as the midpoint and caches it here.
     */
    public GeoPoint center;
    /**
     * Lazily built by getProjection and shared by every query method; its aliases are the names
     * fromCursor and the cursor constructor read back.
     */
    public static String[] projectionColumns;

    public BoundingBox() {
    }

    /**
     * Reads only the four extents by alias, so cityId, the zoom levels, center and mapPackage keep
     * their defaults.
     */
    public BoundingBox(Cursor cursor) {
        isCityArea = false;
        isGuide = true;
        maxLat = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMAXLATITUDE", cursor);
        maxLon = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMAXLONGITUDE", cursor);
        minLat = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMINLATITUDE", cursor);
        minLon = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMINLONGITUDE", cursor);
    }

    /**
     * Arguments are both latitude bounds first and then both longitude bounds, which is not the
     * order used by toString or by the SK conversions.
     */
    public BoundingBox(double minLat, double maxLat, double minLon, double maxLon) {
        isCityArea = false;
        isGuide = true;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
    }

    /**
     * Maps one row of a getProjection query into a box; the cursor must already be positioned on a
     * row, which findCityQuery and the other finders do before calling this.
     */
    public static BoundingBox fromCursor(Cursor cursor) {
        BoundingBox boundingBox = new BoundingBox();
        boundingBox.isCityArea = false;
        boundingBox.isGuide = true;
        // The model type decides the flags: "city" gives isCityArea false and isGuide false,
        // "city_area" gives true and false, and any other value, "guide" included, gives false and
        // true.
        boolean isCity = "city".equalsIgnoreCase(MapAppUtils.getStringColumn("ZBOUNDINGBOX_ZMODELTYPE", cursor));
        boolean isCityArea = "city_area".equalsIgnoreCase(MapAppUtils.getStringColumn("ZBOUNDINGBOX_ZMODELTYPE", cursor));
        boundingBox.isCityArea = isCityArea;
        boundingBox.isGuide = !isCity && !isCityArea;
        boundingBox.cityId = MapAppUtils.getIntColumn("CITY_ID", cursor);
        // CEILING with scale 0 rounds up to a whole zoom level, so a stored 12.2 becomes 13 while
        // 12.0 stays 12.
        boundingBox.minZoom = BigDecimal.valueOf(MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMINZOOM", cursor)).setScale(0, RoundingMode.CEILING).intValue();
        boundingBox.maxZoom = BigDecimal.valueOf(MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMAXZOOM", cursor)).setScale(0, RoundingMode.CEILING).intValue();
        double centerLat = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZCENTERLATITUDE", cursor);
        double centerLon = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZCENTERLONGITUDE", cursor);
        if (AppHelper.isValidCoordinate(centerLat, centerLon)) {
            boundingBox.center = new GeoPoint(centerLat, centerLon);
        }
        boundingBox.maxLat = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMAXLATITUDE", cursor);
        boundingBox.maxLon = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMAXLONGITUDE", cursor);
        boundingBox.minLat = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMINLATITUDE", cursor);
        boundingBox.minLon = MapAppUtils.getDoubleColumn("ZBOUNDINGBOX_ZMINLONGITUDE", cursor);
        MapAppUtils.getStringColumn("ZBOUNDINGBOX_TILE", cursor);
        boundingBox.parentRegion = MapAppUtils.getIntColumn("CITYAREA_zparentregion", cursor);
        boundingBox.mapPackage = MapAppUtils.getStringColumn("ZBOUNDINGBOX_ZMAPPACKAGE", cursor);
        return boundingBox;
    }

    /**
     * Finds the guide box containing the point, using the same half-open test as contains (min
     * exclusive, max inclusive); a null or invalid point, or no matching row, falls back to
     * findCurrent.
     */
    public static BoundingBox findAt(GeoPoint geoPoint, SqlDatabase sqlDatabase) {
        if ((geoPoint == null) || (!geoPoint.isValid())) {
            return findCurrent(sqlDatabase);
        }
        double lat = geoPoint.latitude;
        double lon = geoPoint.longitude;
        // The coordinates are written into the SQL as Java double text rather than bound as
        // arguments, and only rows whose model type is 'guide' are considered.
        StringBuilder sb = new StringBuilder(" ZBOUNDINGBOX.ZMODELID>0  AND ");
        sb.append(lat);
        sb.append(" > ZBOUNDINGBOX.ZMINLATITUDE AND ");
        sb.append(lat);
        sb.append(" <= ZBOUNDINGBOX.ZMAXLATITUDE AND ");
        sb.append(lon);
        sb.append(" > ZBOUNDINGBOX.ZMINLONGITUDE AND ");
        String selection = app.common.StringBuilders.append(sb, lon, " <= ZBOUNDINGBOX.ZMAXLONGITUDE AND  ZBOUNDINGBOX.zmodeltype='guide'");
        // When several guide boxes overlap the point, the lowest position wins: the city area's
        // position if the selected guide uses a city area filter, otherwise the city's.
        String orderBy = "    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN cityarea.zposition ELSE city.zposition END )  asc ";

        BoundingBox box = findCityQuery(selection, orderBy, sqlDatabase);
        if ((box) != null) {
            return box;
        }

        return findCurrent(sqlDatabase);
    }

    /**
     * The bounds are half-open, so with minLat 10 and maxLat 20 a latitude of 10 is outside and 20
     * is inside; invalid coordinates are never contained.
     */
    public final boolean contains(double lat, double lon) {
        if (!AppHelper.isValidCoordinate(lat, lon)) {
            return false;
        }
        return (lat > minLat) && (lat <= maxLat) && (lon > minLon) && (lon <= maxLon);
    }

    /**
     * Unlike contains, both edges count as inside, so a location exactly on minLat or minLon is
     * contained here but not by contains.
     */
    public final boolean containsLocation(Location location) {
        if (!LocationChecks.isValidLocation(location)) {
            return false;
        }
        return (minLat <= location.getLatitude()) && (maxLat >= location.getLatitude()) && (minLon <= location.getLongitude()) && (maxLon >= location.getLongitude());
    }

    /**
     * A null point is rejected here; any other point goes through contains, so it gets the same
     * validity check and half-open edges.
     */
    public final boolean containsPoint(GeoPoint geoPoint) {
        if (geoPoint == null) {
            return false;
        }
        return contains(geoPoint.latitude, geoPoint.longitude);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z;
        // Only cityId is compared; extents, zooms and flags are ignored, and any non-BoundingBox
        // argument, null included, gives false.
        if ((obj instanceof BoundingBox) && (((BoundingBox) obj).cityId == cityId)) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    /**
     * With minLat 10, maxLat 20, minLon 30 and maxLon 50 the computed center is (15, 40); if
     * either range is empty or inverted and no center was loaded, null is returned.
     */
    public final GeoPoint getCenter() {
        if ((center == null) && (minLat < maxLat) && (minLon < maxLon)) {
            center = new GeoPoint(minLat + ((maxLat - minLat) / 2.0d), minLon + ((maxLon - minLon) / 2.0d));
        }
        return center;
    }

    @Override
    public final String toString() {
        // The first value printed is minLat, with no label before it.
        return minLat + " latmax " + maxLat + " lonmin " + minLon + " lonmax " + maxLon;
    }

    /**
     * Expects every element to be an SKCoordinate; the cast fails with ClassCastException for
     * anything else.
     */
    public static SKBoundingBox boundsOfList(ArrayList coordinates) {
        // The sentinels are replaced by the first coordinate; with an empty list they pass
        // straight through, giving latitudes of -10000 and 10000 and longitudes of 10000 and -1000
        // in the result.
        double minLat = 10000.0d;
        double maxLat = -10000.0d;
        double minLon = 10000.0d;
        double maxLon = -1000.0d;
        int i = 0;
        while (i < coordinates.size()) {
            SKCoordinate coordinate = (SKCoordinate) coordinates.get(i);
            minLat = Math.min(minLat, coordinate.getLatitude());
            maxLat = Math.max(maxLat, coordinate.getLatitude());
            minLon = Math.min(minLon, coordinate.getLongitude());
            maxLon = Math.max(maxLon, coordinate.getLongitude());
            i += 1;
        }
        // The corners go in the same order as toSKBoundingBox: (maxLat, minLon) first and (minLat,
        // maxLon) second.
        return new SKBoundingBox(new SKCoordinate(maxLat, minLon), new SKCoordinate(minLat, maxLon));
    }

    /**
     * Same fold as boundsOfList over a varargs array; calling it with no arguments returns the
     * sentinel values.
     */
    public static SKBoundingBox boundsOfArray(SKCoordinate... coordinates) {
        double minLat = 10000.0d;
        double maxLat = -10000.0d;
        double minLon = 10000.0d;
        double maxLon = -1000.0d;
        int length = coordinates.length;
        int i = 0;
        while (i < length) {
            SKCoordinate coordinate = coordinates[i];
            minLat = Math.min(minLat, coordinate.getLatitude());
            maxLat = Math.max(maxLat, coordinate.getLatitude());
            minLon = Math.min(minLon, coordinate.getLongitude());
            maxLon = Math.max(maxLon, coordinate.getLongitude());
            i += 1;
        }
        return new SKBoundingBox(new SKCoordinate(maxLat, minLon), new SKCoordinate(minLat, maxLon));
    }

    /**
     * Same fold over the coordinate of each GuideItem; a null element or a null coordinate throws
     * NullPointerException.
     */
    public static SKBoundingBox boundsOfGuides(ArrayList guides) {
        double minLat = 10000.0d;
        double maxLat = -10000.0d;
        double minLon = 10000.0d;
        double maxLon = -1000.0d;
        int i = 0;
        while (i < guides.size()) {
            SKCoordinate coordinate = ((GuideItem) guides.get(i)).coordinate;
            minLat = Math.min(minLat, coordinate.getLatitude());
            maxLat = Math.max(maxLat, coordinate.getLatitude());
            minLon = Math.min(minLon, coordinate.getLongitude());
            maxLon = Math.max(maxLon, coordinate.getLongitude());
            i += 1;
        }
        return new SKBoundingBox(new SKCoordinate(maxLat, minLon), new SKCoordinate(minLat, maxLon));
    }

    public final SKBoundingBox toSKBoundingBox() {
        return new SKBoundingBox(new SKCoordinate(maxLat, minLon), new SKCoordinate(minLat, maxLon));
    }

    /**
     * LatLngBounds takes the southwest corner and then the northeast one, so minLat must not
     * exceed maxLat or the library constructor rejects it.
     */
    public final LatLngBounds toLatLngBounds() {
        return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
    }

    /**
     * The second parameter is passed to queryCityCursor as its order-by clause. Any exception, a
     * null cursor or no rows gives null, and try-with-resources closes the cursor in every case.
     */
    public static BoundingBox findCityQuery(String query, String projection, SqlDatabase db) {
        try (Cursor cursor = BoundingBox.queryCityCursor(query, projection, db)) {
            // moveToNext from the initial position lands on the first row, so only the row ranked
            // first by the caller's order is used.
            if (cursor != null && cursor.moveToNext()) {
                return BoundingBox.fromCursor(cursor);
            }
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Returns the box of the guide whose sku matches, or null when there is no row or the query
     * throws.
     */
    public static BoundingBox findBySku(String sku, SqlDatabase db) {
        try (Cursor cursor = BoundingBox.querySkuCursor(sku, db)) {
            if (cursor != null && cursor.moveToFirst()) {
                return BoundingBox.fromCursor(cursor);
            }
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Returns the box of the guide flagged zisselected, or null when none matches or the query
     * throws.
     */
    public static BoundingBox findSelected(SqlDatabase db) {
        try (Cursor cursor = BoundingBox.querySelectedCursor(db)) {
            if (cursor != null && cursor.moveToFirst()) {
                return BoundingBox.fromCursor(cursor);
            }
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * The caller supplies the WHERE text and the ORDER BY text; the join fragments and the
     * projection are the same for every caller.
     */
    public static Cursor queryCityCursor(String selection, String orderBy, SqlDatabase db) {
        String language = AppSettings.getLanguageCode(db.context);
        // CITY joins on zidmtrip for non-guide boxes and on zguide for guide boxes. CITYAREA is
        // not joined in the literal text, so it has to come from a DatabaseQuery fragment placed
        // before the CITYPARENT join; keep this order.
        return db.queryTable(
                "ZBOUNDINGBOX",
                " left join ZTI_TRIPROLE_RELATION ON ZTI_TRIPROLE_RELATION.zismain=1  left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_TRIPROLE_RELATION.ZCURRENT_DESTINATIONID  left join zguide ON zguide.zisselected=1 " + DatabaseQuery.buildIdFilter("ZBOUNDINGBOX.ZMODELID", language) + "left join zregiontype CITYregiontype on CITYregiontype.zsku='guide'  left join ZCITY CITY on (ZBOUNDINGBOX.ZMODELID=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYregiontype.ZIDMTRIP and ZBOUNDINGBOX.zmodeltype!='guide') or (ZBOUNDINGBOX.ZMODELID=CITY.zguide and ZBOUNDINGBOX.zmodeltype='guide'   ) " + DatabaseQuery.buildCityAreaFilter(language) + DatabaseQuery.buildRegionFilter(language) + " left join ZCITY CITYPARENT on CITYAREA.zparentregion=CITYPARENT.zidmtrip "
                , BoundingBox.getProjection(), selection, null, orderBy);
    }

    public static Cursor querySkuCursor(String sku, SqlDatabase db) {
        String language = AppSettings.getLanguageCode(db.context);
        // The sku is bound as the only argument, so the assembled statement must contain exactly
        // one placeholder. Requiring zguide.zidmtrip to equal the model id in WHERE drops every
        // row without a matching guide, despite the LEFT JOIN.
        return db.rawQuery(" SELECT " + SelectBuilder.selectColumns(BoundingBox.getProjection())
                + " FROM ZBOUNDINGBOX  LEFT JOIN zguide ON zguide.zsku=?" + DatabaseQuery.buildSkuFilter("ZBOUNDINGBOX.ZMODELID", language)
                + DatabaseQuery.buildIdFilter("ZBOUNDINGBOX.ZMODELID", language)
                + DatabaseQuery.buildRegionFilter(language)
                + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
                + " WHERE " + " ZBOUNDINGBOX.ZMODELID>0 "
                + " and "
                + "  zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide'", new String[]{String.valueOf(sku)});
    }

    /**
     * Same statement as querySkuCursor, except that the guide is chosen by zisselected=1 and there
     * is nothing to bind.
     */
    public static Cursor querySelectedCursor(SqlDatabase db) {
        String language = AppSettings.getLanguageCode(db.context);
        return db.rawQuery(" SELECT " + SelectBuilder.selectColumns(getProjection()) + " FROM ZBOUNDINGBOX  left join zguide ON zguide.zisselected=1 "
                + DatabaseQuery.buildSkuFilter("ZBOUNDINGBOX.ZMODELID", language)
                + DatabaseQuery.buildIdFilter("ZBOUNDINGBOX.ZMODELID", language)
                + DatabaseQuery.buildRegionFilter(language)
                + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
                + " WHERE " + " ZBOUNDINGBOX.ZMODELID>0 "
                + " AND "
                + " zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide'", null);
    }

    public static Cursor queryDestinationNear(double lat, double lng, SqlDatabase db) {
        // Each destination's radius is scaled by 1.0E-5 per unit into a half-width. With radius
        // 1000 and zlatitude 50.0 the latitude must lie in (49.99, 50.01]. Rows with a null or
        // non-positive radius, an empty guide sku, or missing or out-of-range coordinates fail the
        // ifnull guards.
        return db.rawQuery(" select ZTI_DESTINATION.zguidesku as ZTIDES_ZGUIDESKU,zvoyage.zidmtrip as ZVOYAGE_ZTRAVELTYPE,ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE"
                + " FROM  ZTI_TRIPROLE_RELATION "
                + " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " + DatabaseQuery.buildTypeFilter(TravelItemType.DESTINATION)
                + " left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID "

                + " WHERE "
                + " ZTI_TRIPROLE_RELATION.zismain=1 "

                + "  and ifnull(ZTI_DESTINATION.zradius,-1)>0 "
                + " and ZTI_DESTINATION.zguidesku !='' "
                + " and ifnull(ZTI_DESTINATION.zlatitude,-500.0) between   -90 and 90 "
                + " and ifnull(ZTI_DESTINATION.zlongitude,-500.0) between   -180 and 180 "

                + " and " + lat + "> ZTI_DESTINATION.zlatitude -" + "1.0E-5 * ZTI_DESTINATION.zradius "
                + " and " + lat + "<= ZTI_DESTINATION.zlatitude + " + "1.0E-5 * ZTI_DESTINATION.zradius "
                + " and " + lng + "> ZTI_DESTINATION.zlongitude - " + "1.0E-5 * ZTI_DESTINATION.zradius "
                + " and " + lng + "<= ZTI_DESTINATION.zlongitude + " + "1.0E-5 * ZTI_DESTINATION.zradius "
                + "  LIMIT 1 ", null);
    }

    /**
     * Same statement as querySelectedCursor; findGuideFallback uses it for findCurrent.
     */
    public static Cursor queryGuideCursor(SqlDatabase db) {
        String language = AppSettings.getLanguageCode(db.context);
        return db.rawQuery(" SELECT " + SelectBuilder.selectColumns(getProjection()) + " FROM ZBOUNDINGBOX  left join zguide ON zguide.zisselected=1 "
                + DatabaseQuery.buildSkuFilter("ZBOUNDINGBOX.ZMODELID", language)
                + DatabaseQuery.buildIdFilter("ZBOUNDINGBOX.ZMODELID", language)
                + DatabaseQuery.buildRegionFilter(language)
                + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip "
                + " WHERE " + " ZBOUNDINGBOX.ZMODELID>0 "
                + " and"
                + " zguide.zidmtrip=ZBOUNDINGBOX.zmodelid  AND ZBOUNDINGBOX.zmodeltype='guide'", null);
    }

    /**
     * Never returns null: an invalid coordinate, no nearby destination or an exception all give a
     * fresh VoyageDestination with its fields unset.
     */
    public static VoyageDestination findDestinationNear(double lat, double lng, SqlDatabase db) {
        VoyageDestination destination = new VoyageDestination();
        if (!AppHelper.isValidCoordinate(lat, lng)) return destination;

        try (Cursor cursor = BoundingBox.queryDestinationNear(lat, lng, db)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Values are read by position, so the select order in queryDestinationNear must
                // stay. Column 1 is the voyage id; the travel type is column 2.
                String guideSku = cursor.getString(0);
                int travelType = cursor.getInt(2);
                MapAppUtils.getIntColumn("ZVOYAGE_ZTRAVELTYPE", cursor);
                destination.guideSku = guideSku;
                destination.travelType = travelType;
            }
        } catch (Exception exception) {
        }
        return destination;
    }

    /**
     * Lookups are served from FlagStore's currentBounds when it is set. A null result is stored as
     * well, but the null check below means the next call queries again.
     */
    public static BoundingBox findCurrent(SqlDatabase sqlDatabase) {
        BoundingBox box = FlagStore.of(sqlDatabase.context).currentBounds;
        if (box != null) {
            return box;
        }
        String destinationId = DestinationOpener.getCurrentDestinationId(sqlDatabase);
        // A non-empty current destination id takes the selected-guide box; otherwise the query
        // looks for a 'Destination' box whose model id equals the trip's current destination id.
        if (!DestinationOpener.isEmpty(destinationId)) {
            box = findGuideFallback(sqlDatabase);
        } else {
            String selection = " ZBOUNDINGBOX.ZMODELID>0 and ZBOUNDINGBOX.ZMODELID = ZTI_TRIPROLE_RELATION.ZCURRENT_DESTINATIONID AND ZBOUNDINGBOX.ZMODELTYPE = 'Destination' ";
            // Rows whose destination has an empty or 'ghost_city' guide sku get their map package
            // as the sort key, and all other rows get NULL. Descending order puts those rows
            // first, and ties are broken by map package ascending.
            String orderBy = "CASE WHEN  IFNULL(ZTI_DESTINATION.ZGUIDESKU, '')== ''  OR ZTI_DESTINATION.ZGUIDESKU = 'ghost_city'  THEN ZBOUNDINGBOX.ZMAPPACKAGE END DESC,  ZBOUNDINGBOX.ZMAPPACKAGE ASC LIMIT 1 ";
            box = findCityQuery(selection, orderBy, sqlDatabase);
        }
        // cache the result for later lookups
        FlagStore.of(sqlDatabase.context).currentBounds = box;
        return box;
    }

    public static BoundingBox findGuideFallback(SqlDatabase sqlDatabase) {
        try (Cursor cursor = queryGuideCursor(sqlDatabase)) {
            if (cursor != null && cursor.moveToFirst()) {
                return BoundingBox.fromCursor(cursor);
            }
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Returns "" when the sku is empty by DestinationOpener.isEmpty, when no guide row matches, or
     * when the query throws.
     */
    public static String findMapPackage(String guidesku, SqlDatabase db) {
        String fallback = "";
        if (DestinationOpener.isEmpty(guidesku)) {
            return fallback;
        }
        try (Cursor cursor = db.rawQuery(
                " select zmappackage from zguide  left join zboundingbox on zguide.zidmtrip=zmodelid and zboundingbox.zmodeltype= ?  where  zguide.zsku= ? "
                , new String[]{"guide", guidesku})) {
            if (cursor != null && cursor.moveToFirst()) {
                // The bounding box is LEFT JOINed, so a guide without a 'guide' box gives a NULL
                // column and getString returns null here, not the "" fallback.
                return cursor.getString(0);
            }
        } catch (Exception exception) {
        }
        return fallback;
    }

    /**
     * Each alias joins table and column with an underscore, and fromCursor looks columns up by
     * those names, so an alias can only be renamed together with its reader. ZBOUNDINGBOX_TILE
     * falls back from the translated name to the guide name and then to ''.
     */
    public static String[] getProjection() {
        if (BoundingBox.projectionColumns == null) {
            BoundingBox.projectionColumns = new String[]{"CITY .zismain   as ZISMAIN_ZCITY", "ZBOUNDINGBOX.ZMODELTYPE as ZBOUNDINGBOX_ZMODELTYPE", "ZBOUNDINGBOX.ZMODELID as ZBOUNDINGBOX_ZMODELID", "ZBOUNDINGBOX.ZMAXLATITUDE as ZBOUNDINGBOX_ZMAXLATITUDE", "ZBOUNDINGBOX.ZMAXLONGITUDE as ZBOUNDINGBOX_ZMAXLONGITUDE", "ZBOUNDINGBOX.ZMINLATITUDE as ZBOUNDINGBOX_ZMINLATITUDE", "ZBOUNDINGBOX.ZMINLONGITUDE as ZBOUNDINGBOX_ZMINLONGITUDE", "ZBOUNDINGBOX.ZMINZOOM as ZBOUNDINGBOX_ZMINZOOM", "ZBOUNDINGBOX.ZMAXZOOM as ZBOUNDINGBOX_ZMAXZOOM", "ZBOUNDINGBOX.ZCENTERLATITUDE as ZBOUNDINGBOX_ZCENTERLATITUDE", "ZBOUNDINGBOX.ZCENTERLONGITUDE as ZBOUNDINGBOX_ZCENTERLONGITUDE", "ZBOUNDINGBOX.ZIDMTRIP as ZBOUNDINGBOX_ZIDMTRIP", "ZBOUNDINGBOX.ZISTOPTEN as ZBOUNDINGBOX_ZISTOPTEN", "ZBOUNDINGBOX.ZMAPPACKAGE as ZBOUNDINGBOX_ZMAPPACKAGE", " coalesce(GUIDETRANSLATION.zname, ZGUIDE.zname, '')    AS ZBOUNDINGBOX_TILE", "CITYAREA.zparentregion as CITYAREA_zparentregion", " CITY.zidmtrip as CITY_ID "};
        }
        return BoundingBox.projectionColumns;
    }

    /**
     * The int id is inlined and the map package is bound. String.valueOf turns a null package into
     * the text "null", and any throwable gives false.
     */
    public static boolean hasDestination(int destinationId, String mapPackage, SqlDatabase db) {
        try (Cursor cursor = db.rawQuery(" SELECT ZBOUNDINGBOX.ZIDMTRIP FROM ZBOUNDINGBOX WHERE  ZMODELTYPE='Destination' AND ZMODELID = " + destinationId + " AND " + "ZMAPPACKAGE = ?", new String[]{String.valueOf(mapPackage)})) {
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Promotes one city area of the guide to main (zismain=1), and only when none of its areas of
     * the given region type is main yet.
     */
    public static void markMainCity(int guideId, String schemaName, SqlDatabase db) {
        // quotes are doubled so the value stays inside its SQL string literal
        String escapedSchemaName = String.valueOf(schemaName).replace("'", "''");
        // The three conditions are: no area of this guide with this region type is main; the row's
        // parent region is the guide's city; the row is that guide's first area of the type by
        // name. Quoting example: o'x is written as o''x.
        String builder = " update zcity set zismain=1 "
                + "WHERE " + " (SELECT cityarea.zidmtrip FROM zguide"
                + " LEFT JOIN zregiontype ON zregiontype.zsku='" + escapedSchemaName + "' "
                + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                + " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip "
                + " AND zregiontype.zidmtrip=cityarea.zregiontype  WHERE  cityarea.zismain=1  AND zguide.zidmtrip  = " + guideId + " limit 1 ) is null "
                + " AND zparentregion =( SELECT zcity.zidmtrip FROM zguide LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zidmtrip  = " + guideId + " limit 1  ) "
                + " AND zidmtrip = (SELECT cityarea.zidmtrip FROM zguide  LEFT JOIN zregiontype ON zregiontype.zsku='" + escapedSchemaName + "' "
                + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip AND zregiontype.zidmtrip=cityarea.zregiontype  WHERE  zguide.zidmtrip = " + guideId + " order by cityarea.zname  limit 1) ";

        db.executeUpdate(builder);
    }

    /**
     * A null database is ignored. The statement runs in a transaction, along with the preference
     * write and the reset of selectedBounds.
     */
    public static void clearSelection(SqlDatabase db) {
        if (db == null) {
            return;
        }
        try {
            Context context0 = db.context;
            // setTransactionSuccessful is only reached when no step throws; endTransaction comes
            // after the catch, so a failure rolls back the zcity update.
            db.beginTransaction();
            AppSettings.getPreferences(context0).putBoolean("IS_FREE_GUIDE_V4", false);
            FlagStore.of(context0).getClass();
            // Resets zismain to 0 on every zcity row except the 'city'-type city of each guide
            // flagged zisselected.
            db.execute(" update zcity set zismain=0  where zidmtrip not " + "in (  "
                            + "select zcity.zidmtrip from zguide  "
                            + " left join zregiontype on zregiontype.zsku= 'city'  "
                            + " left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype  "
                            + " where zguide.zisselected=1 )",
                    null);
            // Only selectedBounds is reset here; currentBounds, used by findCurrent, keeps its
            // value.
            FlagStore.of(context0).selectedBounds = null;
            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
        }
        db.endTransaction();
    }
}
