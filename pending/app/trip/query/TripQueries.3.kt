package app.trip.query

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.f1_2
import app.analytics.AnalyticsParams
import app.common.AppInfo
import app.common.StringBuilders
import app.data.ColumnLoader
import app.data.TripStore
import app.helpers.AuthHelper
import app.helpers.ContextHelper
import app.helpers.StringUtils
import app.io.DatabaseHandle
import app.security.PrefCipher
import app.settings.AppSettings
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
import app.ui.progress.LoadingIndicator
import app.util.MapAppUtils
import app.util3.AppUtils
import app.util5.SelectBuilder
import app.util5.SqlDatabase
import com.acis.guides.R
import com.bumptech.glide.d_2
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.dao.model.container.travel.TravelRoles
import com.velbevik.osm.views.MarkerVector
import io.grpc.okhttp.internal.f_2
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

// Trip-role queries, builders for trip info and dates, marker view helpers,
// transport detail dialogs and the delayed-item queue access.
object TripQueries {

    @JvmStatic
    fun buildMarkerView(
        markerType: Int,
        markerText: String?,
        textSize: Float,
        typeface: Typeface?,
        length: Int,
        context: Context?
    ): View? {
        // Any failure while inflating or styling gives null instead of throwing.
        return try {
            applyMarkerStyle(markerType, markerText, typeface, ViewUtils.inflateView(length, context), textSize)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun queryActiveTripRoles(includeActive: Boolean, db: SqlDatabase): Cursor? {
        // The left join plus "ZVOYAGE.zidmtrip AND" drops rows whose voyage is missing (NULL) or
        // has id 0, so only real voyages appear. Dates are compared as epoch seconds against
        // getOneDayAgoClause.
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
        // The five role ids fill the five "?" of the in (...) list in this order. Changing the
        // role list means changing both the placeholders and these arguments.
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
        // Does nothing unless both trip ids are at least 1 and the activity is still alive.
        if (tripId < 1 || previousTripId < 1 || ViewUtils.isFinishing(activity)) {
            return
        }
        // The indicator is shown before the task starts, so the task starts with it already
        // visible.
        LoadingIndicator.show(56500, activity)
        TaskRunner.run(TripOpenedEvent(previousTripId, activity, tripId))
    }

    @JvmStatic
    fun buildTripInfo(cursor: Cursor, context: Context?): TripInfo? {
        val tripInfo = TripInfo()
        tripInfo.canEdit = false
        tripInfo.userUpdated = false

        val roleStart = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
        val roleEnd = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
        tripInfo.dsMainTrip = MapAppUtils.getIntColumn("ZDS_ZMAINTRIP", cursor)
        // Role dates are set only when both ends are above 1. Otherwise roleDates keeps its
        // default.
        if (roleStart > 1L && roleEnd > 1L) {
            tripInfo.roleDates = arrayOf(d_2.g(roleStart), d_2.g(roleEnd))
        }

        val mainStart = MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_STARTDATE", cursor)
        val mainEnd = MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_ENDDATE", cursor)
        // Main dates are the overlap of role and main ranges. For example, role 100..500 and main
        // 200..400 give 200..400, and role 250..350 with main 200..400 gives 250..350.
        if (mainStart > 1L && mainEnd > 1L) {
            tripInfo.mainDates = arrayOf(
                d_2.g(max(roleStart, mainStart)),
                d_2.g(min(roleEnd, mainEnd))
            )
        }

        tripInfo.userUpdated = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZUSERUPDATE", cursor) > 0L
        val role =
            TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_T_ROLE_ZTRIPROLEID", cursor))
        tripInfo.roleName = role.getName()
        tripInfo.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
        val travelType = MapAppUtils.getIntColumn("ZVOYAGE_ZTRAVELTYPE", cursor)
        // A travel type of -1 is read as type 1.
        tripInfo.travelType = if (travelType == -1) 1 else travelType

        val ancillaryIndex = cursor.getColumnIndex("ZANCIDASATIS")
        // Editing needs a confirmed booking, an unlocked role and a non-empty ZANCIDASATIS column.
        // A cursor without that column can never edit.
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
            // Editing is also refused when the JSON names the current user as creator. A creator
            // id below 1 does not block it.
            tripInfo.canEdit = tripInfo.canEdit &&
                (creatorId < 1 || creatorId != AuthHelper.getUserId(context))
            // Ancillary info is loaded only for editable trips.
            if (tripInfo.canEdit) {
                tripInfo.ancillaryInfo = ColumnLoader.loadColumn("ZANCIDASATIS", cursor, context)
            }
            tripInfo.canEditItinerary = jsonObject.optBoolean("user_can_edit_destination_itinerary")
        }

        tripInfo.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        if (MapAppUtils.getIntColumn("itinerary_map", cursor) > 0) {
            val type = tripInfo.travelType
            // A cruise map needs itinerary_map set, travel type 4 or 5, and ZVOYAGE_HAS_CRUISE
            // other than 1.
            if ((4 == type || 5 == type) &&
                MapAppUtils.getIntColumn("ZVOYAGE_HAS_CRUISE", cursor) != 1
            ) {
                tripInfo.hasLordaDex = true
                tripInfo.cruiseGeoPoint = MapAppUtils.getStringColumn("ZTICRU_ZTRIPGEOPOINT", cursor)
            }
        }

        // Read-only status comes from a separate lookup on the shared database instance, not from
        // this cursor.
        val voyageReadOnly = isVoyageReadOnly(tripInfo.voyageId, SqlDatabase.getInstance(context))
        tripInfo.readOnly = voyageReadOnly
        return tripInfo
    }

    @JvmStatic
    fun queryOtherTripRoles(includeFinished: Boolean, db: SqlDatabase): Cursor? {
        val orderBy = (if (includeFinished) {
            " ZTI_TRIPROLE_RELATION.zenddate desc "
        } else {
            " ZTI_TRIPROLE_RELATION.zstartdate asc "
        }) + " , ZVOYAGE.ZNAME asc "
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

        // Same five bound roles as queryActiveTripRoles, but used with not in, so this returns
        // every other role. It has no voyage-existence filter, so ZVOYAGE columns may be NULL.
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
        fragmentManager: f1_2,
        context: Context?
    ) {
        val params = AnalyticsParams()
        params.put("action", "view")
        params.put("content", "Transport")
        params.put("method", method)
        ContextHelper.init(context)
        // A null method becomes "" and opens nothing.
        when (StringUtils.orDefault(method, "")) {
            "restaurant", "meeting", "activity" -> {
                // Each branch first dismisses a dialog with the same tag, so repeated calls
                // replace the dialog instead of stacking copies.
                DialogUtils.dismissByTag(fragmentManager, ReservationDetailDialog::class.java.toString())
                val dialog = ReservationDetailDialog()
                dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen)
                val bundle = Bundle()
                bundle.putString("mess", message)
                dialog.arguments = bundle
                dialog.show(fragmentManager, ReservationDetailDialog::class.java.toString())
            }
            "cruise_type" -> {
                // Cruise, private flight and flight tags include itemId, so only a dialog for the
                // same item is replaced. The other types use the class name alone and replace any
                // open dialog of that type.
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
        // to d_2.g as they are.
        roleDates[0] = d_2.g(MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor))
        roleDates[1] = d_2.g(MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor))
        MapAppUtils.getIntColumn("ZDS_ZMAINTRIP", cursor)
        tripDates.roleDates = roleDates
        val mainStart = d_2.g(MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_STARTDATE", cursor))
        val mainEnd = d_2.g(MapAppUtils.getLongColumn("ZVOYAGE_ZMAIN_ENDDATE", cursor))
        // Narrows the main range to the role range: the later of the two starts and the earlier of
        // the two ends.
        mainDates[0] = AppUtils.latest(roleDates[0], mainStart)
        mainDates[1] = AppUtils.earliest(roleDates[1], mainEnd)
        tripDates.mainDates = mainDates
        val travelType = MapAppUtils.getIntColumn("ZVOYAGE_ZTRAVELTYPE", cursor)
        tripDates.travelType = if (travelType == -1) 1 else travelType
        MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
        val cruiseDates = MapAppUtils.getStringColumn("ZDS_CRUISE_START_DATE", cursor)
        if (!StringUtils.isEmpty(cruiseDates)) {
            // Trailing empty parts are dropped, as with String.split in Java
            val split = cruiseDates.split("---###---").dropLastWhile { it.isEmpty() }
            if (split.size == 2) {
                tripDates.cruiseDates = arrayOf(
                    d_2.g(split[0].toLong()),
                    d_2.g(split[1].toLong())
                )
            }
        }
        return tripDates
    }

    @JvmStatic
    fun saveCategoryPoiTranslated(context: Context, voucherCategory: String?) {
        AppInfo.update(context, voucherCategory)
        val settings = AppSettings.get(context)
        // Both key and value are stored encoded
        val store = settings.a_3 as f_2
        // The editor is created once and cached in store.d, so later writes reuse it.
        if (store.d == null) {
            store.d = (store.b as SharedPreferences).edit()
        }
        val valueText = false.toString()
        val cipher = store.c as PrefCipher
        val encodedValue = cipher.encode(valueText)
        (store.d as SharedPreferences.Editor).putString(cipher.encode("KY_IS_CATEGORY_POI_TRANSLATED"), encodedValue)
        (store.d as SharedPreferences.Editor).apply()
    }

    @JvmStatic
    fun getMainVoyageId(db: SqlDatabase): Int {
        // Returns -1 when no main trip row exists or the query fails. Failures are swallowed.
        try {
            db.rawQuery(
                " select ZTI_TRIPROLE_RELATION.ZVOYAGEID FROM  ZTI_TRIPROLE_RELATION  " +
                    "WHERE   ZTI_TRIPROLE_RELATION.zismain=1  LIMIT 1",
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0)
                }
            }
        } catch (ignored: Throwable) {
        }
        return -1
    }

    @JvmStatic
    fun reloadVoyage(voyageId: String?, db: SqlDatabase) {
        // Order matters: the id is resolved before items are refreshed, then the saved scroll
        // state is reset.
        val fromDatabase = TripStore.getTripIdByIdentifier(voyageId, db)
        refreshActiveItems(fromDatabase, db)
        resetTravelScrollState(db.context)
    }

    // Returns the next due node, the head when the queue stayed empty past the idle timeout,
    // or null when nothing is due yet.
    @JvmStatic
    @Throws(InterruptedException::class)
    fun takeDelayedItem(): DatabaseHandle? {
        // Uses the head as a fixed placeholder and takes only its first node. Callers tell "idle
        // timeout" from a real item by comparing the result to DatabaseHandle.head by identity,
        // and treat null as "retry".
        var predecessor = DatabaseHandle.head!!
        var node = predecessor.next
        if (node == null) {
            val waitStart = System.nanoTime()
            DatabaseHandle.condition.await(DatabaseHandle.pollMillis, TimeUnit.MILLISECONDS)
            // Reads head again after the wait because the queue may have changed while waiting. It
            // returns head only if the queue is still empty and at least timeoutNanos passed since
            // waitStart. An early wake-up returns null.
            val latest = DatabaseHandle.head!!
            return if (latest.next == null && System.nanoTime() - waitStart >= DatabaseHandle.timeoutNanos)
                DatabaseHandle.head else null
        }

        val now = System.nanoTime()
        val delay = node.wakeAtNanos - now
        // A node that is not due yet stays in place. After waiting out its delay the method
        // returns null instead of the node, so the caller loops and checks the head again. This
        // also covers a newer, earlier node arriving during the wait.
        if (delay > 0L) {
            DatabaseHandle.condition.await(delay, TimeUnit.NANOSECONDS)
            return null
        }

        // Unlinks the node and clears its next pointer, so the returned node no longer reaches the
        // rest of the queue.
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
            // A null view throws here and is turned into a null result.
            val markerVector = view!!.findViewById<MarkerVector>(R.id.markerVector1)
            // A size of 1.0 or less keeps the view's own text size. A null typeface keeps its
            // default font.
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
        // Produces "<alias>.ZTRIPROLEID not in ('a','b','c','d','e') " with the same five roles
        // that the queries bind.
        val builder = TravelListUtils.builderOf(tableAlias, ".ZTRIPROLEID not in ('")
            .append(TravelRoles.ROLE_TRAVELER.id).append("','")
            .append(TravelRoles.ROLE_TOUR_LEADER.id).append("','")
            .append(TravelRoles.ROLE_BOH_WATERMARK.id).append("','")
            .append(TravelRoles.ROLE_PRINCIPAL.id).append("','")
        return TravelListUtils.appendAndBuild(TravelRoles.ROLE_LEAD_TRAVELER, builder, "') ")
    }

    @JvmStatic
    fun getOneDayAgoClause(): String {
        // Now in epoch seconds minus 86400. For example, if strftime gives 1,000,000, the bound is
        // 913,600.
        return " (abs(strftime('%s', datetime('now') ) )  - " +
            TimeUnit.DAYS.toSeconds(1L) + ") "
    }

    @JvmStatic
    fun getMainVoyageIdentifier(db: SqlDatabase): String? {
        try {
            // No LIMIT, so only the first main row is read. A main row without a matching voyage
            // gives null through the left join. No row, or a failed query, gives "".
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
        return ""
    }

    @JvmStatic
    fun getTravelTimes(db: SqlDatabase): Array<LocalDateTime>? {
        return getMainTripDates(db)
    }
}
