package app.trip.query

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.FlagStore
import app.common.StringUtils
import app.data.ColumnLoader
import app.geo.GeoPoint
import app.region.BoundingBox
import app.storage.FileStorage
import app.trip.model.GroupInfo
import app.trip.model.TripDetails
import app.trip.model.TripInfo
import app.util.MapAppUtils
import app.util5.SqlDatabase
import app.util6.AppUtils
import com.velbevik.dao.model.container.travel.TravelRoles
import com.skobbler.ngx.packages.SKPackageManager
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

// Trip lookups, trip readers and trip data updates that run against the local database.
object TripQueries {

    @JvmStatic
    fun getMainVoyageJson(db: SqlDatabase): JSONObject? {
        var json: JSONObject? = null
        try {
            db.rawQuery(" SELECT ZVOYAGE.zjson as ZZVOYAGEJSON FROM  ZTI_TRIPROLE_RELATION  " +
                    "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    " WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Uses the first main relation only; an empty decrypted value, invalid JSON or
                    // any error gives null.
                    val decryptString = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, db.context)
                    json = if (!StringUtils.isEmpty(decryptString)) JSONObject(decryptString) else null
                }
            }
        } catch (e: Throwable) {
            json = null
        }
        return json
    }

    @JvmStatic
    fun normalizePhone(str: String?): String {
        // For example "+33 (1) 23-45" becomes "3312345"; null becomes "".
        return StringUtils.defaultIfNull(str, "").replace(" ", "").replace("+", "").replace("-", "")
            .replace(")", "").replace("(", "")
    }

    @JvmStatic
    fun voyageExists(voyage: Int, db: SqlDatabase): Boolean {
        try {
            db.rawQuery("SELECT zidmtrip  FROM zvoyage  WHERE zidmtrip=$voyage", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // An id of 0 or less counts as not existing; query errors also give false.
                    return cursor.getInt(0) > 0
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    @JvmStatic
    fun getMainVoyageName(db: SqlDatabase): String? {
        try {
            db.rawQuery(" SELECT  ZVOYAGE.ZNAME  FROM ZTI_TRIPROLE_RELATION  " +
                    "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID" +
                    "  WHERE  ZTI_TRIPROLE_RELATION.zismain=1 ", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Null when there is no main relation, the join finds no voyage, or the query
                    // fails.
                    return cursor.getString(0)
                }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    @JvmStatic
    fun buildTripFromJson(item: JSONObject, context: Context): TripInfo {
        val trip = TripInfo()
        // Missing id or creator_id gives -1 instead of 0.
        trip.id = StringUtils.optIntOrDefault(-1, "id", item)
        trip.name = item.optString("name")
        trip.groupId = item.optInt("group_id")
        trip.firstGuideSku = item.optString("first_guide_sku")
        trip.travelHeaderUrl = item.optString("travel_header_url")
        // Both dates start as null.
        val dates = arrayOfNulls<LocalDateTime>(2)
        trip.dates = dates
        trip.creatorId = StringUtils.optIntOrDefault(-1, "creator_id", item)
        trip.identifier = item.optString("identifier")
        trip.bookingStatus = StringUtils.defaultIfNull(item.optString("booking_status"), "")
        // Travelers are stored encrypted.
        trip.travelers = MapAppUtils.encryptString(context, item.optString("travelers"))
        return trip
    }

    @JvmStatic
    fun loadScaledBitmap(context: Context, fileName: String?): Bitmap? {
        if (StringUtils.isEmpty(fileName)) {
            return null
        }
        try {
            val str = FileStorage.forContext(context!!).getPath(fileName)
            val options = BitmapFactory.Options()
            // The first pass reads only the size, so no pixels are allocated.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(str, options)
            // The sample size is chosen from the bounds and 200 before the real decode.
            val calculateInSampleSize = calculateInSampleSize(options, 200)
            val options2 = BitmapFactory.Options()
            options2.inSampleSize = calculateInSampleSize
            options2.inTempStorage = ByteArray(16384)
            options2.inInputShareable = true
            options2.inJustDecodeBounds = false
            options2.inDither = true
            return BitmapFactory.decodeFile(str, options2)
        } catch (t: Throwable) {
            // A missing or unreadable file gives null.
            return null
        }
    }

    @JvmStatic
    fun getTravelType(voyage: Int, db: SqlDatabase): Int {
        var travelType = 1
        try {
            db.rawQuery(
                "select ZTI_TRIPROLE_RELATION.ZTRAVELTYPE FROM  ZTI_TRIPROLE_RELATION  " +
                        "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   zvoyage.zidmtrip=$voyage",
                null
            )?.use {
                if (it.moveToFirst()) {
                    val other = it.getInt(0)
                    // A stored -1 counts as unset and falls back to 1; no row or any error also
                    // gives 1.
                    travelType = if (other == -1) travelType else other
                }
            }
        } catch (e: Throwable) {
            travelType = 1
        }
        return travelType
    }

    @JvmStatic
    fun removeUnlinkedItems(string: String, db: SqlDatabase) {
        db.delete(
            string,
            " (  SELECT  ZTI_RELATION.ZTRIPITEMID  FROM ZTI_RELATION   where " + string + ".ZID=ZTI_RELATION.ZTRIPITEMID  limit 1  ) is null "
        )
    }

    @JvmStatic
    fun readTripRole(cursor: Cursor): TripDetails {
        val info = TripDetails()
        val longColumn = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val longColumn2 = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        // Dates are set only when both values are greater than 1.
        if (longColumn > 1 && longColumn2 > 1) {
            info.dates = com.bumptech.glide.d_2.s(longColumn, longColumn2)
        }
        info.emailForwarding = MapAppUtils.getIntColumn("email_forwarding", cursor) > 0
        info.importCalendarEvents =
            MapAppUtils.getIntColumn("import_calendar_events", cursor) > 0
        info.createEvents = MapAppUtils.getIntColumn("create_events", cursor) > 0
        return info
    }

    @JvmStatic
    fun refreshActiveItems(voyage: Int, db: SqlDatabase): Boolean {
        try {
            val mainVoyageId = getMainVoyageId(db)
            db.beginTransaction()
            BoundingBox.markMainCity(voyage, "city_area", db)
            BoundingBox.markMainCity(voyage, "city", db)
            // Subjects of this voyage's guides are cleared only when a main voyage id greater than
            // 0 is found.
            if (mainVoyageId > 0) {
                db.execSQL("update zsubject set zisactive=0 where zisactive=1 " +
                        " and zsubject.zidmtrip in (select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                        " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                        " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " where  ZGUIDE.zidmtrip= $voyage )")
            }
            db.execSQL("update ZANCILLARY set ZISACTIVE=0 where ZISACTIVE=1 ")
            db.execSQL("update ZARTICLECATEGORY set ZISACTIVE=1 where ZISACTIVE=0 ")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            // The reset above cleared every ancillary; this pass turns back on only those listed
            // as active items of the main voyage, so it has to run after that reset.
            db.execSQL(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZACTIVEITEM.ZVOYAGEID =$mainVoyageId AND ZACTIVEITEM.ZISACTIVE=1 AND ZACTIVEITEM.ZACTIVEITEMTYPE='Ancillary' )")
            db.execSQL(" update ZSUBJECT set ZISACTIVE=1  WHERE  ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZACTIVEITEM.ZVOYAGEID =$mainVoyageId AND ZACTIVEITEM.ZISACTIVE=1 AND ZACTIVEITEM.ZACTIVEITEMTYPE='Subject')")
            // Categories are narrowed only when the main voyage lists at least one active
            // ArticleCategory item; with none listed, all categories stay active from the earlier
            // step.
            db.execSQL("update ZArticleCategory set ZISACTIVE=0 WHERE  ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZVOYAGEID =$mainVoyageId AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='ArticleCategory' limit 1 ) > 0 and ZIDMTRIP NOT IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZVOYAGEID =$mainVoyageId AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='ArticleCategory')")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            // This runs after the ancillaries are re-enabled, so subjects whose ancillary stayed
            // inactive are switched off, limited to subjects configured for this voyage's guides.
            db.execSQL("update ZSUBJECT set ZISACTIVE=0 WHERE ZISACTIVE=1 " +
                    " and ZANCILLARY>0  AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1)" +
                    " and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                    "  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " where ZGUIDE.zidmtrip= $voyage )")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            // Ancillaries with no matching Ancillary active item get both affiliate columns set to
            // NULL, because the subqueries return no row.
            db.execSQL("update zancillary set ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem" +
                    " WHERE  ZVOYAGEID =$mainVoyageId " +
                    "and zactiveitemtype='Ancillary' and zancillary.zidmtrip=zactiveitem.zidmtrip ), " +
                    "ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID" +
                    " from zactiveitem WHERE  ZVOYAGEID =$mainVoyageId " +
                    "and zactiveitemtype='Ancillary' and zancillary.zidmtrip=zactiveitem.zidmtrip  )")
            db.setTransactionSuccessful()
            db.endTransaction()
            // An exception while reading the ancillaries still commits and goes on with the excluded POIs
            try {
                queryAncillaries(voyage, db).use { rawQuery ->
                    db.beginTransaction()
                    // Each row gives the visibility flag in column 0, the ancillary id in column 1
                    // and the city in column 2.
                    while (rawQuery != null && rawQuery.moveToNext()) {
                        val ancillary = rawQuery.getInt(1)
                        val visible = rawQuery.getInt(0) == 1
                        updateHiddenPois(ancillary, rawQuery.getInt(2), db, visible)
                    }
                }
            } catch (e: Exception) {
            } catch (e: Throwable) {
                // Errors that are not Exceptions still commit what was done so far, then are
                // rethrown and end in the outer catch, which returns false.
                db.setTransactionSuccessful()
                db.endTransaction()
                throw e
            }
            db.setTransactionSuccessful()
            db.endTransaction()
            // This runs last and outside any transaction, so POIs excluded for this voyage end up
            // hidden even if the loop above just made them visible.
            db.execSQL("update ZPOI set zhidden=1 WHERE  ZISACTIVE=1 and zhidden=0  and ZPOI.zidmtrip in ( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where  ZEXCLUDEDPOI.ZGUIDEID=$voyage) ")
            return true
        } catch (e: Throwable) {
            return false
        }
    }

    @JvmStatic
    fun deleteOfflinePackages(voyage: Int, zids: String, db: SqlDatabase) {
        var rawQuery: Cursor? = null
        try {
            // zids is placed inside IN ( ), so it must already be a comma-separated list formatted
            // for SQL. Rows with an empty or NULL ZSKPKG are skipped.
            rawQuery = db.rawQuery(
                " SELECT distinct (ZTI_DESTINATION.zid )  , ZTI_DESTINATION.ZGUIDESKU  , ZTI_DESTINATION.ZSKPKG  " +
                        "FROM ZTI_DESTINATION  WHERE  ZTI_DESTINATION.zvoyageid = $voyage " +
                        " AND ZTI_DESTINATION.ZGUIDESKU in( $zids )  and ifnull(ZTI_DESTINATION.ZSKPKG,'')!='' ",
                null
            )
        } catch (e: Exception) {
            return
        }
        val context = db.context
        try {
            val online = StringUtils.isOnline(context)
            // Online state is checked once; when offline, nothing is deleted.
            while (online && rawQuery != null && rawQuery.moveToNext()) {
                val string = rawQuery.getString(2)
                try {
                    // ZSKPKG may hold several comma-separated package ids; a failure on one does
                    // not stop the others.
                    for (next in string.split(",")) {
                        try {
                            if (StringUtils.isPackageOffline(context, next)) {
                                SKPackageManager.a.deleteOfflinePackage(next)
                            }
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } catch (th: Throwable) {
            if (rawQuery != null) {
                try {
                    rawQuery.close()
                } catch (e: Throwable) {
                    th.addSuppressed(e)
                }
            }
            // The cursor is closed first, then only non-Exception throwables are rethrown.
            if (th !is Exception) {
                throw th
            }
            return
        }
        if (rawQuery != null) {
            try {
                rawQuery.close()
            } catch (e: Exception) {
            }
        }
    }

    @JvmStatic
    fun readVoyageRole(cursor: Cursor, context: Context): TripDetails {
        val t = TripDetails()
        t.roleName = TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor)).getName()
        t.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
        val longColumn = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val longColumn2 = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        val columnIndex = cursor.getColumnIndex("ZVOYAGE_HAS_CRUISE")
        if (columnIndex != -1) {
            t.hasCruise = cursor.getInt(columnIndex) == 1
        }
        var manageTravellerReason = false
        // A start or end of 0 or 1 counts as unset; ship location and expiration are then left
        // alone as well.
        if (longColumn > 1 && longColumn2 > 1) {
            t.dates = com.bumptech.glide.d_2.s(longColumn, longColumn2)
            t.shipLocation = GeoPoint(MapAppUtils.getDoubleColumn("ZVOYAGE_ZSHIPLAT", cursor), MapAppUtils.getDoubleColumn("ZVOYAGE_ZSHIPLON", cursor))
            val longColumn3 = MapAppUtils.getLongColumn("ZVOYAGE_ZEXPIRATION", cursor)
            // Expiration is in epoch seconds, read in the device's default time zone; values below
            // 1 mean no expiration.
            var systemDefault: ZonedDateTime? = if (longColumn3 < 1) null else ZonedDateTime.ofInstant(Instant.ofEpochSecond(longColumn3), ZoneId.systemDefault())
            t.expiration = if (systemDefault != null) systemDefault!!.toOffsetDateTime() else null
        }
        t.name = MapAppUtils.getStringColumn("ZVOYAGE_ZNAME", cursor)
        t.id = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        t.hasDescription = !StringUtils.isEmpty(MapAppUtils.getStringColumn("ZVOYAGE_ZDESCRIPTION", cursor))
        t.shareVoyage = MapAppUtils.getIntColumn("share_voyage", cursor) > 0
        val decryptString = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context)
        if (!StringUtils.isEmpty(decryptString)) {
            val parseJsonObject = StringUtils.parseJsonObject(decryptString)
            t.setMobileHeaderPictures(parseJsonObject.optJSONArray("mobile_header_pictures"))
            val hasTrip = !StringUtils.isEmptyArray(parseJsonObject.optJSONArray("contacts"))
            // When the JSON lists contacts and no group info is set yet, only the first three
            // fields are read and the manage flag stays false.
            if (hasTrip && !t.hasGroupInfo()) {
                val columnIndex2 = cursor.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA")
                if (columnIndex2 != -1) {
                    val string = cursor.getString(columnIndex2)
                    if (!StringUtils.isEmpty(string)) {
                        // The group string needs exactly five fields: name, id, active, manage
                        // flag and reason JSON. Trailing empty fields are dropped first, so
                        // "a---###---1---###---true---###---0---###---" gives four fields and is
                        // ignored.
                        val split = string.split("---###---").dropLastWhile { it.isEmpty() }
                        if (split.size == 5) {
                            val groupInfo = GroupInfo(StringUtils.parseIntSafe(split[1]))
                            t.groupInfo = groupInfo
                            groupInfo.groupName = split[0]
                            groupInfo.active = StringUtils.parseBoolean(split[2])
                        }
                    }
                }
            } else {
                val columnIndex3 = cursor.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA")
                if (columnIndex3 != -1) {
                    val string2 = cursor.getString(columnIndex3)
                    if (!StringUtils.isEmpty(string2)) {
                        val split2 = string2.split("---###---").dropLastWhile { it.isEmpty() }
                        if (split2.size == 5) {
                            if (!t.hasGroupInfo()) {
                                val groupInfo2 = GroupInfo(StringUtils.parseIntSafe(split2[1]))
                                t.groupInfo = groupInfo2
                                groupInfo2.groupName = split2[0]
                                groupInfo2.active = StringUtils.parseBoolean(split2[2])
                            }
                            // Field 3 must be exactly 1 to allow traveller management.
                            if (StringUtils.parseIntSafe(split2[3]) == 1) {
                                manageTravellerReason = true
                            }
                            if (manageTravellerReason) {
                                val jsonReason = StringUtils.parseJsonObject(split2[4])
                                // A reason holding only a "messenger" key keeps the permission
                                // only if the group id passes AppUtils.isUserAndIdValid.
                                if (jsonReason.length() == 1 && jsonReason.has("messenger")) {
                                    manageTravellerReason = AppUtils.isUserAndIdValid(MapAppUtils.getIntColumn("ZVOYAGE_ZGROUPID", cursor), context)
                                }
                            }
                        }
                    }
                }
            }
            t.manageAllowTravellersTracking = parseJsonObject.optBoolean("manage_allow_travellers_tracking")
            t.tourLeader = parseJsonObject.optBoolean("is_tour_leader")
            t.creatorId = parseJsonObject.optInt("creator_id")
            t.setPermissions(MapAppUtils.getIntColumn("ZHAS_BOOKING", cursor) > 0,
                MapAppUtils.getIntColumn("ZHAS_DOCUMENT", cursor) > 0,
                manageTravellerReason, hasTrip,
                MapAppUtils.getIntColumn("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE", cursor) > 0,
                MapAppUtils.getIntColumn("ZVOYAGE_ZHAS_AT_LEASE_ONE_VC", cursor) > 0,
                t.shareVoyage, parseJsonObject.optJSONArray("menu_items"),
                MapAppUtils.getIntColumn("special_users_access_chat", cursor) > 0, context)
            // The travel type is stored only when the voyage JSON is present.
            StringUtils.saveStringPreference(1, MapAppUtils.getStringColumn("ZVOYAGE_ZTRAVELTYPE", cursor))
        }
        val columnIndex4 = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2")
        // Download data is loaded only for a confirmed booking that has the guide column set.
        if (columnIndex4 != -1 && cursor.getInt(columnIndex4) > 0 && isBookingStatusConfirmed(t.bookingStatus)) {
            t.downloadData = ColumnLoader.loadItem("download_data", cursor, context)
        }
        val columnIndex5 = cursor.getColumnIndex("ZISONLINE")
        if (columnIndex5 != -1) {
            val status = cursor.getInt(columnIndex5) == 1
            t.isOnline = status
            // Besides the result, this also sets the online flag in FlagStore.
            FlagStore.setOnline(status)
        }
        t.ancillaryItem = ColumnLoader.loadItem("ZANCIDAADDTOITI", cursor, context)
        val ancillaryItem = t.ancillaryItem
        // An ancillary item only counts when its id is greater than 0.
        t.hasAncillary = ancillaryItem != null && ancillaryItem!!.id > 0
        return t
    }

    @JvmStatic
    fun updateHiddenPois(ancillary: Int, city: Int, db: SqlDatabase, visible: Boolean) {
        // Only rows in the opposite state are changed: visible sets zhidden 1 to 0, hidden sets 0
        // to 1. The POI must be in the given city, have an active subject, and reach the ancillary
        // through source, source type and ancillary.
        db.execSQL("update ZPOI set zhidden=${if (visible) "0" else "1"}" +
                " WHERE  zhidden= ${if (visible) "1" else "0"}" +
                " AND ZPOI.Z_PK in ( SELECT distinct ZPOI.Z_PK FROM zpoi" +
                " left join zsubject on zsubject.zidmtrip=zpoi.zsubject " +
                " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='poi'  AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) " +
                " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype" +
                " LEFT JOIN zancillary ON zancillary.zidmtrip=zsourcetype.zancillary" +
                " WHERE  ZPOI.zhidden=${if (!visible) "0 " else "1"}" +
                " AND zpoi.zcity= $city" +
                " AND zsubject.zisactive=1  AND zancillary.zidmtrip=$ancillary)"
        )
    }

    @JvmStatic
    fun deletePackagePair(context: Context, fileName: String?) {
        // Null or blank names are ignored, and so are all deletion errors.
        if (fileName != null && !fileName.trim().isEmpty()) {
            try {
                deleteCachedFile(context, fileName)
                // Deletes the file and its counterpart, for example "thb_a.png" also removes
                // "local_a.png". replace changes every occurrence of the prefix, not only the
                // leading one.
                if (fileName.startsWith("thb_")) {
                    deleteCachedFile(context, fileName.replace("thb_", "local_"))
                } else {
                    deleteCachedFile(context, fileName.replace("local_", "thb_"))
                }
            } catch (e: Throwable) {
            }
        }
    }

}
