/*
 * Reads and formats trip data from the local SQLite store and drives several trip screens. Most
 * methods build raw SQL, usually scoped to the main trip role (rows with zismain=1), and either
 * hand the open Cursor to the caller, who must close it, or read it in a use block into strings,
 * JSON, DayHeader maps or VccSegment objects. Queries reuse each other's fragments: queryTripRoles
 * embeds cruiseIdClause and buildGroupInfoQuery, and queryVccSegments embeds
 * accommodationPoiNameQuery. Other helpers format dates, bind trip views, route menu links to
 * dialogs or EventBus runnables, call the user web API and skip fields in a BitReader. The
 * abstract members form a time-based curve interface whose implementations createCurveFit chooses.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.trip.data

import app.actions.ActionHandler
import app.actions.ActivityLauncher
import actions.FragmentTaskRunnable
import adapters.LinearListAdapter
import analytics.EventParameters
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.common.StringBuilders
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import network.HttpClient as ApiClient
import network.HttpResponse as ApiResponse
import bits.BitReader
import booking.AccommodationReservation
import bookingoptions.BookingOptionsDialog
import app.ui.MultiCallback
import camera.CameraAccessError
import camera.CameraManagerWrapper
import chat.SsoAuthRunnable
import chat.ZendeskChatRunnable
import chatsdk.ChatSdk
import chatui.ChatDialog
import app.util4.AppHelper
import com.acis.guides.R
import app.time.DateUtils
import network.RequestHeaders
import com.google.android.flexbox.FlexboxLayout
import com.velbevik.dao.model.container.travel.TravelItemType
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.dao.model.container.travel.TravelRoles
import com.velbevik.view.component.list.LinearLayoutListView
import com.velbevik.view.component.waiting.StaticDotProgressView
import com.velbevik.view.poi.items.pager.PoiPagerFragment
import com.velbevik.view.travel.destination.agency.GuideYourAgencyActivity
import com.skobbler.ngx.packages.SKPackageManager
import common.AnalyticsLogger
import common.AnalyticsTracker
import app.common.AuthHelper
import app.common.DeviceInfo
import common.Utilities
import contactus.ContactDialog
import app.util.MapAppUtils
import curves.ConstantFit
import curves.LinearFit
import curves.MonotonicFit
import days.DayHeader
import app.util5.DatabaseQuery
import app.util5.SelectBuilder
import app.util5.SqlDatabase
import app.dispatch.MultiTypeDelegate
import dialogs.FeedbackDialog
import dialogs.FragmentHelper
import dialogs.PictureSuggestionDialog
import documents.GuideDocumentsDialog
import expense.ExpenseDialog
import fragments.FragmentUtils
import futures.CompletedFuture
import futures.FutureListener
import futures.ObservableFuture
import guides.GuideEntry
import helpers.AppUtils
import helpers.PermissionHelper
import importtrip.ImportTripDialog
import kotlin.collections.builders.ListBuilder
import launcher.ResultLauncher
import listeners.FragmentClickListener
import loaders.LoadCallback
import map.ExploreMapHost
import app.check.Checks
import app.mediautil.Platform
import misc.MiscUtils
import org.json.JSONObject
import pairs.ValuePair
import poi.AccommodationQueries
import poi.Destination
import poi.FeatureColumns
import poi.Poi
import poidetail.PoiDetailFragment
import poireports.PoiActionRunnable
import poireports.PoiReportRunnable
import poitasks.PoiPagerRunnable
import poitasks.PoiTaskRunnable
import preferences.SettingsDialog
import runnables.FutureCallbackRunnable
import settings.AppSettings
import settings.DocumentsRunnable
import share.ShareDialog
import app.text.PathBuilder
import tasks.EventBus
import texts.TextHelper
import travelers.TravelerAdapter
import tripcontact.TripContactDialog
import tripdetails.TripDetailsReader
import trips.DeepLinkMessage
import app.trip.model.TripDetails
import types.InfoType
import types.MAP_INITIALIZE
import types.PeriodType
import vcc.VccDialog
import vcc.VccSegment
import viewmore.ViewMoreClickListener
import voyageitems.AddVoyageItemsDialog
import web.OpenUrlRunnable
import webview.WebViewDialog
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Read and write the trip and trip-related data
 */
abstract class TripQueries {

    /**
     * Curve value at time t. ConstantFit, LinearFit and MonotonicFit, which createCurveFit returns
     * as TripQueries, provide these members.
     */
    abstract fun valueAt(t: Double): Double

    /**
     * Writes the position at t into an array the caller owns and sizes, so the caller decides how
     * often to allocate.
     */
    abstract fun fillPositionFloats(t: Double, out: FloatArray)

    /**
     * Double-precision form of fillPositionFloats. The order of the parameters is (out, t) here,
     * the reverse of fillPositionFloats.
     */
    abstract fun fillPosition(out: DoubleArray, t: Double)

    /**
     * Rate of change of the curve at t, as a single value.
     */
    abstract fun slopeAt(t: Double): Double

    /**
     * Writes the slope at t into the caller's array; like fillPosition, it takes the array first.
     */
    abstract fun fillSlope(out: DoubleArray, t: Double)

    /**
     * Sample times that define the curve.
     */
    abstract fun timePoints(): DoubleArray

    companion object {

        @Volatile
        @JvmField
        var mainHandler: Handler? = null

        @JvmStatic
        val mainThreadHandler: Handler?
            get() {
                // Fast path: once the handler exists, the lock is never taken.
                if (mainHandler != null) {
                    return mainHandler
                }
                // Double-checked locking on the class object, so two threads that both saw null
                // create only one handler.
                synchronized(TripQueries::class.java) {
                    if (mainHandler == null) {
                        mainHandler = AppUtils.createHandler(Looper.getMainLooper())
                    }
                }
                return mainHandler
            }

        /**
         * GROUP BY fragment for trip item lists; the leading space lets it follow a WHERE clause
         * directly. Rows of a role with travel type 3 keep one group per relation row (Z_PK).
         * Otherwise a row is grouped by ZDAYDESTINATION in one of two cases: it has a positive
         * day, its voyage has a main trip and it is a destination item; or it is an accommodation
         * item. Every other row keeps its own Z_PK. The second case stands alone because SQL binds
         * AND tighter than OR.
         */
        @JvmStatic
        fun groupByDestinationDayClause(): String {
            return " group by  case when ZTI_TRIPROLE_RELATION.ZTRAVELTYPE == 3 THEN ZTI_RELATION.Z_PK  else CASE WHEN ZTI_DESTINATION.ZDAYDESTINATION  >0 AND ZVOYAGE.ZMAINTRIP >0 AND  ZTI_RELATION.ZTRIPTYPEID=" +
                    TravelItemType.DESTINATION.id + " or ZTI_RELATION.ZTRIPTYPEID=" +
                    TravelItemType.ACCOMMODATION.id +
                    " THEN  ZTI_DESTINATION.ZDAYDESTINATION  else ZTI_RELATION.Z_PK end end "
        }

        /**
         * Correlated subquery for the cruise id of the current ZTI_RELATION trip item. ifnull
         * turns a missing cruise into -1, so a '>0' test is false rather than NULL. queryTripRoles
         * uses it exactly this way.
         */
        @JvmStatic
        fun cruiseIdClause(): String {
            return " ifnull( (select ZTI_CRUISE.ZCRUISEID  from ZTI_CRUISE " +
                    DatabaseQuery.tripItemJoin(TravelItemType.CRUISE) +
                    " where  ZTI_CRUISE.ZID = ZTI_RELATION.ZTRIPITEMID  limit 1 ),-1) "
        }

        /**
         * Scalar subquery that reads ZACCOMMODATION from the enclosing query. It returns the
         * accommodation's poi name in the app language, taken first from the translation matched
         * on zpoi and then from the one matched on the shared id ZPOIIDSHARE. It only looks at
         * zguide rows of type 'app'. The language code is placed between quotes in the SQL text,
         * not bound as a parameter.
         */
        @JvmStatic
        fun accommodationPoiNameQuery(context: Context): String {
            val languageCode = AppSettings.getLanguageCode(context)
            return TravelListUtils.concat5(
                " select coalesce(DESTINATIONPOIUSERTRANSLATION.zname,DESTINATIONPOISHAREUSERTRANSLATION.zname)  from zguide   LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage= '",
                languageCode,
                "' AND DESTINATIONPOIUSERTRANSLATION.zmodelid=ZACCOMMODATION.zpoi   LEFT JOIN ZTRANSLATION DESTINATIONPOISHAREUSERTRANSLATION ON DESTINATIONPOISHAREUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOISHAREUSERTRANSLATION.zlanguage= '",
                languageCode,
                "' AND DESTINATIONPOISHAREUSERTRANSLATION.zmodelidshare=ZACCOMMODATION.ZPOIIDSHARE   where zguide.zguidetype = 'app'  "
            )
        }

        /**
         * get the expiration time of layover
         *
         * The end of the last flight returning to the first departure airport plus one hour,
         * else seven days after the main trip start, else seven days from now.
         */
        @JvmStatic
        fun readLayoverExpirationTime(dbWrapper: SqlDatabase): OffsetDateTime {
            // Set only by the second query. It stays null when there is no main role row or that
            // query fails.
            var tripStartDate: OffsetDateTime? = null
            try {
                val transport = TravelItemType.TRANSPORT
                // First choice: the plane and private-flight transports of the main role whose
                // arrival airport equals the departure airport of the earliest such flight. Of
                // these, the one with the latest end date is used.
                dbWrapper.rawQuery(
                    " select  ZTI_TRANSPORT.zenddate as ZTITRA_ZENDDATE FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(transport) +
                            " left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE  ZTI_TRIPROLE_RELATION.zismain=1  AND ZTI_TRANSPORT. ztransport_type in (  'Plane'  , 'Private Flight')  and ZTI_TRANSPORT.zarrival_iata=(   select ZTI_TRANSPORT.zdeparture_iata  FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(transport) +
                            " left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  where   ZTI_TRIPROLE_RELATION.zismain=1   AND ZTI_TRANSPORT. ztransport_type in (  'Plane'  , 'Private Flight')  ORDER BY   ZTI_TRANSPORT.zstartdate asc limit 1  )   ORDER BY   ZTI_TRANSPORT.zenddate desc  limit 1 ",
                    null
                )?.use { travelCursor ->
                    if (travelCursor.moveToFirst()) {
                        val lastTransport: OffsetDateTime? =
                            DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTITRA_ZENDDATE", travelCursor))
                        // A row with no end date falls through to the trip-start fallback instead
                        // of returning.
                        if (lastTransport != null) {
                            // A return flight ending at 18:00 gives an expiry of 19:00.
                            return lastTransport.plusHours(1L)
                        }
                    }
                }
            } catch (anException: Exception) {
            }
            // Errors in either query are swallowed, so a failure only moves the result down the
            // fallback chain and never escapes to the caller.
            try {
                dbWrapper.rawQuery(
                    " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ",
                    null
                )?.use { travelCursor ->
                    if (travelCursor.moveToFirst()) {
                        // The role's end date is selected too, but only the start date is read.
                        tripStartDate =
                            DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", travelCursor))
                    }
                }
            } catch (anException: Throwable) {
            }
            // Copied into a local val because the var is assigned inside the use lambda, and
            // Kotlin will not smart-cast a captured var.
            val startDate = tripStartDate
            if (startDate == null) {
                // No readable main-trip start: the expiry is seven days from the current moment.
                return OffsetDateTime.now().plusDays(7L)
            }
            return startDate.plusDays(7L)
        }

        /**
         * Sets the slot at index to null. An index at or past the end is ignored, but a negative
         * index still throws ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun clearArrayItem(index: Int, array: Array<Any?>) {
            if (index < array.size) {
                array[index] = null
            }
        }

        @JvmStatic
        fun getApiKey(): String {
            Utilities.isEmpty("")
            return ""
        }

        /**
         * Appends one block per reservation (dates, reservation number, room type and notes)
         * to the given text, then the poi footer.
         */
        @JvmStatic
        fun appendReservationsText(
            poi: Poi,
            reservations: ArrayList<*>,
            text: String,
            separator: String,
            context: Context
        ): String {
            // Each reservation block is appended to result, so the blocks come out in list order
            // after the given text.
            var result = text
            for (item in reservations) {
                // The list is untyped. An element that is not an AccommodationReservation throws
                // ClassCastException and aborts the whole text.
                val reservation = item as AccommodationReservation
                val checkInDate = reservation.checkInDate
                val checkOutDate = reservation.checkOutDate
                val reservationNumber = reservation.reservationNumber
                val roomType = reservation.roomType
                val information = reservation.information
                val notes = reservation.notes
                val checkInTime = reservation.checkInTime
                val checkOutTime = reservation.checkOutTime
                val remarks = reservation.remarks
                val comments = reservation.comments
                // The check-in date is appended to the text built so far, not to an empty string.
                // The earlier content therefore comes first in the output.
                val dateLine = StringBuilders.concat(result, checkInDate)
                // With a check-in time the line reads 'checkIn, time to checkOut', otherwise
                // 'checkIn to checkOut'. Here 'to' is the localized R.string.to and the dates are
                // the reservation's own strings.
                var line = TravelListUtils.concat3(
                    if (Utilities.isEmpty(checkInTime)) TravelListUtils.builder2(dateLine, " ")
                        .append(context.getString(R.string.to)).toString()
                    else dateLine + ", " + checkInTime + " " + context.getString(R.string.to),
                    " ",
                    checkOutDate
                )
                // A check-out time follows the check-out date after a comma.
                if (!Utilities.isEmpty(checkOutTime)) {
                    line = TravelListUtils.concat3(line, ", ", checkOutTime)
                }
                // Labelled fields are laid out as separator, label, separator, value, separator,
                // so each label and each value gets its own line when separator is a line break.
                if (!Utilities.isEmpty(reservationNumber)) {
                    line = TravelListUtils.builder2(line, separator)
                        .append(context.getString(R.string.Reservation___tow_points_)).append(separator)
                        .append(reservationNumber).append(separator).toString()
                }
                if (!Utilities.isEmpty(roomType)) {
                    line = TravelListUtils.builder2(line, separator)
                        .append(context.getString(R.string.Room_type_tow_points_)).append(separator)
                        .append(roomType).append(separator).toString()
                }
                // Information, remarks and comments are unlabelled and get two separators before
                // them, while notes get one. Empty fields add nothing.
                if (!Utilities.isEmpty(information)) {
                    line = line + separator + separator + information + separator
                }
                if (!Utilities.isEmpty(notes)) {
                    line = TravelListUtils.concat4(line, separator, notes, separator)
                }
                if (!Utilities.isEmpty(remarks)) {
                    line = line + separator + separator + remarks + separator
                }
                if (!Utilities.isEmpty(comments)) {
                    line = line + separator + separator + comments + separator
                }
                // Each block ends with one more separator, which divides it from the next
                // reservation or from the footer.
                result = StringBuilders.concat(line, separator)
            }
            // The poi footer and a final separator close the text. With an empty list, the footer
            // goes straight after the incoming text.
            return StringBuilders.append(PathBuilder.newBuilder(result), poi.textFooter, separator)
        }

        /**
         * Cursor over the main trip's main-screen visits, with poi, picture and subject type and
         * with name joins for the app language. The caller must close it. max_day is the role's
         * length in days: the date difference divided by 60*60*24*1000 with integer division, plus
         * 1. For example, a difference of exactly two such units gives 3.
         */
        @JvmStatic
        fun queryMainScreenVisits(db: SqlDatabase): Cursor? {
            val languageCode = AppSettings.getLanguageCode(db.context)
            // ORDER BY keys, in order: travel type 3 by relation id; main-trip voyages before
            // others; main-trip visits on day 1 or lower by relation id; visits not on max_day
            // before those on it; day ascending; start date for types 4 and 5 away from the first
            // and last day; relation id. A CASE without ELSE gives NULL, and SQLite sorts NULL
            // before any value in ascending order.
            return db.rawQuery(
                " SELECT  ZTI_MAINSCREENVISIT.ZID as ZTIMAI_ZID, ( (( ZTI_TRIPROLE_RELATION.zenddate -ZTI_TRIPROLE_RELATION.zstartdate )/(60*60*24*1000) )+1) as max_day , ZPOI.Z_PK AS _id,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP, " +
                        DatabaseQuery.pictureColumn() +
                        " as ZA_ZPICTURE,ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                        DatabaseQuery.tripItemJoin(TravelItemType.MAIN_SCREEN_VISIT) +
                        " left join ZTI_MAINSCREENVISIT ON ZTI_MAINSCREENVISIT.ZID = ZTI_RELATION.ZTRIPITEMID  LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZTI_MAINSCREENVISIT.ZPOIIDMTRIP and ZPOI.ZIDSHARE=ZTI_MAINSCREENVISIT.ZPOIIDSHARE left join zguide ON zguide.zisselected=1 " +
                        DatabaseQuery.cityAreaTranslationJoin("ZPOI.ZCITYAREA", languageCode) +
                        DatabaseQuery.cityTranslationJoin("ZPOI.zcity", languageCode) +
                        DatabaseQuery.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
                        DatabaseQuery.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) +
                        " left join zsubject ON ZPOI.zsubject=zsubject.zidmtrip  left join zpicture ON ZPOI.zpicture>0 AND ZPOI.zpicture = zpicture.zidmtrip  left join ZSUBJECTCONFITEM ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  where   ZTI_TRIPROLE_RELATION.zismain=1  ORDER BY  CASE WHEN ZTI_TRIPROLE_RELATION.ZTRAVELTYPE  == 3 THEN ZTI_RELATION.Z_PK  end asc , CASE  WHEN ZVOYAGE.ZMAINTRIP >0  THEN 0  else 1  end asc ,  CASE  WHEN ZVOYAGE.ZMAINTRIP >0  AND (  ZTI_MAINSCREENVISIT.ZDAYDESTINATION <=1   )  THEN  ZTI_RELATION.Z_PK  end asc , CASE  WHEN ZVOYAGE.ZMAINTRIP >0  AND ( ZTI_MAINSCREENVISIT.ZDAYDESTINATION ==max_day )  THEN 0  else 1  end desc , CASE WHEN ZVOYAGE.ZMAINTRIP >0  THEN  ZTI_MAINSCREENVISIT.ZDAYDESTINATION   end  asc , CASE WHEN ZVOYAGE.ZMAINTRIP >0  and ( ZTI_TRIPROLE_RELATION.ZTRAVELTYPE == 5 or  ZTI_TRIPROLE_RELATION.ZTRAVELTYPE == 4) AND ( ZTI_MAINSCREENVISIT.ZDAYDESTINATION  !=max_day  AND  ZTI_MAINSCREENVISIT.ZDAYDESTINATION  !=1   )  THEN  ZTI_MAINSCREENVISIT.ZSTARTDATE  else 0  end asc ,  CASE WHEN ZVOYAGE.ZMAINTRIP >0  THEN  ZTI_RELATION.Z_PK  end asc  , CASE WHEN ZVOYAGE.ZMAINTRIP  <1  THEN  ZTI_RELATION.Z_PK  end asc ",
                null
            )
        }

        /**
         * Maps one row of queryVccSegments to a VccSegment. A SQLite UNION takes its column names
         * from the first SELECT, so accommodation rows are read through the transport aliases
         * (ZTITRA_ZID and the others) too. Start and end are read as epoch seconds.
         */
        @JvmStatic
        fun readVccSegment(cursor: Cursor): VccSegment {
            val id = MapAppUtils.getIntColumn("ZTITRA_ZID", cursor)
            val segmentType = MapAppUtils.getStringColumn("ZVCCSEGMENTTYPE", cursor)
            val title = MapAppUtils.getStringColumn("ztitle", cursor)
            val startDate = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTITRA_ZSTARTDATE", cursor))
            val endDate = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTITRA_ZENDDATE", cursor))
            val transportType = MapAppUtils.getStringColumn("transport_type", cursor)
            val segment = VccSegment(id)
            segment.type = segmentType
            segment.title = title
            segment.startDate = startDate
            segment.endDate = endDate
            segment.transportType = transportType
            return segment
        }

        /**
         * Text is the header plus a separator, then the reservations read from the database, then
         * the footer; appendReservationsText adds the last two. The database is opened through
         * SqlDatabase.getInstance and queried on the calling thread.
         */
        @JvmStatic
        fun buildAccommodationShareText(poi: Poi, separator: String, context: Context): String {
            val text = StringBuilders.append(StringBuilder(""), poi.textHeader, separator)
            return appendReservationsText(
                poi,
                AccommodationQueries.readReservations(poi, false, false, SqlDatabase.getInstance(context)),
                text,
                separator,
                context
            )
        }

        /**
         * Month and day without the year. formatDate and formatDateRange use it for dates in the
         * current year.
         */
        @JvmStatic
        fun formatMonthDay(time: Long, locale: Locale): String {
            return UtcDates.getAndroidFormat("MMMd", locale).format(Date(time))
        }

        /**
         * Uses the header's title from Utilities.orDefault(customTitle, defaultTitle) when the
         * header has a title and that value is non-empty. Otherwise it returns the localized 'Day'
         * word and day + 1, upper-cased in the default locale, so day 0 becomes 'DAY 1' in
         * English.
         */
        @JvmStatic
        fun dayTitle(day: Int, header: DayHeader?, application: Application): String {
            if (header != null && header.hasTitle) {
                val customTitle = header.customTitle
                val defaultTitle = header.defaultTitle
                if (!Utilities.isEmpty(Utilities.orDefault(customTitle, defaultTitle))) {
                    return Utilities.orDefault(customTitle, defaultTitle)
                }
            }
            return Utilities.format(application, "%s %d", application.getString(R.string.Day), day + 1)
                .uppercase(Locale.getDefault())
        }

        /**
         * Same logic and result as dayTitle with the first two parameters swapped. A change to one
         * should be copied to the other.
         */
        @JvmStatic
        fun dayLabel(header: DayHeader?, day: Int, application: Application): String {
            if (header != null && header.hasTitle) {
                val customTitle = header.customTitle
                val defaultTitle = header.defaultTitle
                if (!Utilities.isEmpty(Utilities.orDefault(customTitle, defaultTitle))) {
                    return Utilities.orDefault(customTitle, defaultTitle)
                }
            }
            return Utilities.format(application, "%s %d", application.getString(R.string.Day), day + 1)
                .uppercase(Locale.getDefault())
        }

        /** Offline map packages of the given destination of the main trip. */
        @JvmStatic
        fun readDestinationPackages(destinationId: Int, db: SqlDatabase): ArrayList<String> {
            // The result is never null; a failed query returns the packages read before the
            // failure, possibly none.
            val packages = ArrayList<String>()
            try {
                db.rawQuery(
                    "select distinct  ZTI_DESTINATION.ZSKPKG  FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(TravelItemType.DESTINATION) +
                            " left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1  AND ZTI_DESTINATION.zid =" +
                            destinationId + " AND ifnull(ZTI_DESTINATION.ZSKPKG,'')!='' ",
                    null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Each row holds a comma-separated package list. Split keeps empty pieces
                        // in the middle but drops trailing empty ones, so 'a,b,' gives [a, b].
                        // distinct removes identical rows only, so a package named in two
                        // different rows appears twice.
                        packages.addAll(cursor.getString(0).split(",").dropLastWhile { it.isEmpty() })
                    }
                }
            } catch (anException: Throwable) {
            }
            return packages
        }

        @JvmStatic
        fun buildGroupInfoQuery(userId: Int): String {
            return TravelListUtils.concatWithInt(
                userId,
                " select  coalesce(ZGROUPINFO.ZNAME,'')   || '---###---'  || coalesce(ZGROUPINFO.ZGROUPID,'')  || '---###---'  || coalesce(ZGROUPINFO.zpictureurl,'')  || '---###---'  || coalesce( ZGROUPINFO.ZGROUPCONTACTS like '%email%'  or ZGROUPINFO.ZGROUPCONTACTS like '%website%'  or ZGROUPINFO.ZGROUPCONTACTS like '%whatsapp%'  or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat%'  or ZGROUPINFO.ZGROUPCONTACTS like '%zendesk_chat_account%'  or ZGROUPINFO.ZGROUPCONTACTS like '%sms%'  or ZGROUPINFO.ZGROUPCONTACTS like '%messenger%'  or ZGROUPINFO.ZGROUPCONTACTS like '%phone%' ,'')  || '---###---'  || coalesce(ZGROUPINFO.ZGROUPCONTACTS,'')  from zgroupinfo   where  (zgroupinfo.zgroupid>0 and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or zgroupinfo.zuser=",
                " order by case when ifnull(zgroupinfo.zgroupid ,-1)>0 and zgroupinfo.zgroupid =  ( select zvoyage.zgroupid FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1  LIMIT 1)  then 1 else 2 end asc , ifnull(zgroupinfo.zuser,-1) desc    limit 1 "
            )
        }

        @JvmStatic
        fun queryTransportIds(voyageId: Int, db: SqlDatabase): Cursor? {
            return db.rawQuery(
                StringBuilder(" select ")
                    .append(SelectBuilder.joinColumns(arrayOf("ZTI_TRANSPORT.zid", "zvoyage.zidmtrip")))
                    .append(" FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID ")
                    .append(DatabaseQuery.tripItemJoin(TravelItemType.TRANSPORT))
                    .append(" left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  where  ZTI_TRIPROLE_RELATION.zismain=1  ")
                    .append(if (voyageId > 0) StringBuilders.prefixed(voyageId, " AND zvoyage.zidmtrip=") else " ")
                    .append(" order by ZTI_RELATION.z_pk asc").toString(),
                null
            )
        }

        /** First visit of each day of the main trip, keyed by day number. */
        @JvmStatic
        fun readFirstDayVisits(db: SqlDatabase): SparseArray<DayHeader> {
            // Keys are visit day numbers. A later row for the same day replaces the earlier one in
            // the SparseArray.
            val days = SparseArray<DayHeader>()
            try {
                // Selects only the visit with order 0 in a DAY period. DayHeader(cursor) gets the
                // poi name, translated name, picture columns and an empty ZDESCRIPTION_ZTEXTHTML
                // column.
                db.rawQuery(
                    " select zpoi.zname  as   ZA_ZNAME , POITRANSLATION.zname  as   ZA_ZNAME_TRADUCTION, zpicture.ZIMAGEFILENAME as   ZPICTURE_ZIMAGEFILENAME, zpicture.zidmtrip as   ZPICTURE_ZID, zpicture.zuri as   ZPICTURE_ZURI, ZVISIT.ZDAYNUMBER as   ZVISIT_ZDAYNUMBER, ZVISIT.ZORDERINPERIOD as   ZVISIT_ZORDERINPERIOD, ZVISIT.ZPERIODTYPE as   ZVISIT_ZPERIODTYPE, ''  as   ZDESCRIPTION_ZTEXTHTML FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  LEFT JOIN ztrip ON   ztrip.zidshare = zvoyage.ZMAINTRIP  left JOIN ZTI_VISIT_RELATION ON ZTI_VISIT_RELATION.ZVOYAGEID=ZVOYAGE.ZIDMTRIP AND ZTI_VISIT_RELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID left JOIN ZVISIT ON ZVISIT.Z_PK=ZTI_VISIT_RELATION.ZVISITPK  LEFT JOIN  ZPOI  ON ZPOI.zidshare = ZVISIT.zpoiidshare and ZPOI.zidshare >0   LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare and ZPOI.zidshare >0  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage= '" +
                            AppSettings.getLanguageCode(db.context) +
                            "' AND POITRANSLATION.zmodelidshare=ZPOI.zidshare and ZPOI.zidshare >0  where  ZTI_TRIPROLE_RELATION.zismain=1  AND ZVISIT.zorderinperiod =0   AND ZVISIT.zperiodtype=" +
                            PeriodType.DAY.id,
                    null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Each DayHeader reads the row the cursor is on at the time, so it must do
                        // so inside this loop, before the cursor moves or closes.
                        days.put(MapAppUtils.getIntColumn("ZVISIT_ZDAYNUMBER", cursor), DayHeader(cursor))
                    }
                }
            } catch (anException: Throwable) {
            }
            return days
        }

        /**
         * Reads the main trip role
         *
         * @param dbWrapper database wrapper
         * @return the main trip role, or null if there's none
         */
        @JvmStatic
        fun readTripRole(dbWrapper: SqlDatabase): TripDetails? {
            try {
                // Only the first row is read. use closes the cursor on every path, including the
                // early return.
                queryTripRoles(dbWrapper)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        return TripDetailsReader.read(cursor, dbWrapper.context)
                    }
                }
            } catch (anException: Throwable) {
            }
            // Also the result when the query throws or the main role has no row.
            return null
        }

        /**
         * Active, non-hidden pois linked to a shared poi id, in their stored position order. Ids
         * below 1 return null without running a query. The caller closes the cursor.
         */
        @JvmStatic
        fun queryUserPois(poiShareId: Int, db: SqlDatabase, minimal: Boolean): Cursor? {
            if (poiShareId < 1) {
                return null
            }
            // The minimal form selects only id, subject type, mtrip id and picture file, with no
            // translation join. The full form adds symbol, localized name, share id and picture
            // id.
            if (minimal) {
                return db.rawQuery(
                    "SELECT  ZPOI.Z_PK AS _id, ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE, ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP,zpicture.zimagefilename AS ZA_ZPICTURE FROM ZUSER_POI_RELATIONS  LEFT JOIN ZPOI ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION=ZPOI.zidmtrip LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject  left join zpicture   ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = zpicture.zpoi  WHERE  ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = " +
                            poiShareId + " AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  order by ZUSER_POI_RELATIONS.zposition asc",
                    null
                )
            }
            return db.rawQuery(
                "SELECT  ZPOI.Z_PK AS _id, zsubject.zsymbol AS ZSYMBOL, " + SelectBuilder.nameColumn() +
                        ", ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE , ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZA_ZIDSHARE,ZPOI.zidmtrip AS ZA_ZIDMTRIP,zpicture.zimagefilename AS ZA_ZPICTURE,zpicture.zidmtrip AS ZA_ZPICTURE_IDMTRIP FROM ZUSER_POI_RELATIONS LEFT JOIN ZPOI ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION=ZPOI.zidmtrip LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject  left join zpicture   ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = zpicture.zpoi " +
                        DatabaseQuery.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(db.context)) +
                        " WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = " + poiShareId +
                        " AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  order by ZUSER_POI_RELATIONS.zposition asc",
                null
            )
        }

        /** User pois as "##"-separated rows. */
        @JvmStatic
        fun readUserPoiRows(poiShareId: Int, db: SqlDatabase): ArrayList<String>? {
            // Invalid ids give null, the same as a failed read, not an empty list.
            if (poiShareId < 1) {
                return null
            }
            return try {
                // queryUserPois can return null. Kotlin's use also accepts a null receiver and
                // still runs the block, hence the null check in the loop.
                queryUserPois(poiShareId, db, false).use { cursor ->
                    val rows = ArrayList<String>()
                    while (cursor != null && cursor.moveToNext()) {
                        // Seven '##'-joined fields in a fixed order: id, symbol, name, subject
                        // type, share id, mtrip id, picture. Anything that splits these rows
                        // depends on that order.
                        rows.add(
                            MapAppUtils.getStringColumn("_id", cursor) + "##" +
                                    MapAppUtils.getStringColumn("ZSYMBOL", cursor) + "##" +
                                    MapAppUtils.getStringColumn("ZA_ZNAME", cursor) + "##" +
                                    MapAppUtils.getStringColumn("ZSUBJECT_ZTYPE", cursor) + "##" +
                                    MapAppUtils.getStringColumn("ZA_ZIDSHARE", cursor) + "##" +
                                    MapAppUtils.getStringColumn("ZA_ZIDMTRIP", cursor) + "##" +
                                    MapAppUtils.getStringColumn("ZA_ZPICTURE", cursor)
                        )
                    }
                    rows
                }
            } catch (anException: Exception) {
                // Any exception discards the rows already read and returns null.
                null
            }
        }

        /**
         * Cursor over the main trip's visits that have both a start time and a reminder, for roles
         * among the five bound role ids. The visit day must lie between the destination's first
         * day and NUMBER_DAY. NUMBER_DAY is the rounded absolute difference of the Julian days of
         * the destination's end and start, read as unix epoch seconds. For example, 3 days 10
         * hours apart gives 3. The caller closes the cursor.
         */
        @JvmStatic
        fun queryVisitReminders(db: SqlDatabase): Cursor? {
            val query = " select  ROUND(   ABS( JULIANDAY(DATETIME( ZTI_DESTINATION.zenddate, 'unixepoch')) -  JULIANDAY(DATETIME( ZTI_DESTINATION.zstartdate, 'unixepoch')))) as NUMBER_DAY, ztrip.zstartdate as ZSTARTDATE, zvisit.zdaynumber as ZVISIT_ZDAYNUMBER, zvisit.zstart_time as ZVISIT_ZSTART_TIME, zvisit.z_pk as ZVISIT_Z_PK, zvisit.ZREMINDER as ZVISIT_ZREMINDER, " +
                    SelectBuilder.nameColumn() +
                    ", ZTI_DESTINATION.ZGUIDESKU as ZTIDES_ZGUIDESKU, ZTI_DESTINATION.ZID as ZTIDES_ZID, zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP, ZVOYAGE.zmaintrip as ZDS_ZMAINTRIP, ZTI_TRIPROLE_RELATION.ztraveltype as ZVOYAGE_ZTRAVELTYPE, ZPOI.ZUTCOFFSET as ZA_ZUTCOFFSET FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    DatabaseQuery.tripItemJoin(TravelItemType.DESTINATION) +
                    " left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  left join ztrip on zvoyage.zmaintrip=ztrip.zidshare  left join zvisit on zvisit.ztrip=ztrip.z_pk  LEFT JOIN  ZPOI  ON ZPOI.zidshare = ZVISIT.zpoiidshare  and ZPOI.zidshare>0  " +
                    DatabaseQuery.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(db.context)) +
                    " WHERE  ZTI_TRIPROLE_RELATION.zismain=1  and ZTI_TRIPROLE_RELATION.ZTRIPROLEID  in (?,?,?,?,?) and NUMBER_DAY>0  and ZVISIT.ZDAYNUMBER  between ZTI_DESTINATION.ZDAYNUMBER and NUMBER_DAY  and ifnull(zvisit.zstart_time,'')!=''  and ifnull(zvisit.ZREMINDER,'')!='' "
            // Each role id is turned into a string by roleIdString and bound to one '?' of the IN
            // (?,?,?,?,?) list. The array size must match the number of placeholders.
            val roleIds = arrayOfNulls<String>(5)
            roleIds[0] = TravelListUtils.roleIdString(TravelRoles.ROLE_TRAVELER, StringBuilder(), "")
            roleIds[1] = TravelListUtils.roleIdString(TravelRoles.ROLE_TOUR_LEADER, StringBuilder(), "")
            roleIds[2] = TravelListUtils.roleIdString(TravelRoles.ROLE_BOH_WATERMARK, StringBuilder(), "")
            roleIds[3] = TravelListUtils.roleIdString(TravelRoles.ROLE_PRINCIPAL, StringBuilder(), "")
            roleIds[4] = TravelListUtils.roleIdString(TravelRoles.ROLE_LEAD_TRAVELER, StringBuilder(), "")
            return db.rawQuery(query, roleIds)
        }

        /**
         * Like formatMonthDay but with the year. formatDate and formatDateRange use it when the
         * year differs.
         */
        @JvmStatic
        fun formatYearMonthDay(time: Long, locale: Locale): String {
            return UtcDates.getAndroidFormat("yMMMd", locale).format(Date(time))
        }

        /** Parses the "_#_" separated guide list built by [queryCurrentTripGuides]. */
        @JvmStatic
        fun parseGuideList(guideList: String): ArrayList<GuideEntry> {
            val guides = ArrayList<GuideEntry>()
            // A trailing empty field is dropped by dropLastWhile. A row such as
            // 'a---###---b---###---c---###---d---###---' therefore splits into four fields, not
            // five, and is skipped.
            val rows = guideList.split("_#_").dropLastWhile { it.isEmpty() }
            for (row in rows) {
                val fields = row.split("---###---").dropLastWhile { it.isEmpty() }
                // The field order follows the group_concat in queryCurrentTripGuides: sku, name,
                // guide id, -1, download status. Rows with any other field count are skipped
                // silently.
                if (fields.size == 5) {
                    // -1 for the ids and 10 for the status are passed to Utilities.parseInt as its
                    // first argument.
                    val guideId = Utilities.parseInt(-1, fields[2])
                    val sku = fields[0]
                    val name = fields[1]
                    val secondId = Utilities.parseInt(-1, fields[3])
                    val extra = fields[3]
                    val downloadStatus = Utilities.parseInt(10, fields[4])
                    val guide = GuideEntry(guideId, secondId, downloadStatus, sku, name, extra)
                    // Duplicates are removed by GuideEntry equality, keeping the first occurrence
                    // and the original order. This costs a linear scan per row.
                    if (!guides.contains(guide)) {
                        guides.add(guide)
                    }
                }
            }
            return guides
        }

        /**
         * A null value maps to the shared CompletedFuture.EMPTY instance. Any other value gets a
         * new CompletedFuture.
         */
        @JvmStatic
        fun immediateFuture(value: Any?): CompletedFuture {
            if (value == null) {
                return CompletedFuture.EMPTY
            }
            return CompletedFuture(value)
        }

        /**
         * Registers the listener with the future's addListener, wrapped in a
         * FutureCallbackRunnable that holds both the future and the listener, to run on executor.
         */
        @JvmStatic
        fun addCallback(future: ObservableFuture, listener: FutureListener, executor: Executor) {
            future.addListener(FutureCallbackRunnable(future, listener, 14), executor)
        }

        /**
         * Inserts one trip item row into aTableName. The dates and derived day numbers go to their
         * own columns, and the whole JSON goes encrypted into ZDATA. aContentValues is filled in
         * place and never cleared, so any values already in it are inserted as well.
         * anIsDateTimeWithLocation chooses between date-time parsing and plain dates taken at the
         * start of the day.
         */
        @JvmStatic
        fun insertTripsItem(
            anIsDateTimeWithLocation: Boolean,
            aTripId: Int,
            aZid: Int,
            aCities: Array<LocalDateTime?>,
            aData: JSONObject,
            aDates: JSONObject,
            aTableName: String,
            aContentValues: ContentValues,
            aDatabase: SqlDatabase
        ) {
            // store important info out of json
            val aStartDate = Utilities.orDefault(aDates.optString("start_date"), "")
            // ZDAYNUMBER and ZDAYDESTINATION are computed from the same start value against
            // aCities. An item without a start date gets neither column.
            if (!Utilities.isEmpty(aStartDate)) {
                aContentValues.put(
                    "zstartdate",
                    if (anIsDateTimeWithLocation) DateUtils.parseEpochSecond(aStartDate) else DateUtils.parseDateEpochSecond(aStartDate)
                )
                aContentValues.put(
                    "ZDAYNUMBER",
                    AppUtils.dayNumber(
                        if (anIsDateTimeWithLocation) DateUtils.parseLocalDateTime(aStartDate) else DateUtils.parseStartOfDay(aStartDate),
                        aCities
                    )
                )
                aContentValues.put(
                    "ZDAYDESTINATION",
                    AppUtils.dayDestination(
                        if (anIsDateTimeWithLocation) DateUtils.parseLocalDateTime(aStartDate) else DateUtils.parseStartOfDay(aStartDate),
                        aCities
                    )
                )
            }
            val anEndDate = Utilities.orDefault(aDates.optString("end_date"), "")
            if (!Utilities.isEmpty(anEndDate)) {
                aContentValues.put(
                    "zenddate",
                    if (anIsDateTimeWithLocation) DateUtils.parseEpochSecond(anEndDate) else DateUtils.parseDateEpochSecond(anEndDate)
                )
            }
            aContentValues.put("zid", aZid)
            // Adds hk_and_creator_id to the JSON before it is serialized, so the stored ZDATA
            // holds it. aData is changed for the caller too, and a missing creator_id stores 0.
            aData.put("hk_and_creator_id", aData.optInt("creator_id"))
            aContentValues.put("zvoyageid", aTripId)
            // A missing position is stored as 0.
            aContentValues.put("ZSERVER_POSITION", aData.optInt("position"))
            val travelObjectJson = aData.toString()
            // Encrypted with the database's context. Readers such as readTransportData go through
            // MapAppUtils.getDecryptedStringColumn.
            aContentValues.put("ZDATA", MapAppUtils.encryptString(aDatabase.context, travelObjectJson))
            aDatabase.insert(aTableName, aContentValues)
        }

        /**
         * Rebuilds the tag chips from a '---###---'-joined string, sorted in String natural order
         * (uppercase before lowercase). Old chips are removed first, so binding the same layout
         * again does not stack chips.
         */
        @JvmStatic
        fun bindTransportTags(layout: FlexboxLayout, tags: String?, hidden: Boolean) {
            if (layout.childCount > 0) {
                layout.removeAllViews()
            }
            // Hidden wins over any tags: the chips are already removed and the layout is gone.
            if (hidden) {
                layout.visibility = View.GONE
                return
            }
            if (Utilities.isEmpty(tags)) {
                layout.visibility = View.GONE
            } else {
                // The dropLastWhile and sort happen before the empty-tag check, so empty pieces
                // sort to the front and are then skipped.
                val tagList = tags!!.split("---###---").dropLastWhile { it.isEmpty() }.sorted()
                for (tag in tagList) {
                    // Empty pieces between two separators add no chip.
                    if (Utilities.isEmpty(tag)) {
                        continue
                    }
                    val view = FragmentUtils.inflate(layout, R.layout.trip_transport_tag_child_row) as TextView
                    view.text = tag
                    layout.addView(view)
                }
                // When every piece was empty, no chip is added and the visibility is left
                // unchanged, not set to GONE.
                if (layout.childCount > 0) {
                    layout.visibility = View.VISIBLE
                }
            }
        }

        /**
         * True only on SDK 34 for a NoSuchMethodError whose message names a constructor of
         * android.media.NotProvisionedException. Other errors give false.
         */
        @JvmStatic
        fun isNotProvisionedInitError(error: Throwable): Boolean {
            return Platform.SDK_INT == 34 && error is NoSuchMethodError && error.message != null &&
                    error.message!!.contains("Landroid/media/NotProvisionedException;.<init>(")
        }

        /**
         * Shows the title and value of each non-empty field. Empty fields are left untouched, so a
         * view shown by an earlier bind stays shown.
         */
        @JvmStatic
        fun bindFlightUserInfo(
            baggageAllowance: String?,
            benefits: String?,
            cancellationConditions: String?,
            view: View
        ) {
            var hasInfo = false
            if (!Utilities.isEmpty(baggageAllowance)) {
                view.findViewById<View>(R.id.baggageAllowanceTitleTV).visibility = View.VISIBLE
                val textView = view.findViewById<TextView>(R.id.baggageAllowanceTV)
                textView.visibility = View.VISIBLE
                textView.text = baggageAllowance
                hasInfo = true
            }
            if (!Utilities.isEmpty(benefits)) {
                view.findViewById<View>(R.id.benefitsTitleTV).visibility = View.VISIBLE
                val textView = view.findViewById<TextView>(R.id.benefitsTV)
                textView.visibility = View.VISIBLE
                textView.text = benefits
                hasInfo = true
            }
            if (!Utilities.isEmpty(cancellationConditions)) {
                view.findViewById<View>(R.id.cancellationConditionsTitleTV).visibility = View.VISIBLE
                val textView = view.findViewById<TextView>(R.id.cancellationConditionsTV)
                textView.visibility = View.VISIBLE
                textView.text = cancellationConditions
                hasInfo = true
            }
            // The container depends only on whether this call set at least one field.
            if (!hasInfo) {
                view.findViewById<View>(R.id.flightUserInfoLL).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.flightUserInfoLL).visibility = View.VISIBLE
            }
        }

        /**
         * Same test as isNotProvisionedInitError, for the constructor of
         * android.media.ResourceBusyException.
         */
        @JvmStatic
        fun isResourceBusyInitError(error: Throwable): Boolean {
            return Platform.SDK_INT == 34 && error is NoSuchMethodError && error.message != null &&
                    error.message!!.contains("Landroid/media/ResourceBusyException;.<init>(")
        }

        /**
         * Finishes a kotlin.collections.builders.ListBuilder. That class is internal to the
         * standard library, and the file-level Suppress of INVISIBLE_MEMBER and
         * INVISIBLE_REFERENCE is what lets this code refer to it.
         */
        @JvmStatic
        fun <E> buildList(builder: ListBuilder<E>): List<E> {
            return builder.build()
        }

        /**
         * One-element immutable list. Adding, removing or setting an element throws
         * UnsupportedOperationException.
         */
        @JvmStatic
        fun <T> singletonList(item: T): List<T> {
            return Collections.singletonList(item)
        }

        /**
         * POSTs the user and device JSON to /user and returns the client's response. Any
         * exception, whether from JSON building, device lookup or the request, is logged and
         * turned into null.
         */
        @JvmStatic
        fun signUp(
            firstName: String?,
            lastName: String?,
            password: String?,
            country: String?,
            homeCity: String?,
            email: String?,
            subscribed: Boolean,
            context: Context?
        ): ApiResponse? {
            try {
                val user = JSONObject()
                user.put("email", email)
                user.put("first_name", firstName)
                user.put("last_name", lastName)
                user.put("password", password)
                user.put("home_city", homeCity)
                user.put("country", country)
                user.put("subscribed", subscribed)
                val device = JSONObject()
                device.put("udid", DeviceInfo.getUdid(context))
                device.put("system", "mobile_app")
                device.put("platform", "android")
                // The device type is 'tablet' when the screen size class is LARGE or above, and
                // 'phone' otherwise, including when context is null.
                device.put(
                    "type",
                    if (context != null && (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
                )
                device.put("campaign", "mobile app sign up - android")
                device.put("locale", Locale.getDefault().toString())
                val body = JSONObject()
                body.put("user", user)
                body.put("device", device)
                getApiKey()
                val headers = JSONObject()
                headers.put("X-API-KEY", "")
                headers.put("app-version", Utilities.getAppVersion(context))
                headers.put("app-os", "android")
                headers.put("app-os-version", Build.VERSION.RELEASE)
                headers.put("app-fbMode", "standard")
                return ApiClient.requestJson("POST", "/user", headers, body, true, context)
            } catch (anException: Throwable) {
                Utilities.logException(anException, true)
                return null
            }
        }

        /**
         * POSTs the credentials under auth_request, with a device block like signUp's, to
         * /user/auth. Failures are logged and return null.
         */
        @JvmStatic
        fun signIn(context: Context?, email: String?, password: String?): ApiResponse? {
            try {
                getApiKey()
                val authRequest = JSONObject()
                authRequest.put("email", email)
                authRequest.put("password", password)
                val device = JSONObject()
                device.put("udid", DeviceInfo.getUdid(context))
                device.put("system", "mobile_app")
                device.put("platform", "android")
                device.put(
                    "type",
                    if (context != null && (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
                )
                device.put("locale", Locale.getDefault().toString())
                device.put("campaign", "mobile app sign up - android")
                val body = JSONObject()
                body.put("auth_request", authRequest)
                body.put("device", device)
                val headers = JSONObject()
                headers.put("X-API-KEY", "")
                return ApiClient.requestJson("POST", "/user/auth", headers, body, true, context)
            } catch (anException: Throwable) {
                Utilities.logException(anException, true)
                return null
            }
        }

        /**
         * With cameras "0" and "1" present, returns the other camera id when the requested facing
         * is already used by the opposite id.
         */
        @JvmStatic
        @Throws(CameraAccessError::class)
        fun findCameraIdForFacing(
            cameraManager: CameraManagerWrapper,
            lensFacing: Int?,
            cameraIds: List<*>
        ): String? {
            var cameraId: String? = null
            // A null facing returns before any camera lookup.
            if (lensFacing == null) {
                return null
            }
            // Only devices that list both ids '0' and '1' are handled. Any other id set returns
            // null.
            if (cameraIds.contains("0") && cameraIds.contains("1")) {
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    // The cast to Int throws if the characteristics have no LENS_FACING value.
                    if ((cameraManager.getCharacteristics("0").get(CameraCharacteristics.LENS_FACING) as Int) == CameraCharacteristics.LENS_FACING_BACK) {
                        // Requesting BACK while camera '0' faces back gives '1'. Requesting FRONT
                        // while '1' faces front gives '0'. Every other combination gives null.
                        cameraId = "1"
                    }
                } else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT &&
                    (cameraManager.getCharacteristics("1").get(CameraCharacteristics.LENS_FACING) as Int) == CameraCharacteristics.LENS_FACING_FRONT
                ) {
                    cameraId = "0"
                }
            }
            return cameraId
        }

        /**
         * GETs /user/guides as text, with the device uuid and the user's auth token as headers.
         * Errors are logged and return null.
         */
        @JvmStatic
        fun fetchUserGuides(context: Context?, authToken: String?, uuid: String?): ApiResponse? {
            try {
                getApiKey()
                val headers = JSONObject()
                headers.put("X-API-KEY", "")
                headers.put("uuid", uuid)
                headers.put("user-auth-token", authToken)
                headers.put("User-Agent", "Android")
                return ApiClient.requestText("GET", "/user/guides", headers, "", true, context)
            } catch (anException: Throwable) {
                Utilities.logException(anException, true)
                return null
            }
        }

        /**
         * Sets download status 1 and progress 0 on every destination with this guide sku. The sku
         * is placed between quotes in the WHERE text.
         */
        @JvmStatic
        fun resetDownloadStatus(aGuideSku: String, dbWrapper: SqlDatabase) {
            val contentValues = ContentValues()
            contentValues.put("ZDOWNLOADSTATUS", 1)
            contentValues.put("ZDOWNLOADPROGRESS", 0)
            dbWrapper.update(
                "ZTI_DESTINATION",
                StringBuilders.concat(" ZTI_DESTINATION.ZGUIDESKU='", aGuideSku, "' "),
                contentValues,
                null
            )
            val context = dbWrapper.context
            contentValues.clear()
            // The offline map package is deleted only for the 'ghost_city' sku, compared ignoring
            // case. It also needs a package name and a network connection, and errors there are
            // ignored.
            if ("ghost_city".equals(aGuideSku, ignoreCase = true)) {
                try {
                    val aPackageNameToRemove = FragmentUtils.getOfflinePackageName(context, aGuideSku)
                    if (!Utilities.isEmpty(aPackageNameToRemove) && Utilities.isOnline(context)) {
                        SKPackageManager.getInstance().deleteOfflinePackage(aPackageNameToRemove)
                    }
                } catch (e: Exception) {
                }
            }
        }

        /** Opens the feedback screen matching the selected poi report entry. */
        @JvmStatic
        fun onPoiReportItemSelected(
            itemId: Int,
            requestCode: Int,
            poi: Poi?,
            launcher: ResultLauncher,
            fragment: PoiDetailFragment
        ) {
            // Runs only for request code 84 with a usable fragment and a poi. Item ids are the
            // string resource ids of the menu labels.
            if (!FragmentUtils.isFragmentInvalid(fragment) && poi != null && requestCode == 84) {
                if (itemId == R.string.Suggest_a_picture) {
                    if (Utilities.isFragmentReady(fragment)) {
                        // Without media permission, the launcher asks for it, and no dialog is
                        // shown in this call.
                        if (MiscUtils.hasMediaPermission(fragment.context)) {
                            PictureSuggestionDialog.show(false, fragment.childFragmentManager)
                        } else {
                            PermissionHelper.requestPermission(launcher)
                        }
                    }
                } else if (itemId == R.string.Description) {
                    // Description and Others open free-text feedback with an empty initial text.
                    // The info screens below pass the poi's current value instead.
                    FeedbackDialog.show(
                        R.string.Description, fragment.getString(R.string.Description), "", poi.poiId,
                        fragment.childFragmentManager
                    )
                } else if (itemId == R.string.Location_on_Map) {
                    // Location and Closed go through reportPoiProblem with fixed reason strings,
                    // which also checks the fragment and context.
                    reportPoiProblem(R.string.Location_on_Map, poi.poiId, fragment, "location problem")
                } else if (itemId == R.string.Address___Contact) {
                    ActivityLauncher.showInfoFeedback(
                        fragment.getString(R.string.Address___Contact), poi.getContactInfo(),
                        InfoType.CONTACT_INFOS, poi.poiId, fragment.childFragmentManager
                    )
                } else if (itemId == R.string.Opening_Hours) {
                    val title = fragment.getString(R.string.Opening_Hours)
                    // Opening hours and prices are built from database rows, so these branches
                    // need the fragment's database.
                    val database = fragment.getDatabase()
                    ActivityLauncher.showInfoFeedback(
                        title, poi.getOpeningHours(fragment.context, database), InfoType.OPENING_HOURS,
                        poi.poiId, fragment.childFragmentManager
                    )
                } else if (itemId == R.string.Prices) {
                    val title = fragment.getString(R.string.Prices)
                    val database = fragment.getDatabase()
                    ActivityLauncher.showInfoFeedback(
                        title, poi.getPricingInfo(fragment.context, database), InfoType.PRICING_INFOS,
                        poi.poiId, fragment.childFragmentManager
                    )
                } else if (itemId == R.string.Transport) {
                    ActivityLauncher.showInfoFeedback(
                        fragment.getString(R.string.Transport), poi.transportInfo, InfoType.TRANSPORT_INFOS,
                        poi.poiId, fragment.childFragmentManager
                    )
                } else if (itemId == R.string.Closed) {
                    reportPoiProblem(R.string.Closed, poi.poiId, fragment, "poi closed")
                } else if (itemId == R.string.Others) {
                    FeedbackDialog.show(
                        R.string.Others, fragment.getString(R.string.Others), "", poi.poiId,
                        fragment.childFragmentManager
                    )
                }
            }
        }

        /** 0 for a monotonic fit, 2 (or a single time point) for a constant, else a linear fit. */
        @JvmStatic
        fun createCurveFit(type: Int, times: DoubleArray, values: Array<DoubleArray>): TripQueries {
            var curveType = type
            // A single time point forces the constant fit, whatever type was requested.
            if (times.size == 1) {
                curveType = 2
            }
            if (curveType != 0) {
                if (curveType != 2) {
                    val linearFit = LinearFit()
                    // The slope buffer's length is the width of the first value row, that is, the
                    // number of values per sample.
                    val length = values[0].size
                    linearFit.slopeBuffer = DoubleArray(length)
                    linearFit.times = times
                    linearFit.values = values
                    if (length > 2) {
                        var previous = 0.0
                        var index = 0
                        while (index < times.size) {
                            val current = values[index][0]
                            if (index > 0) {
                                Math.hypot(current - previous, current - previous)
                            }
                            index++
                            previous = current
                        }
                    }
                    return linearFit
                }
                // The constant fit keeps only the first time and the first value row. Any further
                // samples are ignored.
                val time = times[0]
                val value = values[0]
                val constantFit = ConstantFit()
                constantFit.time = time
                constantFit.value = value
                return constantFit
            }
            // Type 0 builds a MonotonicFit over the given arrays.
            return MonotonicFit(times, values)
        }

        /**
         * Action 0, 1 or 2 picks the runnable posted to EventBus. Other values, or an invalid
         * activity, do nothing. Actions 1 and 2 build PoiPagerRunnable with the same three values
         * in different argument orders, so those orders must not be swapped.
         */
        @JvmStatic
        fun runPoiPagerAction(
            poiId: Int,
            position: Int,
            action: Int,
            fragment: PoiPagerFragment,
            activity: FragmentActivity
        ) {
            if (FragmentUtils.isActivityInvalid(activity)) {
                return
            }
            if (action == 0) {
                EventBus.execute(PoiActionRunnable(activity, poiId, position, 2))
            } else if (action == 1) {
                EventBus.execute(PoiPagerRunnable(poiId, activity, fragment))
            } else if (action == 2) {
                EventBus.execute(PoiPagerRunnable(activity, poiId, fragment))
            }
        }

        /** Application context, keeping the attribution tag of the given context on API 30+. */
        @JvmStatic
        fun applicationContextOf(context: Context): Context {
            val applicationContext = context.applicationContext
            if (Build.VERSION.SDK_INT >= 30) {
                // The application context does not carry the caller's attribution tag, so a tag
                // found on context is applied to it.
                val attributionTag = AttributionContexts.getAttributionTag(context)
                if (attributionTag != null) {
                    return AttributionContexts.createAttributionContext(applicationContext, attributionTag)
                }
            }
            return applicationContext
        }

        /**
         * Posts a PoiReportRunnable with the title and reason. It returns quietly when the
         * fragment is unavailable, has no context or the reason is empty.
         */
        @JvmStatic
        fun reportPoiProblem(titleId: Int, poiId: Int, fragment: Fragment, reason: String?) {
            if (FragmentUtils.isFragmentUnavailable(fragment)) {
                return
            }
            val context = FragmentUtils.getContext(fragment) ?: return
            if (Utilities.isEmpty(reason)) {
                return
            }
            EventBus.execute(PoiReportRunnable(context, titleId, poiId, reason, fragment))
        }

        /**
         * Walks from the application context through baseContext links until it reaches an
         * Application. A context that is not a ContextWrapper ends the walk with null.
         */
        @JvmStatic
        fun findApplication(context: Context): Application? {
            var current: Context = applicationContextOf(context)
            // Needed because applicationContextOf can return an attribution context wrapping the
            // application rather than the Application itself.
            while (current is ContextWrapper) {
                if (current is Application) {
                    return current
                }
                val wrapper: ContextWrapper = current
                current = wrapper.baseContext
                // Each step re-applies the wrapper's attribution tag to the next context, so the
                // tag is kept all the way down the walk.
                if (Build.VERSION.SDK_INT >= 30) {
                    val attributionTag = AttributionContexts.getAttributionTag(wrapper)
                    if (attributionTag != null) {
                        current = AttributionContexts.createAttributionContext(current, attributionTag)
                    }
                }
            }
            return null
        }

        /** Logs the menu selection, then opens the screen or runs the action of its link. */
        @JvmStatic
        fun handleMenuItem(fromGuide: Boolean, item: DeepLinkMessage?, activity: FragmentActivity) {
            if (!FragmentUtils.isActivityInvalid(activity) && item != null) {
                val parameters = EventParameters()
                parameters.param("item_id", item.title)
                parameters.param("item_name", item.title)
                parameters.param("item_category", "menu_item")
                // The selection is logged before the link is matched, so unrecognized links are
                // still counted. A link handed on without a title (book_new_trip's booking page, the
                // chat link after the chat sign-in) is no new selection.
                if (item.title != null) AnalyticsLogger.logSelectContent(activity.applicationContext, parameters.bundle)
                // Exact links are compared ignoring case. The prefix tests further down use
                // startsWith and are case-sensitive.
                if ("mtrip://vcc".equals(item.link, ignoreCase = true)) {
                    val fragmentManager = activity.supportFragmentManager
                    // A dialog already shown under the same tag (the class name) is dismissed
                    // first, so repeated taps leave one instance. The chat, trip contact, expense
                    // and booking options dialogs follow the same pattern.
                    FragmentHelper.dismissByTag(fragmentManager, VccDialog::class.java.toString())
                    val dialog = VccDialog()
                    dialog.arguments = Bundle()
                    dialog.show(fragmentManager, VccDialog::class.java.toString())
                } else if ("mtrip://import_trip".equals(item.link, ignoreCase = true)) {
                    // This screen hears the dialog's result (key = its request code) and shows the imported trip.
                    activity.supportFragmentManager.setFragmentResultListener("48974686", activity) { _, result -> ImportTripDialog.showImported(result, activity) }
                    ImportTripDialog.show(48974686, activity.supportFragmentManager)
                } else {
                    val link = item.link
                    // Messaging-app links are recognized by their https prefix before any of the
                    // internal schemes are compared.
                    if (!Utilities.isEmpty(link) && link.startsWith("https://wa.me/")) {
                        Utilities.openWhatsApp(activity, item.link)
                    } else if ("mtrip://chatsdk".equals(item.link, ignoreCase = true)) {
                        // When the chat SDK is not ready, it is initialized with a MultiCallback
                        // instead, and no dialog is shown in this call.
                        if (ChatSdk.isReady()) {
                            val fragmentManager = activity.supportFragmentManager
                            FragmentHelper.dismissByTag(fragmentManager, ChatDialog::class.java.toString())
                            val dialog = ChatDialog()
                            dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen)
                            dialog.arguments = Bundle()
                            dialog.show(fragmentManager, ChatDialog::class.java.toString())
                        } else {
                            ChatSdk.initialize(MultiCallback(activity, 29), activity.applicationContext)
                        }
                    } else if ("mtrip://mitel_chat".equals(item.link, ignoreCase = true)) {
                        // Online-only actions post their ActionHandler only when
                        // checkNetworkOrShowLater returns true.
                        if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                            EventBus.execute(ActionHandler(5, activity))
                        }
                    } else if ("mtrip://atriis_sso".equals(item.link, ignoreCase = true)) {
                        // The SSO links differ only in the URL pattern and host passed to
                        // openSsoAuth, which does its own network check.
                        openSsoAuth("https://%s/travelers/atriis_sso_auth", "journal.agency.example", activity)
                    } else if ("mtrip://umbrella_sso".equals(item.link, ignoreCase = true)) {
                        openSsoAuth("https://%s/v1/travelers/umbrella_sso_auth", "api.travelapp.example", activity)
                    } else if ("mtrip://certify".equals(item.link, ignoreCase = true)) {
                        openSsoAuth("https://%s/v1/travelers/certify_sso_auth", "api.travelapp.example", activity)
                    } else if ("mtrip://getthere".equals(item.link, ignoreCase = true)) {
                        openSsoAuth("https://%s/v1/travelers/getthere_sso_auth", "api.travelapp.example", activity)
                    } else if ("mtrip://claire_chat".equals(item.link, ignoreCase = true)) {
                        if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                            EventBus.execute(ActionHandler(4, activity))
                        }
                    } else if ("mtrip://book_new_trip".equals(item.link, ignoreCase = true)) {
                        if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                            EventBus.execute(ActionHandler(3, activity))
                        }
                    } else if ("mtrip://contact".equals(item.link, ignoreCase = true)) {
                        ContactDialog.show(activity.supportFragmentManager)
                    } else if ("mtrip://trip_contact".equals(item.link, ignoreCase = true)) {
                        val fragmentManager = activity.supportFragmentManager
                        FragmentHelper.dismissByTag(fragmentManager, TripContactDialog::class.java.toString())
                        val dialog = TripContactDialog()
                        dialog.arguments = Bundle()
                        dialog.show(fragmentManager, TripContactDialog::class.java.toString())
                    } else if ("mtrip://expense".equals(item.link, ignoreCase = true)) {
                        val fragmentManager = activity.supportFragmentManager
                        FragmentHelper.dismissByTag(fragmentManager, ExpenseDialog::class.java.toString())
                        val dialog = ExpenseDialog()
                        dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen)
                        dialog.arguments = Bundle()
                        dialog.show(fragmentManager, ExpenseDialog::class.java.toString())
                    } else if ("mtrip://share_no_social_network".equals(item.link, ignoreCase = true)) {
                        ShareDialog.show(true, false, activity.supportFragmentManager)
                    } else if ("mtrip://share".equals(item.link, ignoreCase = true)) {
                        ShareDialog.show(false, false, activity.supportFragmentManager)
                    } else if ("mtrip://and_doc".equals(item.link, ignoreCase = true)) {
                        EventBus.execute(DocumentsRunnable(activity, item, 27))
                    } else if ("mtrip://settings".equals(item.link, ignoreCase = true)) {
                        SettingsDialog.show(activity.supportFragmentManager)
                    } else if ("mtrip://load_guides".equals(item.link, ignoreCase = true)) {
                        if (!FragmentUtils.isActivityInvalid(activity)) {
                            EventBus.execute(ActionHandler(10, activity))
                        }
                    } else if ("mtrip://agency_info".equals(item.link, ignoreCase = true)) {
                        if (!FragmentUtils.isActivityFinishing(activity)) {
                            ActivityLauncher.startActivity(activity, GuideYourAgencyActivity::class.java, false)
                        }
                    } else if ("mtrip://tour_leader".equals(item.link, ignoreCase = true)) {
                        if (!FragmentUtils.isActivityInvalid(activity) &&
                            AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)
                        ) {
                            EventBus.execute(ActionHandler(8, activity))
                        }
                    } else if ("mtrip://other_travellers_overview".equals(item.link, ignoreCase = true)) {
                        if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                            EventBus.execute(ActionHandler(6, activity))
                        }
                    } else if ("mtrip://obt".equals(item.link, ignoreCase = true)) {
                        if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                            EventBus.execute(ActionHandler(7, activity))
                        }
                    } else if ("mtrip://explore_map".equals(item.link, ignoreCase = true)) {
                        // Only activities that implement ExploreMapHost can open the map. Any
                        // other activity ignores the link.
                        if (activity is ExploreMapHost) {
                            activity.openExploreMap()
                        }
                    } else if ("mtrip://add_voyage_items".equals(item.link, ignoreCase = true)) {
                        if (!AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                            return
                        }
                        AddVoyageItemsDialog.show(activity.supportFragmentManager)
                    } else if ("mtrip://journal".equals(item.link, ignoreCase = true)) {
                        if (!FragmentUtils.isActivityInvalid(activity)) {
                            EventBus.execute(ActionHandler(9, activity))
                        }
                    } else if ("mtrip://booking_options".equals(item.link, ignoreCase = true)) {
                        val fragmentManager = activity.supportFragmentManager
                        FragmentHelper.dismissByTag(fragmentManager, BookingOptionsDialog::class.java.toString())
                        val dialog = BookingOptionsDialog()
                        dialog.setStyle(0, R.style.MtripAlertDialogStyle_translucent)
                        dialog.arguments = Bundle()
                        dialog.show(fragmentManager, BookingOptionsDialog::class.java.toString())
                    } else if (item.link.startsWith("concurmobile://")) {
                        Utilities.openApp(activity, "com.concur.breeze")
                    } else if (item.link.startsWith("mtrip://deeplink")) {
                        // Only the 'ap' query parameter is used. A deeplink without it does
                        // nothing beyond the analytics event.
                        val parameters = TextHelper.parseQueryParameters(item.link)
                        if (!Utilities.isEmpty(parameters["ap"] as String?)) {
                            ActivityLauncher.openDeepLink(activity, parameters["ap"] as String?)
                        }
                    } else if ("mtrip://guide_documents".equals(item.link, ignoreCase = true)) {
                        GuideDocumentsDialog.show(-1, fromGuide, false, null, item.title, activity.supportFragmentManager)
                    } else if (item.link.equals("mtrip://zendesk_chat", ignoreCase = true)) {
                        if (!FragmentUtils.isActivityInvalid(activity)) {
                            EventBus.execute(ZendeskChatRunnable(0, activity, false))
                        }
                    } else if (item.link.equals("mtrip://zendesk_chat_account", ignoreCase = true)) {
                        if (!FragmentUtils.isActivityInvalid(activity)) {
                            EventBus.execute(ActionHandler(11, activity))
                        }
                    } else if (item.link.startsWith("mtrip://message_agency")) {
                        messageAgency(activity)
                    } else if (!item.link.startsWith("mtrip://zoho_messager")) {
                        if ("mtrip://about_trip".equals(item.link, ignoreCase = true)) {
                            EventBus.execute(ActionHandler(2, activity))
                        } else if (item.link.startsWith("mtrip://article")) {
                            // Article links with this scheme pass the item id. Other article links
                            // pass -1 with a different set of flags.
                            Utilities.openArticle(item.link, item.id, false, false, false, false, activity)
                        } else if (Utilities.isArticleLink(item.link)) {
                            Utilities.openArticle(item.link, -1, false, true, false, true, activity)
                        } else if (!Utilities.isEmpty(item.link) && item.link.startsWith("http")) {
                            val url = item.link
                            if (!FragmentUtils.isActivityInvalid(activity)) {
                                EventBus.execute(OpenUrlRunnable(activity, url, 5))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Packs the map center, zoom and mode into a Bundle under fixed keys. The mode is stored
         * as its toString() text, so a reader has to look it up by name.
         */
        @JvmStatic
        fun createMapArguments(
            latitude: Double,
            longitude: Double,
            zoom: Int,
            mode: MAP_INITIALIZE
        ): Bundle {
            val arguments = Bundle()

            arguments.putDouble("center_latitude_key", latitude)
            arguments.putDouble("center_longitude_key", longitude)

            arguments.putInt("com.velbevik.osm.views.zoom", zoom)

            arguments.putString("MODE_KEY", mode.toString())
            return arguments
        }

        /**
         * urlFormat carries a %s for host, and both go to SsoAuthRunnable. Nothing is posted when
         * offline.
         */
        @JvmStatic
        fun openSsoAuth(urlFormat: String, host: String, activity: FragmentActivity) {
            if (!AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, activity)) {
                return
            }
            EventBus.execute(SsoAuthRunnable(activity, urlFormat, host, 0))
        }

        /**
         * Builds a one-row cursor for the visit schedule; reads the poi subject type when none is given.
         */
        @JvmStatic
        fun buildMatrixCursor(
            tripId: Int,
            destinationId: Int,
            destinationName: String?,
            hasPicture: Boolean,
            dbWrapper: SqlDatabase
        ): MatrixCursor {
            // The column names match the aliases in queryUserPois and queryMainScreenVisits, so
            // code reading those cursors can read this one.
            val cursor = MatrixCursor(arrayOf("_id", "ZSUBJECT_ZTYPE", "ZA_ZIDMTRIP", "ZA_ZPICTURE"), 1)
            // A non-empty destinationName goes straight into the subject type column, with no
            // lookup.
            var subjectType = destinationName
            if (Utilities.isEmpty(destinationName)) {
                var typeFound = false
                // tripId is looked up as a ZPOI primary key. A negative id skips the lookup.
                if (tripId >= 0) {
                    try {
                        dbWrapper.rawQuery(
                            "select  zsubject.ztype  from ZPOI  left join zsubject on zsubject.zidmtrip=zpoi.zsubject where  ZPOI.Z_PK=" +
                                    tripId + " LIMIT 1",
                            null
                        )?.use { subjectCursor ->
                            if (subjectCursor.moveToFirst()) {
                                subjectType = subjectCursor.getString(0)
                                typeFound = true
                            }
                        }
                    } catch (anException: Throwable) {
                    }
                }
                // A missing row, a failed query or a negative id gives an empty subject type,
                // never null.
                if (!typeFound) {
                    subjectType = ""
                }
            }
            // Only the presence of a picture is passed on, as a non-empty marker string or an
            // empty string.
            cursor.addRow(
                arrayOf<Any?>(tripId, subjectType, destinationId, if (hasPicture) "dummy_for_has_picture" else "")
            )
            return cursor
        }

        /**
         * Logs the event, then posts ActionHandler 12 when the chat SDK is ready. Otherwise it
         * initializes the SDK with a MultiTypeDelegate and does nothing else in this call.
         */
        @JvmStatic
        fun messageAgency(activity: FragmentActivity) {
            if (FragmentUtils.isActivityInvalid(activity)) {
                return
            }
            AnalyticsTracker.logEvent(activity.applicationContext, "Message-agency-agent")
            if (ChatSdk.isReady()) {
                EventBus.execute(ActionHandler(12, activity))
            } else {
                ChatSdk.initialize(MultiTypeDelegate(activity, 23), activity.applicationContext)
            }
        }

        /** Full guides that are downloaded, downloading or have synced pictures. */
        @JvmStatic
        fun queryDownloadedGuides(db: SqlDatabase): Cursor? {
            // Each guide has three correlated subqueries: a destination with status 10, a
            // destination with progress above 0, and a synced picture in any of the guide's
            // cities. The WHERE reuses their aliases. Airport guides sort last; in LIKE, '_'
            // matches any single character. Then rows sort by progress descending and by sku.
            return db.rawQuery(
                "SELECT ZGUIDE.ZIDMTRIP  AS  _ID, ZGUIDE.ZSKU AS  ZGUIDE_zsku, COALESCE( GUIDETRANSLATION.ZNAME,ZGUIDE.ZNAME ) AS  ZGUIDE_ZNAME, (select ZTI_DESTINATION.ZDOWNLOADSTATUS  from ZTI_DESTINATION  WHERE  ZTI_DESTINATION.ZGUIDEID = zguide.zidmtrip and ZTI_DESTINATION.ZDOWNLOADSTATUS=10 limit 1) as ZGUIDE_ZDOWNLOADSTATUS, (select ZTI_DESTINATION.ZDOWNLOADPROGRESS  from  ZTI_DESTINATION  WHERE ZTI_DESTINATION.ZGUIDEID = zguide.zidmtrip  and ZTI_DESTINATION.ZDOWNLOADPROGRESS>0  limit 1) as ZGUIDE_ZDOWNLOADPROGRESS,  (   SELECT    zpicture.zpoi   FROM zcity    LEFT JOIN zpoi ON  zcity.zidmtrip = zpoi.zcity    LEFT JOIN zpicture ON zpicture.zpoi = zpoi.zidmtrip      WHERE    zcity.zguide = zguide.zidmtrip    AND zpicture.ZISSYNC = 1   LIMIT 1  ) as  ZHAS_SYNCED_PICTURE from ZGUIDE " +
                        DatabaseQuery.guideTranslationJoin(AppSettings.getLanguageCode(db.context)) +
                        " where  zguide.zguidetype='full'  and ( ZGUIDE_ZDOWNLOADSTATUS=10 or ZGUIDE_ZDOWNLOADPROGRESS >0  or ZHAS_SYNCED_PICTURE >0 ) order by  case when zguide.zsku like '%_airport' then 1 else 0 end asc , ZGUIDE_ZDOWNLOADPROGRESS desc , zguide.zsku asc ",
                null
            )
        }

        /**
         * Reads a value stored in up to three fields: a field filled with ones means the next
         * field is added to it. Returns -1 when the reader runs out of bits.
         */
        @JvmStatic
        fun readEscapedValue(reader: BitReader, firstBits: Int, secondBits: Int, thirdBits: Int): Int {
            // Widths above 31 would overflow the Int shifts below.
            Checks.checkArgument(Math.max(Math.max(firstBits, secondBits), thirdBits) <= 31)
            // An escape is a field of all ones, for example 31 for 5 bits.
            val firstEscape = (1 shl firstBits) - 1
            val secondEscape = (1 shl secondBits) - 1
            MiscUtils.checkedAdd(MiscUtils.checkedAdd(firstEscape, secondEscape), 1 shl thirdBits)
            // Running out of bits at any stage returns -1, even after earlier fields were
            // consumed.
            if (reader.bitsLeft() < firstBits) {
                return -1
            }
            // With widths 5, 8 and 16, the bits 00111 give 7. 11111 then 00000011 give 31 + 3 =
            // 34. 11111, 11111111, then 16 bits holding 2 give 31 + 255 + 2 = 288.
            var value = reader.readBits(firstBits)
            if (value == firstEscape) {
                if (reader.bitsLeft() < secondBits) {
                    return -1
                }
                val second = reader.readBits(secondBits)
                value += second
                if (second == secondEscape) {
                    if (reader.bitsLeft() < thirdBits) {
                        return -1
                    }
                    value += reader.readBits(thirdBits)
                }
            }
            return value
        }

        /** Main trip columns and its "_#_" separated guide list for the given time. */
        @JvmStatic
        fun queryCurrentTripGuides(time: Long, db: SqlDatabase): Cursor? {
            val destination = TravelItemType.DESTINATION
            // GUIDE_LIST is chosen in SQL. With no main trip and a missing start or end date, it
            // lists every selected zguide with -1 and status 10. For travel types 1 to 3, it lists
            // every destination of the voyage by date. Otherwise it lists distinct destinations
            // containing time (types 4 and 5) or sharing the joined destination's start date. time
            // is spliced in as a number, so it must use the stored date unit. LIMIT 1 keeps one
            // row.
            return db.rawQuery(
                TravelListUtils.builder5(
                    "select  zvoyage.zjson as ZZVOYAGEJSON, ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE, ZTI_DESTINATION.ZDOWNLOADSTATUS as ZTIDES_ZDOWNLOADSTATUS, ZTI_DESTINATION.ZDOWNLOADPROGRESS as ZDS_ZDOWNLOADPROGRESS,ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID,ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE,ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE, case when  ifnull(zvoyage.zmaintrip, -1)<1  and ( ifnull(ZTI_TRIPROLE_RELATION.zenddate, - 1)<1 or ifnull(ZTI_TRIPROLE_RELATION.zstartdate, - 1) <1)  then ( select group_concat(  zguide.zsku  ||'---###---' || zguide.zname  ||'---###---' || zguide.zidmtrip  ||'---###---' || '-1'  ||'---###---' || '10','_#_') from zguide  where  zguide.zisselected=1 )  else  case when ZTI_TRIPROLE_RELATION.ztraveltype=3 or ZTI_TRIPROLE_RELATION.ztraveltype=2 or ZTI_TRIPROLE_RELATION.ztraveltype=1 then  ( ",
                    " select group_concat( DEST_CONT_zguidesku  ||'---###---' || DEST_CONT_zguidename  ||'---###---' || DEST_CONT_zguideid  ||'---###---' || -1  ||'---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10),'_#_') from  (  select DEST_CONT.zguidesku as DEST_CONT_zguidesku , DEST_CONT.zguidename as DEST_CONT_zguidename , DEST_CONT.zid as DEST_CONT_zguideid , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS FROM  ZVOYAGE " +
                            DatabaseQuery.tripItemJoin(destination) +
                            " left join ZTI_DESTINATION DEST_CONT ON DEST_CONT.ZID = ZTI_RELATION.ZTRIPITEMID  where  ZVOYAGE.ZIDMTRIP = ZTI_TRIPROLE_RELATION.ZVOYAGEID  order by  DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  ) ",
                    " )  else ( ",
                    "select group_concat( DEST_CONT_zguidesku  ||'---###---' || DEST_CONT_zguidename  ||'---###---' || DEST_CONT_zguideid  ||'---###---' || -1 ||'---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10),'_#_')  from ( select distinct DEST_CONT.zguidesku as DEST_CONT_zguidesku , DEST_CONT.zguidename as DEST_CONT_zguidename , DEST_CONT.zid as DEST_CONT_zguideid , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS FROM  ZVOYAGE " +
                            DatabaseQuery.tripItemJoin(destination) +
                            " left join ZTI_DESTINATION DEST_CONT ON DEST_CONT.ZID = ZTI_RELATION.ZTRIPITEMID  where  ZVOYAGE.ZIDMTRIP = ZTI_TRIPROLE_RELATION.ZVOYAGEID  and  (  case when ZTI_TRIPROLE_RELATION.ztraveltype=4 or ZTI_TRIPROLE_RELATION.ztraveltype=5 then  (" +
                            time +
                            " between DEST_CONT.zstartdate and DEST_CONT.zenddate  )   else    (DEST_CONT.zstartdate=ZTI_DESTINATION.zstartdate or DEST_CONT.zenddate=ZTI_DESTINATION.zstartdate )  end  )  order by  DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc ) ",
                    ")  end  end as GUIDE_LIST  FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                )
                    .append(DatabaseQuery.tripItemJoin(destination))
                    .append(" left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  and  (  case when ZTI_TRIPROLE_RELATION.ztraveltype=4 or ZTI_TRIPROLE_RELATION.ztraveltype=5 then  (")
                    .append(time)
                    .append(" between ZTI_DESTINATION.zstartdate and ZTI_DESTINATION.zenddate  )  end  )  where  ZTI_TRIPROLE_RELATION.zismain=1  limit 1 ")
                    .toString(),
                null
            )
        }

        /**
         * Resolves a theme attribute, following references because resolveRefs is true. Returns
         * null when the theme does not define the attribute.
         */
        @JvmStatic
        fun resolveAttribute(attribute: Int, context: Context): TypedValue? {
            val value = TypedValue()
            if (context.theme.resolveAttribute(attribute, value, true)) {
                return value
            }
            return null
        }

        /**
         * Activities read ZDATA from ZTI_ACTIVITY, with an empty user-info column. Every other
         * type reads ZTI_TRANSPORT joined to the role's user info for that item.
         */
        @JvmStatic
        fun queryTripItemData(tripItemId: Int, type: TravelItemType, db: SqlDatabase): Cursor? {
            // In the other branch the user-info conditions sit in the WHERE, so an item with no
            // user-info row returns no row at all. Here no such row is needed.
            if (type == TravelItemType.ACTIVITY) {
                return db.rawQuery(
                    "SELECT ZTI_ACTIVITY.ZDATA as ZTITRA_ZDATA, '' as ZTI_USER_INFO_ZDATA FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(type) +
                            " left join ZTI_ACTIVITY ON ZTI_ACTIVITY.ZID= ZTI_RELATION.ZTRIPITEMID  WHERE  ZTI_TRIPROLE_RELATION.zismain=1  and ZTI_RELATION.ZTRIPITEMID =" +
                            tripItemId,
                    null
                )
            }
            return db.rawQuery(
                "SELECT ZTI_TRANSPORT.ZDATA as ZTITRA_ZDATA, ZTI_USER_INFO.ZDATA as ZTI_USER_INFO_ZDATA FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                        DatabaseQuery.tripItemJoin(type) +
                        " left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  left join ZTI_USER_INFO on ZTI_USER_INFO.ZTRAVELID=ZTI_TRIPROLE_RELATION.ZVOYAGEID and ZTI_USER_INFO.ZTRIPITEMID=ZTI_RELATION.ZTRIPITEMID  WHERE  ZTI_TRIPROLE_RELATION.zismain=1  and ZTI_RELATION.ZTRIPITEMID =" +
                        tripItemId +
                        " and ZTI_USER_INFO.ZTRIPROLEID = ZTI_TRIPROLE_RELATION.ZTRIPROLEID  and ZTI_USER_INFO.ZTRIPTYPEID = " +
                        type.id,
                null
            )
        }

        /**
         * Returns defaultValue unless the attribute resolves to a boolean. Any non-zero data
         * counts as true.
         */
        @JvmStatic
        fun resolveBoolean(attribute: Int, context: Context, defaultValue: Boolean): Boolean {
            var result = defaultValue
            val value = resolveAttribute(attribute, context)
            if (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) {
                result = value.data != 0
            }
            return result
        }

        /**
         * One destination by ZID, with the ZTIDES_* aliases that readDestination expects. It is
         * not limited to the main trip.
         */
        @JvmStatic
        fun queryDestination(destinationId: Int, db: SqlDatabase): Cursor? {
            return db.query(
                "ZTI_DESTINATION",
                arrayOf(
                    "ZTI_DESTINATION.ZGUIDENAME as ZTIDES_ZNAME",
                    "ZTI_DESTINATION.zstartdate as ZTIDES_ZSTARTDATE", "ZTI_DESTINATION.zenddate as ZTIDES_ZENDDATE",
                    "ZTI_DESTINATION.ZID as ZTIDES_ZID", "ZTI_DESTINATION.ZNBDAYS as ZTIDES_ZNBDAYS",
                    "ZTI_DESTINATION.ZNBHOURS as ZTIDES_ZNBHOURS", "ZTI_DESTINATION.ZNBMINUTES as ZTIDES_ZNBMINUTES",
                    "ZTI_DESTINATION.ZCREATEDAT as ZTIDES_ZCREATEDAT", "ZTI_DESTINATION.ZUPDATEDAT as ZTIDES_ZUPDATEDAT",
                    "ZTI_DESTINATION.zguideid as ZTIDES_ZGUIDEID"
                ),
                StringBuilders.prefixed(destinationId, "ZTI_DESTINATION.ZID="),
                null,
                null
            )
        }

        /**
         * Throws IllegalArgumentException naming the component and the attribute's resource name
         * when the theme lacks the attribute.
         */
        @JvmStatic
        fun resolveRequiredAttribute(context: Context, attribute: Int, componentName: String?): TypedValue {
            val value = resolveAttribute(attribute, context)
            if (value == null) {
                throw IllegalArgumentException(
                    String.format(
                        "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                        componentName,
                        context.resources.getResourceName(attribute)
                    )
                )
            }
            return value
        }

        /**
         * Transports of the main role whose type is exactly 'Plane' (private flights are left
         * out), in relation order.
         */
        @JvmStatic
        fun queryFlights(db: SqlDatabase): Cursor? {
            val columns = SelectBuilder.joinColumns(
                arrayOf(
                    "ZTI_TRANSPORT.ZID AS ZTITRA_ZID",
                    "ZTI_TRANSPORT.ZARRIVAL_CITY AS ZTITRA_ZARRIVAL_CITY",
                    "ZTI_TRANSPORT.ZDEPARTURE_CITY AS ZTITRA_ZDEPARTURE_CITY",
                    "ZTI_TRANSPORT.ZAIRLINE_COMPANY AS ZTITRA_ZAIRLINE_COMPANY",
                    "ZTI_TRANSPORT.ZSTARTDATE AS ZTITRA_ZSTARTDATE", "ZTI_TRANSPORT.ZENDDATE AS ZTITRA_ZENDDATE",
                    "ZTI_TRANSPORT.ZSTARTDATE_TZR AS ZTITRA_ZSTARTDATE_TZR", "ZTI_TRANSPORT.ZDATA AS ZTITRA_ZDATA",
                    "ZVOYAGE.ZIDMTRIP AS ZVOYAGE_ZIDMTRIP"
                )
            )
            val transport = TravelItemType.TRANSPORT
            return db.rawQuery(
                " select " + columns +
                        " FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                        DatabaseQuery.tripItemJoin(transport) +
                        " left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE  ZTI_TRIPROLE_RELATION.zismain=1  AND ZTI_RELATION.ZTRIPTYPEID=" +
                        transport.id + " AND ZTI_TRANSPORT.ZTRANSPORT_TYPE='Plane' ORDER BY  ZTI_RELATION.z_pk asc",
                null
            )
        }

        /**
         * Ids of 0 or less are ignored. Other ids start a PoiTaskRunnable through
         * EventBus.executeInBackground.
         */
        @JvmStatic
        fun startPoiTask(poiId: Int, context: Context) {
            if (poiId <= 0) {
                return
            }
            EventBus.executeInBackground(PoiTaskRunnable(poiId, context, 0))
        }

        /** Main trip role with its voyage, feature and group columns. */
        @JvmStatic
        fun queryTripRoles(db: SqlDatabase): Cursor? {
            // Columns are filled by index. The size 28 must stay equal to the highest index plus
            // one, or a slot is left null.
            val columns = arrayOfNulls<String>(28)
            columns[0] = "ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE"
            columns[1] = "ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE"
            columns[2] = "ZTI_TRIPROLE_RELATION.ZTRIPROLEID as ZTI_T_ROLE_ZTRIPROLEID"
            columns[3] = " ZTI_TRIPROLE_RELATION.ZSHOULDUPDATE as ZTI_T_ROLE_ZSHOULDUPDATE"
            columns[4] = "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP"
            columns[5] = "ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION"
            columns[6] = "ZVOYAGE.zjson as ZZVOYAGEJSON"
            columns[7] = "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME"
            columns[8] = "ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS"
            columns[9] = "ZVOYAGE.ZIDENTIFIER as ZVOYAGE_IDENTIFIER"
            // The user id is read here and goes into the group info subquery at index 24.
            val userId = AuthHelper.getUserId(db.context)
            val builder = StringBuilder(" select ")
            // ZISONLINE is true when the role has both dates and ended before the current
            // timestamp, or when the download_data feature is present and the role is not offline.
            // AND binds tighter than OR, so the offline test applies only to the feature half.
            columns[10] = " (  (  ZTI_TRIPROLE_RELATION.zenddate >1 and  ZTI_TRIPROLE_RELATION.zstartdate >1  and ZTI_TRIPROLE_RELATION.zenddate < " +
                    TripDetailsReader.nowTimestamp() + ")  or " + FeatureColumns.hasFeature("download_data") +
                    "  >0  and ZTI_TRIPROLE_RELATION.ZISOFFLINE == 0  )  as ZISONLINE"
            columns[11] = FeatureColumns.featureValue("add_to_itinerary") + "  as ZANCIDAADDTOITI"
            // ZHAS_BOOKING is the id of one ancillary of a listed booking type in the voyage's
            // group, or NULL when there is none.
            columns[12] = " ( select zancillary.zidmtrip from zgroupancillary  left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM  where  zgroupancillary.zgroupid=zvoyage.zgroupid  and   zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others') limit 1  ) as ZHAS_BOOKING "
            columns[13] = " ( SELECT  ZDOCUMENT.ZIDMTRIP as ZDOC_ZIDMTRIP FROM  ZTI_TRIPROLE_RELATION  LEFT JOIN ZDOCUMENTRELATION on ZDOCUMENTRELATION.ZTRAVELID=ZTI_TRIPROLE_RELATION.ZVOYAGEID and ZDOCUMENTRELATION.ZMODELTYPE=15 left join ZDOCUMENT on ZDOCUMENTRELATION.ZDOCUMENTID=ZDOCUMENT.ZIDMTRIP where   ZTI_TRIPROLE_RELATION.zismain=1   and ZDOCUMENTRELATION.ZTRIPROLEID=ZTI_TRIPROLE_RELATION.ZTRIPROLEID and ZDOCUMENT.ZTYPE= 1 limit 1  ) as ZHAS_DOCUMENT "
            columns[14] = FeatureColumns.hasFeature("create_new_voyage") + " as HAS_CREATE_TRAVEL"
            columns[15] = " ZVOYAGE.zgroupid  as  ZVOYAGE_ZGROUPID"
            // The cruise clause yields -1 for no cruise, so this flag is 0 rather than NULL.
            val hasCruiseExpression = " (" + cruiseIdClause() + "   )>0 "
            columns[16] = hasCruiseExpression + " as ZVOYAGE_HAS_CRUISE"
            columns[17] = " ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION"
            columns[18] = " ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT"
            columns[19] = " ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON"
            columns[20] = "ZTI_TRIPROLE_RELATION.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE"
            val destination = TravelItemType.DESTINATION
            // Non-null when a destination of the voyage has a guide id other than -1.
            val hasGuideExpression = " (select ZTI_DESTINATION.zid FROM  ZTI_DESTINATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    DatabaseQuery.tripItemJoin(destination) +
                    " where  ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  and ZTI_DESTINATION.ZGUIDEID !=-1  limit 1  ) "
            columns[21] = hasGuideExpression + " as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE"
            // Non-null when a transport or accommodation of this role and voyage has ZHASVC=1.
            val hasVccExpression = " (select TI_RELATION.ZTRIPITEMID as idmtrip   from ZTI_RELATION TI_RELATION left join ZTI_TRANSPORT on  TI_RELATION.ZTRIPTYPEID=" +
                    TravelItemType.TRANSPORT.id +
                    " and ZTI_TRANSPORT.ZID = TI_RELATION.ZTRIPITEMID and ZTI_TRANSPORT.zvoyageid=zvoyage.zidmtrip   left join ZTI_ACCOMMODATION on  TI_RELATION.ZTRIPTYPEID=" +
                    TravelItemType.ACCOMMODATION.id +
                    " and ZTI_ACCOMMODATION.ZID = TI_RELATION.ZTRIPITEMID and ZTI_ACCOMMODATION.zvoyageid=zvoyage.zidmtrip   where  ZTI_TRIPROLE_RELATION.ZTRIPROLEID= TI_RELATION.ZTRIPROLEID  and  TI_RELATION.zvoyageid=zvoyage.zidmtrip  and (ZTI_TRANSPORT.ZHASVC=1 or  ZTI_ACCOMMODATION.ZHASVC=1)  limit 1 ) "
            columns[22] = hasVccExpression + " as ZVOYAGE_ZHAS_AT_LEASE_ONE_VC"
            val hasGuideSkuExpression = " (select ZTI_DESTINATION.zid FROM  ZTI_DESTINATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                    DatabaseQuery.tripItemJoin(destination) +
                    " where  ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  and ZTI_DESTINATION.zguidesku !=''  limit 1  ) "
            columns[23] = hasGuideSkuExpression + " as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2"
            // Holds the packed '---###---' string from buildGroupInfoQuery, correlated on this
            // row's zvoyage.
            columns[24] = "  ( " + buildGroupInfoQuery(userId) + " ) as  ZVOYAGE_ZGROUPINFO_DATA"
            columns[25] = FeatureColumns.featureValue("download_data") + " as download_data"
            columns[26] = FeatureColumns.hasFeature("share_voyage") + " as share_voyage"
            columns[27] = FeatureColumns.hasFeature("special_users_access_chat") + " as special_users_access_chat"
            // There is no ORDER BY, so readTripRole gets whichever main-role row SQLite returns
            // first.
            return db.rawQuery(
                StringBuilders.append(
                    builder,
                    SelectBuilder.joinColumns(columns),
                    " FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
                ),
                null
            )
        }

        /**
         * A null text removes the view's tooltip.
         */
        @JvmStatic
        fun setTooltipText(view: View, text: CharSequence?) {
            TooltipCompat.setTooltipText(view, text)
        }

        /** Transports and accommodations holding a virtual card, ordered by start date. */
        @JvmStatic
        fun queryVccSegments(db: SqlDatabase): Cursor? {
            // UNION also drops duplicate rows. A transport's title is 'departure - arrival' when
            // both cities are set, otherwise whichever city exists. An accommodation's title is
            // the translated poi name, or zname when that name is NULL or empty. Neither half
            // filters on zismain.
            return db.rawQuery(
                TravelListUtils.concat4(
                    " select ZTI_TRANSPORT.zid as ZTITRA_ZID ,ZTI_TRANSPORT.zstartdate as ZTITRA_ZSTARTDATE,ZTI_TRANSPORT.zenddate as ZTITRA_ZENDDATE,  'transport'  as ZVCCSEGMENTTYPE , case when ifnull(ZTI_TRANSPORT.ZDEPARTURE_CITY,'')!=''  and  ifnull(ZTI_TRANSPORT.ZARRIVAL_CITY,'')!=''  then ZTI_TRANSPORT.ZDEPARTURE_CITY  ||  ' - ' ||  ZTI_TRANSPORT.ZARRIVAL_CITY   else   coalesce(ZTI_TRANSPORT.ZDEPARTURE_CITY,ZTI_TRANSPORT.ZARRIVAL_CITY)   end as ztitle , ZTI_TRANSPORT.ZTRANSPORT_TYPE as transport_type  FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(TravelItemType.TRANSPORT) +
                            " left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE  ZTI_TRANSPORT.ZHASVC=1 ",
                    " union  ",
                    " select ZACCOMMODATION.zidmtrip as zidmtrip  ,ZACCOMMODATION.zstartdate as zstartdate  ,ZACCOMMODATION.zenddate as zenddate  , 'accommodation' as ZVCCSEGMENTTYPE , coalesce(nullif( (" +
                            accommodationPoiNameQuery(db.context) +
                            ") ,''),ZACCOMMODATION.zname)  as ztitle , 'accommodation' as transport_type  FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(TravelItemType.ACCOMMODATION) +
                            " left join ZTI_ACCOMMODATION ON ZTI_ACCOMMODATION.ZID = ZTI_RELATION.ZTRIPITEMID  AND ZTI_ACCOMMODATION.zvoyageid=zvoyage.zidmtrip  LEFT JOIN ZACCOMMODATION ON ZACCOMMODATION.zidmtrip = ZTI_ACCOMMODATION.ZID  where  ZTI_ACCOMMODATION.ZHASVC=1 ",
                    " order by zstartdate  "
                ),
                null
            )
        }

        /** Shows the first ten travelers and the "view more" button. */
        @JvmStatic
        fun bindTravelers(view: View, travelers: ArrayList<*>, fragmentManager: FragmentManager) {
            val container: View = view.findViewById<ViewGroup>(R.id.travelerContainerTableLayout)
            val title = container.findViewById<TextView>(R.id.travellerTitleTV)
            // With an empty list, the container and title keep whatever visibility they had, but
            // an adapter with an empty list is still set.
            if (!travelers.isEmpty()) {
                container.visibility = View.VISIBLE
                title.visibility = View.VISIBLE
                // More than one traveler picks the plural label.
                title.text = if (travelers.size > 1) view.context.getString(R.string.button_text_travelers)
                else view.context.getString(R.string.button_text_traveler)
            }
            val listView = container.findViewById<LinearLayoutListView>(R.id.checkInOutTravellersRV)
            // Only the first ten travelers go into the adapter. The full list goes to
            // bindViewMoreButton, which shows the button when there are more than ten.
            val adapter = TravelerAdapter(
                travelers.subList(0, Math.min(10, travelers.size)),
                FragmentClickListener(fragmentManager, 9),
                0
            )
            listView.setAdapter(adapter)
            bindViewMoreButton(travelers, container, adapter, listView)
        }

        /**
         * Decrypted ZDATA of one transport in the given voyage. It is not limited to the main
         * role.
         */
        @JvmStatic
        fun readTransportData(transportId: Int, voyageId: Int, db: SqlDatabase): String? {
            try {
                db.rawQuery(
                    "SELECT  ZTI_TRANSPORT.ZDATA as ZTITRA_ZDATA FROM ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                            DatabaseQuery.tripItemJoin(TravelItemType.TRANSPORT) +
                            " left join ZTI_TRANSPORT ON ZTI_TRANSPORT.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE  ZTI_TRANSPORT.ZID=" +
                            transportId + " AND ZTI_TRANSPORT.ZVOYAGEID=" + voyageId,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val data = MapAppUtils.getDecryptedStringColumn("ZTITRA_ZDATA", cursor, db.context)
                        // Two characters or fewer, for example '{}', counts as no data and gives
                        // null, as does any error.
                        if (data.length > 2) {
                            return data
                        }
                    }
                }
            } catch (anException: Throwable) {
            }
            return null
        }

        /**
         * Fills destination from a queryDestination row. type, state, guideId and isFromTrip are
         * set to fixed values, not read from the row.
         */
        @JvmStatic
        fun readDestination(destination: Destination, cursor: Cursor) {
            destination.startDate = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTIDES_ZSTARTDATE", cursor))
            destination.endDate = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTIDES_ZENDDATE", cursor))
            destination.name = MapAppUtils.getStringColumn("ZTIDES_ZNAME", cursor)
            destination.isFromTrip = true
            destination.guideId = -1
            destination.type = 1
            destination.state = 1
            val days = MapAppUtils.getIntColumn("ZTIDES_ZNBDAYS", cursor).toLong()
            val hours = MapAppUtils.getIntColumn("ZTIDES_ZNBHOURS", cursor).toLong()
            val minutes = MapAppUtils.getIntColumn("ZTIDES_ZNBMINUTES", cursor).toLong()
            // For 1 day, 2 hours and 30 minutes: 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000
            // ms.
            destination.durationMillis = Duration.ofDays(days).toMillis() + Duration.ofHours(hours).toMillis() +
                    Duration.ofMinutes(minutes).toMillis()
            destination.id = MapAppUtils.getIntColumn("ZTIDES_ZID", cursor)
            destination.createdAt = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTIDES_ZCREATEDAT", cursor))
            destination.updatedAt = DateUtils.fromEpochSecond(MapAppUtils.getLongColumn("ZTIDES_ZUPDATEDAT", cursor))
        }

        /**
         * Reads the stored data of a trip item of the main trip, with its user infos when present
         *
         * @param tripId trip item id
         * @param type trip item type
         * @param dbWrapper database wrapper
         * @return item data, empty json if not found
         */
        @JvmStatic
        fun readVoyageJsonFromId(tripId: Int, type: TravelItemType, dbWrapper: SqlDatabase): JSONObject {
            try {
                queryTripItemData(tripId, type, dbWrapper)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val context = dbWrapper.context
                        val data = MapAppUtils.getDecryptedStringColumn("ZTITRA_ZDATA", cursor, context)
                        // Two characters or fewer counts as no item data, the same rule as
                        // readTransportData.
                        if (data.length <= 2) {
                            return JSONObject()
                        }
                        val json = Utilities.parseJson(data)
                        // User infos are optional. A missing or unparsable value leaves the item
                        // JSON without user_infos instead of failing.
                        try {
                            json.put(
                                "user_infos",
                                Utilities.parseJson(
                                    MapAppUtils.getDecryptedStringColumn("ZTI_USER_INFO_ZDATA", cursor, context)
                                )
                            )
                        } catch (anException: Throwable) {
                        }
                        return json
                    }
                }
            } catch (anException: Throwable) {
            }
            return JSONObject()
        }

        /**
         * Shows or hides the 'View more' control for a list already bound to adapter.
         */
        @JvmStatic
        fun bindViewMoreButton(
            items: ArrayList<*>,
            view: View,
            adapter: LinearListAdapter,
            listView: LinearLayoutListView
        ) {
            val moreButton = view.findViewById<TextView>(R.id.moreItemBtn)
            val progressView = view.findViewById<StaticDotProgressView>(R.id.moreLoadingViewProgress)
            // More than ten items shows the button: the localized label is lowercased, capitalized
            // by TextHelper and styled. A ViewMoreClickListener holding the full list, adapter and
            // list view handles the click. Otherwise the dot progress animation is stopped and the
            // button hidden.
            if (items.size > 10) {
                moreButton.text = Utilities.toStyledText(
                    TextHelper.capitalize(
                        view.context.getString(R.string.View_more).lowercase(Locale.getDefault())
                    ),
                    false, null, null
                )
                moreButton.visibility = View.VISIBLE
                moreButton.setOnClickListener(
                    ViewMoreClickListener(progressView, moreButton, adapter, items, listView, 1)
                )
            } else {
                progressView.stopAnimation()
                moreButton.visibility = View.GONE
            }
        }

        /** Start and end labels; the year is omitted when both dates share the current year. */
        @JvmStatic
        fun formatDateRange(start: Long?, end: Long?): ValuePair {
            val range: ValuePair
            if (start == null && end == null) {
                range = ValuePair(null, null)
            } else if (start == null) {
                // With one side missing, that side stays null and the other follows formatDate's
                // current-year rule.
                val endText = formatDate(end!!)
                range = ValuePair(null, endText)
            } else if (end == null) {
                val startText = formatDate(start)
                range = ValuePair(startText, null)
            } else {
                val today = UtcDates.getTodayCalendar()
                val startCalendar = UtcDates.getUtcCalendarOf(null)
                startCalendar.timeInMillis = start
                val endCalendar = UtcDates.getUtcCalendarOf(null)
                endCalendar.timeInMillis = end
                // Both dates in the current year: month and day for both. Both in another shared
                // year: the start without the year, the end with it. Different years: the year on
                // both.
                if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) {
                    if (startCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        val startText = formatMonthDay(start, Locale.getDefault())
                        val endText = formatMonthDay(end, Locale.getDefault())
                        range = ValuePair(startText, endText)
                    } else {
                        val startText = formatMonthDay(start, Locale.getDefault())
                        val endText = formatYearMonthDay(end, Locale.getDefault())
                        range = ValuePair(startText, endText)
                    }
                } else {
                    val startText = formatYearMonthDay(start, Locale.getDefault())
                    val endText = formatYearMonthDay(end, Locale.getDefault())
                    range = ValuePair(startText, endText)
                }
            }
            return range
        }

        @JvmStatic
        fun runFragmentTask(id: Int, fragmentManager: FragmentManager, owner: LifecycleOwner, callback: LoadCallback) {
            EventBus.execute(FragmentTaskRunnable(id, fragmentManager, owner, callback))
        }

        /**
         * Month and day for a time in the current year, otherwise with the year.
         */
        @JvmStatic
        fun formatDate(time: Long): String {
            val today = UtcDates.getTodayCalendar()
            val calendar = UtcDates.getUtcCalendarOf(null)
            calendar.timeInMillis = time
            if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                return formatMonthDay(time, Locale.getDefault())
            }
            return formatYearMonthDay(time, Locale.getDefault())
        }

        /**
         * Opens url in WebViewDialog with an Authorization header and a JSON content type.
         */
        @JvmStatic
        fun openAuthorizedWebView(url: String?, flag: Boolean, activity: FragmentActivity) {
            if (FragmentUtils.isActivityInvalid(activity)) {
                return
            }
            val applicationContext = activity.applicationContext
            val headers = HashMap<String, String?>()
            // If building the header or showing the dialog throws, the error is dropped and no
            // dialog appears.
            try {
                headers["Authorization"] = RequestHeaders.authorization(applicationContext)
                headers["Content-Type"] = "application/json"
                WebViewDialog.show(
                    -1, url, true, "", null, -1, false, -18, false, false, false, null, headers, flag,
                    activity.supportFragmentManager
                )
            } catch (anException: Exception) {
            }
        }

        /**
         * Compute Days between two dates in parameter
         * If startDate==endDate number of days is 1
         */
        @JvmStatic
        fun numberOfDays(startDate: OffsetDateTime?, endDate: OffsetDateTime?): Int {
            // Only a null start returns -1. A null end is passed on to AppUtils.
            if (startDate == null) {
                return -1
            }
            val startLocalDateTime = AppUtils.toLocalDateTime(startDate)
            val endLocalDateTime = AppUtils.toLocalDateTime(endDate)
            // abs() makes the order of the two dates irrelevant. Partial days are truncated, so 36
            // hours apart gives 1 + 1 = 2.
            val difference = AppUtils.durationBetween(startLocalDateTime, endLocalDateTime).abs()
            return (difference.toDays() + 1L).toInt()
        }

        /**
         * Skips 3 and 8 bits, then reads two flags. Each set flag adds an optional field: 5 bits
         * for the first, 6 for the second. Both flags come before either field, so with both set
         * the method consumes 3 + 8 + 2 + 5 + 6 = 24 bits.
         */
        @JvmStatic
        fun skipHeaderFields(reader: BitReader) {
            reader.skipBits(3)
            reader.skipBits(8)
            val firstFlag = reader.readBit()
            val secondFlag = reader.readBit()
            if (firstFlag) {
                reader.skipBits(5)
            }
            if (secondFlag) {
                reader.skipBits(6)
            }
        }

        /** Downloaded guides of the main trip that no other current trip uses. */
        @JvmStatic
        fun queryUnusedDownloadedDestinations(db: SqlDatabase): Cursor? {
            // Another trip counts as current when it lacks a date or ends no earlier than one day
            // before now, in seconds.
            val dateFilter = StringBuilders.append(
                StringBuilder(" AND (  ifnull(ZTI_TRIPROLE_RELATION.zenddate,-1) < 1  or  ifnull(ZTI_TRIPROLE_RELATION.zstartdate,-1) < 1  or ZTI_TRIPROLE_RELATION.zenddate >= "),
                AppUtils.nowSeconds() - TimeUnit.DAYS.toSeconds(1L),
                ")"
            )
            val destination = TravelItemType.DESTINATION
            // The outer query aliases its tables as VOYAGE and TRR_RELATION, so the NOT IN
            // subquery can use the plain names. SQLite ignores identifier case, so voyage.zidmtrip
            // there refers to the outer VOYAGE row.
            return db.rawQuery(
                "select distinct  ZTI_DESTINATION.zid as ZTI_R_ZIDM,ZTI_DESTINATION.zguidesku as ZTIDES_ZGUIDESKU,voyage.zidmtrip as ZVOYAGE_ZIDMTRIP FROM  ZTI_TRIPROLE_RELATION TRR_RELATION left join ZVOYAGE VOYAGE ON VOYAGE.ZIDMTRIP=TRR_RELATION.ZVOYAGEID " +
                        DatabaseQuery.tripItemJoinAliased("VOYAGE", "TRR_RELATION", destination) +
                        " left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  WHERE   TRR_RELATION.zismain=1  AND ZTI_DESTINATION.ZDOWNLOADSTATUS==10 AND  ZTI_DESTINATION.ZHASDOWNLOAD=1  and ZTI_DESTINATION.zguidesku not in (  select distinct ZTI_DESTINATION.zguidesku   from ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID " +
                        DatabaseQuery.tripItemJoin(destination) +
                        " left join ZTI_DESTINATION ON ZTI_DESTINATION.ZID = ZTI_RELATION.ZTRIPITEMID  where  zvoyage.zidmtrip!= voyage.zidmtrip" +
                        dateFilter + " AND  ZTI_DESTINATION.ZHASDOWNLOAD=1  ) ",
                null
            )
        }

        /**
         * Consumes a variable-length configuration from reader without keeping any value. The
         * layout depends on a 2-bit type.
         */
        @JvmStatic
        fun skipPresentationConfig(reader: BitReader) {
            val configType = reader.readBits(2)
            var angleBits = 6
            // Type 0 is one fixed 6-bit field.
            if (configType == 0) {
                reader.skipBits(6)
                return
            }
            var flagBits = 5
            // Types 1 to 3 read a count with the escaped 5/8/16-bit scheme, plus one. A -1 from
            // running out of bits gives 0 entries. Type 3 reads only this count.
            val count = readEscapedValue(reader, 5, 8, 16) + 1
            if (configType == 1) {
                // Type 1 uses seven bits per entry.
                reader.skipBits(count * 7)
            } else if (configType == 2) {
                // One resolution bit sets factor and widths: high resolution means factor 1, 7
                // flag bits and 8 angle bits; otherwise factor 5, 5 flag bits and 6 angle bits.
                val highResolution = reader.readBit()
                val factor: Int = if (highResolution) 1 else 5
                if (highResolution) {
                    flagBits = 7
                }
                if (highResolution) {
                    angleBits = 8
                }
                var index = 0
                while (index < count) {
                    var angle: Int
                    // An entry whose first bit is set skips 7 bits and counts as angle 0, so it
                    // takes no extra bits.
                    if (reader.readBit()) {
                        reader.skipBits(7)
                        angle = 0
                    } else {
                        // && short-circuits: the flag bits are read only when the 2-bit value is
                        // 3, and the extra bit is skipped only when the scaled flag is non-zero.
                        if (reader.readBits(2) == 3 && reader.readBits(flagBits) * factor != 0) {
                            reader.skipBit()
                        }
                        // At low resolution, 36 read from 6 bits gives 180, which skips no bit; 18
                        // gives 90, which skips one.
                        angle = reader.readBits(angleBits) * factor
                        if (angle != 0 && angle != 180) {
                            reader.skipBit()
                        }
                        reader.skipBit()
                    }
                    // An angle other than 0 or 180 reads one more bit. When that bit is set, the
                    // entry counts twice toward count.
                    if (angle != 0 && angle != 180 && reader.readBit()) {
                        index++
                    }
                    index++
                }
            }
        }

        /** Result of a completed future, restoring the interrupt flag if the wait was interrupted. */
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getDoneResult(future: Future<*>): Any? {
            // The future must already be done, so get() does not wait for work. The loop only
            // retries after an interrupt.
            AppHelper.checkStateObject(future, "Future was expected to be done: %s", future.isDone)
            var interrupted = false
            while (true) {
                val result: Any? = try {
                    future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                    continue
                } catch (e: Throwable) {
                    // Failures from get(), such as ExecutionException or CancellationException,
                    // are rethrown after the interrupt flag is restored.
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                    throw e
                }
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
                return result
            }
        }

        /**
         * Scalar subquery for the first visit (order 0 in a DAY period) on the destination's day,
         * packed as name, image file, picture id and uri joined by '---###---'. A non-empty
         * translation replaces the poi name. Missing picture fields become ' ' or -1, so a split
         * never loses a trailing field. It needs ztrip and ZTI_DESTINATION in the enclosing query.
         */
        @JvmStatic
        fun firstVisitQuery(languageCode: String?): String {
            return StringBuilders.append(
                TravelListUtils.builder3(
                    "(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end  ||'---###---'||  ifnull(zpicture.ZIMAGEFILENAME,' ')   ||'---###---'|| ifnull(zpicture.zidmtrip,-1)   || '---###---' || ifnull(zpicture.zuri, ' ') from  ZVISIT ZFIRSTVISIT  LEFT JOIN  ZPOI  ON     ZPOI.zidshare = ZFIRSTVISIT.zpoiidshare  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage= '",
                    languageCode,
                    "' AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ztrip.z_pk=ZFIRSTVISIT.ztrip  AND ZFIRSTVISIT.zdaynumber = ZTI_DESTINATION.ZDAYNUMBER AND ifnull(ZFIRSTVISIT.zorderinperiod,-1)=0   AND ZFIRSTVISIT.zperiodtype="
                ),
                PeriodType.DAY.id,
                " limit 1) "
            )
        }
    }
}
