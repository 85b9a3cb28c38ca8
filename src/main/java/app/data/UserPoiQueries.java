/*
 * Moves the user's own POIs between ZPOI and the sync JSON, and builds the POI-list cursors of the
 * selected guide. fromJson and getUserPois are the two halves of the POI sync. saveUserPoi writes
 * what arrives or is edited here as an upsert keyed by shared or local id. Every list query ends
 * in queryList, which joins subject, guide, city and POI and adds an optional period clause,
 * either as joins or as filters. fromCursor then reads one period row into an instance, whose row
 * array toRow hands out.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import app.geo.GeoPoint;
import app.util5.DatabaseQuery;
import app.util5.SelectBuilder;
import app.util5.SqlDatabase;
import settings.AppSettings;

import com.acis.guides.R;
import com.velbevik.view.browse.list.favorite.workers.FavoriteSaveWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * POIs: the user's own POIs (ZPOI rows that are not guide POIs: ZIDMTRIP below 1, named by their
 * shared id ZIDSHARE once the server has one, else by the local id ZIDLOCAL), and the POI-list
 * queries of a guide's subjects. A list row holds the 27 POI-list columns (the order of
 * AppUtils.createPoiColumnsCursor).
 */
public class UserPoiQueries {

    /** Columns of a POI-list row, in cursor order. */
    public static final String[] LIST_COLUMNS = {
            "_id", "ZA_ZNAME", "ZA_ZRATING", "ZA_ZPICTURE", "ZA_ZPRICERANGE", "ZCATEGORY_ZNAME", "ZA_ZDISTANCE",
            "ZA_ZUSEDINTRIP", "ZSUBJECT_ZIDMTRIP", "ZA_ZIDMTRIP", "ZA_ZFAVORITE", "ZCITYAREA_ZNAME",
            "ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL", "ZSHOW_PICTURE", "ZSUBJECT_ZTYPE", "ZA_ZPICTURE_IDMTRIP",
            "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD", "ZA_MAINCOLOR", "ZCITY_ZSKU", "IS_SECTION_TYPE",
            "KEY_SEPARATOR_ID", "KEY_SEPARATOR_NAME", "KEY_TRUE_POSITION_ON_HEADER_MODE", "ZA_ZLATITUDE",
            "ZA_ZLONGITUDE"};

    public int poiId;
    /**
     * Shared id; 0 or below means the server has not given one yet, and localId names the POI.
     */
    public int userPoiId;
    public String localId;
    public String name;
    public double latitude;
    public double longitude;
    public int cityId;
    public int subjectId;
    public int categoryId;
    public int guideId;
    public String address;
    public String description;
    public boolean favorite;
    public String defaultImageFileName;

    /** The day the POI falls on in a date-sorted list; null when it falls on none. */
    public OffsetDateTime tripDate;
    /**
     * Values of one list row, indexed like LIST_COLUMNS and filled only by fromCursor; a column
     * that is absent from the cursor or null stays null.
     */
    private final Object[] row = new Object[LIST_COLUMNS.length];

    public UserPoiQueries() {
    }

    // ---- the user's POIs and the sync ----

    /** A user POI as the server sends it. */
    public static UserPoiQueries fromJson(JSONObject json) {
        UserPoiQueries poi = new UserPoiQueries();
        // Absent numbers read as 0 and absent coordinates as NaN, as the opt getters give; absent
        // local id, address and description read as null, and an absent favourite reads as false.
        poi.userPoiId = json.optInt("id");
        poi.localId = json.optString("id_local", null);
        poi.name = json.optString("name");
        poi.latitude = json.optDouble("latitude");
        poi.longitude = json.optDouble("longitude");
        poi.cityId = json.optInt("city_id");
        poi.subjectId = json.optInt("subject_id");
        poi.categoryId = json.optInt("category_id");
        poi.guideId = json.optInt("guide_id");
        poi.address = json.optString("address", null);
        poi.description = json.optString("description", null);
        poi.favorite = json.optBoolean("favorite");
        return poi;
    }

    /**
     * Writes a user POI: the row with its shared id (else its local id) is updated, else one is
     * added. localChange is for a POI made or edited on this device: one without a local id gets
     * a new one. keepDescription leaves the stored description, and keepFavorite the stored
     * favourite mark, as they are.
     */
    public static void saveUserPoi(UserPoiQueries poi, boolean localChange, boolean keepDescription,
                                   boolean keepFavorite, SqlDatabase db) {
        // The local id is made before the values are built, so the row and its description carry
        // the same id. A server POI without one keeps null and is stored as an empty string.
        if (localChange && (poi.localId == null || poi.localId.isEmpty())) {
            poi.localId = UUID.randomUUID().toString();
        }
        ContentValues values = new ContentValues();
        // ZIDMTRIP 0 marks a user POI. The where clauses below match only rows with ZIDMTRIP below
        // 1, so a guide POI is never overwritten.
        values.put("ZIDMTRIP", 0);
        values.put("ZIDSHARE", poi.userPoiId);
        values.put("ZIDLOCAL", poi.localId == null ? "" : poi.localId);
        values.put("ZNAME", poi.name);
        values.put("ZLATITUDE", poi.latitude);
        values.put("ZLONGITUDE", poi.longitude);
        values.put("ZCITY", poi.cityId);
        values.put("ZSUBJECT", poi.subjectId);
        values.put("ZCATEGORY", poi.categoryId);
        values.put("ZGUIDE", poi.guideId);
        values.put("ZADDRESS", poi.address);
        values.put("ZDEFAULTIMAGEFILENAME", poi.defaultImageFileName);
        values.put("ZISACTIVE", 1);
        values.put("ZHIDDEN", 0);
        // With keepFavorite the column is left out, so an update keeps the stored mark.
        if (!keepFavorite) {
            values.put("ZFAVORITE", poi.favorite ? 1 : 0);
        }
        String where;
        String[] args;
        // The shared id wins once it is above 0: userPoiId 17 matches ZIDSHARE '17' even if the
        // stored local id differs.
        if (poi.userPoiId > 0) {
            where = "ZIDSHARE=? AND ifnull(ZIDMTRIP,0)<1";
            args = new String[]{String.valueOf(poi.userPoiId)};
        } else {
            where = "ZIDLOCAL=? AND ifnull(ZIDMTRIP,0)<1";
            args = new String[]{String.valueOf(poi.localId)};
        }
        // Update first, and insert only when no row matched.
        if (db.update("ZPOI", where, values, args) == 0) {
            db.insert("ZPOI", values);
        }
        if (localChange) {
            FavoriteSaveWorker.enqueue(db.context);
        }
        // A null description also leaves the stored text alone.
        if (!keepDescription && poi.description != null) {
            ContentValues text = new ContentValues();
            text.put("ZPOI", 0);
            text.put("ZPOIIDSHARE", poi.userPoiId);
            text.put("ZPOIIDLOCAL", poi.localId == null ? "" : poi.localId);
            text.put("ZTEXTHTML", poi.description);
            // args came from the same userPoiId test, so it holds the shared id exactly when this
            // clause matches on ZPOIIDSHARE, and the local id otherwise.
            String textWhere = poi.userPoiId > 0 ? "ZPOIIDSHARE=?" : "ZPOIIDLOCAL=?";
            if (db.update("ZDESCRIPTION", textWhere, text, args) == 0) {
                db.insert("ZDESCRIPTION", text);
            }
        }
    }

    /** The user's POIs in the sync format that {@link #fromJson} reads. */
    public static JSONArray getUserPois(SqlDatabase db) throws JSONException {
        JSONArray pois = new JSONArray();
        // Only non-guide rows with some identity are sent, and a null ZISACTIVE counts as active.
        // The subquery takes one description, matched by shared id or by local id.
        try (Cursor cursor = db.rawQuery("SELECT ZPOI.ZIDSHARE, ZPOI.ZIDLOCAL, ZPOI.ZNAME, ZPOI.ZLATITUDE,"
                + " ZPOI.ZLONGITUDE, ZPOI.ZCITY, ZPOI.ZSUBJECT, ZPOI.ZCATEGORY, ZPOI.ZGUIDE, ZPOI.ZADDRESS, ZPOI.ZFAVORITE,"
                + " (SELECT ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION WHERE (ZPOI.ZIDSHARE>0 AND"
                + " ZDESCRIPTION.ZPOIIDSHARE=ZPOI.ZIDSHARE) OR (ifnull(ZPOI.ZIDLOCAL,'')!='' AND"
                + " ZDESCRIPTION.ZPOIIDLOCAL=ZPOI.ZIDLOCAL) LIMIT 1)"
                + " FROM ZPOI WHERE ifnull(ZPOI.ZIDMTRIP,0)<1 AND (ZPOI.ZIDSHARE>0 OR ifnull(ZPOI.ZIDLOCAL,'')!='')"
                + " AND ifnull(ZPOI.ZISACTIVE,1)=1 ORDER BY ZPOI.Z_PK", null)) {
            while (cursor != null && cursor.moveToNext()) {
                JSONObject poi = new JSONObject();
                // Mirrors fromJson: a positive shared id goes out as id, otherwise the local id
                // goes out as id_local.
                if (cursor.getInt(0) > 0) {
                    poi.put("id", cursor.getInt(0));
                } else {
                    poi.put("id_local", cursor.getString(1));
                }
                poi.put("name", cursor.getString(2));
                poi.put("latitude", cursor.getDouble(3));
                poi.put("longitude", cursor.getDouble(4));
                poi.put("city_id", cursor.getInt(5));
                poi.put("subject_id", cursor.getInt(6));
                poi.put("category_id", cursor.getInt(7));
                poi.put("guide_id", cursor.getInt(8));
                if (!cursor.isNull(9)) {
                    poi.put("address", cursor.getString(9));
                }
                // Only a stored 1 counts as favourite; null reads as 0.
                poi.put("favorite", cursor.getInt(10) == 1);
                if (!cursor.isNull(11)) {
                    poi.put("description", cursor.getString(11));
                }
                pois.put(poi);
            }
        }
        return pois;
    }

    // ---- POI lists ----

    /**
     * The POI list of the selected guide's active, visible POIs: of the subject when fromSubject
     * (else of all its subjects), of the city with citySku when one is given. "distance" orders by
     * the distance to the device's last known position when there is one.
     */
    public static Cursor queryPoisWithOrder(int subjectTripId, String citySku, String sortKey, boolean fromSubject,
                                            boolean limit, SqlDatabase db) {
        // Distance ordering needs a position. Without one, or for any other key, the list is
        // grouped and ordered by sortKey instead.
        if ("distance".equalsIgnoreCase(sortKey)) {
            Location location = lastKnownLocation(db.context);
            if (location != null) {
                return queryPoisWithLocation(subjectTripId, citySku, new GeoPoint(location), fromSubject, limit, db);
            }
        }
        return queryList(subjectTripId, citySku, fromSubject, limit, "",
                SelectBuilder.buildGroupBy(sortKey, db.context.getString(R.string.Others), limit), db);
    }

    /** The same list, nearest to the point first. */
    public static Cursor queryPoisWithLocation(int subjectTripId, String citySku, GeoPoint point, boolean fromSubject,
                                               boolean limit, SqlDatabase db) {
        return queryList(subjectTripId, citySku, fromSubject, limit, "",
                SelectBuilder.sortCondition("distance", point.latitude, point.longitude, true,
                        db.context.getString(R.string.Others), limit), db);
    }

    /**
     * POIs of the list that fall between start and end: with "trip_dates" the ones visited in the
     * main trip on a day in the range (their trip start and day number come along), otherwise the
     * ones whose own dates (ZSTARTDATE..ZENDDATE, epoch seconds) meet the range. Nearest first
     * when a location is given.
     */
    public static Cursor queryPoisInPeriod(int subjectTripId, String citySku, String sortKey, OffsetDateTime start,
                                           OffsetDateTime end, Location location, boolean limit, SqlDatabase db) {
        // The bounds are written into the SQL text as epoch-second numbers, not bound as
        // arguments.
        long from = start.toEpochSecond();
        long to = end.toEpochSecond();
        String others = db.context.getString(R.string.Others);
        // With a location the rows come nearest first; otherwise the builder is called with no
        // sort key.
        String order = location != null
                ? SelectBuilder.sortCondition("distance", location.getLatitude(), location.getLongitude(), true, others, limit)
                : SelectBuilder.buildGroupBy(null, others, limit);
        if ("trip_dates".equalsIgnoreCase(sortKey)) {
            // This clause begins with JOIN, so queryList adds it to the joins. It keeps visits of
            // the main trip whose day, trip start plus (day number - 1) × 86400, lies in the
            // range. For example, a start of 1,000,000 and day 3 give 1,172,800, which is kept
            // when from ≤ 1,172,800 ≤ to.
            return queryList(subjectTripId, citySku, true, limit,
                    " JOIN ZVISIT PERIODVISIT ON PERIODVISIT.ZPOI=ZPOI.ZIDMTRIP JOIN ZTRIP PERIODTRIP ON"
                            + " PERIODTRIP.Z_PK=PERIODVISIT.ZTRIP AND PERIODTRIP.ZISMAIN=1 AND PERIODTRIP.ZSTARTDATE"
                            + " + (PERIODVISIT.ZDAYNUMBER - 1) * 86400 BETWEEN " + from + " AND " + to + " ",
                    order, db, "min(PERIODVISIT.ZDAYNUMBER) as ZVISIT_ZDAYNUMBER",
                    "PERIODTRIP.ZSTARTDATE as ZTRIP_ZSTARTDATE");
        }
        // This clause begins with AND, so it goes into the filters. It tests for overlap: an end
        // of 0 or null falls back to the start, and undated POIs (start 0) are left out. For
        // example, a POI dated 5..10 meets a range of 8..20, since 5 ≤ 20 and 10 ≥ 8.
        return queryList(subjectTripId, citySku, true, limit,
                " AND ZPOI.ZSTARTDATE>0 AND ZPOI.ZSTARTDATE<=" + to + " AND ifnull(nullif(ZPOI.ZENDDATE,0),"
                        + " ZPOI.ZSTARTDATE)>=" + from + " ",
                order, db, "ZPOI.ZSTARTDATE as ZPOI_ZSTARTDATE", "ZPOI.ZENDDATE as ZPOI_ZENDDATE");
    }

    /**
     * One row of {@link #queryPoisInPeriod} with the day it falls on in the range start..end
     * ({@code days} long): a visited POI on its trip day; a dated POI on its first day, or, when it
     * began before the range, on the range's first day if startOnTripDate, else on none.
     */
    public static UserPoiQueries fromCursor(double days, OffsetDateTime start, OffsetDateTime end,
                                            boolean startOnTripDate, Cursor cursor, boolean limit, SqlDatabase db) {
        UserPoiQueries poi = new UserPoiQueries();
        // Each value keeps its SQLite type as a Long, Double or String, so toRow hands back the
        // cursor's own types.
        for (int i = 0; i < LIST_COLUMNS.length; i++) {
            int index = cursor.getColumnIndex(LIST_COLUMNS[i]);
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    poi.row[i] = cursor.getLong(index);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    poi.row[i] = cursor.getDouble(index);
                    break;
                default:
                    poi.row[i] = cursor.getString(index);
            }
        }
        // The presence of ZVISIT_ZDAYNUMBER marks a trip_dates row, and of ZPOI_ZSTARTDATE a
        // dated-POI row. A trip_dates row returns here without its own dates being read.
        int dayIndex = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
        if (dayIndex >= 0) {
            int day = cursor.getInt(dayIndex);
            long tripStart = cursor.getLong(cursor.getColumnIndexOrThrow("ZTRIP_ZSTARTDATE"));
            // Day 1 is the trip start. With days 7, day 3 gives tripStart plus 2 days, cut to
            // midnight; day 9 gives 8 > 7 and leaves tripDate null.
            if (day >= 1 && day - 1 <= days) {
                poi.tripDate = app.time.DateUtils.fromEpochSecond(tripStart).plusDays(day - 1L).truncatedTo(ChronoUnit.DAYS);
            }
            return poi;
        }
        int startIndex = cursor.getColumnIndex("ZPOI_ZSTARTDATE");
        if (startIndex >= 0) {
            OffsetDateTime poiStart = app.time.DateUtils.fromEpochSecond(cursor.getLong(startIndex));
            // A POI that starts inside the range lands on its own start day; one that starts after
            // end lands on no day.
            if (!poiStart.isBefore(start)) {
                poi.tripDate = poiStart.isAfter(end) ? null : poiStart.truncatedTo(ChronoUnit.DAYS);
            } else if (startOnTripDate) {
                poi.tripDate = start.truncatedTo(ChronoUnit.DAYS);
            }
        }
        return poi;
    }

    /** The POI-list row, in the 27-column order. */
    public Object[] toRow() {
        // A copy is returned, so callers cannot change this instance's row.
        return row.clone();
    }

    private static Cursor queryList(int subjectTripId, String citySku, boolean fromSubject, boolean limit,
                                    String periodClause, String groupAndOrder, SqlDatabase db, String... extraColumns) {
        String language = AppSettings.getLanguageCode(db.context);
        List<String> columns = new ArrayList<>();
        // The limited column set replaces the full one when limit is set; the extra period columns
        // always follow it.
        for (String column : limit ? SelectBuilder.LIMITED_SPECIAL_COLUMNS : SelectBuilder.POI_LIST_COLUMNS) {
            columns.add(column);
        }
        for (String column : extraColumns) {
            columns.add(column);
        }
        // A clause starting with JOIN goes after the FROM joins; anything else, including the
        // empty string, goes after the filters.
        boolean joinsPeriod = periodClause.trim().toUpperCase(java.util.Locale.ROOT).startsWith("JOIN");
        // The joins run subject → subject config item → guide → city → POI, plus the POI
        // translation for the app language.
        String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide left join zpoi on zpoi.zcity=city.zidmtrip "
                + DatabaseQuery.poiTranslationJoin("ZPOI.ZIDMTRIP", language)
                + (joinsPeriod ? periodClause : "");
        // Only the selected guide's POIs are listed.
        StringBuilder selection = new StringBuilder(" zguide.zisselected=1 ");
        if (fromSubject) {
            selection.append(DatabaseQuery.buildSubjectFilter(subjectTripId, "zsubject.zidmtrip"));
        }
        // Ties each POI to the subject row it was reached through, and keeps only active, visible
        // POIs.
        selection.append(" AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN = 0 ");
        if (citySku != null && !citySku.isEmpty()) {
            selection.append(" AND ").append(DatabaseQuery.buildSearchFilter(citySku));
        }
        if (!joinsPeriod) {
            selection.append(periodClause);
        }
        // Grouping and ordering are appended last, after every filter and the period clause.
        selection.append(groupAndOrder);
        // No bound arguments are passed: every value is already in the SQL text.
        return db.queryRows("zsubject", joins, columns.toArray(new String[0]), selection.toString(), new String[0], null);
    }

    /** The most recent position any location provider has, or null (also without permission). */
    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        // Only enabled providers are asked, and the newest fix by time wins.
        for (String provider : manager.getProviders(true)) {
            try {
                // Without location permission this throws SecurityException, which skips only that
                // provider, so the result is null when no provider can be read.
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }

    /**
     * Where the main trip's itinerary starts ({@code first}) or ends: the place of its first or last
     * visit (by day, then order in the day), or null when it has no visit with a valid position.
     */
    public static app.geo.GeoPoint getBoundPoint(boolean first, SqlDatabase db) {
        // The same direction applies to both sort keys: first takes the earliest visit of the
        // lowest day, and last takes the latest visit of the highest day.
        String order = first ? " ASC" : " DESC";
        // The main trip is picked through ZTI_TRIPROLE_RELATION.zismain, and each visit is joined
        // to its guide POI for coordinates.
        try (Cursor cursor = db.rawQuery("SELECT ZPOI.ZLATITUDE, ZPOI.zlongitude FROM ZTI_TRIPROLE_RELATION"
                + " JOIN ZTI_VISIT_RELATION ON ZTI_VISIT_RELATION.ZVOYAGEID=ZTI_TRIPROLE_RELATION.ZVOYAGEID"
                + " AND ZTI_VISIT_RELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID"
                + " JOIN ZVISIT ON ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK"
                + " JOIN ZPOI ON ZPOI.zidmtrip=ZVISIT.zpoi"
                + " WHERE ZTI_TRIPROLE_RELATION.zismain=1"
                + " ORDER BY ZVISIT.zdaynumber" + order + ", ZVISIT.zorderinperiod" + order, (String[]) null)) {
            while (cursor != null && cursor.moveToNext()) {
                double latitude = cursor.getDouble(0);
                double longitude = cursor.getDouble(1);
                // Rows are walked until one has a valid position, so a visit at an invalid place
                // is passed over for the next one.
                if (app.util4.AppHelper.isValidCoordinate(latitude, longitude)) {
                    return new app.geo.GeoPoint(latitude, longitude);
                }
            }
        }
        return null;
    }
}
