package app.trip.query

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
import app.util.MapAppUtils
import app.util3.AppUtils
import app.util5.SqlDatabase

import com.acis.guides.R
import com.velbevik.MtripApplication
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.dao.model.container.travel.TravelRoles
import com.velbevik.osm.views.MarkerVector
import com.velbevik.receiver.CheckInFlightBroadcastReceiver
import com.velbevik.receiver.EventVisitBroadcastReceiver
import com.velbevik.view.component.ScoreColorTextView

import app.geo.GeoPoint
import app.settings.AppSettings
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
import app.fragment.FragmentUtils
import app.support.ContextUtils
import app.support.StringUtils

import java.io.File
import java.net.ProtocolException
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.ArrayList
import java.util.Collections
import java.util.TreeSet

import org.json.JSONObject

// Trip query helpers: status line parsing, voyage JSON fetching, marker drawables, media items
// and voyage row updates.
fun parseStatusLine(line: String): ParsedStatusLine {
    val protocol: HttpProtocol
    val codeStart: Int
    if (line.startsWith("HTTP/1.")) {
        // The status line must read "HTTP/1.x " with a space at index 8; index 7 holds the minor
        // version, so only 1.0 and 1.1 get past the check below.
        if (line.length < 9 || line[8] != ' ') throw ProtocolException("Unexpected status line: $line")
        protocol = when (line[7]) {
            '0' -> HttpProtocol.HTTP_1_0
            '1' -> HttpProtocol.HTTP_1_1
            else -> throw ProtocolException("Unexpected status line: $line")
        }
        codeStart = 9
    } else if (line.startsWith("ICY ")) {
        protocol = HttpProtocol.HTTP_1_0
        codeStart = 4
    } else {
        throw ProtocolException("Unexpected status line: $line")
    }
    // The code is always three characters. For example, "HTTP/1.1 404 Not Found" gives code 404
    // and message "Not Found".
    val codeEnd = codeStart + 3
    if (line.length < codeEnd) throw ProtocolException("Unexpected status line: $line")
    val code: Int
    if (line.length > codeEnd) {
        // Anything after the code must be set off by a space. A line that ends right after the
        // code gets an empty message.
        if (line[codeEnd] != ' ') throw ProtocolException("Unexpected status line: $line")
        val code2 = try { line.substring(codeStart, codeEnd).toInt() } catch (_: NumberFormatException) { throw ProtocolException("Unexpected status line: $line") }
        return ParsedStatusLine(protocol, code2, line.substring(codeStart + 4))
    } else {
        code = try { line.substring(codeStart, codeEnd).toInt() } catch (_: NumberFormatException) { throw ProtocolException("Unexpected status line: $line") }
    }
    return ParsedStatusLine(protocol, code, "")
}

fun fetchVoyageJson(userId: Int, context: FragmentActivity?, voyageId: Int): JSONObject? {
    if (context == null) return null
    val appCtx = context.applicationContext
    try {
        val db = SqlDatabase.getInstance(appCtx)
        var json = DataTripQueries.readTransportData(userId, voyageId, db)
        if (StringUtils.isEmpty(json)) {
            val summary = getVoyageSummary(voyageId, db) ?: return null
            if (summary.count < 1 || summary.roles == null) return null
            val resp = VoyageRemote.fetch(voyageId, null, summary.roles, appCtx)
            if (resp == null || !resp.isSuccessful) return null
            val body = JSONObject(resp.body as String)
            val voyageInfo = body.optJSONObject("voyage")
            // Receivers for this voyage are cleared before the voyage rows are rewritten from the
            // fresh response.
            EventVisitBroadcastReceiver.clearForVoyage(voyageId, appCtx)
            CheckInFlightBroadcastReceiver.clearForVoyage(voyageId, appCtx)
            writeVoyage(voyageId, summary.roles, voyageInfo, ContentValues(), db)
            val result = FragmentUtils.fetchAndMerge(voyageId, summary.roles, true, body, ResultCallback(2, context), db)
            // Nothing is returned unless the merge result is -10 and no sync is pending. Otherwise
            // the caller gets null rather than partly merged data.
            if (result != -10 || FragmentUtils.hasPendingSync(context)) return null
            json = DataTripQueries.readTransportData(userId, voyageId, db)
        }
        if (StringUtils.isEmpty(json)) return null
        return JSONObject(json)
    } catch (_: Throwable) {
        return null
    } finally {
        // This runs on every exit path, including the early null returns and any caught failure.
        CurrencySettings.releaseResources(appCtx)
    }
}

fun addBookingDates(url: String, db: SqlDatabase): String {
    var result = url
    // Only search-result URLs get the stay dates; every other URL comes back unchanged.
    if (url.startsWith("https://m.booking.com/searchresults")) {
        val holder = DestinationStore.load(true, db)
        val inDay = holder.checkIn.dayOfMonth.toString()
        // Month and day are not zero-padded. For example, day 5 of month 3 gives
        // checkin_monthday=5 and checkin_year_month=<year>-3.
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
            sb.append("&do_availability_check=1&order=popularity")
            result = sb.toString()
        }
    }
    return result
}

fun getMainVoyageId(db: SqlDatabase): Int {
    try {
        db.rawQuery(" SELECT ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 ",
            null)?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
    } catch (_: Throwable) { }
    // -1 is returned when no relation is marked main or the query fails.
    return -1
}

fun localFileExists(context: Context, fileName: String?): Boolean {
    return try {
        // A null or empty name, or any error while building the path, counts as not existing.
        if (StringUtils.isEmpty(fileName)) {
            false
        } else {
            File(getStoragePath(context, fileName!!)).exists()
        }
    } catch (_: Throwable) {
        false
    }
}

fun createMediaItem(mediaId: Int, type: Int, context: Context, title: String?, filePath: String): MediaEntry {
    val uri = StringUtils.getFileUri(context, File(filePath))
    val metadataBuilder = MetadataBuilder()
    val drmConfig: DrmConfig? = null
    // Type 7 maps to code 6 and type 6 maps to 15. Any other type leaves the code null.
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
    Checks.state(drmBuilder.licenseUri == null || drmBuilder.schemeId != null)
    // Without a file URI, the entry has no local playback config.
    val localConfig = if (uri != null) {
        LocalConfig(uri, null, if (drmBuilder.schemeId != null) DrmConfig(drmBuilder) else drmConfig, null, subtitles, null, emptyItems,
            -9223372036854775807L)
    } else {
        null
    }
    return MediaEntry(id, ClipConfig(clipBuilder), localConfig, LiveConfig(liveBuilder), metadata, requestInfo)
}

fun resetTravelPageScrollState(context: Context) {
    AppSettings.getInstance(context).removeKeys("KY_KEY_SCROLL_STATE_TRAVEL_2_0", "KY_KEY_SCROLL_STATE_TRAVEL_2_1")
}

fun createBigMarkerDrawable(context: Context, userId: Int, text: String): BitmapDrawable? = try {
    val view = FragmentUtils.inflateView(R.layout.marker_big_layout, context)
    StringUtils.ensureView(view)
    view.findViewById<MarkerVector>(R.id.markerVector1).setValues(userId, text)
    // If the view has not been measured yet, both sizes are 0, which MeasureSpec reads as
    // UNSPECIFIED, so the view is measured at its content size.
    val wSpec = View.MeasureSpec.getSize(view.measuredWidth)
    val hSpec = View.MeasureSpec.getSize(view.measuredHeight)
    view.measure(wSpec, hSpec)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    view.isDrawingCacheEnabled = true
    // The drawing cache is copied before caching is turned off, because turning it off drops the
    // cache bitmap.
    val result = BitmapDrawable(context.resources, Bitmap.createBitmap(view.drawingCache))
    view.isDrawingCacheEnabled = false
    BitmapRecycler.track(result)
    result
} catch (_: Exception) {
    null
}

fun resetTravelScrollState(context: Context) {
    AppSettings.getInstance(context).removeKeys("KY_KEY_SCROLL_STATE", "KY_KEY_SCROLL_STATE_TRAVEL_2_0_G")
}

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

fun resetShipStop(db: SqlDatabase) {
    val values = ContentValues()
    // -500 lies outside every valid latitude and longitude, so the stored stop cannot be taken for
    // a real position.
    values.put("ZUSERSHIPSTOPLON", -500.0)
    values.put("ZUSERSHIPSTOPLAT", -500.0)
    values.put("ZUSERSHIPSTOPEXPIRATION", -1)
    // Only the main voyage's row changes. With no main relation the subquery is null and no row
    // matches.
    db.update("ZVOYAGE", "ZVOYAGE.zidmtrip=( select ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 )", values, null)
}

fun createMarkerDrawable(userId: Int, text: String, font: Typeface?, context: Context): BitmapDrawable? = try {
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

fun copyUriToLocal(fileName: String, uri: Uri?, context: Context): Boolean {
    val path = getStoragePath(context, fileName)
    return try {
        // A null uri throws here and ends up as false, the same as a failed open or copy.
        context.contentResolver.openInputStream(uri!!).use { input ->
            StringUtils.copyStreamTo(input, path)
        }
    } catch (_: Exception) {
        false
    }
}

/**
 * Headers from the 304 take precedence. Cached headers are added only when no fresh header has the
 * same name, and names are compared case-insensitively. The body always comes from the cache
 * entry, or is null when there is none.
 */
fun notModifiedResponse(request: CacheableRequest, requestTimeMs: Long, headers: List<HeaderPair>): NetResponse {
    val responseCache = request.cacheEntry ?: return NetResponse(304, null, true, requestTimeMs, headers)
    // Case-insensitive, so that "ETag" and "etag" count as the same header.
    val names = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
    for (header in headers) {
        names.add(header.name)
    }
    val mergedHeaders = ArrayList(headers)
    val cacheHeaders = responseCache.headerList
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
    return NetResponse(
        304,
        responseCache.data,
        true,
        requestTimeMs,
        mergedHeaders
    )
}

fun updateShipStop(loc: GeoPoint?, expiration: OffsetDateTime?, db: SqlDatabase): Boolean {
    if (loc == null || !loc.isValid) return false
    val values = ContentValues()
    values.put("ZUSERSHIPSTOPLON", loc.longitude)
    values.put("ZUSERSHIPSTOPLAT", loc.latitude)
    // A valid location requires a non-null expiration. It is stored as epoch seconds.
    values.put("ZUSERSHIPSTOPEXPIRATION", AppUtils.toEpochSeconds(expiration!!.atZoneSameInstant(ZoneId.of("UTC"))))
    // True only when a main voyage row was updated.
    return db.update("ZVOYAGE", "ZVOYAGE.zidmtrip=( select ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 )", values, null) > 0
}

/**
 * For example, a 4000x3000 image with maxSize 1000 gives a ratio of 0.25, log base 0.5 of that is
 * 2, and the result is 4, giving 1000x750. Rounding up keeps the longest side at or under maxSize.
 */
fun calculateInSampleSize(options: BitmapFactory.Options, maxSize: Int): Int {
    val height = options.outHeight
    val width = options.outWidth
    if (height <= maxSize && width <= maxSize) return 1
    val longest = Math.max(height, width)
    var ratio = (maxSize.toDouble() / longest)
    ratio = Math.log(ratio) / Math.log(0.5)
    // Sample size is a power of two.
    return Math.pow(2.0, Math.ceil(ratio).toInt().toDouble()).toInt()
}

fun updateScheduled(voyageId: Int, db: SqlDatabase, scheduled: Boolean) {
    // A positive voyageId targets that voyage; zero or a negative value targets the main voyage.
    val sql = TravelListUtils.startUpdate(if (scheduled) 1 else 0, " update zvoyage set ZISSCHEDULED= ", " where ")
        .append(if (voyageId > 0) "${android.support.v4.media.a_2.f(voyageId, " zvoyage.zidmtrip=")}" else "ZVOYAGE.zidmtrip=( select ZTI_TRIPROLE_RELATION.ZVOYAGEID  FROM  ZTI_TRIPROLE_RELATION  WHERE   ZTI_TRIPROLE_RELATION.zismain=1 )")
        .toString()
    db.execSql(sql, null)
}

// Blends the score color through two linear segments, split at 50.
fun scoreColor(value: Int): Int {
    // Scores are expected in 0..100, and the channel math does not clamp. For example, 75 gives s
    // = 0.5 in the upper segment, which is rgb(126, 217, 0). 100 gives rgb(0, 255, 0).
    val t = value.toFloat() / 100f
    val startR = Math.min(255, Color.red(-65536))
    val startG = Math.min(0, Color.red(-65536))
    val startB = Math.min(0, Color.red(-65536))
    val midR = 252
    val midG = 179
    val midB = 0
    val endR = 0
    val endG = 255
    val endB = 0
    if (t < 0.5) {
        val s = t / 0.5
        return Color.rgb(
            (startR + s * (midR - startR)).toInt(),
            (startG + s * (midG - startG)).toInt(),
            (startB + s * (midB - startB)).toInt()
        )
    }
    val s = (t - 0.5) / (1 - 0.5)
    return Color.rgb(
        (midR + s * (endR - midR)).toInt(),
        (midG + s * (endG - midG)).toInt(),
        (midB + s * (endB - midB)).toInt()
    )
}

fun updateVoyageState(voyageId: Int, roles: TravelRoles, db: SqlDatabase) {
    val ctx = db.context
    ContextUtils.ensure(ctx)
    val fb = (ctx.applicationContext as MtripApplication).firebaseAnalytics
    // The analytics property is set before the negative-id check, so it is written even for ids
    // that change nothing else.
    fb?.setUserProperty("voyage_id", voyageId.toString())
    if (voyageId < 0) return
    val ctx2 = db.context
    CurrencySettings.markTripOpened(ctx2)
    AppSettings.getInstance(ctx2).putLong(-1L, "LAST_JOURNAL_FETCH1")
    AppSettings.getInstance(ctx2).putLong(-1L, "LAST_EXPENSE_FETCH1")
    // Every relation is cleared first, so that the one set below ends up as the only main
    // relation; getMainVoyageId reads just the first match.
    val resetMain = ContentValues()
    resetMain.put("zismain", "0")
    db.update("ZTI_TRIPROLE_RELATION", null, resetMain, null)
    var notLightGuide = true
    var forceOnline = false
    try {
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
    // The relation is marked offline only for a light guide that is not forced online. If no flag
    // row is found, both defaults give ZISOFFLINE 0.
    TravelListUtils.appendUpdateClause(sb, if (!notLightGuide && !forceOnline) 1 else 0, ", zismain=1  where  ZVOYAGEID=", voyageId, " and ZTRIPROLEID=")
    db.execSql(sb.append(roles.id).toString(), null)
    TripSync.refreshVoyage(voyageId, db)
}

fun replaceSpan(sb: SpannableStringBuilder, element: Any, start: Int, end: Int) {
    // Only spans of the same class covering exactly start..end with exclusive flags are removed,
    // so repeated calls do not stack duplicates. Other overlapping spans stay.
    for (old in sb.getSpans(start, end, element::class.java)) {
        val spanStart = sb.getSpanStart(old)
        val spanEnd = sb.getSpanEnd(old)
        if (spanStart == start && spanEnd == end && sb.getSpanFlags(old) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
            sb.removeSpan(old)
        }
    }
    sb.setSpan(element, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun createSafetyRow(type: Int, score: Int, parent: ViewGroup): View {
    val ctx = parent.context
    val row = LayoutInflater.from(ctx).inflate(R.layout.map_view_travel_safety_balloon_row, null)
    var iconKey = ""
    // Types 2 to 8 pick matching icon, title and description entries. Any other type leaves all
    // three empty.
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
    scoreView.setBackgroundColor(scoreColor(score))
    scoreView.setScore(score)
    scoreView.text = StringUtils.formatScoreLabel(score, ctx)
    return row
}

fun updateUserUpdateTime(voyageId: Int, roles: TravelRoles, db: SqlDatabase) {
    // Stores the current time in epoch seconds for this voyage and role only.
    db.execSql(" update ZTI_TRIPROLE_RELATION set ZUSERUPDATE=${AppUtils.currentEpochSeconds()} WHERE  ZVOYAGEID=$voyageId and ZTRIPROLEID=${roles.id}", null)
}

fun adjustMarkerWidth(marker: MarkerVector) {
    val textWidth = if (StringUtils.isEmpty(marker.text)) 0f else marker.paint.measureText(marker.text)
    // The width is 12dp plus the text width, rounded. For example, density 2 with 40px of text
    // gives 24 + 0.5 + 40, which is 64. The height is set equal to the width, so the marker stays
    // square.
    val width = (marker.resources.displayMetrics.density * 12f + 0.5f + textWidth).toInt()
    val lp = marker.layoutParams
    lp.width = width
    lp.height = width
}
