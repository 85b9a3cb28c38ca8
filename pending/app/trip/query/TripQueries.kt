package app.trip.query

import android.database.Cursor
import columns.ColumnLoader
import com.android.volley.toolbox.ByteArrayPool
import com.android.volley.toolbox.PoolingByteArrayOutputStream
import com.velbevik.dao.model.container.travel.TravelItemType
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.dao.model.container.travel.TravelRoles
import app.util5.SqlDatabase
import logging.AppLog
import org.json.JSONObject
import source.SerializableSourceWrapper
import source.SourceWrapper
import source.ValueSource
import text.StringUtils
import app.util.MapAppUtils
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.concurrent.TimeUnit

// Trip SQL queries and related helpers for trip roles, voyage flags and booking status.
// getOneDayAgoClause(): String is declared with the other members of this object.
object TripQueries {

    /**
     * Queries the trip roles for a given voyage, or for the main trip when [voyageId] is not positive.
     * @param voyageId The trip ID
     * @return The [Cursor] with the roles.
     */
    @JvmStatic
    fun queryTripRoles(voyageId: Int, database: SqlDatabase): Cursor? {
        // For a positive id, the order by puts the main relation first. It is part of the where
        // text, so nothing may be appended after it except the limit.
        val whereClause = if (voyageId > 0) TravelListUtils.concatWithId(
            voyageId, " ZTI_TRIPROLE_RELATION.ZVOYAGEID= ", " order by  ZTI_TRIPROLE_RELATION.zismain desc "
        ) else " ZTI_TRIPROLE_RELATION.zismain=1 "

        // Returns a destination z_pk or NULL, so a non-NULL column means the trip has at least one
        // destination.
        val allDestinationsArray = "(select ZTI_RELATION.z_pk from ZTI_RELATION  where  " +
                "ZTI_RELATION.ZTRIPROLEID = ZTI_TRIPROLE_RELATION.ZTRIPROLEID " +
                " and ZTI_RELATION.zvoyageid = zvoyage.zidmtrip " +
                " and (  ZTRIPTYPEID=${TravelItemType.DESTINATION.id}))"

        return database.rawQuery(
            " SELECT ZVOYAGE.ZIDMTRIP  as ZVOYAGE_ZIDMTRIP " +
                    ", ZTI_TRIPROLE_RELATION.ZTIMESTAMP as ZVOYAGE_TIMESTAMP " +
                    ", ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_TRIPROLE_RELATION_ZTRIPROLEID " +
                    ", max( ZTI_TRIPROLE_RELATION.ZTIMESTAMP " +
                    ", ZTI_TRIPROLE_RELATION.ZUSERUPDATE ) as ZVOYAGE_LASTEST_UPDATE " +
                    ", $allDestinationsArray as HAS_AT_LEASE_ONE_DESTINATIONS " +
                    ", ZTI_TRIPROLE_RELATION.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE" +
                    ", ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE" +
                    ", ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE" +
                    ", ZVOYAGE.zjson as ZZVOYAGEJSON " +
                    ", zvoyage.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS" +
                    " FROM  ZTI_TRIPROLE_RELATION " +
                    " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    " WHERE " + whereClause + " limit 1 ",
            null
        )
    }

    /**
     * Reads the whole stream through a pooled buffer and returns its bytes. The stream is always closed.
     */
    @Suppress("NestedBlockDepth")
    @JvmStatic
    @Throws(IOException::class)
    fun readStreamToBytes(stream: InputStream, size: Int, pool: ByteArrayPool): ByteArray {
        // The output is sized from the size hint. On close it returns its own buffer to the pool.
        val output = PoolingByteArrayOutputStream(pool, size)

        var buffer: ByteArray? = null
        try {

            // The pool may hand back a buffer larger than 1024. Each read fills up to its full
            // length.
            buffer = pool.getBuf(1024)

            while (true) {
                val read = stream.read(buffer!!)
                if (read != -1) {
                    output.write(buffer, 0, read)
                } else {
                    // toByteArray copies the data, so the returned array stays valid after the
                    // output is closed in finally.
                    return output.toByteArray()
                }
            }

        } finally {

            // A failure to close is only logged, so it never replaces the result or the read
            // error.
            try {
                stream.close()
            } catch (e: IOException) {
                AppLog.log("Error occurred when closing InputStream")
            }

            // If getBuf threw, buffer is still null here.
            pool.returnBuf(buffer)
            output.close()
        }
    }

    /**
     * Queries the guide and airport SKUs of the given [voyageId] that no other current trip uses.
     */
    @JvmStatic
    fun querySkusForVoyage(voyageId: Int, database: SqlDatabase): Cursor? {
        // Another trip counts as current when it lacks an end or start date (NULL or below 1) or
        // ended no earlier than one day ago. Its SKUs are then excluded.
        val whereDates = " AND (  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  or ZTI_TRIPROLE_RELATION.zenddate >= ${getOneDayAgoClause()})"
        // Yields one row with one column: the SKUs each wrapped in single quotes and joined by
        // commas, e.g. 'xyz','cdg_airport'. It is NULL when nothing matches. Airport SKUs are the
        // lower-cased IATA code plus "_airport".
        val query = TravelListUtils.builderWithIds(
            " SELECT  group_concat( '''' || sku || '''' ) from(  select distinct ZTI_DESTINATION.zguidesku as sku from zvoyage  left join ZTI_DESTINATION on ZTI_DESTINATION.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= ",
            voyageId,
            " and ZTI_DESTINATION.zguidesku !=''  and ZTI_DESTINATION.zguidesku not in (  select distinct ZTI_DESTINATION.zguidesku as sku from ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  left join ZTI_DESTINATION on ZTI_DESTINATION.zvoyageid=zvoyage.zidmtrip  where  ZTI_TRIPROLE_RELATION.ZVOYAGEID!= ",
            whereDates,
            voyageId
        )
            .append("  and ZTI_DESTINATION.zguidesku  !=''  )  union    select distinct LOWER(ZTI_TRANSPORT.zdeparture_iata) || '_airport'  as sku  from zvoyage  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= ")
            .append(voyageId)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight')  and ZTI_TRANSPORT.zdeparture_iata not in (  select distinct ZTI_TRANSPORT.zdeparture_iata   from zvoyage  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip!= ")
            .append(voyageId).append("  and ifnull(ZTI_TRANSPORT.zdeparture_iata,'')!='' ").append(whereDates)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight') )  union    select distinct LOWER(ZTI_TRANSPORT.zarrival_iata) || '_airport'  as sku  from zvoyage  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= ")
            .append(voyageId)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight')  and ZTI_TRANSPORT.zarrival_iata not in (  select distinct ZTI_TRANSPORT.zarrival_iata   from zvoyage  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip!= ")
            .append(voyageId).append("  and ifnull(ZTI_TRANSPORT.zarrival_iata,'')!='' ").append(whereDates)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight') ) ) ")
            .toString()
        return database.rawQuery(query, null)
    }

    /**
     * Checks whether the voyage is read only: its booking is not confirmed, its role is locked, it is a
     * past trip that is not a light trip, or it has downloaded data while its role is not offline.
     * @param voyageId The Voyage Id to check.
     * @param database The [SqlDatabase] instance.
     * @return true if the trip is read only false otherwise.
     */
    @JvmStatic
    fun isVoyageReadOnly(voyageId: Int, database: SqlDatabase): Boolean {
        return try {

            // The returns inside use leave the whole function and still close the cursor. The
            // checks run in order: unconfirmed booking, locked role, past non-light trip, then
            // downloaded data on a role that is not offline.
            queryTripStatus(voyageId, database)?.use { cursor ->

                if (!cursor.moveToFirst()) {
                    // No matching row means not read only.
                    return false
                }

                val bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
                if (!isBookingStatusConfirmed(bookingStatus)){
                    return true
                }

                val role = TravelRoles.getRoleById(
                    MapAppUtils.getIntColumn(
                        "ZTI_T_ROLE_ZTRIPROLEID", cursor
                    )
                )
                if (TravelRoles.isLocked(role.getName())) {
                    return true
                }
                //If it is not a light trip.
                if (MapAppUtils.getIntColumn("IS_LIGHT_TRIP", cursor) == 0) {
                    if (MapAppUtils.getIntColumn("IS_PAST_TRIP", cursor) == 1) {
                        return true
                    }
                }
                return if (MapAppUtils.getIntColumn("HAS_DL_ANCILLARY", cursor) == 1) {
                    //If it has downloaded data and the role is not offline.
                    MapAppUtils.getIntColumn("ZTI_T_ROLE_ZISOFFLINE", cursor) != 1
                } else {
                    false
                }
            } ?: false
        } catch (e: Throwable) {
            // Any error, including a missing column, reports the trip as writable.
            false
        }
    }

    /**
     * Queries for the main trip of [voyageId] whether it is a past trip with dates and whether data
     * was downloaded while its role is online.
     */
    @JvmStatic
    fun queryMainTripGuideFlags(voyageId: Int, database: SqlDatabase): Cursor? {
        // NOT_LIGHT_GUIDE needs both dates above 1 and an end date older than one day.
        // HAS_FORCE_ONLINE needs downloaded data on a role that is not offline.
        return database.rawQuery(
            "select (ifnull(ZTI_TRIPROLE_RELATION.zenddate, - 1)>1 and ifnull(ZTI_TRIPROLE_RELATION.zstartdate, - 1) >1 and ZTI_TRIPROLE_RELATION.zenddate < " +
                    getOneDayAgoClause() + ")   as NOT_LIGHT_GUIDE , (" + ColumnLoader.columnExpression("download_data") +
                    "  >0  and ZTI_TRIPROLE_RELATION.ZISOFFLINE == 0 ) as HAS_FORCE_ONLINE FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1  and ZVOYAGE.zidmtrip=" +
                    voyageId,
            null
        )
    }

    /**
     * Checks the main trip: a locked role always restricts it; otherwise, when [checkBookingStatus]
     * is set, a booking status that is not confirmed restricts it.
     */
    @JvmStatic
    fun isMainTripRestricted(checkBookingStatus: Boolean, database: SqlDatabase): Boolean {
        val found: Array<out String?>? = try {
            database.rawQuery(
                " SELECT ZVOYAGE.zjson as ZZVOYAGEJSON,ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ",
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    return@use null
                }
                val json = MapAppUtils.getStringColumnDecoded("ZZVOYAGEJSON", cursor, database.columnDecoder)
                if (StringUtils.isNullOrEmpty(json)) {
                    return@use null
                }
                arrayOf(
                    JSONObject(json).optString("booking_status"),
                    TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor)).getName()
                )
            }
        } catch (e: Throwable) {
            null
        }
        // With no main-trip row, an empty JSON or any failure, both entries are empty. An empty
        // booking status counts as confirmed, so only the role check on the empty name can
        // restrict.
        val statusAndRole = found ?: arrayOf("", "")
        val bookingStatus = statusAndRole[0]
        val locked = TravelRoles.isLocked(statusAndRole[1])
        // A locked role wins on its own. The booking status matters only for an unlocked role and
        // only when asked for.
        return if (!locked && checkBookingStatus) !isBookingStatusConfirmed(bookingStatus) else locked
    }

    /**
     * Queries whether there is a past trip, a trip with a role other than the traveller roles, and a
     * current approver trip.
     */
    @JvmStatic
    fun queryTripListFlags(database: SqlDatabase): Cursor? {
        val oneDayAgo = getOneDayAgoClause()
        // Each selected column is a voyage id or NULL when no relation matches.
        val query = TravelListUtils.concatParts(
            " select     (   SELECT  ZTI_TRIPROLE_RELATION.ZVOYAGEID     from ZTI_TRIPROLE_RELATION  where    ZTI_TRIPROLE_RELATION.ZTRIPROLEID in ( ? ,?,?,?,?)   and (   ZTI_TRIPROLE_RELATION.zenddate <  ",
            oneDayAgo,
            ")   limit 1  )   as ZPASTRIP  , (   SELECT  ZTI_TRIPROLE_RELATION.ZVOYAGEID     FROM ZTI_TRIPROLE_RELATION    where    ZTI_TRIPROLE_RELATION.ZTRIPROLEID not in ( ? ,?,?,?,?)   limit 1  )   as ZHASMYTRAVELERS  , (   SELECT  ZTI_TRIPROLE_RELATION.ZVOYAGEID     from ZTI_TRIPROLE_RELATION  where    ZTI_TRIPROLE_RELATION.ZTRIPROLEID = ?  ",
            android.support.v4.media.a_2.o(
                " AND (  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  or ZTI_TRIPROLE_RELATION.zenddate >= ",
                oneDayAgo, ")"
            ),
            " limit 1  )   as ZHASAPPOVER  "
        )
        val traveler = TravelRoles.ROLE_TRAVELER
        val travelerId = TravelListUtils.appendRoleId(traveler, StringBuilder(), "")
        val tourLeader = TravelRoles.ROLE_TOUR_LEADER
        val tourLeaderId = TravelListUtils.appendRoleId(tourLeader, StringBuilder(), "")
        val watermark = TravelRoles.ROLE_BOH_WATERMARK
        val watermarkId = TravelListUtils.appendRoleId(watermark, StringBuilder(), "")
        val principal = TravelRoles.ROLE_PRINCIPAL
        val principalId = TravelListUtils.appendRoleId(principal, StringBuilder(), "")
        val leadTraveler = TravelRoles.ROLE_LEAD_TRAVELER
        val leadTravelerId = TravelListUtils.appendRoleId(leadTraveler, StringBuilder(), "")
        val travelerIdAgain = TravelListUtils.appendRoleId(traveler, StringBuilder(), "")
        val tourLeaderIdAgain = TravelListUtils.appendRoleId(tourLeader, StringBuilder(), "")
        val watermarkIdAgain = TravelListUtils.appendRoleId(watermark, StringBuilder(), "")
        val principalIdAgain = TravelListUtils.appendRoleId(principal, StringBuilder(), "")
        val leadTravelerIdAgain = TravelListUtils.appendRoleId(leadTraveler, StringBuilder(), "")
        val approverId = TravelListUtils.appendRoleId(TravelRoles.ROLE_APPROVER, StringBuilder(), "")
        // The eleven arguments fill the placeholders in order: five roles for the "in" list, the
        // same five again for the "not in" list, then the approver. Each placeholder consumes its
        // own argument, which is why the role ids are repeated.
        val args = arrayOf(
            travelerId, tourLeaderId, watermarkId, principalId, leadTravelerId,
            travelerIdAgain, tourLeaderIdAgain, watermarkIdAgain, principalIdAgain, leadTravelerIdAgain,
            approverId
        )
        return database.rawQuery(query, args)
    }

    /**
     * A null or empty status counts as confirmed. The comparison ignores case.
     */
    @JvmStatic
    fun isBookingStatusConfirmed(status: String?): Boolean {
        return StringUtils.isNullOrEmpty(status) || status.equals("confirmed",true)
    }

    /**
     * Query the trip read status
     * @param voyageId The trip Id
     * @return the cursor.
     */
    @JvmStatic
    fun queryTripStatus(voyageId: Int, database: SqlDatabase): Cursor? {

        // For a positive id, only the traveller-role relation of that voyage is matched. Otherwise
        // the main trip is matched. There is no limit, and callers read the first row.
        val where = if (voyageId > 0) {
            TravelListUtils.builderWithId(
                voyageId, "ZTI_TRIPROLE_RELATION.ZVOYAGEID=",
                " and ZTI_TRIPROLE_RELATION.ZTRIPROLEID="
            ).append(TravelRoles.ROLE_TRAVELER.id).toString()

        } else " ZTI_TRIPROLE_RELATION.zismain=1 "


        val isLightTripAlias = "IS_LIGHT_TRIP"
        val query = " SELECT " +
                " ZTI_TRIPROLE_RELATION.zenddate < ${getOneDayAgoClause()} as IS_PAST_TRIP ," +
                "${ColumnLoader.columnExpression("download_data")}>0  as HAS_DL_ANCILLARY " +
                ",ZTI_TRIPROLE_RELATION.ZISOFFLINE as  ZTI_T_ROLE_ZISOFFLINE" +
                ",ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID" +
                ",ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS" +
                ", (  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  " +
                "ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  ) as $isLightTripAlias" +
                " FROM  ZTI_TRIPROLE_RELATION " +
                " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " + " WHERE $where"
        return database.rawQuery(query, null)
    }

    /**
     * Wraps the provided source unless it is already wrapped. Serializable sources get a
     * serializable wrapper.
     * @param obj The source to wrap.
     */
    @JvmStatic
    fun makeSerializable(obj: ValueSource?): ValueSource? {

        // Already wrapped sources are returned as they are, so a source is never wrapped twice.
        return if (obj is SourceWrapper || obj is SerializableSourceWrapper) {
            obj
        } else if (obj is Serializable) {
            SerializableSourceWrapper(obj)
        } else {
            // A null source also ends here, giving a wrapper with a null delegate.
            val wrapper = SourceWrapper()
            wrapper.delegate = obj
            wrapper
        }
    }

    /**
     * Queries whether the main trip ended more than fifteen days ago.
     * @param database The [SqlDatabase] instance to be used.
     */
    @JvmStatic
    fun queryPastFifteenDaysTrip(database: SqlDatabase): Cursor? {

        // Fifteen days is 1,296,000 seconds subtracted from the current epoch seconds, so zenddate
        // is compared as epoch seconds.
        val fifteenDaysAgo = " (abs(strftime('%s', datetime('now') ) )  - ${TimeUnit.DAYS.toSeconds(15L)}) "
        return database.rawQuery(
            "select  " +
                    "(  ZTI_TRIPROLE_RELATION.zenddate < $fifteenDaysAgo) as ZIS_PAST_15DAYS_TRIP" +
                    " from ZTI_TRIPROLE_RELATION " +
                    " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    " where  ZTI_TRIPROLE_RELATION.zismain=1 ", null)
    }

    /**
     * Interleaves the characters of [s1] and [s2]; [s1] must be as long as [s2] or one character longer.
     */
    @JvmStatic
    fun interleave(s1: String, s2: String): String {
        // s1 must be as long as s2 or one character longer. For example, "ace" and "bd" give
        // "abcde", while "ab" and "abc" throw.
        if (s1.length - s2.length < 0 || s1.length - s2.length > 1) {
            throw IllegalArgumentException("Invalid input received")
        }
        val builder = StringBuilder(s1.length + s2.length)
        for ((i, char) in s1.withIndex()) {
            builder.append(char)

            // When s1 is longer, its last character is appended without a partner.
            if (s2.length > i) {
                builder.append(s2[i])
            }
        }

        return builder.toString()
    }
}
