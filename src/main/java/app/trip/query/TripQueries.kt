/*
 * Gathers trip and voyage persistence in one companion: SQL strings run through SqlDatabase,
 * mostly over ZTI_TRIPROLE_RELATION left-joined to ZVOYAGE, readers that turn those cursors into
 * trip models, and writers that update, reset or delete voyage rows, files and map packages. Most
 * main-trip lookups pick the relation row with zismain=1, so updateVoyageState decides what every
 * later main-trip query sees: it clears that flag on every row and then sets it on one voyage and
 * role. Methods that return a Cursor leave closing it to the caller. Methods that return plain
 * values close their own cursors and mostly fall back to -1, null, "", false or the traveler role
 * on any error. Alongside the data layer sit helpers that inflate marker and bubble layouts and
 * snapshot them into bitmaps, dialog openers, an HTTP status-line parser, and the abstract drag
 * callbacks that subclasses implement.
 */
package app.trip.query

import android.database.Cursor
import app.data.ColumnLoader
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
import common.StringUtils
import app.util.MapAppUtils
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.concurrent.TimeUnit
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.trip.data.TripQueries as DataTripQueries
import app.util3.AppUtils
import com.acis.guides.R
import com.velbevik.MtripApplication
import com.velbevik.osm.views.MarkerVector
import com.velbevik.receiver.CheckInFlightBroadcastReceiver
import com.velbevik.receiver.EventVisitBroadcastReceiver
import com.velbevik.view.component.ScoreColorTextView
import app.geo.GeoPoint
import settings.AppSettings
import app.settings.CurrencySettings
import app.graphics.BitmapRecycler
import app.collect.ImmutableItems
import app.check.Checks
import app.media.ClipBuilder
import app.media.ClipConfig
import app.media.DrmBuilder
import app.media.DrmConfig
import app.media.LiveBuilder
import app.media.LiveConfig
import app.media.LocalConfig
import app.media.MediaEntry
import app.media.MetadataBuilder
import app.media.RequestInfo
import app.media.TrackMetadata
import app.httpcache.CacheableRequest
import app.httpcache.HeaderPair
import app.httpcache.NetResponse
import app.http.ParsedStatusLine
import app.protocol.HttpProtocol
import app.store.DestinationStore
import app.store.TripSync
import app.callback.ResultCallback
import app.remote.VoyageRemote
import fragments.FragmentUtils
import app.support.ContextUtils
import java.io.File
import java.net.ProtocolException
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.ArrayList
import java.util.Collections
import java.util.TreeSet
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.analytics.AnalyticsParams
import app.common.AppInfo
import app.common.StringBuilders
import app.data.TripStore
import app.common.AuthHelper
import app.helpers.ContextHelper
import app.io.DatabaseHandle
import app.security.PrefCipher
import app.tasks.TaskRunner
import app.transport.detail.CarRentalDetailDialog
import app.transport.detail.CruiseDetailDialog
import app.transport.detail.FlightDetailDialog
import app.transport.detail.GroundTransportDetailDialog
import app.transport.detail.PrivateFlightDetailDialog
import app.transport.detail.ReservationDetailDialog
import app.transport.detail.TransferDetailDialog
import app.trip.dates.TripDates
import app.trip.model.TripInfo
import app.trip.open.TripOpenedEvent
import app.ui.ViewUtils
import app.ui.dialog.DialogUtils
import app.loading.LoadingIndicator
import app.util5.SelectBuilder
import app.time.DateUtils
import app.security.SecureStoreOrDownload
import java.time.LocalDateTime
import kotlin.math.max
import kotlin.math.min
import app.common.FlagStore
import app.region.BoundingBox
import app.storage.FileStorage
import app.trip.model.GroupInfo
import app.trip.model.TripDetails
import com.skobbler.ngx.packages.SKPackageManager
import java.time.Instant
import java.time.ZonedDateTime
import app.datepicker.LanguageHelper
import com.velbevik.dao.model.container.travel.TravelTables
import android.graphics.Point
import android.widget.LinearLayout
import android.widget.TextView
import lists.ListComparator
import bubble.PoiBubbleItem
import bubble.SubjectBubbleItem
import app.text.PathBuilder
import com.velbevik.view.component.PositionImageView
import com.velbevik.view.component.RatingTextView
import com.velbevik.workers.location.BaseLocationWorker
import app.holder.Delegate
import org.mapsforge.android.maps.Projection
import app.region.MapPoint
import sql.QueryUtils
import voyage.VoyageSummary
import java.util.Arrays
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Paint
import androidx.lifecycle.LifecycleOwner
import app.util4.AppHelper
import com.velbevik.osm.views.MarkerItineraryVector
import com.velbevik.view.BaseActivity
import com.velbevik.view.BaseInAppActivity
import com.velbevik.view.guide.GuideActivityFragment
import com.velbevik.view.more.search.MoreSearchPoiListActivity
import cruise.CruiseSql
import database.QueryJoins
import dialogs.DialogHelper
import download.DownloadTask
import tasks.EventBus
import favorites.FavoriteEvent
import app.trip.DestinationOpener
import dialogs.FragmentHelper
import androidx.core.content.ContextCompat
import org.json.JSONArray
import tripdialog.TripDialogFragment
import utils.TypefaceUtils
import app.actions.ActivityLauncher
import tasks.BackgroundTask

// One TripQueries: trip and voyage SQL queries, readers and writers, marker and bubble helpers.
// Every shared member is in the companion (Java callers reach them as statics through
// @JvmStatic); the abstract drag callbacks are the instance part.
abstract class TripQueries {

    companion object {

// Trip SQL queries and related helpers for trip roles, voyage flags and booking status.
// getOneDayAgoClause(): String is declared with the other members of this object.


    /**
     * Queries the trip roles for a given voyage, or for the main trip when [voyageId] is not positive.
     * @param voyageId The trip ID
     * @return The [Cursor] with the roles.
     */
    @JvmStatic
    fun queryTripRoles(voyageId: Int, database: SqlDatabase): Cursor? {
        // With a positive id, the filter keeps that voyage's relation rows and orders the main one
        // first, so the trailing limit 1 prefers it when the voyage has several roles. A zero or
        // negative id falls back to whichever single row is flagged zismain=1. The id clause is
        // assembled by TravelListUtils.concatWithId from the id and the two fragments.
        val whereClause = if (voyageId > 0) TravelListUtils.concatWithId(
            voyageId, " ZTI_TRIPROLE_RELATION.ZVOYAGEID= ", " order by  ZTI_TRIPROLE_RELATION.zismain desc "
        ) else " ZTI_TRIPROLE_RELATION.zismain=1 "

        // Correlated scalar subquery that yields the z_pk of a destination relation for the same
        // role and voyage, or NULL when there is none. SQLite keeps only the first row of a scalar
        // subquery, so several destinations still produce one value. getVoyageSummary reads it as
        // "> 0 means it has destinations".
        val allDestinationsArray = "(select ZTI_RELATION.z_pk from ZTI_RELATION  where  " +
                "ZTI_RELATION.ZTRIPROLEID = ZTI_TRIPROLE_RELATION.ZTRIPROLEID " +
                " and ZTI_RELATION.zvoyageid = zvoyage.zidmtrip " +
                " and (  ZTRIPTYPEID=${TravelItemType.DESTINATION.id}))"

        // The column aliases are the contract with getVoyageSummary, which reads every column here
        // by name. The two-argument max() is SQLite's scalar max, so ZTIMESTAMP 1000 and
        // ZUSERUPDATE 1500 give ZVOYAGE_LASTEST_UPDATE 1500. If either of them is NULL, the result
        // is NULL.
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
        // The output starts with room for size bytes and grows past it when the stream is longer,
        // so size is only a capacity hint.
        val output = PoolingByteArrayOutputStream(pool, size)

        var buffer: ByteArray? = null
        try {

            // The pool hands out a buffer of at least 1024 bytes, and read fills up to its full
            // length. It is requested inside try so that finally can hand it back.
            buffer = pool.getBuf(1024)

            // Each pass appends exactly the bytes read. For example, a 2500-byte stream with a
            // 1024-byte buffer reads 1024, 1024 and 452, then gets -1 and returns a 2500-byte
            // copy.
            while (true) {
                val read = stream.read(buffer!!)
                if (read != -1) {
                    output.write(buffer, 0, read)
                } else {
                    return output.toByteArray()
                }
            }

        } finally {

            // A failure to close is only logged, so it neither replaces the returned bytes nor
            // masks an exception already thrown by read.
            try {
                stream.close()
            } catch (e: IOException) {
                AppLog.log("Error occurred when closing InputStream")
            }

            // The buffer goes back to the pool and the output is closed only after toByteArray has
            // made its copy, so the returned array is not tied to pooled memory.
            pool.returnBuf(buffer)
            output.close()
        }
    }

    /**
     * Queries the guide and airport SKUs of the given [voyageId] that no other current trip uses.
     */
    @JvmStatic
    fun querySkusForVoyage(voyageId: Int, database: SqlDatabase): Cursor? {
        // Keeps relations that still count as current: the end date is missing or below 1, the
        // start date is missing or below 1, or the end date is no older than one day before now. A
        // trip that ended two days ago fails all three and is treated as finished.
        val whereDates = " AND (  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  or ZTI_TRIPROLE_RELATION.zenddate >= ${getOneDayAgoClause()})"
        // Builds one query returning a single row whose column is a comma-joined list of quoted
        // values, e.g. 'a','b_airport'. It unions three groups. The first is the voyage's guide
        // skus that no other current trip also uses. The second and third are the departure and
        // arrival IATA codes of its Plane and Private Flight transports, lowercased with
        // '_airport' appended, again skipping codes that other current trips still use.
        // deleteVoyage feeds this list straight into SQL IN clauses.
        val query = TravelListUtils.builderWithIds(
            " SELECT  group_concat( '''' || sku || '''' ) from(  select distinct ZTI_DESTINATION.zguidesku as sku from zvoyage  left join ZTI_DESTINATION on ZTI_DESTINATION.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= ",
            voyageId,
            " and ZTI_DESTINATION.zguidesku !=''  and ZTI_DESTINATION.zguidesku not in (  select distinct ZTI_DESTINATION.zguidesku as sku from ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  left join ZTI_DESTINATION on ZTI_DESTINATION.zvoyageid=zvoyage.zidmtrip  where  ZTI_TRIPROLE_RELATION.ZVOYAGEID!= ",
            whereDates,
            voyageId
        )
            .append("  and ZTI_DESTINATION.zguidesku  !=''  )  union    select distinct LOWER(ZTI_TRANSPORT.zdeparture_iata) || '_airport'  as sku  from zvoyage  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= ")
            .append(voyageId)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight')  and ZTI_TRANSPORT.zdeparture_iata not in (  select distinct ZTI_TRANSPORT.zdeparture_iata   from zvoyage  left join ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.ZVOYAGEID=zvoyage.zidmtrip  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip!= ")
            .append(voyageId).append("  and ifnull(ZTI_TRANSPORT.zdeparture_iata,'')!='' ").append(whereDates)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight') )  union    select distinct LOWER(ZTI_TRANSPORT.zarrival_iata) || '_airport'  as sku  from zvoyage  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip= ")
            .append(voyageId)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight')  and ZTI_TRANSPORT.zarrival_iata not in (  select distinct ZTI_TRANSPORT.zarrival_iata   from zvoyage  left join ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.ZVOYAGEID=zvoyage.zidmtrip  left join ZTI_TRANSPORT on ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip!= ")
            .append(voyageId).append("  and ifnull(ZTI_TRANSPORT.zarrival_iata,'')!='' ").append(whereDates)
            .append(" and  ifnull(ZTI_TRANSPORT.ztransport_type,'')  in (  'Plane'  , 'Private Flight') ) ) ")
            .toString()
        // The caller owns the cursor. When nothing qualifies, group_concat over no rows gives
        // NULL, so column 0 of the single row can be null.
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
        // Any failure, whether in the query or while reading columns, counts as not read-only.
        return try {

            // With a positive id, queryTripStatus only returns the traveler-role row of that
            // voyage. A voyage held only under other roles therefore yields no row and ends up not
            // read-only.
            queryTripStatus(voyageId, database)?.use { cursor ->

                if (!cursor.moveToFirst()) {
                    // No matching relation means nothing restricts the voyage.
                    return false
                }

                val bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
                // The booking status is checked first. Null or empty counts as confirmed, so only
                // a present, non-"confirmed" status makes the voyage read-only at this step.
                if (!isBookingStatusConfirmed(bookingStatus)){
                    return true
                }

                // The role id from the relation row is mapped to a TravelRoles value, whose name
                // decides the lock.
                val role = TravelRoles.getRoleById(
                    MapAppUtils.getIntColumn(
                        "ZTI_T_ROLE_ZTRIPROLEID", cursor
                    )
                )
                // A locked role makes the voyage read-only whatever its dates or downloads.
                if (TravelRoles.isLocked(role.getName())) {
                    return true
                }
                //If it is not a light trip.
                if (MapAppUtils.getIntColumn("IS_LIGHT_TRIP", cursor) == 0) {
                    // Only trips with both dates set can be past here. A light trip, meaning one
                    // missing a date, is never read-only for being old.
                    if (MapAppUtils.getIntColumn("IS_PAST_TRIP", cursor) == 1) {
                        return true
                    }
                }
                // For a voyage with downloaded data, ZISOFFLINE 0 gives read-only and 1 gives
                // editable. Without downloaded data, the voyage is editable.
                return if (MapAppUtils.getIntColumn("HAS_DL_ANCILLARY", cursor) == 1) {
                    //If it has downloaded data and the role is not offline.
                    MapAppUtils.getIntColumn("ZTI_T_ROLE_ZISOFFLINE", cursor) != 1
                } else {
                    false
                }
            } ?: false
        } catch (e: Throwable) {
            // Errors are swallowed so that callers such as buildTripInfo always get a boolean.
            false
        }
    }

    /**
     * Queries for the main trip of [voyageId] whether it is a past trip with dates and whether data
     * was downloaded while its role is online.
     */
    @JvmStatic
    fun queryMainTripGuideFlags(voyageId: Int, database: SqlDatabase): Cursor? {
        // Reads two flags for the main relation of voyageId. NOT_LIGHT_GUIDE is 1 when both dates
        // are above 1 and the end date is older than one day before now. HAS_FORCE_ONLINE is 1
        // when the download_data expression is positive while ZISOFFLINE is 0. queryVoyageFlags
        // computes the same pair without the zismain filter.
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
        // found holds the booking status and the role name, or null when there is no main row, no
        // JSON, or any error.
        val found: Array<out String?>? = try {
            database.rawQuery(
                " SELECT ZVOYAGE.zjson as ZZVOYAGEJSON,ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ",
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    // Without a main relation row, neither status nor role is known, and the
                    // defaults below apply.
                    return@use null
                }
                // The JSON is decoded with the database's own column decoder. An empty result
                // drops the role as well, because both values come from the same row.
                val json = MapAppUtils.getStringColumnDecoded("ZZVOYAGEJSON", cursor, database.columnDecoder)
                if (StringUtils.isNullOrEmpty(json)) {
                    return@use null
                }
                // Index 0 is the booking_status from the voyage JSON and index 1 is the role name.
                // The code below reads them by these positions.
                arrayOf(
                    JSONObject(json).optString("booking_status"),
                    TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor)).getName()
                )
            }
        } catch (e: Throwable) {
            // Any failure falls back to the defaults below instead of propagating.
            null
        }
        // With nothing found, the status is "" (which counts as confirmed), and the lock depends
        // only on TravelRoles.isLocked("").
        val statusAndRole = found ?: arrayOf("", "")
        val bookingStatus = statusAndRole[0]
        val locked = TravelRoles.isLocked(statusAndRole[1])
        // A locked role always restricts. An unlocked role restricts only when checkBookingStatus
        // is set and the status is neither empty nor "confirmed". With checkBookingStatus false,
        // an unlocked trip is never restricted.
        return if (!locked && checkBookingStatus) !isBookingStatusConfirmed(bookingStatus) else locked
    }

    /**
     * Queries whether there is a past trip, a trip with a role other than the traveller roles, and a
     * current approver trip.
     */
    @JvmStatic
    fun queryTripListFlags(database: SqlDatabase): Cursor? {
        // Computed once because the same one-day cutoff appears in two of the subqueries.
        val oneDayAgo = getOneDayAgoClause()
        // One row with three scalar subqueries, each NULL when nothing matches. ZPASTRIP is a
        // voyage with one of the five traveller-side roles whose end date is older than one day.
        // ZHASMYTRAVELERS is any relation whose role lies outside those five. ZHASAPPOVER is an
        // approver relation that is still current by the same rule as querySkusForVoyage.
        val query = TravelListUtils.concatParts(
            " select     (   SELECT  ZTI_TRIPROLE_RELATION.ZVOYAGEID     from ZTI_TRIPROLE_RELATION  where    ZTI_TRIPROLE_RELATION.ZTRIPROLEID in ( ? ,?,?,?,?)   and (   ZTI_TRIPROLE_RELATION.zenddate <  ",
            oneDayAgo,
            ")   limit 1  )   as ZPASTRIP  , (   SELECT  ZTI_TRIPROLE_RELATION.ZVOYAGEID     FROM ZTI_TRIPROLE_RELATION    where    ZTI_TRIPROLE_RELATION.ZTRIPROLEID not in ( ? ,?,?,?,?)   limit 1  )   as ZHASMYTRAVELERS  , (   SELECT  ZTI_TRIPROLE_RELATION.ZVOYAGEID     from ZTI_TRIPROLE_RELATION  where    ZTI_TRIPROLE_RELATION.ZTRIPROLEID = ?  ",
            StringBuilders.concat(
                " AND (  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  or ZTI_TRIPROLE_RELATION.zenddate >= ",
                oneDayAgo, ")"
            ),
            " limit 1  )   as ZHASAPPOVER  "
        )
        // Each role id is rendered through TravelListUtils.appendRoleId into a fresh builder. The
        // ids are produced twice because every ? placeholder needs its own argument.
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
        // The order must match the placeholders exactly. The first five fill the IN list, the next
        // five the NOT IN list, and the last one the approver equality. Reordering silently
        // changes which roles each flag covers.
        val args = arrayOf(
            travelerId, tourLeaderId, watermarkId, principalId, leadTravelerId,
            travelerIdAgain, tourLeaderIdAgain, watermarkIdAgain, principalIdAgain, leadTravelerIdAgain,
            approverId
        )
        // The caller owns the returned cursor.
        return database.rawQuery(query, args)
    }

    /**
     * Treats a missing status as confirmed. So null, "" and "Confirmed" (any letter case) return
     * true, while "pending" returns false. Every read-only and can-edit check in this object
     * depends on this rule.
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

        // A positive id selects only that voyage's traveler-role relation. Otherwise the main
        // relation is used, whatever its role, which is why isVoyageReadOnly sees different rows
        // in the two cases.
        val where = if (voyageId > 0) {
            TravelListUtils.builderWithId(
                voyageId, "ZTI_TRIPROLE_RELATION.ZVOYAGEID=",
                " and ZTI_TRIPROLE_RELATION.ZTRIPROLEID="
            ).append(TravelRoles.ROLE_TRAVELER.id).toString()

        } else " ZTI_TRIPROLE_RELATION.zismain=1 "


        val isLightTripAlias = "IS_LIGHT_TRIP"
        // IS_PAST_TRIP compares the end date with one day before now. HAS_DL_ANCILLARY is 1 when
        // the download_data expression is positive. IS_LIGHT_TRIP is 1 when either date is missing
        // or below 1. isVoyageReadOnly reads these aliases by name.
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
        // The caller owns the returned cursor.
        return database.rawQuery(query, null)
    }

    /**
     * Wraps the provided source unless it is already wrapped. Serializable sources get a
     * serializable wrapper.
     * @param obj The source to wrap.
     */
    @JvmStatic
    fun makeSerializable(obj: ValueSource?): ValueSource? {

        // Already-wrapped sources are returned as they are, so calling this twice never nests
        // wrappers.
        return if (obj is SourceWrapper || obj is SerializableSourceWrapper) {
            obj
        } else if (obj is Serializable) {
            // A Serializable source gets the serializable wrapper, so the result can still be
            // serialized.
            SerializableSourceWrapper(obj)
        } else {
            // Any other value, null included, becomes the delegate of a plain SourceWrapper. A
            // null input therefore yields a wrapper, not null.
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

        // Fifteen days is 1,296,000 seconds, subtracted in SQL from the current epoch second. With
        // now at 2,000,000, the cutoff is 704,000.
        val fifteenDaysAgo = " (abs(strftime('%s', datetime('now') ) )  - ${TimeUnit.DAYS.toSeconds(15L)}) "
        // ZIS_PAST_15DAYS_TRIP is 1 when the main trip's end date is below that cutoff. A NULL end
        // date makes the comparison NULL rather than 1. The caller owns the cursor.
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
        // s1 must be as long as s2 or exactly one character longer. For example, "ab" with "abc"
        // and "abcd" with "ab" both throw.
        if (s1.length - s2.length < 0 || s1.length - s2.length > 1) {
            throw IllegalArgumentException("Invalid input received")
        }
        val builder = StringBuilder(s1.length + s2.length)
        // Takes one character from s1, then the same index from s2 if it exists. "abc" with "de"
        // gives "adbec", and "ab" with "cd" gives "acbd".
        for ((i, char) in s1.withIndex()) {
            builder.append(char)

            if (s2.length > i) {
                builder.append(s2[i])
            }
        }

        return builder.toString()
    }

// Trip query helpers: status line parsing, voyage JSON fetching, marker drawables, media items
// and voyage row updates.
@JvmStatic
fun parseStatusLine(line: String): ParsedStatusLine {
    // Accepts "HTTP/1.0", "HTTP/1.1" and "ICY" status lines. Anything else, or any malformed part,
    // throws ProtocolException.
    val protocol: HttpProtocol
    val codeStart: Int
    // In the HTTP form, index 7 holds the minor version and index 8 must be the space before the
    // code.
    if (line.startsWith("HTTP/1.")) {
        if (line.length < 9 || line[8] != ' ') throw ProtocolException("Unexpected status line: $line")
        // Only minor versions 0 and 1 are accepted, so "HTTP/1.2 200 OK" is rejected.
        protocol = when (line[7]) {
            '0' -> HttpProtocol.HTTP_1_0
            '1' -> HttpProtocol.HTTP_1_1
            else -> throw ProtocolException("Unexpected status line: $line")
        }
        // The code begins right after "HTTP/1.x ", at index 9.
        codeStart = 9
    } else if (line.startsWith("ICY ")) {
        // An "ICY " line is reported as HTTP/1.0, and its code begins at index 4.
        protocol = HttpProtocol.HTTP_1_0
        codeStart = 4
    } else {
        throw ProtocolException("Unexpected status line: $line")
    }
    // The status code is always three characters, so a line that ends before codeEnd is rejected.
    val codeEnd = codeStart + 3
    if (line.length < codeEnd) throw ProtocolException("Unexpected status line: $line")
    val code: Int
    // Text after the code must start with a space, and the message is everything after that space.
    // "HTTP/1.1 404 Not Found" gives code 404 and message "Not Found".
    if (line.length > codeEnd) {
        if (line[codeEnd] != ' ') throw ProtocolException("Unexpected status line: $line")
        // A non-numeric code, as in "HTTP/1.1 2x0 OK", is turned into ProtocolException instead of
        // NumberFormatException.
        val code2 = try { line.substring(codeStart, codeEnd).toInt() } catch (_: NumberFormatException) { throw ProtocolException("Unexpected status line: $line") }
        return ParsedStatusLine(protocol, code2, line.substring(codeStart + 4))
    } else {
        // A line that ends right after the code, such as "HTTP/1.0 200", gets an empty message.
        code = try { line.substring(codeStart, codeEnd).toInt() } catch (_: NumberFormatException) { throw ProtocolException("Unexpected status line: $line") }
    }
    return ParsedStatusLine(protocol, code, "")
}

/**
 * Returns the stored transport JSON, downloading and storing the whole voyage once when nothing is
 * stored locally. Every failure path returns null.
 */
@JvmStatic
fun fetchVoyageJson(transportId: Int, context: FragmentActivity?, voyageId: Int): JSONObject? {
    if (context == null) return null
    // The application context outlives the activity and is the one released in finally.
    val appCtx = context.applicationContext
    try {
        val db = SqlDatabase.getInstance(appCtx)
        // A local copy, if present, is used as it is, with no network call.
        var json = DataTripQueries.readTransportData(transportId, voyageId, db)
        if (StringUtils.isEmpty(json)) {
            // The voyage summary supplies the roles needed for the remote fetch. A voyage missing
            // locally ends the attempt.
            val summary = getVoyageSummary(voyageId, db) ?: return null
            if (summary.count < 1 || summary.roles == null) return null
            // Nothing is merged unless the response exists and reports success.
            val resp = VoyageRemote.fetch(voyageId, null, summary.roles, appCtx)
            if (resp == null || !resp.isSuccessful) return null
            val body = JSONObject(resp.body as String)
            val voyageInfo = body.optJSONObject("voyage")
            // The visit and check-in broadcast state of this voyage is cleared before the new
            // voyage data is written.
            EventVisitBroadcastReceiver.clearForVoyage(voyageId, appCtx)
            CheckInFlightBroadcastReceiver.clearForVoyage(voyageId, appCtx)
            // Voyage fields are written from the response's "voyage" object using fresh
            // ContentValues. writeVoyage clears and reuses that object.
            writeVoyage(voyageId, summary.roles, voyageInfo, ContentValues(), db)
            // Only a merge result of -10 with no pending sync goes on to re-read the transport
            // data. Any other result returns null.
            val result = FragmentUtils.fetchAndMerge(voyageId, summary.roles, true, body, ResultCallback(2, context), db)
            if (result != -10 || FragmentUtils.hasPendingSync(context)) return null
            // Re-read after the merge. It can still be empty if the response had no data for this
            // transport.
            json = DataTripQueries.readTransportData(transportId, voyageId, db)
        }
        if (StringUtils.isEmpty(json)) return null
        return JSONObject(json)
    } catch (_: Throwable) {
        return null
    } finally {
        // Runs on every path after the context check, the early null returns included, so the
        // currency resources are always released.
        CurrencySettings.releaseResources(appCtx)
    }
}

/**
 * Only URLs starting with the checked search-results prefix are changed. Any other URL is returned
 * unchanged.
 */
@JvmStatic
fun addBookingDates(url: String, db: SqlDatabase): String {
    var result = url
    if (url.startsWith("https://m.booking.com/searchresults")) {
        // Check-in and check-out come from DestinationStore.load(true, db).
        val holder = DestinationStore.load(true, db)
        val inDay = holder.checkIn.dayOfMonth.toString()
        // Month values are not zero-padded. A check-in on day 5 of month 3 of year Y gives
        // checkin_monthday=5 and checkin_year_month=Y-3.
        val inYearMonth = "${holder.checkIn.year}-${holder.checkIn.monthValue}"
        val outDay = holder.checkOut.dayOfMonth.toString()
        val outYearMonth = "${holder.checkOut.year}-${holder.checkOut.monthValue}"
        if (!StringUtils.isEmpty(inDay) && !StringUtils.isEmpty(inYearMonth) &&
            !StringUtils.isEmpty(outDay) && !StringUtils.isEmpty(outYearMonth)) {
            val sb = StringBuilder()
            sb.append(url)
            sb.append("&checkin_monthday=").append(inDay)
            sb.append("&checkin_year_month=").append(inYearMonth)
            sb.append("&checkout_monthday=").append(outDay)
            sb.append("&checkout_year_month=").append(outYearMonth)
            // Fixed parameters that request an availability check and popularity ordering are
            // appended after the dates.
            sb.append("&do_availability_check=1&order=popularity")
            result = sb.toString()
        }
    }
    return result
}


@JvmStatic
fun localFileExists(context: Context, fileName: String?): Boolean {
    // A null or empty name returns false without touching storage, and any error while resolving
    // the path also returns false.
    return try {
        if (StringUtils.isEmpty(fileName)) {
            false
        } else {
            File(getStoragePath(context, fileName!!)).exists()
        }
    } catch (_: Throwable) {
        false
    }
}

@JvmStatic
fun createMediaItem(mediaId: Int, type: Int, context: Context, title: String?, filePath: String): MediaEntry {
    // A null URI leaves the entry with no local configuration.
    val uri = StringUtils.getFileUri(context, File(filePath))
    val metadataBuilder = MetadataBuilder()
    val drmConfig: DrmConfig? = null
    // Type 7 gives typeCode 6, type 6 gives typeCode 15, and any other type leaves the code null.
    metadataBuilder.typeCode = if (type == 7) 6 else if (type == 6) 15 else null
    metadataBuilder.title = StringUtils.valueOrDefault(title, "")
    val clipBuilder = ClipBuilder()
    val drmBuilder = DrmBuilder()
    val subtitles = Collections.emptyList<Any>()
    val emptyItems = ImmutableItems.EMPTY
    val liveBuilder = LiveBuilder()
    val requestInfo = RequestInfo.EMPTY
    val id = mediaId.toString()
    val metadata = TrackMetadata(metadataBuilder)
    // The DrmBuilder is fresh, so this state check passes, and DrmConfig is built only when a
    // scheme id is set. Otherwise the null drmConfig is used.
    Checks.state(drmBuilder.licenseUri == null || drmBuilder.schemeId != null)
    val localConfig = if (uri != null) {
        LocalConfig(uri, null, if (drmBuilder.schemeId != null) DrmConfig(drmBuilder) else drmConfig, null, subtitles, null, emptyItems,
            -9223372036854775807L)
    } else {
        null
    }
    // The id is the decimal text of mediaId. The clip, live and request parts are all defaults.
    return MediaEntry(id, ClipConfig(clipBuilder), localConfig, LiveConfig(liveBuilder), metadata, requestInfo)
}

@JvmStatic
fun resetTravelPageScrollState(context: Context) {
    // Removes the two saved scroll positions under these keys, so the next travel page opens from
    // the top.
    AppSettings.getInstance(context).removeKeys("KY_KEY_SCROLL_STATE_TRAVEL_2_0", "KY_KEY_SCROLL_STATE_TRAVEL_2_1")
}

@JvmStatic
fun createBigMarkerDrawable(context: Context, userId: Int, text: String): BitmapDrawable? = try {
    // Inflates the big marker layout, fills its MarkerVector, then measures and lays out the view
    // by hand because it is never attached to a window.
    val view = FragmentUtils.inflateView(R.layout.marker_big_layout, context)
    StringUtils.ensureView(view)
    view.findViewById<MarkerVector>(R.id.markerVector1).setValues(userId, text)
    // The specs passed to measure come from the view's current measured size, not from
    // MeasureSpec.makeMeasureSpec.
    val wSpec = View.MeasureSpec.getSize(view.measuredWidth)
    val hSpec = View.MeasureSpec.getSize(view.measuredHeight)
    view.measure(wSpec, hSpec)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    view.isDrawingCacheEnabled = true
    // The bitmap is created from the drawing cache while the cache is still enabled. The next line
    // turns the cache off again.
    val result = BitmapDrawable(context.resources, Bitmap.createBitmap(view.drawingCache))
    view.isDrawingCacheEnabled = false
    // The drawable is registered with BitmapRecycler before it is returned.
    BitmapRecycler.track(result)
    result
} catch (_: Exception) {
    // Any failure while inflating, measuring or drawing returns null, so callers must handle a
    // missing marker.
    null
}

@JvmStatic
fun resetTravelScrollState(context: Context) {
    // Clears two other saved scroll-state keys. reloadVoyage calls this after reactivating items.
    AppSettings.getInstance(context).removeKeys("KY_KEY_SCROLL_STATE", "KY_KEY_SCROLL_STATE_TRAVEL_2_0_G")
}

/**
 * Same steps as createBigMarkerDrawable, except that a non-null font is applied to the marker
 * before measuring, so the width reflects that font.
 */
@JvmStatic
fun createBigMarkerDrawableWithFont(userId: Int, text: String, font: Typeface?, context: Context): BitmapDrawable? = try {
    val view = FragmentUtils.inflateView(R.layout.marker_big_layout, context)
    StringUtils.ensureView(view)
    val markerVector = view.findViewById<MarkerVector>(R.id.markerVector1)
    markerVector.setValues(userId, text)
    if (font != null) markerVector.setTypeFace(font)
    val wSpec = View.MeasureSpec.getSize(view.measuredWidth)
    val hSpec = View.MeasureSpec.getSize(view.measuredHeight)
    view.measure(wSpec, hSpec)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    view.isDrawingCacheEnabled = true
    val result = BitmapDrawable(context.resources, Bitmap.createBitmap(view.drawingCache))
    view.isDrawingCacheEnabled = false
    BitmapRecycler.track(result)
    result
} catch (_: Exception) {
    null
}

@JvmStatic
fun resetShipStop(db: SqlDatabase) {
    // Resets the main voyage's user ship stop. The coordinates -500 lie outside any valid latitude
    // or longitude, and the expiration becomes -1.
    val values = ContentValues()
    values.put("ZUSERSHIPSTOPLON", -500.0)
    values.put("ZUSERSHIPSTOPLAT", -500.0)
    values.put("ZUSERSHIPSTOPEXPIRATION", -1)
    // The subquery aims the update at the main voyage only. Without a main relation, no row
    // changes.
    db.update("ZVOYAGE", "ZVOYAGE.zidmtrip=( select ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 )", values, null)
}

@JvmStatic
fun createMarkerDrawable(userId: Int, text: String, font: Typeface?, context: Context): BitmapDrawable? = try {
    // Same steps as createBigMarkerDrawableWithFont, but with the smaller marker_layout.
    val view = FragmentUtils.inflateView(R.layout.marker_layout, context)
    StringUtils.ensureView(view)
    val markerVector = view.findViewById<MarkerVector>(R.id.markerVector1)
    markerVector.setValues(userId, text)
    if (font != null) markerVector.setTypeFace(font)
    val wSpec = View.MeasureSpec.getSize(view.measuredWidth)
    val hSpec = View.MeasureSpec.getSize(view.measuredHeight)
    view.measure(wSpec, hSpec)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    view.isDrawingCacheEnabled = true
    val result = BitmapDrawable(context.resources, Bitmap.createBitmap(view.drawingCache))
    view.isDrawingCacheEnabled = false
    BitmapRecycler.track(result)
    result
} catch (_: Exception) {
    null
}

@JvmStatic
fun copyUriToLocal(fileName: String, uri: Uri?, context: Context): Boolean {
    val path = getStoragePath(context, fileName)
    return try {
        // A null uri makes !! throw inside try, so it returns false like any other copy failure.
        // Otherwise the result is whatever copyStreamTo reports.
        context.contentResolver.openInputStream(uri!!).use { input ->
            StringUtils.copyStreamTo(input, path)
        }
    } catch (_: Exception) {
        false
    }
}

@JvmStatic
fun notModifiedResponse(request: CacheableRequest, requestTimeMs: Long, headers: List<HeaderPair>): NetResponse {
    // With no cache entry, the 304 carries no body and only the headers received.
    val responseCache = request.cacheEntry ?: return NetResponse(304, null, true, requestTimeMs, headers)
    // The set ignores letter case, so a fresh "ETag" hides a cached "etag".
    val names = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
    for (header in headers) {
        names.add(header.name)
    }
    // Fresh headers come first and win. Cached headers are added only when their name is new.
    // Fresh [Date] with cached [Date, Content-Type] gives the fresh Date plus the cached
    // Content-Type.
    val mergedHeaders = ArrayList(headers)
    val cacheHeaders = responseCache.headerList
    // The cached header list is preferred. The header map is used only when there is no list and
    // the map is not empty.
    if (cacheHeaders != null) {
        for (header in cacheHeaders as List<HeaderPair>) {
            if (!names.contains(header.name)) {
                mergedHeaders.add(header)
            }
        }
    } else if (responseCache.headerMap.isNotEmpty()) {
        for ((k, v) in responseCache.headerMap as Map<String, String>) {
            if (!names.contains(k)) {
                mergedHeaders.add(HeaderPair(k, v))
            }
        }
    }
    // The cached body is returned as the data of the 304, so callers see the earlier content.
    return NetResponse(
        304,
        responseCache.data,
        true,
        requestTimeMs,
        mergedHeaders
    )
}

@JvmStatic
fun updateShipStop(loc: GeoPoint?, expiration: OffsetDateTime?, db: SqlDatabase): Boolean {
    // A null or invalid location writes nothing and returns false.
    if (loc == null || !loc.isValid) return false
    val values = ContentValues()
    values.put("ZUSERSHIPSTOPLON", loc.longitude)
    values.put("ZUSERSHIPSTOPLAT", loc.latitude)
    // The expiration is converted to UTC and stored as epoch seconds. The !! assumes callers
    // always pass one.
    values.put("ZUSERSHIPSTOPEXPIRATION", AppUtils.toEpochSeconds(expiration!!.atZoneSameInstant(ZoneId.of("UTC"))))
    // True only when a row changed. Without a main relation, the subquery matches nothing and this
    // returns false.
    return db.update("ZVOYAGE", "ZVOYAGE.zidmtrip=( select ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 )", values, null) > 0
}

/**
 * Picks the smallest power-of-two sample size that brings the longer side within maxSize. A
 * 1000x800 image with maxSize 200 gives ratio 0.2 and log base 0.5 of 2.32, which rounds up to 3,
 * so 8 and a 125x100 decode.
 */
@JvmStatic
fun calculateInSampleSize(options: BitmapFactory.Options, maxSize: Int): Int {
    val height = options.outHeight
    val width = options.outWidth
    // An image already within bounds on both sides is decoded at full size.
    if (height <= maxSize && width <= maxSize) return 1
    val longest = Math.max(height, width)
    var ratio = (maxSize.toDouble() / longest)
    // Dividing by log 0.5 counts how many halvings reach the ratio.
    ratio = Math.log(ratio) / Math.log(0.5)
    // Sample size is a power of two.
    return Math.pow(2.0, Math.ceil(ratio).toInt().toDouble()).toInt()
}

@JvmStatic
fun updateScheduled(voyageId: Int, db: SqlDatabase, scheduled: Boolean) {
    // Writes 1 or 0 into ZISSCHEDULED. A positive id targets that voyage, and any other value
    // targets the main voyage through the zismain subquery.
    val sql = TravelListUtils.startUpdate(if (scheduled) 1 else 0, " update zvoyage set ZISSCHEDULED= ", " where ")
        .append(if (voyageId > 0) "${StringBuilders.prefixed(voyageId, " zvoyage.zidmtrip=")}" else "ZVOYAGE.zidmtrip=( select ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 )")
        .toString()
    db.execSql(sql, null)
}

// Blends the score color through two linear segments, split at 50.
@JvmStatic
fun scoreColor(value: Int): Int {
    // Score 0 gives pure red, 50 gives rgb(252,179,0), and 100 gives pure green. A score of 25
    // gives s 0.5 and rgb(253,89,0). A score of 75 gives rgb(126,217,0).
    val t = value.toFloat() / 100f
    // Color.red(Color.RED) is 255, so the start color works out to (255,0,0).
    val startR = Math.min(255, Color.red(Color.RED))
    val startG = Math.min(0, Color.red(Color.RED))
    val startB = Math.min(0, Color.red(Color.RED))
    val midR = 252
    val midG = 179
    val midB = 0
    val endR = 0
    val endG = 255
    val endB = 0
    // The first half blends from the start color to the mid color.
    if (t < 0.5) {
        val s = t / 0.5
        return Color.rgb(
            (startR + s * (midR - startR)).toInt(),
            (startG + s * (midG - startG)).toInt(),
            (startB + s * (midB - startB)).toInt()
        )
    }
    // The second half rescales t from 0.5–1 onto 0–1 and blends from the mid color to the end
    // color.
    val s = (t - 0.5) / (1 - 0.5)
    return Color.rgb(
        (midR + s * (endR - midR)).toInt(),
        (midG + s * (endG - midG)).toInt(),
        (midB + s * (endB - midB)).toInt()
    )
}

@JvmStatic
fun updateVoyageState(voyageId: Int, roles: TravelRoles, db: SqlDatabase) {
    // The database's context is required. ContextUtils.ensure is called on it before use.
    val ctx = db.context
    ContextUtils.ensure(ctx)
    // The voyage_id user property is set before the id check, so negative ids are recorded too.
    val fb = (ctx.applicationContext as MtripApplication).firebaseAnalytics
    fb?.setUserProperty("voyage_id", voyageId.toString())
    // A negative id stops here: no trip state is reset and the main flag is not moved.
    if (voyageId < 0) return
    CurrencySettings.markTripOpened(ctx)
    // the explore map finds the new main trip's box, not the guide opened on the trip before
    FlagStore.of(ctx).currentBounds = null
    app.trip.DestinationStore.current = null
    // Setting the last journal and expense fetch times to -1 makes the next fetch treat them as
    // never done.
    AppSettings.getInstance(ctx).putLong(-1L, "LAST_JOURNAL_FETCH1")
    AppSettings.getInstance(ctx).putLong(-1L, "LAST_EXPENSE_FETCH1")
    // Clears zismain on every relation row. This must happen before the flag query below and
    // before zismain is set on the chosen row, which leaves exactly that row as main.
    val resetMain = ContentValues()
    resetMain.put("zismain", "0")
    db.update("ZTI_TRIPROLE_RELATION", null, resetMain, null)
    // These defaults apply when the query fails or finds nothing: not a light guide, not forced
    // online, which leads to ZISOFFLINE 0.
    var notLightGuide = true
    var forceOnline = false
    try {
        // queryVoyageFlags filters by voyage id alone. Filtering on zismain would find nothing,
        // because it was just cleared.
        queryVoyageFlags(voyageId, db)?.use { cur ->
            if (cur.moveToFirst()) {
                notLightGuide = MapAppUtils.getIntColumn("NOT_LIGHT_GUIDE", cur) == 1
                forceOnline = MapAppUtils.getIntColumn("HAS_FORCE_ONLINE", cur) == 1
            }
        }
    } catch (_: Exception) {
        forceOnline = false
    }
    val sb = StringBuilder(" update ZTI_TRIPROLE_RELATION  set   ZISOFFLINE= ")
    // ZISOFFLINE becomes 1 only for a light guide that is not forced online. A finished trip with
    // both dates gives notLightGuide true and therefore 0. The same statement sets zismain=1 for
    // this voyage and role.
    TravelListUtils.appendUpdateClause(sb, if (!notLightGuide && !forceOnline) 1 else 0, ", zismain=1  where  ZVOYAGEID=", voyageId, " and ZTRIPROLEID=")
    // The role id completes the " and ZTRIPROLEID=" clause opened above.
    db.execSql(sb.append(roles.id).toString(), null)
    // TripSync.refreshVoyage runs only after the new main row is in place.
    TripSync.refreshVoyage(voyageId, db)
}

@JvmStatic
fun replaceSpan(sb: SpannableStringBuilder, element: Any, start: Int, end: Int) {
    // Only spans of the same class over the exact same range with SPAN_EXCLUSIVE_EXCLUSIVE are
    // removed. Other overlapping spans of that class stay, which avoids stacking duplicates on
    // repeated calls.
    for (old in sb.getSpans(start, end, element::class.java)) {
        val spanStart = sb.getSpanStart(old)
        val spanEnd = sb.getSpanEnd(old)
        if (spanStart == start && spanEnd == end && sb.getSpanFlags(old) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
            sb.removeSpan(old)
        }
    }
    // The new span is always set with exclusive-exclusive flags, the same flags the removal loop
    // matches next time.
    sb.setSpan(element, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

@JvmStatic
fun createSafetyRow(type: Int, score: Int, parent: ViewGroup): View {
    val ctx = parent.context
    // Inflated with a null parent, so the row is not attached. The caller adds it to the parent.
    val row = LayoutInflater.from(ctx).inflate(R.layout.map_view_travel_safety_balloon_row, null)
    var iconKey = ""
    // Types 2 to 8 each map to an icon key, a title and a description. Any other type leaves all
    // three empty but still shows the score.
    iconKey = when (type) {
        2 -> "f"
        3 -> "e"
        4 -> "a"
        5 -> "d"
        6 -> "c"
        7 -> "g"
        8 -> "b"
        else -> ""
    }
    StringUtils.bindText(iconKey, R.id.safetyTypeIcon, row, null)
    var title = ""
    title = when (type) {
        2 -> ctx.getString(R.string.Nightime_Safety)
        3 -> ctx.getString(R.string.Physical_Safety)
        4 -> ctx.getString(R.string.Women_s_Safety)
        5 -> ctx.getString(R.string.Theft)
        6 -> ctx.getString(R.string.Basic_Freedoms)
        7 -> ctx.getString(R.string.Health___Medical)
        8 -> ctx.getString(R.string.LBGTQ__Safety)
        else -> ""
    }
    StringUtils.bindText(title, R.id.safetyTitleTV, row, null)
    var desc = ""
    desc = when (type) {
        2 -> ctx.getString(R.string.Overall_safety_from_dusk_to_dawn)
        3 -> ctx.getString(R.string.Safety_from_all_forms_of_physical_harm)
        4 -> ctx.getString(R.string.Safety_from_all_forms_of_mistreatment__unwanted_attention__and_violence_committed_against_persons_who_identify_as_female)
        5 -> ctx.getString(R.string.Safety_from_loss_of_personal_or_community_property_by_force_or_other_non_forceful_means)
        6 -> ctx.getString(R.string.Safety_from_arbitrary_detention__discriminatory_laws__oppressive_restrictions__or_lack_of_due_process)
        7 -> ctx.getString(R.string.Safety_from_the_effects_of_inadequate_access_to_medical_care__deficient_local_hygiene__and_water_or_air_contamination)
        8 -> ctx.getString(R.string.Safety_from_all_forms_of_mistreatment__discrimination__and_violence_committed_against_LGBTQ__persons_or_groups)
        else -> ""
    }
    StringUtils.bindText(desc, R.id.safetyDescriptionTV, row, null)
    val scoreView = row.findViewById<ScoreColorTextView>(R.id.scoreTV)
    // The background comes from scoreColor, so a score of 75 paints rgb(126,217,0) behind the
    // label.
    scoreView.setBackgroundColor(scoreColor(score))
    scoreView.setScore(score)
    scoreView.text = StringUtils.formatScoreLabel(score, ctx)
    return row
}

@JvmStatic
fun updateUserUpdateTime(voyageId: Int, roles: TravelRoles, db: SqlDatabase) {
    // Stamps the current epoch second into ZUSERUPDATE of this voyage and role.
    // queryTripRoles(voyageId, ...) folds that value into ZVOYAGE_LASTEST_UPDATE through max().
    db.execSql(" update ZTI_TRIPROLE_RELATION set ZUSERUPDATE=${AppUtils.currentEpochSeconds()} WHERE  ZVOYAGEID=$voyageId and ZTRIPROLEID=${roles.id}", null)
}

@JvmStatic
fun adjustMarkerWidth(marker: MarkerVector) {
    // The width is 12 dp plus the text width in pixels, rounded down. At density 2 with text 40 px
    // wide, that is 24 + 0.5 + 40 = 64.5, so 64.
    val textWidth = if (StringUtils.isEmpty(marker.text)) 0f else marker.paint.measureText(marker.text)
    val width = (marker.resources.displayMetrics.density * 12f + 0.5f + textWidth).toInt()
    val lp = marker.layoutParams
    lp.width = width
    // The height is set equal to the width, so the marker stays square as the text grows.
    lp.height = width
}

// Trip-role queries, builders for trip info and dates, marker view helpers,
// transport detail dialogs and the delayed-item queue access.


    @JvmStatic
    fun buildMarkerView(
        markerType: Int,
        markerText: String?,
        textSize: Float,
        typeface: Typeface?,
        length: Int,
        context: Context?
    ): View? {
        // Inflates with ViewUtils.inflateView(length, context) and styles the result through
        // applyMarkerStyle. Any failure returns null.
        return try {
            applyMarkerStyle(markerType, markerText, typeface, ViewUtils.inflateView(length, context), textSize)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun queryActiveTripRoles(includeActive: Boolean, db: SqlDatabase): Cursor? {
        // With includeActive, rows are current trips (no dates, or an end date within the last day
        // or later), ordered with undated trips last, then by start date and name. Without it,
        // rows are finished trips with an end date, newest end first. The bare "ZVOYAGE.zidmtrip"
        // condition drops relations with no voyage row or a zero id.
        val query = "select " +
            SelectBuilder.joinColumns(
                "ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID",
                "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
                "ZTI_TRIPROLE_RELATION.zstartdate as ZTI_T_ROLE_ZSTARTDATE",
                "ZTI_TRIPROLE_RELATION.zenddate as ZTI_T_ROLE_ZENDDATE",
                "ZVOYAGE.zidmtrip as ZVOYAGE_ZIDMTRIP",
                "ZVOYAGE.zfirst_product_sku as ZFIRST_PRODUCT_SKU",
                "ZVOYAGE.ZHEADERURL as ZHEADERURL",
                "ZVOYAGE.ZCREATORID as ZCREATORID",
                " ifnull(( select ZTI_RELATION.z_pk from ZTI_RELATION  where  " +
                    "zvoyage.zidmtrip=ZTI_RELATION .zvoyageid limit 1),-1)>0  as IS_LOADED",
                "ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS"
            ) +
            " from ZTI_TRIPROLE_RELATION " +
            " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
            " where " +
            " ZTI_TRIPROLE_RELATION.ZTRIPROLEID  in (?,?,?,?,?) " +
            "and ZVOYAGE.zidmtrip  AND ( " +
            (if (includeActive) {
                " ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  " +
                    "or ZTI_TRIPROLE_RELATION.zenddate >= "
            } else {
                "  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) >1 " +
                    "and ZTI_TRIPROLE_RELATION.zenddate < "
            }) +
            getOneDayAgoClause() +
            ") order by " +
            (if (includeActive) {
                "case WHEN  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  " +
                    "THEN 1 else 0 end asc , ZTI_TRIPROLE_RELATION.zstartdate asc  ,ZVOYAGE.ZNAME asc "
            } else {
                " ZTI_TRIPROLE_RELATION.zenddate desc  " +
                    ", ZVOYAGE.ZNAME asc "
            })
        // The five role ids fill the IN placeholders, in the same order as in queryOtherTripRoles.
        return db.rawQuery(
            query,
            arrayOf(
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_TRAVELER, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_TOUR_LEADER, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_BOH_WATERMARK, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_PRINCIPAL, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_LEAD_TRAVELER, StringBuilder(), "")
            )
        )
    }

    @JvmStatic
    fun notifyTripOpened(tripId: Int, activity: FragmentActivity?, previousTripId: Int) {
        // Does nothing unless both ids are at least 1 and the activity is still running.
        if (tripId < 1 || previousTripId < 1 || ViewUtils.isFinishing(activity)) {
            return
        }
        // The loading indicator is shown before the TripOpenedEvent task is handed to TaskRunner.
        LoadingIndicator.show(56500, activity)
        TaskRunner.run(TripOpenedEvent(previousTripId, activity, tripId))
    }

    @JvmStatic
    fun buildTripInfo(cursor: Cursor, context: Context?): TripInfo? {
        val tripInfo = TripInfo()
        // Starts as not editable and not user-updated. The checks below can only switch canEdit on
        // when every condition holds.
        tripInfo.canEdit = false
        tripInfo.userUpdated = false

        val roleStart = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val roleEnd = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        tripInfo.dsMainTrip = MapAppUtils.getIntColumn("ZDS_ZMAINTRIP", cursor)
        // Role dates are kept only when both are above 1. Zero, -1 or NULL mean unset.
        if (roleStart > 1L && roleEnd > 1L) {
            tripInfo.roleDates = arrayOf(DateUtils.fromEpochSecond(roleStart), DateUtils.fromEpochSecond(roleEnd))
        }

        val mainStart = MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_STARTDATE", cursor)
        val mainEnd = MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_ENDDATE", cursor)
        if (mainStart > 1L && mainEnd > 1L) {
            // The main dates are clipped to the role's window. Role 100–500 with main 200–400
            // gives 200–400. Role 300–350 with the same main gives 300–350.
            tripInfo.mainDates = arrayOf(
                DateUtils.fromEpochSecond(max(roleStart, mainStart)),
                DateUtils.fromEpochSecond(min(roleEnd, mainEnd))
            )
        }

        tripInfo.userUpdated = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZUSERUPDATE", cursor) > 0L
        val role =
            TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor))
        tripInfo.roleName = role.getName()
        tripInfo.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
        val travelType = MapAppUtils.getIntColumn("ZVOYAGE_ZTRAVELTYPE", cursor)
        // A stored travel type of -1 is read as type 1.
        tripInfo.travelType = if (travelType == -1) 1 else travelType

        val ancillaryIndex = cursor.getColumnIndex("ZANCIDASATIS")
        // First pass of canEdit: a confirmed or empty booking, an unlocked role, and a non-empty
        // ZANCIDASATIS column. A cursor without that column can never edit.
        tripInfo.canEdit = isBookingStatusConfirmed(tripInfo.bookingStatus) &&
            !TravelRoles.isLocked(tripInfo.roleName) &&
            ancillaryIndex != -1 &&
            !StringUtils.isEmpty(cursor.getString(ancillaryIndex))

        tripInfo.hasCreateTravel = MapAppUtils.getIntColumn("HAS_CREATE_TRAVEL", cursor) > 0

        val jsonString = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context)
        val hasBefore = MapAppUtils.getIntColumn("ZTI_T_ROLE_HAS_BF_DOCUMENT", cursor) > 0
        val hasAfter = MapAppUtils.getIntColumn("ZTI_T_ROLE_HAS_AF_DOCUMENT", cursor) > 0
        tripInfo.hasBeforeDocument = hasBefore
        tripInfo.hasAfterDocument = hasAfter

        if (!StringUtils.isEmpty(jsonString)) {
            val jsonObject = StringUtils.parseJson(jsonString)
            tripInfo.canOnlineCheckIn = jsonObject.optBoolean("user_can_online_check_in")
            val creatorId = jsonObject.optInt("creator_id")
            tripInfo.creatorId = creatorId
            // The JSON can only narrow canEdit further. It stays true when there is no creator id
            // (below 1) or the creator is someone other than the signed-in user.
            tripInfo.canEdit = tripInfo.canEdit &&
                (creatorId < 1 || creatorId != AuthHelper.getUserId(context))
            if (tripInfo.canEdit) {
                // Ancillary info is loaded only when editing is still allowed after every check.
                tripInfo.ancillaryInfo = ColumnLoader.loadColumn("ZANCIDASATIS", cursor, context)
            }
            tripInfo.canEditItinerary = jsonObject.optBoolean("user_can_edit_destination_itinerary")
        }

        tripInfo.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        if (MapAppUtils.getIntColumn("itinerary_map", cursor) > 0) {
            val type = tripInfo.travelType
            // A cruise map needs itinerary_map set, travel type 4 or 5, and the cruise (its days are
            // the map's pages): ZVOYAGE_HAS_CRUISE 1.
            if ((4 == type || 5 == type) &&
                MapAppUtils.getIntColumn("ZVOYAGE_HAS_CRUISE", cursor) == 1
            ) {
                // A cruise map also receives the cruise bounding box string from
                // ZTICRU_ZTRIPGEOPOINT.
                tripInfo.hasLordaDex = true
                tripInfo.cruiseGeoPoint = MapAppUtils.getStringColumn("ZTICRU_ZTRIPGEOPOINT", cursor)
            }
        }

        // readOnly comes from a separate query on the shared database. For a positive id, that
        // query sees only the traveler-role row, not necessarily the row this cursor came from.
        val voyageReadOnly = isVoyageReadOnly(tripInfo.voyageId, SqlDatabase.getInstance(context))
        tripInfo.readOnly = voyageReadOnly
        return tripInfo
    }

    @JvmStatic
    fun queryOtherTripRoles(includeFinished: Boolean, db: SqlDatabase): Cursor? {
        // Finished trips are listed newest end first, all others earliest start first, with the
        // voyage name breaking ties in both cases.
        val orderBy = (if (includeFinished) {
            " ZTI_TRIPROLE_RELATION.zenddate desc "
        } else {
            " ZTI_TRIPROLE_RELATION.zstartdate asc "
        }) + " , ZVOYAGE.ZNAME asc "
        // Selects relations whose role is outside the five traveller-side roles.
        // TRAVEL_MAX_BOOKING_STATUS counts distinct booking statuses over relations whose role is
        // also outside those five, filtered through the TRIPROLE_RELATION alias.
        val query = StringBuilders.appendAll(
            SelectBuilder.joinColumns(
                "ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID",
                "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
                "ZTI_TRIPROLE_RELATION.zstartdate as ZTI_T_ROLE_ZSTARTDATE",
                "ZTI_TRIPROLE_RELATION.zenddate as ZTI_T_ROLE_ZENDDATE",
                "ZVOYAGE.zidmtrip as ZVOYAGE_ZIDMTRIP",
                "ZVOYAGE.zfirst_product_sku as ZFIRST_PRODUCT_SKU",
                "ZVOYAGE.ZHEADERURL as ZHEADERURL",
                "ZVOYAGE.ZCREATORID as ZCREATORID",
                " ifnull(( select ZTI_RELATION.z_pk from ZTI_RELATION  where  " +
                    "zvoyage.zidmtrip=ZTI_RELATION .zvoyageid limit 1),-1)>0  as IS_LOADED",
                "ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS",
                "ZVOYAGE.ZDATA as ZDATA",
                " (select count(distinct travel.zbookingstatus)  from ZTI_TRIPROLE_RELATION " +
                    "TRIPROLE_RELATION  left join ZVOYAGE travel ON travel.ZIDMTRIP=" +
                    "ZTI_TRIPROLE_RELATION.ZVOYAGEID  where " +
                    buildExcludeRolesClause("TRIPROLE_RELATION") +
                    " ) as TRAVEL_MAX_BOOKING_STATUS"
            ),
            " from ZTI_TRIPROLE_RELATION " +
                " left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                " where ZTI_TRIPROLE_RELATION.ZTRIPROLEID   not in (?,?,?,?,?) " +
                " order by ",
            orderBy,
            StringBuilder("select ")
        )

        // The five role ids fill the NOT IN placeholders and must stay in step with
        // buildExcludeRolesClause.
        return db.rawQuery(
            query,
            arrayOf(
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_TRAVELER, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_TOUR_LEADER, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_BOH_WATERMARK, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_PRINCIPAL, StringBuilder(), ""),
                TravelListUtils.appendAndBuild(TravelRoles.ROLE_LEAD_TRAVELER, StringBuilder(), "")
            )
        )
    }

    @JvmStatic
    fun showTransportDetail(
        message: String?,
        method: String?,
        itemId: Int,
        fragmentManager: FragmentManager,
        context: Context?
    ) {
        val params = AnalyticsParams()
        params.put("action", "view")
        params.put("content", "Transport")
        params.put("method", method)
        // ContextHelper.init is called with the context before any dialog is created.
        ContextHelper.init(context)
        // A null method becomes "" and opens nothing. Each branch first dismisses any dialog with
        // the same tag, so at most one copy shows. Cruise, private-flight and plane tags add
        // itemId, so those are unique per item.
        when (StringUtils.orDefault(method, "")) {
            "restaurant", "meeting", "activity" -> {
                // Restaurant, meeting and activity share the reservation dialog and its plain
                // class-name tag.
                DialogUtils.dismissByTag(fragmentManager, ReservationDetailDialog::class.java.toString())
                val dialog = ReservationDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, ReservationDetailDialog::class.java.toString())
            }
            "cruise_type" -> {
                val tag = CruiseDetailDialog::class.java.toString() + itemId
                DialogUtils.dismissByTag(fragmentManager, tag)
                val dialog = CruiseDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen_translucent_status_bar)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, tag)
            }
            "Helicopter", "Sea Plane", "Private Flight" -> {
                val tag = PrivateFlightDetailDialog::class.java.toString() + itemId
                DialogUtils.dismissByTag(fragmentManager, tag)
                val dialog = PrivateFlightDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen_translucent_status_bar)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, tag)
            }
            "Plane" -> {
                val tag = FlightDetailDialog::class.java.toString() + itemId
                DialogUtils.dismissByTag(fragmentManager, tag)
                val dialog = FlightDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen_translucent_status_bar)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, tag)
            }
            "Car" -> {
                DialogUtils.dismissByTag(fragmentManager, CarRentalDetailDialog::class.java.toString())
                val dialog = CarRentalDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen_translucent_status_bar)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, CarRentalDetailDialog::class.java.toString())
            }
            "Transfer" -> {
                DialogUtils.dismissByTag(fragmentManager, TransferDetailDialog::class.java.toString())
                val dialog = TransferDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen_translucent_status_bar)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, TransferDetailDialog::class.java.toString())
            }
            "" -> {
            }
            // "Train", "Bus", "Private car" and any other method
            else -> {
                // Every other method, such as "Train", falls back to the ground transport dialog.
                // Its tag is the bare class name, so opening a second item replaces the first.
                DialogUtils.dismissByTag(fragmentManager, GroundTransportDetailDialog::class.java.toString())
                val dialog = GroundTransportDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen_translucent_status_bar)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, GroundTransportDetailDialog::class.java.toString())
            }
        }
    }

    @JvmStatic
    fun buildTripDates(cursor: Cursor): TripDates {
        val tripDates = TripDates()
        val mainDates = arrayOfNulls<OffsetDateTime>(2)
        val roleDates = arrayOfNulls<OffsetDateTime>(2)
        // Unlike buildTripInfo, this does not check for values above 1, so unset dates are passed
        // to DateUtils.fromEpochSecond as they are.
        roleDates[0] = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor))
        // A missing column value is passed straight to DateUtils.fromEpochSecond.
        roleDates[1] = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor))
        MapAppUtils.getIntColumn("ZDS_ZMAINTRIP", cursor)
        tripDates.roleDates = roleDates
        val mainStart = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_STARTDATE", cursor))
        val mainEnd = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_ENDDATE", cursor))
        // AppUtils.maxOffset and AppUtils.minOffset clip the main trip to the role window: the
        // later start and the earlier end.
        mainDates[0] = AppUtils.maxOffset(roleDates[0], mainStart)
        mainDates[1] = AppUtils.minOffset(roleDates[1], mainEnd)
        tripDates.mainDates = mainDates
        val travelType = MapAppUtils.getIntColumn("ZVOYAGE_ZTRAVELTYPE", cursor)
        // A stored -1 travel type is read as type 1, as in buildTripInfo.
        tripDates.travelType = if (travelType == -1) 1 else travelType
        MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        val cruiseDates = MapAppUtils.getStringColumn("ZDS_CRUISE_START_DATE", cursor)
        if (!StringUtils.isEmpty(cruiseDates)) {
            // Trailing empty parts are dropped, as with String.split in Java
            val split = cruiseDates.split("---###---").dropLastWhile { it.isEmpty() }
            // Exactly two parts are needed. "100---###---200" gives 100 and 200. The '-1' that
            // queryCruiseDates writes without a cruise gives one part and is skipped. A
            // non-numeric part would throw out of this method.
            if (split.size == 2) {
                tripDates.cruiseDates = arrayOf(
                    DateUtils.fromEpochSecond(split[0].toLong()),
                    DateUtils.fromEpochSecond(split[1].toLong())
                )
            }
        }
        return tripDates
    }

    @JvmStatic
    fun saveCategoryPoiTranslated(context: Context, voucherCategory: String?) {
        // AppInfo is updated with the voucher category before the flag is written.
        AppInfo.update(context, voucherCategory)
        val settings = AppSettings.get(context)
        // Both key and value are stored encoded
        val store = settings.secureStore as SecureStoreOrDownload
        // The editor is created once and cached in store.editor, so later writes reuse it.
        if (store.editor == null) {
            // The editor is created at most once per store and reused by later writers.
            store.editor = (store.preferences as SharedPreferences).edit()
        }
        // The value stored under the key is the text "false".
        val valueText = false.toString()
        val cipher = store.cipher as PrefCipher
        // The same cipher encodes the key and the value, so readers must encode the key the same
        // way to find it. apply writes asynchronously.
        val encodedValue = cipher.encode(valueText)
        (store.editor as SharedPreferences.Editor).putString(cipher.encode("KY_IS_CATEGORY_POI_TRANSLATED"), encodedValue)
        (store.editor as SharedPreferences.Editor).apply()
    }

    @JvmStatic
    fun getMainVoyageId(db: SqlDatabase): Int {
        try {
            db.rawQuery(
                " select ZTI_TRIPROLE_RELATION.ZVOYAGEID FROM  ZTI_TRIPROLE_RELATION  " +
                    "WHERE   ZTI_TRIPROLE_RELATION.zismain=1  LIMIT 1",
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 is ZVOYAGEID of the main relation.
                    return cursor.getInt(0)
                }
            }
        } catch (ignored: Throwable) {
        }
        // -1 when there is no main relation or the query fails. refreshActiveItems then matches no
        // ZACTIVEITEM rows.
        return -1
    }

    @JvmStatic
    fun reloadVoyage(voyageId: String?, db: SqlDatabase) {
        // Resolves the identifier to a local voyage id, reapplies the active-item rules for it,
        // then clears the saved travel scroll positions.
        val fromDatabase = TripStore.getTripIdByIdentifier(voyageId, db)
        refreshActiveItems(fromDatabase, db)
        resetTravelScrollState(db.context)
    }

    // Returns the next due node, the head when the queue stayed empty past the idle timeout,
    // or null when nothing is due yet.
    @JvmStatic
    @Throws(InterruptedException::class)
    fun takeDelayedItem(): DatabaseHandle? {
        // head is a sentinel node, and the due item, if any, is the node after it.
        var predecessor = DatabaseHandle.head!!
        var node = predecessor.next
        // With an empty queue, waits up to pollMillis. It returns head only if the queue is still
        // empty and at least timeoutNanos have passed since the wait began. Otherwise it returns
        // null so the caller polls again.
        if (node == null) {
            val waitStart = System.nanoTime()
            DatabaseHandle.condition.await(DatabaseHandle.pollMillis, TimeUnit.MILLISECONDS)
            val latest = DatabaseHandle.head!!
            return if (latest.next == null && System.nanoTime() - waitStart >= DatabaseHandle.timeoutNanos)
                DatabaseHandle.head else null
        }

        val now = System.nanoTime()
        // How long until the first node is due. A positive delay waits that long on the condition
        // and returns null, because another thread may have changed the queue meanwhile.
        val delay = node.wakeAtNanos - now
        if (delay > 0L) {
            DatabaseHandle.condition.await(delay, TimeUnit.NANOSECONDS)
            return null
        }

        // A due node is unlinked from the sentinel and detached from the rest before it is
        // returned.
        predecessor.next = node.next
        node.next = null
        return node
    }

    @JvmStatic
    fun applyMarkerStyle(
        markerType: Int,
        markerText: String?,
        typeface: Typeface?,
        view: View?,
        textSize: Float
    ): View? {
        return try {
            // A null view makes !! throw inside try, so the method returns null.
            val markerVector = view!!.findViewById<MarkerVector>(R.id.markerVector1)
            // Sizes of 1 or less keep the size set in the layout.
            if (textSize > 1.0f) {
                markerVector.setTextSize(textSize)
            }
            markerVector.setMarker(markerType, markerText)
            if (typeface != null) {
                markerVector.setTypeFace(typeface)
            }
            view
        } catch (ignored: Exception) {
            null
        }
    }

    @JvmStatic
    fun buildExcludeRolesClause(tableAlias: String?): String {
        // Renders the five traveller-side role ids as a quoted SQL list on the given alias, e.g.
        // alias R gives "R.ZTRIPROLEID not in ('id1','id2','id3','id4','id5') ".
        val builder = TravelListUtils.builderOf(tableAlias, ".ZTRIPROLEID not in ('")
            .append(TravelRoles.ROLE_TRAVELER.id).append("','")
            .append(TravelRoles.ROLE_TOUR_LEADER.id).append("','")
            .append(TravelRoles.ROLE_BOH_WATERMARK.id).append("','")
            .append(TravelRoles.ROLE_PRINCIPAL.id).append("','")
        return TravelListUtils.appendAndBuild(TravelRoles.ROLE_LEAD_TRAVELER, builder, "') ")
    }

    @JvmStatic
    fun getOneDayAgoClause(): String {
        // One day is 86,400 seconds. With now at epoch 1,000,000, the clause evaluates to 913,600.
        // It is returned as an SQL fragment in parentheses and computed when the query runs, not
        // when it is built.
        return " (abs(strftime('%s', datetime('now') ) )  - " +
            TimeUnit.DAYS.toSeconds(1L) + ") "
    }

    @JvmStatic
    fun getMainVoyageIdentifier(db: SqlDatabase): String? {
        try {
            db.rawQuery(
                "SELECT ZVOYAGE.ZIDENTIFIER  FROM  ZTI_TRIPROLE_RELATION  left join " +
                    "ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   " +
                    "ZTI_TRIPROLE_RELATION.zismain=1 ",
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0)
                }
            }
        } catch (ignored: Throwable) {
        }
        // "" rather than null when there is no main voyage or the query fails.
        return ""
    }

    @JvmStatic
    fun getTravelTimes(db: SqlDatabase): Array<LocalDateTime>? {
        // Same result as getMainTripDates: null unless both main-trip dates are above 1.
        return getMainTripDates(db)
    }

// Trip lookups, trip readers and trip data updates that run against the local database.


    @JvmStatic
    fun getMainVoyageJson(db: SqlDatabase): JSONObject? {
        // null when there is no main relation, the decrypted JSON is empty, or parsing fails.
        var json: JSONObject? = null
        try {
            db.rawQuery(" SELECT ZVOYAGE.zjson as ZZVOYAGEJSON FROM  ZTI_TRIPROLE_RELATION  " +
                    "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    " WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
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
        // Strips spaces, plus signs, hyphens and parentheses. "+33 (1) 23-45" gives "3312345".
        // null gives "".
        return StringUtils.defaultIfNull(str, "").replace(" ", "").replace("+", "").replace("-", "")
            .replace(")", "").replace("(", "")
    }

    @JvmStatic
    fun voyageExists(voyage: Int, db: SqlDatabase): Boolean {
        try {
            db.rawQuery("SELECT zidmtrip  FROM zvoyage  WHERE zidmtrip=$voyage", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A voyage row whose id is 0 or negative counts as absent.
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
                    return cursor.getString(0)
                }
            }
        } catch (e: Throwable) {
        }
        // null when there is no main relation or the query fails.
        return null
    }

    @JvmStatic
    fun buildTripFromJson(item: JSONObject, context: Context): TripInfo {
        val trip = TripInfo()
        // Missing id and creator_id become -1.
        trip.id = StringUtils.optIntOrDefault(-1, "id", item)
        trip.name = item.optString("name")
        trip.groupId = item.optInt("group_id")
        trip.firstGuideSku = item.optString("first_guide_sku")
        trip.travelHeaderUrl = item.optString("travel_header_url")
        val dates = arrayOfNulls<LocalDateTime>(2)
        // Both date slots start empty.
        trip.dates = dates
        trip.creatorId = StringUtils.optIntOrDefault(-1, "creator_id", item)
        trip.identifier = item.optString("identifier")
        trip.bookingStatus = StringUtils.defaultIfNull(item.optString("booking_status"), "")
        // The travelers string is encrypted before it is put on the model.
        trip.travelers = MapAppUtils.encryptString(context, item.optString("travelers"))
        return trip
    }

    @JvmStatic
    fun loadScaledBitmap(context: Context, fileName: String?): Bitmap? {
        // An empty or null name returns null without touching storage.
        if (StringUtils.isEmpty(fileName)) {
            return null
        }
        try {
            val path = FileStorage.forContext(context!!).getPath(fileName)
            val options = BitmapFactory.Options()
            // First pass reads only the bounds into options, with no pixels decoded.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val options2 = BitmapFactory.Options()
            // The sample size keeps the longer side at or just under 200 px, as
            // calculateInSampleSize shows.
            options2.inSampleSize = calculateInSampleSize(options, 200)
            // The decode uses a 16 KB temporary buffer.
            options2.inTempStorage = ByteArray(16384)
            options2.inInputShareable = true
            options2.inJustDecodeBounds = false
            options2.inDither = true
            // decodeFile returns null for a missing or unreadable file. Thrown errors are caught
            // and also give null.
            return BitmapFactory.decodeFile(path, options2)
        } catch (t: Throwable) {
            return null
        }
    }

    @JvmStatic
    fun getTravelType(voyage: Int, db: SqlDatabase): Int {
        // Defaults to 1 when there is no row, when the stored value is -1, or when the query
        // fails.
        var travelType = 1
        try {
            db.rawQuery(
                "select ZTI_TRIPROLE_RELATION.ZTRAVELTYPE FROM  ZTI_TRIPROLE_RELATION  " +
                        "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   zvoyage.zidmtrip=$voyage",
                null
            )?.use {
                if (it.moveToFirst()) {
                    val other = it.getInt(0)
                    travelType = if (other == -1) travelType else other
                }
            }
        } catch (e: Throwable) {
            travelType = 1
        }
        return travelType
    }

    @JvmStatic
    fun removeUnlinkedItems(tableName: String, db: SqlDatabase) {
        // Deletes rows of tableName that no ZTI_RELATION row references through ZTRIPITEMID.
        // tableName is concatenated into the SQL, so callers pass fixed table names, as
        // removeVoyageRows does.
        db.delete(
            tableName,
            " (  SELECT  ZTI_RELATION.ZTRIPITEMID  FROM ZTI_RELATION   where " + tableName + ".ZID=ZTI_RELATION.ZTRIPITEMID  limit 1  ) is null "
        )
    }

    @JvmStatic
    fun readTripRole(cursor: Cursor): TripDetails {
        val info = TripDetails()
        val longColumn = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val longColumn2 = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        // The date range is set only when both role dates are above 1.
        if (longColumn > 1 && longColumn2 > 1) {
            info.dates = DateUtils.dateRange(longColumn, longColumn2)
        }
        // These three columns come from the existsSql expressions of queryTripOverview. Any
        // positive value means enabled.
        info.emailForwarding = MapAppUtils.getIntColumn("email_forwarding", cursor) > 0
        info.importCalendarEvents =
            MapAppUtils.getIntColumn("import_calendar_events", cursor) > 0
        info.createEvents = MapAppUtils.getIntColumn("create_events", cursor) > 0
        return info
    }

    @JvmStatic
    fun refreshActiveItems(voyage: Int, db: SqlDatabase): Boolean {
        try {
            // Read before the transactions, so every ZACTIVEITEM filter below uses the main
            // voyage. With no main trip it is -1, and those filters match nothing.
            val mainVoyageId = getMainVoyageId(db)
            db.beginTransaction()
            // Marks the main city for voyage at both the city_area and the city level.
            BoundingBox.markMainCity(voyage, "city_area", db)
            BoundingBox.markMainCity(voyage, "city", db)
            // The subjects of the guide with id voyage are switched off only when a main voyage
            // exists.
            if (mainVoyageId > 0) {
                db.execSQL("update zsubject set zisactive=0 where zisactive=1 " +
                        " and zsubject.zidmtrip in (select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                        " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                        " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " where  ZGUIDE.zidmtrip= $voyage )")
            }
            // Every ancillary is switched off and every article category switched on. The next
            // batch then selects from this baseline.
            db.execSQL("update ZANCILLARY set ZISACTIVE=0 where ZISACTIVE=1 ")
            db.execSQL("update ZARTICLECATEGORY set ZISACTIVE=1 where ZISACTIVE=0 ")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            // Ancillaries and subjects listed as active for the main voyage are switched back on.
            db.execSQL(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZACTIVEITEM.ZVOYAGEID =$mainVoyageId AND ZACTIVEITEM.ZISACTIVE=1 AND ZACTIVEITEM.ZACTIVEITEMTYPE='Ancillary' )")
            db.execSQL(" update ZSUBJECT set ZISACTIVE=1  WHERE  ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZACTIVEITEM.ZVOYAGEID =$mainVoyageId AND ZACTIVEITEM.ZISACTIVE=1 AND ZACTIVEITEM.ZACTIVEITEMTYPE='Subject')")
            // Article categories are narrowed only when the main voyage lists at least one.
            // Categories not listed are then switched off.
            db.execSQL("update ZArticleCategory set ZISACTIVE=0 WHERE  ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZVOYAGEID =$mainVoyageId AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='ArticleCategory' limit 1 ) > 0 and ZIDMTRIP NOT IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE  ZVOYAGEID =$mainVoyageId AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='ArticleCategory')")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            // Runs after ancillaries are reset, so subjects tied to an ancillary that stayed
            // inactive are switched off.
            db.execSQL("update ZSUBJECT set ZISACTIVE=0 WHERE ZISACTIVE=1 " +
                    " and ZANCILLARY>0  AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1)" +
                    " and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                    "  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    " where ZGUIDE.zidmtrip= $voyage )")
            db.setTransactionSuccessful()
            db.endTransaction()
            db.beginTransaction()
            // Copies the affiliate ids for each ancillary from the main voyage's active items. An
            // ancillary with no matching item gets NULL in both columns.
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
                // Column order is isactive, ancillary id, city id, as queryAncillaries selects
                // them.
                queryAncillaries(voyage, db).use { rawQuery ->
                    db.beginTransaction()
                    while (rawQuery != null && rawQuery.moveToNext()) {
                        val ancillary = rawQuery.getInt(1)
                        val visible = rawQuery.getInt(0) == 1
                        // Each ancillary's POIs in its city are shown or hidden to match its
                        // active flag.
                        updateHiddenPois(ancillary, rawQuery.getInt(2), db, visible)
                    }
                }
            } catch (e: Exception) {
            } catch (e: Throwable) {
                // A non-Exception Throwable commits what was applied and rethrows. The outer catch
                // then returns false.
                db.setTransactionSuccessful()
                db.endTransaction()
                throw e
            }
            // Exceptions from the loop are swallowed above, so the hidden-POI updates applied so
            // far are committed here.
            db.setTransactionSuccessful()
            db.endTransaction()
            // POIs excluded for guide voyage are hidden last, outside any transaction.
            db.execSQL("update ZPOI set zhidden=1 WHERE  ZISACTIVE=1 and zhidden=0  and ZPOI.zidmtrip in ( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where  ZEXCLUDEDPOI.ZGUIDEID=$voyage) ")
            return true
        } catch (e: Throwable) {
            // Any failure up to this point returns false.
            return false
        }
    }

    @JvmStatic
    fun deleteOfflinePackages(voyage: Int, zids: String, db: SqlDatabase) {
        var rawQuery: Cursor? = null
        try {
            // zids goes straight into IN (...), so it must already be a quoted SQL list such as
            // 'a','b'. Only destinations with a non-empty ZSKPKG are read.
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
            // Nothing is deleted while offline. The loop stops at once if the device is not
            // online.
            while (online && rawQuery != null && rawQuery.moveToNext()) {
                val string = rawQuery.getString(2)
                try {
                    // ZSKPKG holds comma-separated package names. Each one is deleted only when
                    // StringUtils.isPackageOffline reports it. A failure on one name skips only
                    // that name.
                    for (next in string.split(",")) {
                        try {
                            if (StringUtils.isPackageOffline(context, next)) {
                                SKPackageManager.getInstance().deleteOfflinePackage(next)
                            }
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } catch (th: Throwable) {
            // On error, the cursor is closed and a close failure is attached as suppressed. Plain
            // Exceptions end quietly, and other Throwables are rethrown.
            if (rawQuery != null) {
                try {
                    rawQuery.close()
                } catch (e: Throwable) {
                    th.addSuppressed(e)
                }
            }
            if (th !is Exception) {
                throw th
            }
            return
        }
        // Normal path: the cursor is closed after the loop, ignoring close errors.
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
        // Dates, ship location and ship-stop expiration are read only when both role dates are
        // above 1.
        if (longColumn > 1 && longColumn2 > 1) {
            t.dates = DateUtils.dateRange(longColumn, longColumn2)
            t.shipLocation = GeoPoint(MapAppUtils.getDoubleColumn("ZVOYAGE_ZSHIPLAT", cursor), MapAppUtils.getDoubleColumn("ZVOYAGE_ZSHIPLON", cursor))
            val longColumn3 = MapAppUtils.getLongColumn("ZVOYAGE_ZEXPIRATION", cursor)
            // An expiration below 1 means none. Otherwise the epoch seconds are read in the
            // device's default zone.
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
            // hasTrip is true when the voyage JSON lists at least one contact.
            val hasTrip = !StringUtils.isEmptyArray(parseJsonObject.optJSONArray("contacts"))
            // With contacts and no group info yet, only the name, id and active flag are taken
            // from the five group fields.
            if (hasTrip && !t.hasGroupInfo()) {
                val columnIndex2 = cursor.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA")
                if (columnIndex2 != -1) {
                    val string = cursor.getString(columnIndex2)
                    if (!StringUtils.isEmpty(string)) {
                        // Trailing empty fields are dropped, so a record whose last field is empty
                        // splits into fewer than five parts and is ignored.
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
                // Without contacts, the same record also supplies field 3 and field 4. Field 3
                // equal to 1 turns on the manage-traveller reason.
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
                            if (StringUtils.parseIntSafe(split2[3]) == 1) {
                                manageTravellerReason = true
                            }
                            if (manageTravellerReason) {
                                val jsonReason = StringUtils.parseJsonObject(split2[4])
                                // When that reason JSON has only the "messenger" key, the flag
                                // becomes the result of the user and group-id check instead of
                                // staying true.
                                if (jsonReason.length() == 1 && jsonReason.has("messenger")) {
                                    manageTravellerReason = app.util6.AppUtils.isUserAndIdValid(MapAppUtils.getIntColumn("ZVOYAGE_ZGROUPID", cursor), context)
                                }
                            }
                        }
                    }
                }
            }
            t.manageAllowTravellersTracking = parseJsonObject.optBoolean("manage_allow_travellers_tracking")
            t.tourLeader = parseJsonObject.optBoolean("is_tour_leader")
            t.creatorId = parseJsonObject.optInt("creator_id")
            // Permissions combine booking, document, guide and chat columns with the values
            // derived above. They are set only when the voyage JSON is present.
            t.setPermissions(MapAppUtils.getIntColumn("ZHAS_BOOKING", cursor) > 0,
                MapAppUtils.getIntColumn("ZHAS_DOCUMENT", cursor) > 0,
                manageTravellerReason, hasTrip,
                MapAppUtils.getIntColumn("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE", cursor) > 0,
                MapAppUtils.getIntColumn("ZVOYAGE_ZHAS_AT_LEASE_ONE_VC", cursor) > 0,
                t.shareVoyage, parseJsonObject.optJSONArray("menu_items"),
                MapAppUtils.getIntColumn("special_users_access_chat", cursor) > 0, context)
            // The travel type column is saved as preference 1 each time a voyage JSON is read.
            StringUtils.saveStringPreference(1, MapAppUtils.getStringColumn("ZVOYAGE_ZTRAVELTYPE", cursor))
        }
        val columnIndex4 = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2")
        // Download data is loaded only with at least one guide and a confirmed or empty booking
        // status.
        if (columnIndex4 != -1 && cursor.getInt(columnIndex4) > 0 && isBookingStatusConfirmed(t.bookingStatus)) {
            t.downloadData = ColumnLoader.loadItem("download_data", cursor, context)
        }
        val columnIndex5 = cursor.getColumnIndex("ZISONLINE")
        if (columnIndex5 != -1) {
            val status = cursor.getInt(columnIndex5) == 1
            t.isOnline = status
            // Besides the model, the shared FlagStore online flag is updated from ZISONLINE.
            FlagStore.setOnline(status)
        }
        t.ancillaryItem = ColumnLoader.loadItem("ZANCIDAADDTOITI", cursor, context)
        val ancillaryItem = t.ancillaryItem
        // An ancillary counts only when it loaded with a positive id.
        t.hasAncillary = ancillaryItem != null && ancillaryItem!!.id > 0
        return t
    }

    @JvmStatic
    fun updateHiddenPois(ancillary: Int, city: Int, db: SqlDatabase, visible: Boolean) {
        // visible=true flips zhidden from 1 to 0, and false flips it from 0 to 1. It affects only
        // POIs in city whose subject is active and whose source type's ancillary equals ancillary.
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
        // Null or blank names are ignored.
        if (fileName != null && !fileName.trim().isEmpty()) {
            try {
                deleteCachedFile(context, fileName)
                // Deletes the file and its counterpart. "thb_x" also removes "local_x", and any
                // other name has "local_" swapped for "thb_". replace changes every occurrence,
                // not just the prefix.
                if (fileName.startsWith("thb_")) {
                    deleteCachedFile(context, fileName.replace("thb_", "local_"))
                } else {
                    deleteCachedFile(context, fileName.replace("local_", "thb_"))
                }
            } catch (e: Throwable) {
            }
        }
    }


/** Data access object (DAO) for trip/voyage-related database operations. */

    @JvmStatic
    fun readVoyage(cursor: Cursor, context: Context): model.TripDetails {
        // Reads role, booking status, role dates, public URL and, when allowed, the flight-status
        // sharing data from a queryFlightShareStatus cursor.
        val trip = model.TripDetails()
        trip.roleName = TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor)).getName()
        trip.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
        val dateStart = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val dateEnd = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        if (dateStart > 1L && dateEnd > 1L) {
            trip.dates = DateUtils.dateRange(dateStart, dateEnd)
        }
        trip.publicUrl = MapAppUtils.getStringColumn("ZVOYAGE_ZPUBLIC_URL", cursor)
        // Flight status sharing is read only when the setting exists for a trip still current, the
        // booking is confirmed or empty, and a linked plane segment has not ended.
        if (MapAppUtils.getIntColumn("ZHASSHAREFLIGHTSTATUS", cursor) > 0
            && isBookingStatusConfirmed(trip.bookingStatus)
            && MapAppUtils.getIntColumn("ZHAS_AT_LEASE_ONE_FLIGHT", cursor) > 0
        ) {
            trip.shareFlightStatus = dao.FlightStatusReader.read("share_flight_status", cursor, context)
        }
        return trip
    }

    @JvmStatic
    fun getMainTripDates(db: SqlDatabase): Array<LocalDateTime>? {
        val rawQuery = " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        try {
            db.rawQuery(rawQuery, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dateStart = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
                    val dateEnd = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
                    // Both dates must be above 1. Otherwise null.
                    if (dateStart > 1L && dateEnd > 1L) {
                        return DateUtils.dateRange(dateStart, dateEnd)
                    }
                }
            }
        } catch (ignored: Throwable) {
        }
        return null
    }

    @JvmStatic
    fun writeVoyage(voyageId: Int, role: TravelRoles, jsonObject: JSONObject?, values: ContentValues, db: SqlDatabase) {
        // A null voyage object writes nothing, neither to the relation nor to ZVOYAGE.
        if (jsonObject == null) {
            return
        }
        val startDate = jsonObject.optString("start_date")
        val endDate = jsonObject.optString("end_date")
        values.put("ZSTARTDATE", DateUtils.parseEpochSecond(startDate))
        values.put("ZENDDATE", DateUtils.parseEpochSecond(endDate))
        val travelType = types.TripInfo.getVoyageType(jsonObject.optString("voyage_type"))
        values.put("ZTRAVELTYPE", travelType)
        // Relation dates and travel type are written for this voyage and role only when at least
        // one date string is non-empty. Both dates are then parsed, even an empty one.
        if (!StringUtils.isEmpty(startDate) || !StringUtils.isEmpty(endDate)) {
            db.update("ZTI_TRIPROLE_RELATION", 
                TravelListUtils.conditionBuilder(voyageId, "ZVOYAGEID=", " and ZTRIPROLEID=")
                .append(role.id).toString(), values, null)
        }
        // values is cleared and reused for ZVOYAGE, so the caller's ContentValues ends up holding
        // these voyage columns.
        values.clear()
        values.put("zname", jsonObject.optString("name"))
        values.put("zdescription", jsonObject.optString("description"))
        values.put("ZPUBLIC_URL", jsonObject.optString("public_url"))
        values.put("ZCREATORID", jsonObject.optInt("creator_id"))
        values.put("ZGROUPID", getGroupId(jsonObject))
        values.put("ZIDENTIFIER", jsonObject.optString("identifier"))
        values.put("ZBOOKINGSTATUS", StringUtils.orDefault(jsonObject.optString("booking_status"), ""))

        val voyageJson = JSONObject()
        // The stored zjson keeps only the listed keys. Anything else in the server object is not
        // kept in zjson.
        voyageJson.put("voyage_type", jsonObject.optString("voyage_type")).put("mobile_header_pictures", jsonObject.optJSONArray("mobile_header_pictures")).put("trip_information_documents", jsonObject.optJSONArray("trip_information_documents")).put("manage_allow_travellers_tracking", jsonObject.optBoolean("manage_allow_travellers_tracking")).put("prompt_travellers_before_tracking_gps", jsonObject.optBoolean("prompt_travellers_before_tracking_gps")).put("user_can_edit_destination_itinerary", jsonObject.optBoolean("user_can_edit_destination_itinerary")).put("user_can_manage_flight", jsonObject.optBoolean("user_can_manage_flight")).put("user_can_online_check_in", jsonObject.optBoolean("user_can_online_check_in")).put("manage_flight_location", jsonObject.optString("manage_flight_location")).put("manage_flight_website", jsonObject.optString("manage_flight_website"))
        // role falls back to the traveler role name when the server sends none.
        voyageJson.put("is_tour_leader", jsonObject.optBoolean("is_tour_leader")).put("group_id", getGroupId(jsonObject)).put("is_tour_leader", jsonObject.optBoolean("is_tour_leader")).put("identifier", jsonObject.optString("identifier")).put("menu_items", jsonObject.optJSONArray("menu_items")).put("contacts", jsonObject.optJSONArray("contacts")).put("metadata", jsonObject.optJSONObject("metadata")).put("group_infos", jsonObject.optJSONArray("group_infos")).put("creator_id", jsonObject.optInt("creator_id")).put("roles", jsonObject.optJSONArray("roles")).put("role", StringUtils.orDefault(jsonObject.optString("role"), TravelRoles.ROLE_TRAVELER.getName())).put("booking_status", jsonObject.optString("booking_status"))
        
        val jsonText = voyageJson.toString()
        // The JSON is encrypted with the database context before it is stored.
        values.put("zjson", MapAppUtils.encryptString(db.context, jsonText))
        
        val safetyScores = jsonObject.optJSONArray("safety_scores")
        // 1 when the server sent a non-empty safety_scores array, otherwise 0.
        values.put("ZHASSAFETYSCORES", if (safetyScores != null && safetyScores.length() > 0) 1 else 0)
        
        val mainTrip = jsonObject.optJSONObject("main_trip")
        val notMainType = !types.TripInfo.isMainTripType(travelType)
        // Main-trip dates are stored only for a type that is not a main-trip type. For type 3 they
        // are also stored only when a main_trip object is present. Both strings must be non-empty.
        if ((3 != travelType || mainTrip != null) && notMainType) {
            if (mainTrip != null) {
                val destinations = mainTrip.optJSONObject("destinations")
                val mainStart = destinations.optString("start_date")
                val mainEnd = destinations.optString("end_date")
                if (!StringUtils.isEmpty(mainStart) && !StringUtils.isEmpty(mainEnd)) {
                    values.put("ZMAIN_STARTDATE", DateUtils.parseDateEpochSecond(mainStart))
                    values.put("ZMAIN_ENDDATE", DateUtils.parseDateEpochSecond(mainEnd))
                }
            }
        }
        
        db.update("ZVOYAGE", StringBuilders.prefixed(voyageId, "zidmtrip="), values, null)
        
        val groupInfos = jsonObject.optJSONArray("group_infos")
        // Group infos are saved with -1 as the second argument.
        dao.GroupInfo.saveGroupInfos(groupInfos, -1, db)

        // The refresh runs after the voyage row and group infos are written.
        TripSync.refreshVoyage(voyageId, db)
    }

    @JvmStatic
    fun deleteFile(context: Context, name: String) {
        try {
            val file = File(getFilePath(context, name))
            if (file.exists()) {
                file.delete()
            }
        } catch (ignored: Throwable) {
        }
    }

    @JvmStatic
    fun readGroupInfo(cursor: Cursor, context: Context): model.TripDetails {
        val tripInfo = model.TripDetails()
        MapAppUtils.getStringColumn("ZVOYAGE_IDENTIFIER", cursor)
        val voyageJson = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context)
        // Group info is read only from a voyage JSON whose contacts list is empty.
        if (!StringUtils.isEmpty(voyageJson) && StringUtils.isEmptyArray(StringUtils.parseJson(voyageJson).optJSONArray("contacts"))) {
            val groupInfoData = MapAppUtils.getStringColumn("ZVOYAGE_ZGROUPINFO_DATA", cursor)
            if (!StringUtils.isEmpty(groupInfoData)) {
                // Fields are joined by "---###---"; empty ones are kept.
                val parts = groupInfoData.split("---###---".toRegex())
                // buildGroupInfoQuery gives five parts: [0] name, [1] group id.
                if (parts.size == 5 && !tripInfo.hasGroupInfo()) {
                    val groupInfo = dao.GroupInfo(StringUtils.parseInt(parts[1]))
                    tripInfo.groupInfo = groupInfo
                    groupInfo.name = parts[0]
                    // The third field is read as the group info timestamp.
                    groupInfo.timestamp = StringUtils.parseLong(parts[2])
                }
            }
        }
        return tripInfo
    }

    @JvmStatic
    fun readVoyageSummary(cursor: Cursor): model.GroupInfo {
        val groupInfo = model.GroupInfo()
        groupInfo.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        groupInfo.groupId = MapAppUtils.getIntColumn("ZVOYAGE_ZGROUPID", cursor)
        val groupInfoData = MapAppUtils.getStringColumn("ZVOYAGE_ZGROUPINFO_DATA", cursor)
        if (!StringUtils.isEmpty(groupInfoData)) {
            val parts = groupInfoData.split("---###---".toRegex())
            // Uses only fields 0 and 1 of the five-field record. Splitting by regex keeps empty
            // fields, so a record with empty values still has five parts.
            if (parts.size == 5) {
                val groupInfoObj = dao.GroupInfo(StringUtils.parseInt(parts[1]))
                groupInfo.groupInfo = groupInfoObj
                groupInfoObj.name = parts[0]
            }
        }
        return groupInfo
    }

    @JvmStatic
    fun updateVoyage(voyageId: Int, json: JSONObject?, db: SqlDatabase) {
        if (json == null) {
            return
        }
        // Group infos are saved first, before any voyage column changes.
        dao.GroupInfo.saveGroupInfos(json.optJSONArray("group_infos"), -1, db)
        
        var currentJson: String? = null
        val contentValues = ContentValues()
        contentValues.put("ZGROUPID", getGroupId(json))
        contentValues.put("ZDESCRIPTION", json.optString("description"))
        contentValues.put("ZPUBLIC_URL", json.optString("public_url"))
        val travelers = json.optString("travelers")
        val context = db.context
        // The travelers string is stored encrypted in ZDATA.
        contentValues.put("ZDATA", MapAppUtils.encryptString(context, travelers))
        
        try {
            db.rawQuery(" SELECT zjson as ZZVOYAGEJSON FROM ZVOYAGE  WHERE  zvoyage.ZIDMTRIP=" + voyageId, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    currentJson = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context)
                }
            }
        } catch (ignored: Throwable) {
        }
        
        // Only when a stored JSON exists are the listed keys overwritten inside it and
        // re-encrypted. Other stored keys are kept. If parsing fails, zjson is left as it was.
        if (!StringUtils.isEmpty(currentJson)) {
            try {
                val currentJsonObj = JSONObject(currentJson)
                val jsonString = currentJsonObj.put("manage_flight_website", json.optString("manage_flight_website")).put("manage_flight_location", json.optString("manage_flight_location")).put("is_tour_leader", json.optBoolean("is_tour_leader")).put("user_can_manage_flight", json.optBoolean("user_can_manage_flight")).put("user_can_online_check_in", json.optBoolean("user_can_online_check_in")).put("manage_allow_travellers_tracking", json.optBoolean("manage_allow_travellers_tracking")).put("prompt_travellers_before_tracking_gps", json.optBoolean("prompt_travellers_before_tracking_gps")).put("user_can_edit_destination_itinerary", json.optBoolean("user_can_edit_destination_itinerary")).put("menu_items", json.optJSONArray("menu_items")).put("roles", json.optJSONArray("roles")).put("mobile_header_pictures", json.optJSONArray("mobile_header_pictures")).put("trip_information_documents", json.optJSONArray("trip_information_documents")).toString()
                contentValues.put("zjson", MapAppUtils.encryptString(context, jsonString))
            } catch (ignored: Throwable) {
            }
            // Currency settings are refreshed only when there was a stored voyage JSON.
            CurrencySettings.refresh(context)
        }
        // The group, description, public URL and travelers columns are updated even if the JSON
        // merge was skipped.
        db.update("ZVOYAGE", StringBuilders.prefixed(voyageId, "zidmtrip="), contentValues, null)
    }

    @JvmStatic
    fun deleteOfflinePackages(skus: String?, db: SqlDatabase) {
        if (StringUtils.isEmpty(skus)) {
            return
        }
        // skus is spliced into IN ( ), so it must already be a quoted comma-separated list, as
        // querySkusForVoyage produces.
        val tableDeleteOfflinePackage = " select zboundingbox.zmappackage  from zguide  left join zboundingbox on zguide.zidmtrip=zmodelid  and zboundingbox.zmodeltype= 'guide' where  zboundingbox.zmappackage not null  and zguide.zsku in ( " +
                skus + ")"
        try {
            db.rawQuery(tableDeleteOfflinePackage, null).use { cursor ->
                val context: Context = db.context
                val mapsReady = StringUtils.isMapEngineReady(context)
                // Nothing is deleted until StringUtils.isMapEngineReady reports true. Each
                // installed package is removed on its own, and a failure on one does not stop the
                // rest.
                while (mapsReady && cursor != null && cursor.moveToNext()) {
                    val str: String? = cursor.getString(0)
                    try {
                        if (StringUtils.isPackageInstalled(context, str)) {
                            SKPackageManager.getInstance().deleteOfflinePackage(str)
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun removeVoyageRows(voyageId: Int, role: TravelRoles, db: SqlDatabase) {
        var shouldDeleteVoyageChildren = false
        // Ids below 1 are ignored, before any transaction starts.
        if (voyageId < 1) {
            return
        }
        db.beginTransaction()
        try {
            // Counts non-NULL ZVOYAGE.zmaintrip values over this voyage's relations. A positive
            // count keeps the voyage items, transport options, bounding boxes and accommodations.
            val rawQuery = " select count(ZVOYAGE.zmaintrip)  FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE on ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE  ZTI_TRIPROLE_RELATION.ZVOYAGEID = " +
                    voyageId
            db.rawQuery(rawQuery, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    shouldDeleteVoyageChildren = cursor.getInt(0) > 0
                }
            }
        } catch (ignored: Exception) {
        }
        
        if (!shouldDeleteVoyageChildren) {
            dao.VoyageItemQueries.deleteVoyageItems(voyageId, db)
            db.delete("ZTRANSPORTOPTION", " ZTRANSPORTOPTION.ZACCOMMODATIONID in ( select distinct zidmtrip from ZACCOMMODATION  where  zvoyageid=" +
                voyageId + ")")
            db.delete("ZBOUNDINGBOX", "ZMODELID in (select zid from ZTI_DESTINATION where zvoyageid= ? ) ", arrayOf("" + voyageId))
            DateUtils.deleteAccommodations(voyageId, db)
        }
        
        // Only this role's relations go. The orphan cleanup below depends on these rows being
        // deleted first.
        db.delete("ZTI_RELATION",
            TravelListUtils.conditionBuilder(voyageId, "zvoyageid=",
                " and ZTRIPROLEID="
            ).append(role.id).toString())
        // The sqlite_sequence counter is set to the highest remaining z_pk, so new rows continue
        // after it.
        db.execSQL("UPDATE `sqlite_sequence` SET `seq` = (SELECT MAX(`z_pk`) FROM 'ZTI_RELATION') WHERE `name` = 'ZTI_RELATION';", null)
        db.delete("ZTI_VISIT_RELATION", "zvoyageid=" + voyageId + " and ZTRIPROLEID=" + role.id)
        db.delete("ZTI_USER_INFO", "ZTRAVELID=$voyageId")
        // Visits that no visit relation references any more are deleted, and the counter is reset
        // the same way.
        db.delete("ZVISIT", " ZVISIT.Z_PK>0 and (  SELECT  ZTI_VISIT_RELATION.rowid  FROM ZTI_VISIT_RELATION   where   ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK  limit 1 ) is null")
        db.execSQL("UPDATE `sqlite_sequence` SET `seq` = (SELECT MAX(`z_pk`) FROM 'ZVISIT') WHERE `name` = 'ZVISIT';", null)
                
        // Each trip item table loses the rows no relation references once this role's relations
        // are gone.
        val itemsArray = arrayOf("ZTI_ACTIVITY", "ZTI_CRUISE", "ZTI_DESTINATION", "ZTI_MAINSCREENVISIT", "ZTI_SERVICE", "ZTI_TRANSPORT")
        for (item in itemsArray) {
            removeUnlinkedItems(item, db)
        }
        // Accommodations linked to a destination no relation still references are removed last.
        db.delete("ZTI_ACCOMMODATION", " ifnull(ZTI_ACCOMMODATION.ZDESTINATIONID,-1)>0 and (  SELECT  ZTI_RELATION.ZTRIPITEMID  FROM ZTI_RELATION   where ZTI_ACCOMMODATION.ZDESTINATIONID=ZTI_RELATION.ZTRIPITEMID  limit 1  ) is null ")
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    @JvmStatic
    fun deleteVoyage(voyageId: Int, isFinish: Boolean, task: tasks.BackgroundTask, db: SqlDatabase): Boolean {
        try {
            // The cursor from querySkusForVoyage is closed by use on every return.
            querySkusForVoyage(voyageId, db).use { cursor ->
                if (!task.isRunning) return false
                if (cursor != null && cursor.moveToFirst()) {
                    val context: Context = db.context
                    val skus: String = cursor.getString(0) ?: ""
                    if (!StringUtils.isEmpty(skus)) {
                        // Map packages and pictures go first, then guides, orphans and guide data.
                        // Errors in the guide removal are ignored.
                        deleteOfflinePackages(voyageId, skus, db)
                        deleteOfflinePackages(skus, db)
                        app.data.PictureQueries.deletePictures(skus, true, task, db)
                        try {
                            DestinationOpener.removeGuides(skus, db)
                            DestinationOpener.removeOrphans(db)
                            DestinationOpener.removeGuideData(skus, db)
                        } catch (ignored: Throwable) {
                        }

                        val fileStorage: FileStorage = FileStorage.getInstance(context)
                        val dir: String = fileStorage.baseDir
                        //noinspection ResultOfMethodCallIgnored
                        File("$dir/").mkdirs()
                        // Quotes are stripped before splitting, so "'a','b'" becomes the sku names
                        // a and b.
                        val cleanString = skus.replace("'", "")
                        for (item in cleanString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                            // Cancellation is checked before each guide's archive and folder are
                            // deleted. What was deleted before stays deleted.
                            if (!task.isRunning) {
                                return false
                            }
                            //noinspection ResultOfMethodCallIgnored
                            File(fileStorage.getGuideArchivePath(item)).delete()
                            StringUtils.deleteRecursively(File(fileStorage.getGuideFolderPath(item)))
                        }
                    }
                }
                val tables: Array<String> = TravelTables.VOYAGE_TABLES
                // Only the first seven entries of TravelTables.VOYAGE_TABLES are cleared by
                // zvoyageid.
                for (index in 0 until 7) {
                    db.delete(tables[index], "zvoyageid=$voyageId")
                }
                // With isFinish, the voyage and its relations are deleted. Otherwise the main
                // relation is marked for update and its timestamps are reset to -1.
                if (isFinish) {
                    db.delete("ZVOYAGE", "zidmtrip=$voyageId")
                    db.delete("ZTI_TRIPROLE_RELATION", "zvoyageid=$voyageId")
                } else {
                    val cv: ContentValues = ContentValues()
                    cv.put("zshouldupdate", "1")
                    cv.put("ZUSERUPDATE", -1)
                    cv.put("ZTIMESTAMP", -1)
                    db.update("ZTI_TRIPROLE_RELATION",
                        "ZTI_TRIPROLE_RELATION.ZVOYAGEID=" + voyageId + " and ZTI_TRIPROLE_RELATION.ZISMAIN=1",
                        cv, null)
                }
                return true
            }
        } catch (ignored: Throwable) {
            // An exception still reports true.
            return true
        }
    }

    @JvmStatic
    fun requestSucceeds(url: String, userAgent: String): Boolean {
        // True when the response from LanguageHelper.request reports success.
        return LanguageHelper.request(url, 60000, userAgent, true, 60000).isSuccessful()
    }

    @JvmStatic
    fun matchesUriContent(path: String, uri: Uri, activity: FragmentActivity): Boolean {
        try {
            // Copies the stream at uri into path and returns copyToFile's result. Any exception
            // gives false.
            activity.contentResolver.openInputStream(uri).use { inputStream ->
                return StringUtils.copyToFile(inputStream, path)
            }
        } catch (ignored: Exception) {
        }
        return false
    }

    @JvmStatic
    fun writeFile(url: String, destPath: String, callback: http.ResponseCallback, context: Context) {
        try {
            // Enqueues an asynchronous GET. The SecureStoreOrDownload callback receives the URL,
            // the caller's callback and the destination path.
            val client = LanguageHelper.getHttpClient()
            val newBuilder = requests.HttpClient.newRequestBuilder()
            newBuilder.url(url)
            newBuilder.get()
            calls.HttpCall(client, newBuilder.build()).enqueue(SecureStoreOrDownload(url, callback, destPath))
        } catch (e: Exception) {
            // Setup failures are only logged, together with the current connectivity. The caller's
            // callback is not invoked.
            StringUtils.logException(e, app.util6.AppUtils.hasInternetConnection(context), " while writeFile for : $url")
        }
    }

    @JvmStatic
    fun loadVoyageStatus(db: SqlDatabase): Array<Boolean>? {
        // Reads the first voyage row together with the ZTRAVELUPDATE of the guide whose sku is
        // 'acis_guides'.
        val rawQuery = " SELECT  zvoyage.zidmtrip , (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='acis_guides' )  FROM ZVOYAGE  limit 1 "
        try {
            db.rawQuery(rawQuery, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val travelUpdate = cursor.getLong(1)
                    // Index 0 is true when a voyage id above 0 exists. Index 1 is true when there
                    // was never an update (below 1), or when online and at least
                    // REFRESH_INTERVAL_SECONDS have passed. Because && binds tighter than ||, a
                    // never-updated guide is due even offline.
                    return arrayOf(cursor.getInt(0) > 0,
                        travelUpdate < 1 || app.util6.AppUtils.hasInternetConnection(db.context)
                                && AppUtils.durationBetween(Instant.ofEpochSecond(travelUpdate), Instant.now()).seconds >= common.UpdateSettings.REFRESH_INTERVAL_SECONDS
                    )
                }
            }
        } catch (ignored: Throwable) {
        }
        return null
    }

// Trip role, voyage, cruise and expense queries, the guide menu handling and the marker bitmap builders.

    @JvmStatic
    fun queryTripRoles(db: SqlDatabase): Cursor? {
        // Builds the main-trip row read by buildTripInfo. Besides role dates and JSON, it yields
        // before and after document ids, survey and create flags, a cruise flag, the itinerary map
        // flag and a bounding box string. Only in-range coordinates count toward the box.
        val selectStr = SelectBuilder.buildSelectColumns(
            arrayOf(
                "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
                "ZVOYAGE.zjson as ZZVOYAGEJSON",
                "ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS",
                "ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                "zvoyage.ZMAIN_STARTDATE as ZVOYAGE_ZMAIN_STARTDATE",
                "zvoyage.ZMAIN_ENDDATE as ZVOYAGE_ZMAIN_ENDDATE",
                "( select ZDOCUMENT.ZIDMTRIP from ZDOCUMENTRELATION  LEFT JOIN ZDOCUMENT ON ZDOCUMENT.ZIDMTRIP=ZDOCUMENTRELATION.ZDOCUMENTID  and ZDOCUMENTRELATION.ZMODELTYPE=16 where  ZDOCUMENTRELATION.ZTRAVELID=ZVOYAGE.ZIDMTRIP  and ZDOCUMENTRELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID and ZDOCUMENT.ZPOSITION='before' limit 1 )  as ZTI_T_ROLE_HAS_BF_DOCUMENT",
                "(select ZDOCUMENT.ZIDMTRIP from ZDOCUMENTRELATION  LEFT JOIN ZDOCUMENT ON ZDOCUMENT.ZIDMTRIP=ZDOCUMENTRELATION.ZDOCUMENTID  and ZDOCUMENTRELATION.ZMODELTYPE=16 where  ZDOCUMENTRELATION.ZTRAVELID=ZVOYAGE.ZIDMTRIP  and ZDOCUMENTRELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID and ZDOCUMENT.ZPOSITION='after' limit 1 )  as ZTI_T_ROLE_HAS_AF_DOCUMENT",
                "ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE",
                "ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE",
                "ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID",
                "ZVOYAGE.ZMAINTRIP as ZDS_ZMAINTRIP",
                ColumnLoader.selectSql("satisfaction_survey") + " as ZANCIDASATIS",
                ColumnLoader.existsSql("create_new_voyage") + " as HAS_CREATE_TRAVEL",
                " ZVOYAGE.zgroupid as ZVOYAGE_ZGROUPID",
                " ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                " ZTI_TRIPROLE_RELATION.ZUSERUPDATE as ZTI_T_ROLE_ZUSERUPDATE",
                " (" + CruiseSql.cruiseIdSql() + "   )>0 " + " as ZVOYAGE_HAS_CRUISE",
                ColumnLoader.existsSql("itinerary_map") + " as itinerary_map",
                // Bounding box "maxLat,maxLon|minLat,minLon" of the cruise or trip destinations
                " CASE WHEN " + CruiseSql.cruiseIdSql()
                        + " >0  THEN (  SELECT  max(DEST_CONT.zlatitude) || ',' || max(DEST_CONT.zlongitude) || '|' || min(DEST_CONT.zlatitude) || ',' || min(DEST_CONT.zlongitude)   FROM ZTI_TRIPROLE_RELATION "
                        + QueryJoins.relationJoinSql(TravelItemType.DESTINATION)
                        + " left join ZTI_DESTINATION DEST_CONT ON DEST_CONT.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE   ZTI_TRIPROLE_RELATION.zismain = 1    AND (  DEST_CONT.ZCRUISEID = "
                        + CruiseSql.cruiseIdSql()
                        + ")  AND (  DEST_CONT.zlatitude between -90 and 90 ) AND ( DEST_CONT.zlongitude between -180 and 180 )  )  ELSE    CASE WHEN ZTI_TRIPROLE_RELATION.ZTRAVELTYPE == 4 or ZTI_TRIPROLE_RELATION.ZTRAVELTYPE == 5 THEN (  SELECT   max(DEST_CONT.zlatitude) || ',' || max(DEST_CONT.zlongitude) || '|' || min(DEST_CONT.zlatitude) || ',' || min(DEST_CONT.zlongitude)   FROM ZTI_TRIPROLE_RELATION "
                        + QueryJoins.relationJoinSql(TravelItemType.DESTINATION)
                        + " left join ZTI_DESTINATION DEST_CONT ON DEST_CONT.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE   ZTI_TRIPROLE_RELATION.zismain = 1    AND DEST_CONT.zvoyageid = zvoyage.zidmtrip  AND (  DEST_CONT.zlatitude between -90 and 90 ) AND ( DEST_CONT.zlongitude between -180 and 180)  ) else null END  END "
                        + " as ZTICRU_ZTRIPGEOPOINT"
            )
        )
        // The caller owns the cursor. Only the zismain=1 relation is selected.
        val q =
            " select $selectStr FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        return db.query(q, null)
    }

    @JvmStatic
    fun onGuideMenuClick(itemId: Int, fragment: GuideActivityFragment) {
        // Ids outside these five do nothing.
        when (itemId) {
            R.id.upgradeBtn -> {
                BaseInAppActivity.onRequestBuy(fragment.activity as BaseActivity?)
            }

            R.id.favoriteBtn -> {
                fragment.favoriteController.toggleFavorite()
                // A FavoriteEvent is posted after the favorite is toggled.
                EventBus.post(FavoriteEvent(0, fragment))
            }

            R.id.searchBtn -> {
                val activity: FragmentActivity? = fragment.activity
                // The search screen opens only while the activity is valid.
                if (!FragmentUtils.isActivityInvalid(activity)) {
                    ActivityLauncher.launchActivity(
                        activity,
                        MoreSearchPoiListActivity::class.java,
                        true
                    )
                }
            }

            R.id.nearByBtn -> {
                DialogHelper.showDialog(fragment.nearByRequestCode, fragment)
            }

            R.id.augmentedRealityBtn -> {
                openAugmentedReality(fragment)
            }
        }
    }

    @JvmStatic
    fun queryTripOverview(db: SqlDatabase): Cursor? {
        // Main-trip overview read by readVoyageRole and readTripRole. ZHAS_BOOKING holds the first
        // ancillary of the voyage's group with one of the listed booking types, or NULL. The three
        // existsSql flags follow. The caller owns the cursor.
        val q =
            " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE , ZVOYAGE.ZNAME as ZVOYAGE_ZNAME , ZVOYAGE.ZIDMTRIP as ZVOYAGE_ZIDMTRIP , ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION , ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION , ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT , ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON , ZVOYAGE.zgroupid as ZVOYAGE_ZGROUPID , ZTI_TRIPROLE_RELATION.ZSHOULDUPDATE as ZTI_T_ROLE_ZSHOULDUPDATE , ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE,ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID , zvoyage.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS , zvoyage.ZIDENTIFIER as ZVOYAGE_IDENTIFIER, ( select zancillary.zidmtrip from zgroupancillary  left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM  where  zgroupancillary.zgroupid=zvoyage.zgroupid  and   zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others') limit 1  ) as ZHAS_BOOKING ," +
                    ColumnLoader.existsSql("import_calendar_events") + " as import_calendar_events," + ColumnLoader.existsSql("create_events") +
                    " as create_events," + ColumnLoader.existsSql("email_forwarding") +
                    " as email_forwarding FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        return db.query(q, null)
    }

    @JvmStatic
    fun queryFlightShareStatus(db: SqlDatabase): Cursor? {
        val shareFlightStatus = ColumnLoader.selectSql("share_flight_status")
        val transportTypeId = TravelItemType.TRANSPORT.id
        // 1 when the main trip ended no earlier than one day ago and the share_flight_status
        // setting exists.
        val hasShareFlightStatus = " ( ZTI_TRIPROLE_RELATION.zenddate>=  " + getOneDayAgoClause() + " and " +
                ColumnLoader.existsSql("share_flight_status") + "  >0  ) as ZHASSHAREFLIGHTSTATUS"
        // ZHAS_AT_LEASE_ONE_FLIGHT is a linked Plane transport of this role and voyage that has
        // not ended yet. readVoyage needs both flags and a confirmed booking before reading the
        // sharing data.
        val q =
            " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE,ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID , ZVOYAGE.ZPUBLIC_URL as ZVOYAGE_ZPUBLIC_URL , ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS , " +
                    shareFlightStatus +
                    " as share_flight_status,  (select ZTI_TRANSPORT.ZID from ZTI_RELATION  left join ZTI_TRANSPORT on  ZTI_RELATION.ZTRIPTYPEID=" +
                    transportTypeId +
                    " and ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID and ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip   where  ZTI_TRIPROLE_RELATION.ZTRIPROLEID=ZTI_RELATION.ZTRIPROLEID  and   ZTI_RELATION.zvoyageid=zvoyage.zidmtrip  and ZTI_TRANSPORT.ztransport_type='Plane'  and ifnull(ZTI_TRANSPORT.ZISLINKED,-1)=1 and ZTI_TRANSPORT.ZENDDATE >= abs(strftime('%s', datetime('now') ) )  limit 1 )  as ZHAS_AT_LEASE_ONE_FLIGHT," +
                    hasShareFlightStatus +
                    " FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        return db.query(q, null)
    }

    @JvmStatic
    fun queryCruiseDates(cruiseId: Int, db: SqlDatabase): Cursor? {
        // When cruiseId is below 1, ZDS_CRUISE_START_DATE is the literal '-1' and no cruise lookup
        // runs. Otherwise it holds the cruise zstartdate and zenddate joined by '---###---', so
        // readers must split on that exact token.
        val selectStr = SelectBuilder.buildSelectColumns(
            arrayOf(
                "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
                "ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                "zvoyage.ZMAIN_STARTDATE as ZVOYAGE_ZMAIN_STARTDATE",
                "zvoyage.ZMAIN_ENDDATE as ZVOYAGE_ZMAIN_ENDDATE",
                "ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE",
                "ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE",
                "ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID",
                "ZVOYAGE.ZMAINTRIP as ZDS_ZMAINTRIP",
                " ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                StringBuilders.append(
                    StringBuilder(),
                    if (cruiseId < 1) "'-1'"
                    else TravelListUtils.buildIdClause(
                        cruiseId,
                        " (  SELECT  CRUISE_MAIN.zstartdate || '---###---'  || CRUISE_MAIN.zenddate  FROM ZTI_RELATION  LEFT JOIN ZTI_CRUISE CRUISE_MAIN ON CRUISE_MAIN.ZID = ZTI_RELATION.ZTRIPITEMID  where  ZTI_RELATION.zvoyageid = zvoyage.zidmtrip  AND ZTI_RELATION.ZTRIPROLEID = ZTI_TRIPROLE_RELATION.ZTRIPROLEID  AND ZTI_RELATION.ZTRIPITEMID =   ",
                        " AND ZTI_RELATION.ZTRIPTYPEID =  "
                    ).append(TravelItemType.CRUISE.id).append(" )").toString(),
                    " as ZDS_CRUISE_START_DATE"
                )
            )
        )
        // The caller owns the cursor. Only the main relation is selected.
        val q =
            " select $selectStr FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        return db.query(q, null)
    }

    @JvmStatic
    fun showDownloadTask(
        url: String?,
        tripRoleId: Int,
        roleId: Int,
        tripItemId: Int,
        owner: LifecycleOwner?,
        fragmentActivity: FragmentActivity?
    ) {
        // Nothing is posted once the activity is gone.
        if (FragmentUtils.isActivityGone(fragmentActivity)) {
            return
        }
        // A DownloadTask is posted only for a non-empty URL that
        // DestinationOpener.isPackageMissing does not flag.
        if (!DestinationOpener.isPackageMissing(url) && !StringUtils.isEmptyString(url)) {
            EventBus.post(
                DownloadTask(
                    fragmentActivity,
                    url,
                    tripRoleId,
                    roleId,
                    tripItemId,
                    owner,
                    1
                )
            )
        }
    }

    @JvmStatic
    fun queryExpenseCategories(voyageId: Int, db: SqlDatabase): Cursor? {
        val sb = StringBuilder("select  ")
        // Category names are read in the app's language through ZTRANSLATION. The language code is
        // placed inside the quoted literal opened in the fragment passed here.
        TravelListUtils.translatedTestimonialText(
            "ztranslation.zname",
            "ZEXPENSECATEGORIES.ZNAME",
            " as ZEXPENSECATEGORIES_ZNAME  ,ZEXPENSECATEGORIES.ZIDMTRIP as ZEXPENSECATEGORIES_ZIDMTRIP,  ZEXPENSECATEGORIES.ZSYMBOL as ZEXPENSECATEGORIES_ZSYMBOL  from ZPMCRELATION  left join zguide ON zguide.zisselected=1  left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.zidmtrip=ZPMCRELATION.ZEXPENSECATEGORY left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZEXPENSECATEGORIES.zidmtrip and ztranslation.zmodeltype='expense_categories'  and ztranslation.zlanguage = '",
            sb
        )
        sb.append(AppSettings.getLanguageCode(db.context))
        // Only relations with a positive expense category for this voyage are kept, ordered by the
        // translated name.
        sb.append("' where  ZPMCRELATION.ZEXPENSECATEGORY>0 and ZPMCRELATION.ZVOYAGEID=")
        sb.append(voyageId)
        sb.append(
            " order by  ZEXPENSECATEGORIES_ZNAME asc "
        )
        return db.query(sb.toString(), null)
    }

    /**
     * The sub-path is joined to the storage root with one "/", so passing a leading "/" doubles
     * it.
     */
    @JvmStatic
    fun getStoragePath(context: Context, subPath: String): String =
        FileStorage.getStorage(context).path + "/$subPath"

    @JvmStatic
    fun getGroupId(json: JSONObject): Int {
        // Reads group_id of the first group_infos entry. A missing array or entry gives -1. An
        // entry without group_id gives 0, the optInt default.
        val groupInfos: JSONArray? = json.optJSONArray("group_infos")
        val groupInfo: JSONObject? = groupInfos?.optJSONObject(0)
        return groupInfo?.optInt("group_id") ?: -1
    }

    @JvmStatic
    fun readTripInfo(cursor: Cursor, context: Context): model.TripDetails {
        val tripInfo = model.TripDetails()
        tripInfo.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
        val startDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val endDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        // The date range and both tracking flags are read only when both role dates are above 1.
        if (startDate > 1L && endDate > 1L) {
            tripInfo.dateRange = DateUtils.dateRange(startDate, endDate)
            val jsonObject: JSONObject = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context).let {
                StringUtils.parseJsonObject(it)
            }
            tripInfo.allowTravellersTracking = jsonObject.optBoolean("manage_allow_travellers_tracking")
            tripInfo.promptBeforeTracking = jsonObject.optBoolean("prompt_travellers_before_tracking_gps")
        }
        return tripInfo

    }

    /**
     * Queries trip details data from the ZTI_TRIPROLE_RELATION and ZVOYAGE tables.
     *
     * @param db          the database to query
     * @return the trip info, or null when there is no main trip or the query fails
     */
    @JvmStatic
    fun queryTripInfo(db: SqlDatabase): model.TripDetails? {
        // The caller does not need to close anything. The cursor is closed by use, and its first
        // row is read by readTripInfo.
        val query =
            " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE , ZVOYAGE.zjson as ZZVOYAGEJSON , ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        try {
            db.query(query, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return readTripInfo(cursor, db.context)
                }
            }
        } catch (e: Throwable) {
            // any failure yields no trip info
        }
        return null
    }

    @JvmStatic
    fun openAugmentedReality(fragment: GuideActivityFragment) {
        // Devices without a camera only get a message.
        if (!app.util6.AppUtils.hasCamera(fragment.context)) {
            AppHelper.showOkMessageText(
                fragment.getString(R.string.No_camera_available),
                fragment.requireActivity()
            )
        } else {
            val context: Context = fragment.requireContext()
            // check for gyro or Compass.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                || !app.util6.AppUtils.hasCompassAndLocation(context)
            ) {
                AppHelper.showOkMessageText(
                    fragment.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__),
                    fragment.requireActivity()
                )
            } else if (StringUtils.hasPermissionGranted(
                    fragment.activity,
                    Manifest.permission.CAMERA
                )
            ) {
                // With the camera permission already granted, the dialog for cameraRequestCode is
                // shown. Otherwise the camera access dialog asks for it.
                DialogHelper.showDialog(fragment.cameraRequestCode, fragment)
            } else {
                MapAppUtils.showCameraAccessDialog(fragment)
            }
        }
    }

    @JvmStatic
    fun createMarkerBitmap(context: Context): BitmapDrawable? {
        try {
            // Inflates the big itinerary marker and colors it with the unselected map color before
            // snapshotting it like the other marker builders.
            val layout = FragmentUtils.inflateLayout(
                R.layout.marker_itinerary_big_layout,
                context
            )
            StringUtils.prepareView(layout)
            val markerVector: MarkerItineraryVector =
                layout.findViewById(R.id.markerVector1)
            markerVector.setSubjectMarker(
                ContextCompat.getColor(
                    context,
                    R.color.map_unselected_color
                )
            )
            layout.measure(
                View.MeasureSpec.getSize(layout.measuredWidth),
                View.MeasureSpec.getSize(layout.measuredHeight)
            )
            layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
            layout.isDrawingCacheEnabled = true
            val bitmapDrawable =
                BitmapDrawable(
                    context.resources,
                    Bitmap.createBitmap(layout.drawingCache)
                )
            layout.isDrawingCacheEnabled = false
            BitmapRecycler.recycle(bitmapDrawable)
            return bitmapDrawable
        } catch (e: Exception) {
            return null
        }
    }

    @JvmStatic
    fun showTripDialog(tripItemId: Int, fragment: GuideActivityFragment) {
        // A detached fragment has no child manager to show the dialog with.
        if (FragmentUtils.isFragmentDetached(fragment)) {
            return
        }
        val travelListUtils = TravelListUtils.getTravelLabel(tripItemId, "")
        val fm: FragmentManager = fragment.getChildFragmentManager()
        val className = TripDialogFragment::class.java.toString()

        // Any existing dialog with the class-name tag is removed, so repeated taps do not stack.
        FragmentHelper.removeExistingFragment(fm, className)
        val newFragment = TripDialogFragment()
        newFragment.setStyle(
            0,
            R.style.Theme_Mtrip_Dialog_FullScreen
        )
        val info = Bundle()
        info.putString("KY_DATA", travelListUtils)
        // The dialog receives the travel label and MODE_KEY 100.
        info.putInt("MODE_KEY", 100)
        newFragment.setArguments(info)
        newFragment.show(fm, className)
    }

    @JvmStatic
    fun createTextMarkerBitmap(
        title: String?,
        typeface: Typeface?,
        textSize: Float,
        context: Context
    ): BitmapDrawable? {
        try {
            // Use marker with title only
            val layout = FragmentUtils.inflateLayout(
                R.layout.marker_itinerary_big_layout,
                context
            )
            StringUtils.prepareView(layout)
            val markerVector: MarkerItineraryVector =
                layout.findViewById(R.id.markerVector1)
            if (textSize > 1.0f) {
                markerVector.setTextSize(textSize)
            }
            // Color, text and the Subhead typeface are set before the width is adjusted.
            markerVector.markerColor = ContextCompat.getColor(context, R.color.map_unselected_color)
            markerVector.markerText = title
            val textAppearance: Typeface =
                TypefaceUtils.getTextAppearanceTypeface(R.style.Subhead, markerVector.context)
            val paint: Paint = markerVector.textPaint
            paint.typeface = textAppearance
            paint.color = markerVector.markerColor

            // Adjust marker pin width based on text length
            adjustMarkerWidth(markerVector)
            if (typeface != null) {
                markerVector.setTypeFace(typeface)
            }
            layout.measure(
                View.MeasureSpec.getSize(layout.measuredWidth),
                View.MeasureSpec.getSize(layout.measuredHeight)
            )
            layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
            layout.isDrawingCacheEnabled = true
            val bitmapDrawable =
                BitmapDrawable(
                    context.resources,
                    Bitmap.createBitmap(layout.drawingCache)
                )
            layout.isDrawingCacheEnabled = false
            BitmapRecycler.recycle(bitmapDrawable)
            return bitmapDrawable
        } catch (e: Exception) {
            return null
        }
    }


// Bubble binders for subject and point-of-interest markers, trip and voyage lookups run
// against the database, and drag-callback hooks that subclasses override.


        /** Renders the bubble layout for the given point into a drawable, shifted to stay on screen. */
        @JvmStatic
        fun renderBubbleBitmap(anchorPoint: MapPoint?, mapView: Projection?, baseLayoutId: Int, labelTypeFace: Typeface?, appContext: Context): BitmapDrawable? {
            // Any failure, including a projection that is not a Delegate, returns null.
            return try {
                val baseView = FragmentUtils.inflateView(baseLayoutId, appContext)
                val bubbleView = baseView
                // The point is bound as the layout asks: a POI bubble or a subject bubble.
                if (baseLayoutId == R.layout.map_view_poi_balloon) bindPoiBubble(anchorPoint, labelTypeFace, bubbleView)
                else bindSubjectBubble(anchorPoint, labelTypeFace, bubbleView)
                val balloonItem = baseView.findViewById<View>(R.id.mainViewBubble)
                val location = Point()
                (mapView as Delegate).mapToScreen(anchorPoint, location)
                val metrics = appContext.resources.displayMetrics
                val displayWidth = metrics.widthPixels
                var leftMargin = 0
                var rightMargin = 0
                var param: ViewGroup.MarginLayoutParams = balloonItem.layoutParams as LinearLayout.LayoutParams
                // Measured once to learn the balloon's width before margins are chosen.
                bubbleView.measure(
                    View.MeasureSpec.getSize(bubbleView.measuredWidth),
                    View.MeasureSpec.getSize(bubbleView.measuredHeight)
                )
                val balloonViewWidth = balloonItem.measuredWidth
                val centerOffset = balloonViewWidth / 2
                // Near the left edge, the margin is the width minus x, capped at half the width
                // minus 5. Width 200 at x=30 gives min(170, 95) = 95.
                if (location.x < centerOffset) {
                    leftMargin = (balloonViewWidth - location.x).coerceAtMost(centerOffset - 5)
                    param.setMargins(leftMargin, 0, 0, 0)
                    balloonItem.layoutParams = param
                } else if (location.x + centerOffset > displayWidth) {
                    // Near the right edge, with display 1080, width 200 and x=1050: 1050 + 100 -
                    // 1080 + max(30, 5) = 100, capped at 95.
                    rightMargin = (location.x + centerOffset - displayWidth + (displayWidth - location.x).coerceAtLeast(5)).coerceAtMost(centerOffset - 5)
                }
                if (leftMargin > 0 || rightMargin > 0) {
                    param.setMargins(leftMargin, 0, rightMargin, 0)
                    balloonItem.layoutParams = param
                }
                // Measured again after the margins change, so the bitmap uses the shifted size.
                bubbleView.measure(
                    View.MeasureSpec.getSize(bubbleView.measuredWidth),
                    View.MeasureSpec.getSize(bubbleView.measuredHeight)
                )
                val w = bubbleView.measuredWidth
                val h = bubbleView.measuredHeight
                bubbleView.layout(0, 0, w, h)
                bubbleView.isDrawingCacheEnabled = true
                val cachedDrawable = BitmapDrawable(appContext.resources, Bitmap.createBitmap(bubbleView.drawingCache))
                bubbleView.isDrawingCacheEnabled = false
                // The returned drawable wraps the same bitmap as cachedDrawable.
                val bitmap = BitmapDrawable(appContext.resources, cachedDrawable.bitmap)
                BitmapRecycler.track(bitmap)
                return bitmap
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun shouldPromptTravellerTracking(cursor: Cursor, context: Context): Boolean {
            // Prompting needs a confirmed or empty booking, both dates above 1, and now before the
            // end date plus TRACKING_TIME_MARGIN.
            val bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
            if (isBookingStatusConfirmed(bookingStatus)) {
                val startDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
                val endDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
                if (startDate > 1 && endDate > 1 && AppUtils.currentEpochMillis() < AppUtils.epochMillisOf(DateUtils.fromEpochSecond(endDate)) + BaseLocationWorker.TRACKING_TIME_MARGIN) {
                    val root = StringUtils.parseJsonObject(MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context))
                    // Both JSON flags must be true.
                    return root.optBoolean("manage_allow_travellers_tracking") && root.optBoolean("prompt_travellers_before_tracking_gps")
                }
            }
            return false
        }

        @JvmStatic
        fun findMainDestinationId(db: SqlDatabase): Int {
            try {
                var cursor: Cursor? = db.rawQuery(" select ZTI_TRIPROLE_RELATION.ZCURRENT_DESTINATIONID  FROM ZTI_TRIPROLE_RELATION  WHERE  ZTI_TRIPROLE_RELATION.zismain=1 ", null as Array<String?>?)
                cursor.use { cur -> if (cur!!.moveToFirst()) return cur.getInt(0) }
            } catch (e: Throwable) {
            }
            // -1 when there is no main relation or the query fails.
            return -1
        }

        @JvmStatic
        fun hasMenuItemUrl(urlToVerify: String, db: SqlDatabase): Boolean {
            // Compares url values ignoring letter case. A missing voyage JSON or missing
            // menu_items returns false.
            val rootjson = TripQueries.getMainVoyageJson(db) ?: return false
            val jArrayUrl = rootjson.optJSONArray("menu_items") ?: return false
            for (i in 0 until jArrayUrl.length()) {
                val json = jArrayUrl.getJSONObject(i)
                if (urlToVerify.equals(json.optString("url"), ignoreCase = true))
                    return true
            }
            return false
        }

        @JvmStatic
        fun getVoyageSummary(voyageId: Int, db: SqlDatabase): VoyageSummary? {
            try {
                // queryTripRoles(voyageId, ...) supplies every column read here by its alias.
                val c = queryTripRoles(voyageId, db)
                c.use { cursor -> if (cursor!!.moveToFirst()) {
                    val instance = VoyageSummary()
                    instance.shouldUpdate = false
                    instance.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
                    instance.role = TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_TRIPROLE_RELATION_ZTRIPROLEID", cursor))
                    instance.timestamp = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZVOYAGE_TIMESTAMP", cursor))
                    instance.lastUpdate = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZVOYAGE_LASTEST_UPDATE", cursor))
                    instance.hasDestinations = MapAppUtils.getLongColumn("HAS_AT_LEASE_ONE_DESTINATIONS", cursor) > 0
                    instance.shouldUpdate = MapAppUtils.getIntColumn("ZVOYAGE_ZSHOULDUPDATE", cursor) == 1
                    val startDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
                    val endDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
                    // The trip range is set only when both role dates are above 1.
                    if (startDate > 1 && endDate > 1)
                        instance.tripRange = DateUtils.dateRange(startDate, endDate)
                    instance.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
                    val voyageJson = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, db.context)
                    if (!StringUtils.isNullOrEmpty(voyageJson)) {
                        val root = StringUtils.parseJsonObject(voyageJson)
                        instance.allowTravellersTracking = root.optBoolean("manage_allow_travellers_tracking")
                        instance.promptTravellers = root.optBoolean("prompt_travellers_before_tracking_gps")
                    }
                    return instance
                } }
            } catch (e: Throwable) {}
            // null when there is no row or any error occurs.
            return null
        }

        @JvmStatic
        fun hasAnyVoyage(db: SqlDatabase): Boolean {
            try {
                var cursor: Cursor? = db.rawQuery(" SELECT ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION limit 1 ", null as Array<String?>?)
                // True when any relation exists with a voyage id above 0.
                cursor.use { cursor1 -> return cursor1!!.moveToFirst() && cursor1.getInt(0) > 0 }
            } catch (e: Throwable) {
            }
            return false
        }

        @JvmStatic
        fun getRoleForVoyage(voyageId: Int, db: SqlDatabase): TravelRoles {
            try {
                // The main relation sorts first, so its role wins when the voyage has several.
                var cursor: Cursor? = db.rawQuery(" SELECT ZTI_TRIPROLE_RELATION.ZTRIPROLEID  FROM  ZTI_TRIPROLE_RELATION  WHERE  ZTI_TRIPROLE_RELATION.ZVOYAGEID=$voyageId order by  ZTI_TRIPROLE_RELATION.zismain desc ", null as Array<String?>?)
                cursor.use { cursor1 -> if (cursor1!!.moveToFirst()) return TravelRoles.getRoleById(cursor1.getInt(0)) }
            } catch (e: Throwable) {
            }
            // Defaults to the traveler role when nothing is found or the query fails.
            return TravelRoles.ROLE_TRAVELER
        }

        @JvmStatic
        fun isUberServiceEnabled(db: SqlDatabase): Boolean {
            try {
                // Reads the car-service column expression for the main trip. A positive value
                // means enabled.
                var cursor: Cursor? = db.rawQuery(" select " + ColumnLoader.loadColumn("car_service_uber") + " FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ", null as Array<String?>?)
                cursor.use { cursor1 -> if (cursor1!!.moveToFirst()) return cursor1.getInt(0) > 0 }
            } catch (e: Throwable) {
            }
            return false
        }

        @JvmStatic
        fun getMainTripRole(db: SqlDatabase): TravelRoles {
            try {
                var cursor: Cursor? = db.rawQuery(" SELECT ZTI_TRIPROLE_RELATION.ZTRIPROLEID  FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ", null as Array<String?>?)
                cursor.use { cursor1 -> if (cursor1!!.moveToFirst()) return TravelRoles.getRoleById(cursor1.getInt(0)) }
            } catch (e: Throwable) {
            }
            // Falls back to the traveler role, as getRoleForVoyage does.
            return TravelRoles.ROLE_TRAVELER
        }

        @JvmStatic
        fun bindSubjectBubble(item: SubjectBubbleItem?, labelTypeFace: Typeface?, bubbleView: View?) {
            if (item == null || bubbleView == null)
                return
            bubbleView.findViewById<View>(R.id.iconSubject1BkgLL).setBackgroundColor(item.backgroundColor)
            val ITV = bubbleView.findViewById<TextView>(R.id.iconSubject1ITV)
            ITV.typeface = labelTypeFace
            ITV.text = item.label
            bubbleView.findViewById<TextView>(R.id.balloon_item_title).text = item.title
            // The rating is set only when the view exists and the item has one. Otherwise the view
            // is left as it was.
            bubbleView.findViewById<RatingTextView?>(R.id.poiRatingBarRB)?.takeIf { item.hasRating }?.setRating(item.rating)
        }

        @JvmStatic
        fun bindPoiBubble(item: SubjectBubbleItem?, labelTypeFace: Typeface?, bubbleView: View?) {
            if (item == null || bubbleView == null)
                return
            bubbleView.findViewById<PositionImageView>(R.id.photoIV).setLabel(item.label, labelTypeFace)
            bubbleView.findViewById<TextView>(R.id.balloon_item_title).text = item.title
            bubbleView.findViewById<TextView>(R.id.poiCategoryTV).text = item.category
            val rating = bubbleView.findViewById<RatingTextView?>(R.id.poiRatingBarRB)
            when {
                item.hasRating && rating != null -> rating.setRating(item.rating)
                // Without a rating, the view becomes INVISIBLE, which keeps its space in the
                // layout.
                rating != null -> rating.visibility = View.INVISIBLE
            }
        }

        /** Selects the active points of interest of a tour subject in the selected guide.  */
        @JvmStatic
        fun querySubjectPois(subjectId: Int, poiBubbleFilter: String?, poiFilter: String?, db: SqlDatabase): Cursor? {
            // The selected scope shapes the city-area and POI-id joins.
            val scope: String = AppSettings.getSelectedScope(db.context)
            val joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip " +
                    QueryUtils.cityAreaJoin("ZPOI.ZCITYAREA", scope) + QueryUtils.poiIdJoin("ZPOI.ZIDMTRIP", scope) +
                    " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture ON ZPOI.zpicture>0 AND ZPOI.zpicture = zpicture.zidmtrip  left join ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN zmodeltag ON zmodeltag.ZMODELIDSHARE=zpoi.zidshare AND zmodeltag.zmodelid=zpoi.zidmtrip  AND zmodeltag.zmodeltype='poi'"
            // Keeps active, visible POIs of the subject in the selected guide whose related POI is
            // also active and visible, tagged by whichever of two specific ancillaries is active.
            // An optional poiFilter adds its condition.
            val where = TravelListUtils.buildTravelFilter(
                    subjectId,
                    " zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=",
                    " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN = 0 )  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ")
                    .append(if (StringUtils.isNullOrEmpty(poiFilter)) "" else " AND " + QueryUtils.filterCondition(poiFilter)).toString()
            // The "Others" condition built from poiBubbleFilter is appended to the where clause.
            return db.queryWithJoin("zsubject", joins, SelectBuilder.POI_COLUMNS,
                PathBuilder.buildPath(where).append(SelectBuilder.buildOthersCondition(
                        poiBubbleFilter, db.context.getString(R.string.Others), false)).toString(), arrayOf<String>(), null)
        }

        /** Selects the subject ids configured for the guide with the given sku.  */
        @JvmStatic
        fun querySubjectIds(selectedGuide: String?, isTrip: Boolean, db: SqlDatabase): Cursor? {
            // Outside a trip, returns the active 'Subject' items of the main voyage configured for
            // the guide, minus subjects named in the ZDATA of inactive 'Ancillary' items. Inside a
            // trip, returns every active subject of the guide's configuration.
            return if (!isTrip)
                    db.rawQuery(" SELECT ZSUBJECTCONFITEM.zsubject  FROM ZACTIVEITEM  left join ZTI_TRIPROLE_RELATION ON ZTI_TRIPROLE_RELATION.zismain=1  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  LEFT JOIN zguide ON zguide.zsku=?  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND ZSUBJECTCONFITEM.zsubject=ZACTIVEITEM.ZIDMTRIP  WHERE ZACTIVEITEM.ZVOYAGEID=zvoyage.zidmtrip  AND ZACTIVEITEM.ZISACTIVE=1  AND ZACTIVEITEM.ZACTIVEITEMTYPE='Subject'  AND ZSUBJECTCONFITEM.zsubject not in  ( SELECT ZACTIVEITEM.ZDATA  FROM ZACTIVEITEM  WHERE ifnull(ZACTIVEITEM.ZDATA,'')!=''  AND ZVOYAGEID =zvoyage.zidmtrip  AND ZISACTIVE=0  AND ZACTIVEITEMTYPE='Ancillary')", arrayOf<String?>(selectedGuide.toString()))
            else
                    db.rawQuery(" select distinct ZSUBJECTCONFITEM.zsubject  from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku=? and zsubject.zisactive=1 ", arrayOf<String?>(selectedGuide.toString()))
        }

        /** Selects the ancillaries of the guide's source configuration.  */
        @JvmStatic
        fun queryAncillaries(guideId: Int, db: SqlDatabase): Cursor? {
            // Column order (isactive, id, city) is what refreshActiveItems reads by index. One row
            // per ancillary and city pair.
            return db.rawQuery(" SELECT  zancillary.zisactive , zancillary.zidmtrip, city.zidmtrip FROM zancillary  LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zancillary.zsourcetype LEFT JOIN ZGUIDE ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF left join zcity city on city.zguide=zguide.zidmtrip  WHERE  zguide.ZIDMTRIP= $guideId AND zancillary.zsourcetype>0 ", null as Array<String?>?)
        }

        @JvmStatic
        fun bindCompositeBubble(item: PoiBubbleItem?, labelTypeFace: Typeface?, bubbleView: View?) {
            // Same binding as bindPoiBubble, for a PoiBubbleItem.
            if (item == null || bubbleView == null)
                return
            bubbleView.findViewById<PositionImageView>(R.id.photoIV).setLabel(item.label, labelTypeFace)
            bubbleView.findViewById<TextView>(R.id.balloon_item_title).text = item.title
            bubbleView.findViewById<TextView>(R.id.poiCategoryTV).text = item.category
            val rating = bubbleView.findViewById<RatingTextView?>(R.id.poiRatingBarRB)
            when {
                item.hasRating && rating != null -> rating.setRating(item.rating)
                rating != null -> rating.visibility = View.INVISIBLE
            }
        }

        /** Shows score in pop-up.  */
        @JvmStatic
        fun bindScores(item: PoiBubbleItem?, anchor: View?) {
            if (item == null || anchor == null)
                return

            // Existing rows are cleared first, so rebinding does not duplicate them, even when the
            // new list is empty.
            val scoreLayout = anchor.findViewById<ViewGroup>(R.id.scoresLL)
            scoreLayout.removeAllViews()

            if (StringUtils.isNullOrEmpty(item.scoreList))
                return
            // scoreList entries are comma-separated "type---###---score" pairs, e.g.
            // "2---###---80,7---###---45". Empty trailing entries are dropped.
            val scoreDetails: Array<String> = item.scoreList.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (scoreDetails.size < 1)
                return

            val context = anchor.context

            // Composite details.
            StringUtils.bindTextView(item.compositeTitle, R.id.compositeTitleTV, anchor, null)
            StringUtils.bindTextView(item.compositeDescription, R.id.compositeDescriptionTV, anchor, null)
            StringUtils.bindTextView(StringUtils.formatScore(item.compositeScore, context), R.id.compositeScoreTV, anchor, null)
            val scoreTV = anchor.findViewById<ScoreColorTextView>(R.id.compositeScoreTV)
            scoreTV.setBackgroundColor(TripQueries.scoreColor(item.compositeScore))
            scoreTV.setScore(item.compositeScore)
            scoreTV.text = StringUtils.formatScore(item.compositeScore, context)

            // Child detail.
            Arrays.sort(scoreDetails, ListComparator(3))
            for (scoreDetail in scoreDetails) {
                try {
                    val scoreParts = scoreDetail.split("---###---".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // An entry that does not parse into a type and a score is skipped without
                    // stopping the others.
                    val scoreDetailRowView = TripQueries.createSafetyRow(Integer.parseInt(scoreParts[0]), Integer.parseInt(scoreParts[1]), scoreLayout)
                    scoreLayout.addView(scoreDetailRowView)
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Queries NOT_LIGHT_GUIDE and HAS_FORCE_ONLINE for one voyage, main or not: updateVoyageState
         * calls it after clearing zismain on every relation, so it cannot filter on zismain.
         */
        @JvmStatic
        fun queryVoyageFlags(voyageId: Int, database: SqlDatabase): Cursor? {
            // The voyage id is bound as a parameter.
            return database.rawQuery(
                "select (ifnull(ZTI_TRIPROLE_RELATION.zenddate, - 1)>1 and ifnull(ZTI_TRIPROLE_RELATION.zstartdate, - 1) >1 and ZTI_TRIPROLE_RELATION.zenddate < " +
                        getOneDayAgoClause() + ")   as NOT_LIGHT_GUIDE , (" + ColumnLoader.columnExpression("download_data") +
                        "  >0  and ZTI_TRIPROLE_RELATION.ZISOFFLINE == 0 ) as HAS_FORCE_ONLINE FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE  ZVOYAGE.zidmtrip=? ",
                arrayOf<String?>(voyageId.toString())
            )
        }

        /** Path of a stored file (pictures, downloads) under the app storage. */
        @JvmStatic
        fun getFilePath(context: Context, fileName: String): String = getStoragePath(context, fileName)

        /** Deletes a stored file, if it exists. */
        @JvmStatic
        fun deleteCachedFile(context: Context, fileName: String) {
            // A missing file is a no-op.
            val file = File(getStoragePath(context, fileName))
            if (file.exists()) {
                file.delete()
            }
        }

        /** Id of the current (main) trip, or -1. */
        @JvmStatic
        fun getCurrentTripId(db: SqlDatabase): Int = getMainVoyageId(db)

        /** Id of the current (main) voyage, or -1. */
        @JvmStatic
        fun getCurrentVoyageId(db: SqlDatabase): Int = getMainVoyageId(db)

        /** Writes the bitmap as a JPEG file at [path], creating its folder. Returns false on failure. */
        @JvmStatic
        fun saveImage(path: String, bitmap: Bitmap?, activity: FragmentActivity?): Boolean {
            // A null bitmap returns false without creating folders.
            if (bitmap == null) return false
            return try {
                val file = File(path)
                file.parentFile?.mkdirs()
                // JPEG at quality 90. The result is compress's own success flag, and the stream is
                // closed by use.
                java.io.FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Clears a trip from the device before the server is told (trip screen's delete button): its
         * rows, files and map packages; [isFinish] deletes the ZVOYAGE row too.
         */
        @JvmStatic
        fun prepareTrip(voyageId: Int, isFinish: Boolean, task: BackgroundTask, db: SqlDatabase): Boolean =
            deleteVoyage(voyageId, isFinish, task, db)
    }

    /**
     * Called when an edge drag starts, with the edge flags.
     */
    abstract fun onEdgeDragStarted(edgeFlags: Int)

    /** Possibility to override.  */
    open fun onScrolled(dx: Int, dy: Int) {}

    /** Possibility to override.  */
    open fun onReset() {}

    /** Possibility to override.  */
    open fun onViewAttached(view: View?, index: Int) {}

    /**
     * Returning true lets the drag capture this view for the given pointer.
     */
    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean

    /**
     * Receives the view's new left and top after each move.
     */
    abstract fun onViewPositionChanged(changedView: View, left: Int, top: Int)

    /**
     * Receives the release velocities on both axes.
     */
    abstract fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float)

    /**
     * Returns the allowed horizontal position for the proposed left.
     */
    abstract fun clampViewPositionHorizontal(child: View, left: Int): Int

    /**
     * Returns the allowed vertical position for the proposed top.
     */
    abstract fun clampViewPositionVertical(child: View, top: Int): Int

    /**
     * Defaults to 0 horizontal range for any child. Subclasses override it.
     */
    open fun getViewHorizontalDragRange(child: View): Int {
        return 0
    }

    /**
     * Defaults to 0 vertical range. Subclasses override it.
     */
    open fun getViewVerticalDragRange(): Int {
        return 0
    }

}
