package app.trip.query

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.s_2
import app.util3.AppUtils
import bitmap.BitmapRecycler
import bubble.ColumnLoader
import bubble.PoiBubbleItem
import bubble.SubjectBubbleItem
import builder.PathBuilder
import com.acis.guides.R
import com.bumptech.glide.d_2
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.dao.model.container.travel.TravelRoles
import com.velbevik.view.component.PositionImageView
import com.velbevik.view.component.RatingTextView
import com.velbevik.view.component.ScoreColorTextView
import com.velbevik.workers.location.BaseLocationWorker
import app.util.MapAppUtils
import fragment.FragmentUtils
import app.holder.Delegate
import org.mapsforge.android.maps.h_2
import app.region.MapPoint
import settings.AppSettings
import sql.QueryUtils
import app.util5.SelectBuilder
import app.util5.SqlDatabase
import util.StringUtils
import util.TextPatterns
import voyage.VoyageSummary
import java.util.Arrays
import java.util.regex.Pattern

// Bubble binders for subject and point-of-interest markers, trip and voyage lookups run
// against the database, and drag-callback hooks that subclasses override.
abstract class TripQueries {

    companion object {

        /** Renders the bubble layout for the given point into a drawable, shifted to stay on screen. */
        @JvmStatic
        fun renderBubbleBitmap(anchorPoint: MapPoint?, mapView: h_2?, baseLayoutId: Int, labelTypeFace: Typeface?, appContext: Context): BitmapDrawable? {
            // Any failure returns null instead of a drawable. This includes a map view that is not
            // a Delegate and a balloon whose layout params are not LinearLayout params.
            return try {
                val baseView = FragmentUtils.inflateView(baseLayoutId, appContext)
                val bubbleView = baseView
                // The point is bound as a subject bubble, so the subject layout ids must exist in
                // baseLayoutId.
                bindSubjectBubble(anchorPoint, labelTypeFace, bubbleView)
                val balloonItem = baseView.findViewById<View>(R.id.mainViewBubble)
                // Screen position of the anchor, used below to keep the balloon inside the display
                // width.
                val location = Point()
                (mapView as Delegate).mapToScreen(anchorPoint, location)
                val size = appContext.resources.displayMetrics
                val displayWidth = size.widthPixels
                var leftMargin = 0
                var rightMargin = 0
                // The cast requires mainViewBubble to sit in a LinearLayout; any other parent
                // throws and ends in null.
                var param: ViewGroup.MarginLayoutParams = balloonItem.layoutParams as LinearLayout.LayoutParams
                // A bare size passed as a MeasureSpec has mode UNSPECIFIED, so the view takes its
                // wanted size. This first pass only gives the balloon width for the margin maths.
                bubbleView.measure(
                    View.MeasureSpec.getSize(bubbleView.measuredWidth),
                    View.MeasureSpec.getSize(bubbleView.measuredHeight)
                )
                val balloonViewWidth = balloonItem.measuredWidth
                val centerOffset = balloonViewWidth / 2
                // Here location.x is below half the balloon width, so balloonViewWidth -
                // location.x is always more than centerOffset. The margin is therefore always
                // centerOffset - 5. For example, width 400 and x 50 give 350, capped to 195.
                if (location.x < centerOffset) {
                    leftMargin = (balloonViewWidth - location.x).coerceAtMost(centerOffset - 5)
                    param.setMargins(leftMargin, 0, 0, 0)
                    balloonItem.layoutParams = param
                } else if (location.x + centerOffset > displayWidth) {
                    // The sum is at least centerOffset, so the result is always centerOffset - 5.
                    // For example, display 1080, x 1000 and balloon 400 give 120 + 80 = 200,
                    // capped to 195.
                    rightMargin = (location.x + centerOffset - displayWidth + (displayWidth - location.x).coerceAtLeast(5)).coerceAtMost(centerOffset - 5)
                }
                if (leftMargin > 0 || rightMargin > 0) {
                    param.setMargins(leftMargin, 0, rightMargin, 0)
                    balloonItem.layoutParams = param
                }
                // Measured again because the new margins change the bubble's size.
                bubbleView.measure(
                    View.MeasureSpec.getSize(bubbleView.measuredWidth),
                    View.MeasureSpec.getSize(bubbleView.measuredHeight)
                )
                val w = bubbleView.measuredWidth
                val h = bubbleView.measuredHeight
                // The view must be laid out at its measured size before the drawing cache holds
                // anything.
                bubbleView.layout(0, 0, w, h)
                bubbleView.isDrawingCacheEnabled = true
                // The bitmap is taken while the drawing cache is on. The cache is turned off right
                // after.
                val bitmapDroidGap = BitmapDrawable(appContext.resources, Bitmap.createBitmap(bubbleView.drawingCache))
                bubbleView.isDrawingCacheEnabled = false
                // The value is not used.
                val pattern: Pattern = TextPatterns.PATTERN
                val bitmap = BitmapDrawable(appContext.resources, bitmapDroidGap.bitmap)
                BitmapRecycler.track(bitmap)
                return bitmap
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun shouldPromptTravellerTracking(cursor: Cursor, context: Context): Boolean {
            // Tracking is only offered for a confirmed booking whose trip has not ended.
            val bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
            if (isBookingStatusConfirmed(bookingStatus)) {
                val startDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
                val endDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
                // Dates of 0 or 1 count as unset. Tracking stays possible until
                // TRACKING_TIME_MARGIN after the end date.
                if (startDate > 1 && endDate > 1 && AppUtils.now() < AppUtils.timestampToEpochMillis(d_2.g(endDate)) + BaseLocationWorker.TRACKING_TIME_MARGIN) {
                    val root = StringUtils.parseJsonObject(MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, context))
                    // Both flags must be true. A missing key reads as false.
                    return root.optBoolean("manage_allow_travellers_tracking") && root.optBoolean("prompt_travellers_before_tracking_gps")
                }
            }
            return false
        }

        @JvmStatic
        fun findMainDestinationId(db: SqlDatabase): Int {
            // Returns -1 when no main relation exists or the query fails. Only the first main row
            // is read.
            try {
                var cursor: Cursor? = db.rawQuery(" select ZTI_TRIPROLE_RELATION.ZCURRENT_DESTINATIONID  FROM ZTI_TRIPROLE_RELATION  WHERE  ZTI_TRIPROLE_RELATION.zismain=1 ", null as Array<String?>?)
                cursor.use { cur -> if (cur!!.moveToFirst()) return cur.getInt(0) }
            } catch (e: Throwable) {
            }
            return -1
        }

        @JvmStatic
        fun hasMenuItemUrl(urlToVerify: String, db: SqlDatabase): Boolean {
            // False when there is no voyage JSON or it has no "menu_items" array.
            val rootjson = TripQueries.getMainVoyageJson(db) ?: return false
            val jArrayUrl = rootjson.optJSONArray("menu_items") ?: return false
            for (i in 0 until jArrayUrl.a.size) {
                val json = jArrayUrl.k(i)
                // URLs match regardless of letter case.
                if (urlToVerify.equals(json.optString("url"), ignoreCase = true))
                    return true
            }
            return false
        }

        @JvmStatic
        fun getVoyageSummary(voyageId: Int, db: SqlDatabase): VoyageSummary? {
            // Returns null when the voyage has no trip-role row or any step throws.
            try {
                val c = queryTripRoles(voyageId, db)
                c.use { cursor -> if (cursor!!.moveToFirst()) {
                    val instance = VoyageSummary()
                    instance.shouldUpdate = false
                    instance.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor)
                    instance.role = TravelRoles.getRoleById(MapAppUtils.getIntColumn("ZTI_TRIPROLE_RELATION_ZTRIPROLEID", cursor))
                    instance.timestamp = d_2.g(MapAppUtils.getLongColumn("ZVOYAGE_TIMESTAMP", cursor))
                    instance.lastUpdate = d_2.g(MapAppUtils.getLongColumn("ZVOYAGE_LASTEST_UPDATE", cursor))
                    instance.hasDestinations = MapAppUtils.getLongColumn("HAS_AT_LEASE_ONE_DESTINATIONS", cursor) > 0
                    instance.shouldUpdate = MapAppUtils.getIntColumn("ZVOYAGE_ZSHOULDUPDATE", cursor) == 1
                    val startDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZSTARTDATE", cursor)
                    val endDate = MapAppUtils.getLongColumn("ZTI_T_ROLE_ZENDDATE", cursor)
                    // The trip range is set only when both dates are above 1; otherwise it is left
                    // unset.
                    if (startDate > 1 && endDate > 1)
                        instance.tripRange = d_2.s(startDate, endDate)
                    instance.bookingStatus = MapAppUtils.getStringColumn("ZVOYAGE_ZBOOKINGSTATUS", cursor)
                    val voyageJson = MapAppUtils.decryptString("ZZVOYAGEJSON", cursor, db.context)
                    // The tracking flags are read only from non-empty JSON. Otherwise they keep
                    // their default values.
                    if (!StringUtils.isNullOrEmpty(voyageJson)) {
                        val root = StringUtils.parseJsonObject(voyageJson)
                        instance.allowTravellersTracking = root.optBoolean("manage_allow_travellers_tracking")
                        instance.promptTravellers = root.optBoolean("prompt_travellers_before_tracking_gps")
                    }
                    return instance
                } }
            } catch (e: Throwable) {}
            return null
        }

        @JvmStatic
        fun hasAnyVoyage(db: SqlDatabase): Boolean {
            try {
                // The row is taken with no ordering, and its voyage id must be above 0 to count.
                var cursor: Cursor? = db.rawQuery(" SELECT ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION limit 1 ", null as Array<String?>?)
                cursor.use { cursor1 -> return cursor1!!.moveToFirst() && cursor1.getInt(0) > 0 }
            } catch (e: Throwable) {
            }
            return false
        }

        @JvmStatic
        fun getRoleForVoyage(voyageId: Int, db: SqlDatabase): TravelRoles {
            try {
                // Rows are ordered by zismain descending, so the main relation's role wins when
                // the voyage has several.
                var cursor: Cursor? = db.rawQuery(" SELECT ZTI_TRIPROLE_RELATION.ZTRIPROLEID  FROM  ZTI_TRIPROLE_RELATION  WHERE  ZTI_TRIPROLE_RELATION.ZVOYAGEID=$voyageId order by  ZTI_TRIPROLE_RELATION.zismain desc ", null as Array<String?>?)
                cursor.use { cursor1 -> if (cursor1!!.moveToFirst()) return TravelRoles.getRoleById(cursor1.getInt(0)) }
            } catch (e: Throwable) {
            }
            // Falls back to traveller when there is no row or the query fails.
            return TravelRoles.ROLE_TRAVELER
        }

        @JvmStatic
        fun isUberServiceEnabled(db: SqlDatabase): Boolean {
            try {
                // The column name comes from ColumnLoader, and any value above 0 means enabled.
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
            // Falls back to traveller when there is no main relation or the query fails.
            return TravelRoles.ROLE_TRAVELER
        }

        @JvmStatic
        fun bindSubjectBubble(item: SubjectBubbleItem?, labelTypeFace: Typeface?, bubbleView: View?) {
            // A null item or view leaves the bubble untouched.
            if (item == null || bubbleView == null)
                return
            bubbleView.findViewById<View>(R.id.iconSubject1BkgLL).setBackgroundColor(item.backgroundColor)
            val ITV = bubbleView.findViewById<TextView>(R.id.iconSubject1ITV)
            ITV.typeface = labelTypeFace
            ITV.text = item.label
            bubbleView.findViewById<TextView>(R.id.balloon_item_title).text = item.title
            // Without a rating the rating view is left as it was, unlike the POI bubbles, which
            // hide it.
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
                // INVISIBLE hides the rating but keeps its space, so the layout does not shift.
                rating != null -> rating.visibility = View.INVISIBLE
            }
        }

        /** Selects the active points of interest of a tour subject in the selected guide.  */
        @JvmStatic
        fun querySubjectPois(subjectId: Int, poiBubbleFilter: String?, poiFilter: String?, db: SqlDatabase): Cursor? {
            // The scope chooses the city-area and POI-id joins.
            val scope: String = AppSettings.getSelectedScope(db.context)
            val joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip " +
                    QueryUtils.cityAreaJoin("ZPOI.ZCITYAREA", scope) + QueryUtils.poiIdJoin("ZPOI.ZIDMTRIP", scope) +
                    " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture ON ZPOI.zpicture>0 AND ZPOI.zpicture = zpicture.zidmtrip  left join ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  LEFT JOIN zmodeltag ON zmodeltag.ZMODELIDSHARE=zpoi.zidshare AND zmodeltag.zmodelid=zpoi.zidmtrip  AND zmodeltag.zmodeltype='poi'"
            // POIs must have an active, visible relation to a POI in the same city. When neither
            // ancillary 4 nor 55 is active, the tag subquery returns no row. The tag is then
            // compared with NULL and nothing is selected.
            val where = TravelListUtils.buildTravelFilter(
                    subjectId,
                    " zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND zpoi.ZHIDDEN  = 0  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=",
                    " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN = 0 )  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  ")
                    .append(if (StringUtils.isNullOrEmpty(poiFilter)) "" else " AND " + QueryUtils.filterCondition(poiFilter)).toString()
            // poiBubbleFilter feeds the "Others" condition, and its label comes from a string
            // resource.
            return db.queryWithJoin("zsubject", joins, SelectBuilder.POI_COLUMNS,
                PathBuilder.buildPath(where).append(SelectBuilder.buildOthersCondition(
                        poiBubbleFilter, db.context.getString(R.string.Others), false)).toString(), arrayOf<String>(), null)
        }

        /** Selects the subject ids configured for the guide with the given sku.  */
        @JvmStatic
        fun querySubjectIds(selectedGuide: String?, isTrip: Boolean, db: SqlDatabase): Cursor? {
            // Outside a trip, the ids are the active subject items of the main voyage. Subjects
            // named in the data of an inactive ancillary item are left out. Inside a trip, they
            // are the distinct active subjects of the guide with this sku.
            return if (!isTrip)
                    // A null sku becomes the text "null" and is bound as that literal.
                    db.rawQuery(" SELECT ZSUBJECTCONFITEM.zsubject  FROM ZACTIVEITEM  left join ZTI_TRIPROLE_RELATION ON ZTI_TRIPROLE_RELATION.zismain=1  left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID  LEFT JOIN zguide ON zguide.zsku=?  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND ZSUBJECTCONFITEM.zsubject=ZACTIVEITEM.ZIDMTRIP  WHERE ZACTIVEITEM.ZVOYAGEID=zvoyage.zidmtrip  AND ZACTIVEITEM.ZISACTIVE=1  AND ZACTIVEITEM.ZACTIVEITEMTYPE='Subject'  AND ZSUBJECTCONFITEM.zsubject not in  ( SELECT ZACTIVEITEM.ZDATA  FROM ZACTIVEITEM  WHERE ifnull(ZACTIVEITEM.ZDATA,'')!=''  AND ZVOYAGEID =zvoyage.zidmtrip  AND ZISACTIVE=0  AND ZACTIVEITEMTYPE='Ancillary')", arrayOf<String?>(selectedGuide.toString()))
            else
                    db.rawQuery(" select distinct ZSUBJECTCONFITEM.zsubject  from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku=? and zsubject.zisactive=1 ", arrayOf<String?>(selectedGuide.toString()))
        }

        /** Selects the ancillaries of the guide's source configuration.  */
        @JvmStatic
        fun queryAncillaries(guideId: Int, db: SqlDatabase): Cursor? {
            // One row per city of the guide. Each row holds the active flag, the ancillary id and
            // the city id, and only ancillaries with a source type above 0 are included.
            return db.rawQuery(" SELECT  zancillary.zisactive , zancillary.zidmtrip, city.zidmtrip FROM zancillary  LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zancillary.zsourcetype LEFT JOIN ZGUIDE ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF left join zcity city on city.zguide=zguide.zidmtrip  WHERE  zguide.ZIDMTRIP= $guideId AND zancillary.zsourcetype>0 ", null as Array<String?>?)
        }

        @JvmStatic
        fun bindCompositeBubble(item: PoiBubbleItem?, labelTypeFace: Typeface?, bubbleView: View?) {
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

            val scoreLayout = anchor.findViewById<ViewGroup>(R.id.scoresLL)
            // Old rows are cleared first, so an empty score list leaves no rows from a previous
            // item.
            scoreLayout.removeAllViews()

            if (StringUtils.isNullOrEmpty(item.scoreList))
                return
            // Trailing empty parts are dropped. "a,b," gives two entries, and "," gives none.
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
            Arrays.sort(scoreDetails, s_2(3))
            for (scoreDetail in scoreDetails) {
                try {
                    // Each entry is "first---###---second", and both parts must parse as integers.
                    val scoreParts = scoreDetail.split("---###---".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val scoreDetailRowView = TripQueries.createSafetyRow(Integer.parseInt(scoreParts[0]), Integer.parseInt(scoreParts[1]), scoreLayout)
                    // Entries that are malformed or not numeric are skipped, and the rest are
                    // still shown.
                    scoreLayout.addView(scoreDetailRowView)
                } catch (e: Exception) {
                }
            }
        }
    }

    abstract fun onEdgeDragStarted(edgeFlags: Int)

    /** Possibility to override.  */
    open fun onScrolled(dx: Int, dy: Int) {}

    /** Possibility to override.  */
    open fun onReset() {}

    /** Possibility to override.  */
    open fun onViewAttached(view: View?, index: Int) {}

    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean

    abstract fun onViewPositionChanged(changedView: View, left: Int, top: Int)

    abstract fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float)

    abstract fun clampViewPositionHorizontal(child: View, left: Int): Int

    abstract fun clampViewPositionVertical(child: View, top: Int): Int

    /**
     * The default range is 0; subclasses override it to allow horizontal dragging.
     */
    open fun getViewHorizontalDragRange(child: View): Int {
        return 0
    }

    open fun getViewVerticalDragRange(): Int {
        return 0
    }

}
