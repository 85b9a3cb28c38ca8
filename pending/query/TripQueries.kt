package query

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.g0_2
import app.util4.AppHelper
import bitmaps.BitmapRecycler
import com.acis.guides.R
import com.velbevik.dao.model.container.travel.TravelItemType
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.osm.views.MarkerItineraryVector
import com.velbevik.view.BaseActivity
import com.velbevik.view.BaseInAppActivity
import com.velbevik.view.guide.GuideActivityFragment
import com.velbevik.view.more.search.MoreSearchPoiListActivity
import app.util.MapAppUtils
import cruise.CruiseSql
import database.QueryJoins
import app.util5.SelectBuilder
import app.util5.SqlDatabase
import dialogs.DialogHelper
import download.DownloadTask
import events.EventBus
import favorites.FavoriteEvent
import feature.ColumnLoader
import feature.DestinationOpener
import fragments.FragmentHelper
import helpers.FileStorage
import helpers.FragmentUtils
import k1.h_2
import model.TripDetails
import org.json.JSONArray
import org.json.JSONObject
import settings.AppSettings
import tripdialog.TripDialogFragment
import utils.StringUtils
import utils.TypefaceUtils
import app.util6.AppUtils

// Trip role, voyage, cruise and expense queries, the guide menu handling and the marker bitmap builders.
object TripQueries {
    @JvmStatic
    fun queryTripRoles(db: SqlDatabase): Cursor? {
        // The "before" and "after" subqueries each yield one linked document id, or null when the
        // role has none in that position. The bounding box takes max and min of latitude and
        // longitude separately, so its corners need not be real stops. For example, stops at
        // (48.8, 2.3) and (41.9, 12.5) give "48.8,12.5|41.9,2.3". Rows outside -90..90 or
        // -180..180 are dropped so they cannot widen the box. Without a cruise, the box is built
        // only for travel types 4 and 5; otherwise the column is null.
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
        // Only main role rows are read. The left join keeps a role even without a voyage, and then
        // every ZVOYAGE column is null.
        val q =
            " select $selectStr FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        return db.query(q, null)
    }

    @JvmStatic
    fun onGuideMenuClick(itemId: Int, fragment: GuideActivityFragment) {
        // Item ids not listed here are ignored.
        when (itemId) {
            R.id.upgradeBtn -> {
                BaseInAppActivity.onRequestBuy(fragment.activity as BaseActivity?)
            }

            R.id.favoriteBtn -> {
                fragment.favoriteController.toggleFavorite()
                // The event is posted after the toggle, so listeners see the new state.
                EventBus.post(FavoriteEvent(0, fragment))
            }

            R.id.searchBtn -> {
                val activity: FragmentActivity? = fragment.activity
                val searchRequestCode = MoreSearchPoiListActivity.SEARCH_REQUEST_CODE
                // The search screen is launched only for a valid activity.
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
        // ZHAS_BOOKING is the first ancillary id of a booking type in the voyage's group, or null
        // when there is none. The join also matches the custom flag, so custom and standard
        // ancillaries with the same id stay distinct.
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
        // This flag is true only while the role's end date is no older than the one-day-ago clause
        // and the share_flight_status column exists. Past trips therefore stop offering sharing.
        val hasShareFlightStatus = " ( ZTI_TRIPROLE_RELATION.zenddate>=  " + getOneDayAgoClause() + " and " +
                ColumnLoader.existsSql("share_flight_status") + "  >0  ) as ZHASSHAREFLIGHTSTATUS"
        // A flight counts only when it is a 'Plane' transport, it is linked, and its end date is
        // not before now in epoch seconds. ifnull maps a null ZISLINKED to -1, so unlinked and
        // unknown rows are both excluded.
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
    fun queryCruiseDates(cruzidm: Int, db: SqlDatabase): Cursor? {
        // When cruzidm is below 1, ZDS_CRUISE_START_DATE is the literal '-1' and no cruise lookup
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
                android.support.v4.media.a_2.u(
                    StringBuilder(),
                    if (cruzidm < 1) "'-1'"
                    else TravelListUtils.buildIdClause(
                        cruzidm,
                        " (  SELECT  CRUISE_MAIN.zstartdate || '---###---'  || CRUISE_MAIN.zenddate  FROM ZTI_RELATION  LEFT JOIN ZTI_CRUISE CRUISE_MAIN ON CRUISE_MAIN.ZID = ZTI_RELATION.ZTRIPITEMID  where  ZTI_RELATION.zvoyageid = zvoyage.zidmtrip  AND ZTI_RELATION.ZTRIPROLEID = ZTI_TRIPROLE_RELATION.ZTRIPROLEID  AND ZTI_RELATION.ZTRIPITEMID =   ",
                        " AND ZTI_RELATION.ZTRIPTYPEID =  "
                    ).append(TravelItemType.CRUISE.id).append(" )").toString(),
                    " as ZDS_CRUISE_START_DATE"
                )
            )
        )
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
        owner: g0_2?,
        fragmentActivity: FragmentActivity?
    ) {
        // Nothing is posted once the activity is gone.
        if (FragmentUtils.isActivityGone(fragmentActivity)) {
            return
        }
        // The download is posted only for a non-empty url for which isPackageMissing returns
        // false. Otherwise the call does nothing, silently.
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
    fun queryExpenseCategories(voyageId: Int, query: SqlDatabase): Cursor? {
        val sb = StringBuilder("select  ")
        // The helper writes the name expression and the FROM and joins, ending inside an open
        // quote for the language. The next appends must close that literal, so their order
        // matters.
        TravelListUtils.translatedTestimonialText(
            "ztranslation.zname",
            "ZEXPENSECATEGORIES.ZNAME",
            " as ZEXPENSECATEGORIES_ZNAME  ,ZEXPENSECATEGORIES.ZIDMTRIP as ZEXPENSECATEGORIES_ZIDMTRIP,  ZEXPENSECATEGORIES.ZSYMBOL as ZEXPENSECATEGORIES_ZSYMBOL  from ZPMCRELATION  left join zguide ON zguide.zisselected=1  left join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.zidmtrip=ZPMCRELATION.ZEXPENSECATEGORY left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZEXPENSECATEGORIES.zidmtrip and ztranslation.zmodeltype='expense_categories'  and ztranslation.zlanguage = '",
            sb
        )
        // The language code completes the quoted ztranslation.zlanguage value opened by the
        // helper.
        sb.append(AppSettings.getLanguageCode(query.context))
        // ZEXPENSECATEGORY>0 drops relation rows with no category attached.
        sb.append("' where  ZPMCRELATION.ZEXPENSECATEGORY>0 and ZPMCRELATION.ZVOYAGEID=")
        sb.append(voyageId)
        sb.append(
            " order by  ZEXPENSECATEGORIES_ZNAME asc "
        )
        return query.query(sb.toString(), null)
    }

    @JvmStatic
    fun getStoragePath(context: Context, subPath: String): String =
        FileStorage.getStorage(context).path + "/$subPath"

    @JvmStatic
    fun getGroupId(json: JSONObject): Int {
        // Only the first group_infos entry is used. -1 means the array or its first object is
        // absent. An entry without group_id yields 0, because optInt defaults to 0.
        val groupInfos: JSONArray? = json.optJSONArray("group_infos")
        val groupInfo: JSONObject? = groupInfos?.optJSONObject(0)
        return groupInfo?.optInt("group_id") ?: -1
    }

    @JvmStatic
    fun readTripInfo(query: Cursor, context: Context): TripDetails {
        val tripInfo = TripDetails()
        tripInfo.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", query)
        val startDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", query)
        val endDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", query)
        // Dates of 0 or 1 count as unset. Such a trip gets only its booking status, and both
        // tracking flags keep their defaults.
        if (startDate > 1L && endDate > 1L) {
            tripInfo.dateRange = com.bumptech.glide.d_2.s(startDate, endDate)
            // zjson is stored encrypted and must be decrypted before parsing. optBoolean gives
            // false for a missing key.
            val jsonObject: JSONObject = MapAppUtils.decryptString("ZZVOYAGEJSON", query, context).let {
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
    fun queryTripInfo(db: SqlDatabase): TripDetails? {
        // Only the columns that readTripInfo needs are selected. The first main row wins.
        val query =
            " SELECT  ZTI_TRIPROLE_RELATION.ZSTARTDATE as ZTI_T_ROLE_ZSTARTDATE , ZTI_TRIPROLE_RELATION.ZENDDATE as ZTI_T_ROLE_ZENDDATE , ZVOYAGE.zjson as ZZVOYAGEJSON , ZVOYAGE.ZBOOKINGSTATUS as ZVOYAGE_ZBOOKINGSTATUS FROM  ZTI_TRIPROLE_RELATION  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 "
        // Any failure, including a decrypt or parse error, becomes null. use closes the cursor
        // even on the early return.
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
        // Checks run in this order: camera, then gyroscope plus compass and location, then the
        // camera permission. The permission flow is reached only on capable hardware.
        if (!AppUtils.hasCamera(fragment.context)) {
            AppHelper.showOkMessageText(
                fragment.getString(R.string.No_camera_available),
                fragment.activity
            )
        } else {
            val context: Context = fragment.requireContext()
            // check for gyro or Compass.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                || !AppUtils.hasCompassAndLocation(context)
            ) {
                AppHelper.showOkMessageText(
                    fragment.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__),
                    fragment.activity
                )
            } else if (StringUtils.hasPermissionGranted(
                    fragment.activity,
                    Manifest.permission.CAMERA
                )
            ) {
                // With the permission already granted, the camera dialog opens directly.
                DialogHelper.showDialog(fragment.cameraRequestCode, fragment)
            } else {
                MapAppUtils.showCameraAccessDialog(fragment)
            }
        }
    }

    /**
     * Returns null on any exception during inflation or drawing.
     */
    @JvmStatic
    fun createMarkerBitmap(appCompatActivity: Context): BitmapDrawable? {
        try {
            val layout = FragmentUtils.inflateLayout(
                R.layout.marker_itinerary_big_layout,
                appCompatActivity
            )
            StringUtils.prepareView(layout)
            val markerVector: MarkerItineraryVector =
                layout.findViewById(R.id.markerVector1)
            markerVector.setSubjectMarker(
                h_2.getColor(
                    appCompatActivity,
                    R.color.map_unselected_color
                )
            )
            // Measure and layout must happen before the drawing cache is read. Otherwise the view
            // has no size to draw.
            layout.measure(
                View.MeasureSpec.getSize(layout.measuredWidth),
                View.MeasureSpec.getSize(layout.measuredHeight)
            )
            layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)
            // The cache is copied with createBitmap before it is disabled, because disabling it
            // releases the cached bitmap.
            layout.isDrawingCacheEnabled = true
            val bitmapDrawable =
                BitmapDrawable(
                    appCompatActivity.resources,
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
        // A detached fragment has no usable child fragment manager, so nothing is shown.
        if (FragmentUtils.isFragmentDetached(fragment)) {
            return
        }
        val travelListUtils = TravelListUtils.getTravelLabel(tripItemId, "")
        val fm: FragmentManager = fragment.getChildFragmentManager()
        val className = TripDialogFragment::class.java.toString()

        // Any dialog already shown under this tag is removed first, so only one trip dialog is
        // open at a time.
        FragmentHelper.removeExistingFragment(fm, className)
        val newFragment = TripDialogFragment()
        newFragment.setStyle(
            0,
            R.style.Theme_Mtrip_Dialog_FullScreen
        )
        val info = Bundle()
        info.putString("KY_DATA", travelListUtils)
        info.putInt("MODE_KEY", 100)
        newFragment.setArguments(info)
        newFragment.show(fm, className)
    }

    @JvmStatic
    fun createTextMarkerBitmap(
        title: String?,
        typeface: Typeface?,
        textSize: Float,
        appCompatActivity: Context
    ): BitmapDrawable? {
        try {
            // Use marker with title only
            val layout = FragmentUtils.inflateLayout(
                R.layout.marker_itinerary_big_layout,
                appCompatActivity
            )
            StringUtils.prepareView(layout)
            val markerVector: MarkerItineraryVector =
                layout.findViewById(R.id.markerVector1)
            // Sizes of 1 or less keep the layout's default text size.
            if (textSize > 1.0f) {
                markerVector.setTextSize(textSize)
            }
            markerVector.markerColor = h_2.getColor(appCompatActivity, R.color.map_unselected_color)
            markerVector.markerText = title
            val textAppearance: Typeface =
                TypefaceUtils.getTextAppearanceTypeface(R.style.Subhead, markerVector.context)
            val paint: Paint = markerVector.textPaint
            paint.typeface = textAppearance
            // The text is painted in the marker color set just above.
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
                    appCompatActivity.resources,
                    Bitmap.createBitmap(layout.drawingCache)
                )
            layout.isDrawingCacheEnabled = false
            BitmapRecycler.recycle(bitmapDrawable)
            return bitmapDrawable
        } catch (e: Exception) {
            return null
        }
    }

}
