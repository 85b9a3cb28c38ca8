/*
 * Bundles many unrelated callback roles into one object: each constructor fixes the type code and
 * the target, and each interface method casts target to the class its role needs, some of them
 * also branching on type. The roles are image-load and permission-dialog listeners, an OkHttp
 * callback that finishes a login, a Volley response delivery through an Executor, a DASH index
 * with a single segment, an MP4-boxed WebVTT subtitle parser, and a background task that builds
 * and sends an expense report. A method called on an object built for another role throws
 * ClassCastException at its first cast. In the expense task, doInBackground returns an
 * HttpResponse whose code onPostExecute reads to decide whether to upload a receipts zip.
 */
package app.dispatch2

import alarms.ExactAlarmHelper
import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import network.HttpClient
import com.acis.guides.R
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.ObjectMetadata
import com.google.android.material.navigationrail.NavigationRailView
import com.google.firebase.auth.FirebaseAuth
import com.velbevik.view.component.ChatBubbleImageView
import com.velbevik.view.component.ImageViewWithCallBack
import com.velbevik.view.settings.app.GeneralSettingsFragment
import com.velbevik.view.travel.notification.badge.BadgeNotificationPermissionViewFragment
import okhttp3.ConnectionPool
import app.util4.AppHelper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.text.Cue
import androidx.media3.exoplayer.dash.DashSegmentIndex
import destinations.DestinationHeader
import dialogs.ErrorDialogs
import tasks.EventBus
import expenses.ExpenseReportFragment
import expenses.ExpenseReportPayload
import expenses.ExpenseSyncCallback
import app.util6.AppUtils
import config.Formats
import guides.GuideHeader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import images.ImageLoadListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import jobs.JobRunnable
import listeners.TaskCompleteDelegate
import login.LoginSession
import androidx.media3.exoplayer.dash.manifest.RangedUri
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ParsableByteArray
import androidx.appcompat.view.menu.MenuBuilder
import menu.MenuCallback
import com.android.volley.Request as ApiRequest
import com.android.volley.Response as ApiResponse
import com.android.volley.ExecutorDelivery
import overlay.OverlayPanel
import com.google.android.material.internal.ViewUtils.RelativePadding
import permission.PermissionDialogListener
import places.PlaceHeader
import prompts.TextInputDialog
import responses.ResponseReader
import network.HttpResponse
import retry.TapToRetryImageView
import java.util.concurrent.Executor
import screens.HeaderImageFragment
import screens.ImageScreen
import settings.AppSettings
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser.OutputOptions
import androidx.media3.extractor.text.SubtitleParser
import app.storage.FileStorage
import fragments.FragmentUtils
import app.expense.ExpenseSync
import androidx.media3.extractor.text.webvtt.WebvttCueInfo
import java.util.concurrent.ThreadFactory
import app.util3.AppUtils as TimeUtils
import tours.TourHeader
import app.trip.query.TripQueries
import tasks.BackgroundTask
import app.actions.UploadListener
import app.common.AuthHelper
import app.common.DeviceInfo
import common.S3ClientFactory
import common.StringUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.internal.ViewUtils.OnApplyWindowInsetsListener
import java.nio.charset.StandardCharsets
import androidx.media3.extractor.text.webvtt.WebvttCueParser

/**
 * Multi-purpose callback object: [type] selects which behaviour each method runs
 * and [target] holds the object that behaviour works on.
 */
class ActionDispatcher :
    BackgroundTask, Callback, SubtitleParser, MenuCallback, OnApplyWindowInsetsListener,
    ImageLoadListener, PermissionDialogListener, DashSegmentIndex {

    /**
     * Fixed at construction: the View, Handler and ThreadFactory constructors set 4, 13 and 8. Of
     * the methods, only the image-load and permission callbacks read it.
     */
    @JvmField
    val type: Int

    /**
     * Its class must fit the method being called, for example ParsableByteArray for parse, an
     * Executor for postResponse and LoginSession for the OkHttp callbacks.
     */
    @JvmField
    var target: Any? = null

    /**
     * Nothing here checks that target's class agrees with type. Callers pair them themselves.
     */
    constructor(target: Any?, type: Int) {
        this.type = type
        this.target = target
    }

    /**
     * Type 4: the target is the view's photoIV image, capped so that a large bitmap cannot outgrow
     * the screen.
     */
    constructor(view: View) {
        type = 4
        val imageView: ImageView = view.findViewById<ChatBubbleImageView>(R.id.photoIV)
        target = imageView
        val context: Context = view.context
        // With a 2000 by 1080 pixel screen, the caps become 1200 pixels high and 864 pixels wide,
        // truncated toward zero by toInt.
        imageView.maxHeight = (DeviceInfo.get(context).screenHeight * 0.6).toInt()
        imageView.maxWidth = (DeviceInfo.get(context).screenWidth * 0.8).toInt()
    }

    /**
     * Type 13: the target is an Executor that posts each Runnable to the handler's thread, so
     * postResponse delivers Volley results on that thread.
     */
    constructor(handler: Handler) {
        type = 13
        target = Executor { handler.post(it) }
    }

    constructor(type: Int) {
        this.type = type
        // Type 9 leaves target null. Any type other than 5, 9 or 12 gets an OkHttp ConnectionPool (5 idle connections kept 5 minutes).
        when (type) {
            5 -> target = ParsableByteArray()
            9 -> {
            }
            12 -> target = LinkedHashSet<Any>()
            else -> target = ConnectionPool(5, 5, TimeUnit.MINUTES)
        }
    }

    /**
     * Type 8: no core threads and no upper bound. The SynchronousQueue stores no tasks, so each
     * task goes to an idle thread or starts a new one, and idle threads end after 60 seconds.
     */
    constructor(threadFactory: ThreadFactory) {
        type = 8
        target = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory)
    }

    /**
     * DashSegmentIndex with exactly one segment, number 0, starting at time 0. Its duration is the
     * period duration passed as the second argument, and no later segment ever becomes available.
     */
    override fun getTimeUs(value: Long): Long {
        return 0
    }

    override fun getAvailableSegmentCount(value: Long, limit: Long): Long {
        return 1
    }

    override fun getDurationUs(value: Long, limit: Long): Long {
        return limit
    }

    /**
     * Any position maps to segment 0, the only one.
     */
    override fun getSegmentNum(position: Long, length: Long): Long {
        return 0
    }

    /**
     * TIME_UNSET reports that no further segment will appear.
     */
    override fun getNextSegmentAvailableTimeUs(value: Long, limit: Long): Long {
        return C.TIME_UNSET
    }

    override fun getFirstAvailableSegmentNum(value: Long, limit: Long): Long {
        return 0
    }

    override fun getSegmentCount(value: Long): Long {
        return 1
    }

    override fun getFirstSegmentNum(): Long {
        return 0
    }

    /**
     * OkHttp calls this when the token request fails without a response.
     */
    override fun onFailure(call: Call, e: IOException) {
        // As in onResponse: the login completes without the chat token.
        HttpClient.completeLogin((target as LoginSession).owner)
    }

    override fun onResponse(call: Call, response: Response) {
        // The whole response body is read as the custom sign-in token.
        val tokenText = ResponseReader.readBody(response)
        val listener = TaskCompleteDelegate(27)
        // A blank body skips the Firebase sign-in. The listener object is created either way but
        // is only attached here.
        if (!StringUtils.isBlank(tokenText)) {
            FirebaseAuth.getInstance().signInWithCustomToken(tokenText).addOnCompleteListener(listener)
        }
        // Runs without waiting for the Firebase sign-in to finish, so login completes before the
        // sign-in's completion listener fires.
        HttpClient.completeLogin((target as LoginSession).owner)
    }

    /**
     * The meaning depends on type. Types 0 and 14 record the outcome in a flag, type 1 shows the
     * loading holder, and types 11, 20, 22, 23 and 25 do nothing on success.
     */
    override fun onLoadSuccess() {
        when (type) {
            0 -> (target as ImageLoadState).loaded = true
            1 -> (target as TapToRetryImageView).loadingHolder.setVisibilityValue(View.VISIBLE)
            11 -> return
            14 -> (target as OverlayPanel).imageLoaded = true
            20, 22, 23, 25 -> {
            }
            else -> {
                // Every other type, including 4, 5, 8, 12 and 13, is cast to HeaderImageFragment,
                // so this path suits only objects built with that target.
                val fragment = target as HeaderImageFragment
                // The holder is touched only while the fragment is still attached, because a late
                // load result can arrive after detachment.
                if (!FragmentUtils.isDetached(fragment)) {
                    fragment.imageHolder?.setVisibilityValue(View.VISIBLE)
                }
            }
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat, initialPadding: RelativePadding): WindowInsetsCompat {
        val railView = target as NavigationRailView
        // The rail's padding flags are private in material (a set flag overrides fitsSystemWindows);
        // its own insets listener pads it by the system bars' insets as they say when the insets are
        // dispatched to it.
        ViewCompat.dispatchApplyWindowInsets(railView, insets)
        // The insets are returned unchanged, and initialPadding is not used.
        return insets
    }

    /**
     * Needs a target that is an Executor, as built by the Handler or ThreadFactory constructor.
     * ExecutorDelivery then runs the response, and the optional runnable, on that executor.
     */
    fun postResponse(originalRequest: ApiRequest<*>, response: ApiResponse<*>, runnable: Runnable?) {
        originalRequest.markDelivered()
        originalRequest.addMarker("post-response")
        // Volley's delivery runnable is private: its public ExecutorDelivery posts the same one.
        ExecutorDelivery(target as Executor).postResponse(originalRequest, response, runnable)
    }

    /**
     * Parses one MP4 WebVTT sample, a run of top-level boxes, into one CuesWithTiming. Only the
     * 'vttc' boxes yield cues, and all other boxes are skipped by their size.
     */
    override fun parse(
        inputBuffer: ByteArray,
        start: Int,
        length: Int,
        outputOptions: OutputOptions,
        output: Consumer<CuesWithTiming>,
    ) {
        // The target must be the ParsableByteArray made by the type 5 constructor. It is reused,
        // so overlapping parse calls would share it.
        val captionData = target as ParsableByteArray
        // The limit is set to start+length so that bytesLeft counts only this sample's bytes, not
        // the rest of inputBuffer.
        captionData.reset(inputBuffer, start + length)
        captionData.setPosition(start)

        val cues = ArrayList<Cue>()
        while (captionData.bytesLeft() > 0) {
            // Each box header is a 4-byte size followed by a 4-byte type.
            Assertions.checkArgument(captionData.bytesLeft() >= 8, "Incomplete Mp4Webvtt Top Level box header found.")
            val boxSize = captionData.readInt()
            // After the size is read, 4 header bytes remain before the payload. For a 24-byte box
            // with 24 bytes left, the size read leaves 20, and the check 16 <= 16 passes.
            Assertions.checkArgument(
                boxSize >= 8 && boxSize - 8 <= captionData.bytesLeft() - 4,
                "Invalid Mp4Webvtt Top Level box size found.",
            )
            // 'vttc' box
            if (captionData.readInt() == 1987343459) {
                // The payload of a 'vttc' box is a sequence of child boxes, each with its own
                // 8-byte header.
                var payloadRemaining = boxSize - 8
                var sourceText: CharSequence? = null
                var style: Cue.Builder? = null
                while (payloadRemaining > 0) {
                    Assertions.checkArgument(payloadRemaining >= 8, "Incomplete vtt cue box header found.")
                    val innerSize = captionData.readInt()
                    val innerType = captionData.readInt()
                    payloadRemaining -= 8
                    // innerSize includes its 8 header bytes, so a child smaller than 8 bytes, or
                    // one larger than what is left of the parent, fails the check.
                    val innerPayloadSize = innerSize - 8
                    Assertions.checkArgument(
                        innerPayloadSize >= 0 && innerPayloadSize <= payloadRemaining,
                        "Invalid vtt cue box size found.",
                    )
                    // The child payload is decoded as UTF-8 straight from the backing array, then
                    // skipped, so the read position moves past it.
                    val text = String(
                        captionData.data, captionData.position, innerPayloadSize, Charsets.UTF_8,
                    )
                    captionData.skipBytes(innerPayloadSize)
                    payloadRemaining -= innerPayloadSize
                    // 'sttg' box: cue settings
                    if (innerType == 1937011815) {
                        // media3's settings parser is package-private: its public cue parser
                        // reads the settings from a cue header line.
                        style = parseCueBlock(text, "")?.cue?.buildUpon()
                        continue
                    }
                    // 'payl' box: cue text
                    if (innerType == 1885436268) {
                        // Trimming removes spaces and control characters at both ends. If the text
                        // cannot be parsed, an empty string is used. A later payload box replaces
                        // an earlier one.
                        sourceText = parseCueBlock("", text.trim { it <= ' ' })?.cue?.text ?: ""
                    }
                }
                // A 'vttc' box without a payload child still produces a cue, with empty text.
                if (sourceText == null) {
                    sourceText = ""
                }
                val cue: Cue
                // When settings were found, their builder keeps position, alignment and size, and
                // only the text is replaced. Otherwise the cue uses WebVTT's default layout.
                if (style != null) {
                    style.setText(sourceText)
                    cue = style.build()
                } else {
                    cue = WebvttCueParser.newCueForText(sourceText)
                }
                cues.add(cue)
                continue
            }
            // Non-'vttc' boxes are skipped by their size, excluding the 8 header bytes already
            // read.
            captionData.skipBytes(boxSize - 8)
        }
        // Start and duration are left unset, so the timing comes from the surrounding sample. The
        // list may be empty.
        output.accept(CuesWithTiming(cues, C.TIME_UNSET, C.TIME_UNSET))
    }

    /**
     * Type 15 is a GeneralSettingsFragment: it refreshes its switches and shows dialog 901. Every
     * other type refreshes a BadgeNotificationPermissionViewFragment.
     */
    override fun onGranted() {
        if (type == 15) {
            val fragment = target as GeneralSettingsFragment
            fragment.refreshSwitches()
            ErrorDialogs.show(901, fragment.activity)
            return
        }
        (target as BadgeNotificationPermissionViewFragment).refreshPermissionState()
    }

    /**
     * Does the same as onGranted, for a permission that was already held when asked.
     */
    override fun onAlreadyGranted() {
        if (type == 15) {
            val fragment = target as GeneralSettingsFragment
            fragment.refreshSwitches()
            ErrorDialogs.show(901, fragment.activity)
            return
        }
        (target as BadgeNotificationPermissionViewFragment).refreshPermissionState()
    }

    override fun getSegmentUrl(value: Long): RangedUri {
        return target as RangedUri
    }

    /**
     * Shows a fallback for each type. Types 11 and 20 clear the image and show the default
     * destination background, type 22 sets that drawable on the image view, type 23 only clears
     * the image, and type 25 lets the screen draw its own default.
     */
    override fun onLoadFailed(): Boolean {
        when (type) {
            0 -> (target as ImageLoadState).loaded = false
            1 -> (target as TapToRetryImageView).loadingHolder.setVisibilityValue(View.GONE)
            11 -> {
                val listHolder = target as DestinationHeader
                listHolder.imageHolder.clearImage()
                val imageHolder = listHolder.imageHolder
                imageHolder.setVisibilityValue(View.VISIBLE)
                imageHolder.setPlaceholder(R.drawable.default_destination_bkg)
            }
            14 -> (target as OverlayPanel).imageLoaded = false
            20 -> {
                val placeHeader = target as PlaceHeader
                placeHeader.imageHolder.clearImage()
                val imageHolder = placeHeader.imageHolder
                imageHolder.setVisibilityValue(View.VISIBLE)
                imageHolder.setPlaceholder(R.drawable.default_destination_bkg)
            }
            22 -> {
                val tourHeader = target as TourHeader
                tourHeader.imageHolder.setVisibilityValue(View.VISIBLE)
                (tourHeader.imageHolder.target as ImageViewWithCallBack).setImageResource(R.drawable.default_destination_bkg)
            }
            23 -> {
                val guideHeader = target as GuideHeader
                guideHeader.imageHolder.setVisibilityValue(View.VISIBLE)
                guideHeader.imageHolder.clearImage()
            }
            25 -> (target as ImageScreen).showDefaultImage()
            else -> {
                val fragment = target as HeaderImageFragment
                if (!FragmentUtils.isDetached(fragment)) {
                    fragment.imageHolder?.setVisibilityValue(View.GONE)
                }
            }
        }
        // Returns false in every case.
        return false
    }

    /**
     * The target must be an ExpenseReportFragment, shared by all three task methods.
     */
    override fun onPreExecute(): Boolean {
        val fragment = target as ExpenseReportFragment
        // When offline, the helper handles the notice and the task stops here.
        if (!AppHelper.checkNetworkOrShowLater(
                R.string.You_are_not_connected_to_the_Internet,
                fragment,
            )
        ) {
            return false
        }
        val emailSubject = fragment.getString(R.string.Send_the_expense_report_to_tow_points_)
        // The stored value under KY_EX_T_S_DATA pre-fills the dialog and is read again in
        // doInBackground as the report data.
        val expenseData = AppSettings.getInstance(fragment.context).getString("KY_EX_T_S_DATA", "")
        val emailHint = fragment.getString(R.string.email_address)
        // Both paths return false. The report itself is sent through dialog 32 rather than from
        // here.
        TextInputDialog.show(
            32,
            fragment.childFragmentManager,
            emailSubject,
            expenseData,
            emailHint,
        )
        return false
    }

    /**
     * Unlike onGranted, dismissing shows no dialog: each fragment only refreshes its state.
     */
    override fun onDismissed() {
        if (type == 15) {
            (target as GeneralSettingsFragment).refreshSwitches()
            return
        }
        (target as BadgeNotificationPermissionViewFragment).refreshPermissionState()
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
    }

    /**
     * Each new set of cues replaces the ones shown before.
     */
    override fun getCueReplacementBehavior(): Int {
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE
    }

    /**
     * Reads the HttpResponse built by doInBackground. Code 201 means no receipt images, and
     * another passing code means a receipts zip is ready to upload.
     */
    override fun onPostExecute(receivedObject: Any?): Boolean {
        val response = receivedObject as HttpResponse?
        val fragment = target as ExpenseReportFragment
        val context: Context? = fragment.context
        // A fragment that detached while the task ran is left alone.
        if (FragmentUtils.isDetached(fragment)) {
            return false
        }
        // A failed or empty response stops the send button's waiting state and shows an error
        // snackbar.
        if (!HttpResponse.isSuccess(response) || StringUtils.isNullOrEmpty(response?.body)) {
            fragment.sendButton?.stopWaiting()
            AppUtils.showSnackbar(fragment.contentView, R.string.There_was_an_error_while_sending_your_expense_report)
            return false
        }
        // Without images, only the report job is posted, through the event bus.
        if (response?.code == 201) {
            val payload = response.body as ExpenseReportPayload
            EventBus.post(JobRunnable(fragment, payload, 26))
        } else {
            val payload = response?.body as ExpenseReportPayload
            // With images, the zip at zipPath is uploaded under uploadKey, and UploadListener
            // follows the transfer.
            val metadata = ObjectMetadata()
            metadata.contentType = "application/zip"
            TransferUtility.builder().s3Client(S3ClientFactory.create(context)).context(context).build()
                .upload("cdn.example", payload.uploadKey, File(payload.zipPath), metadata, null)
                .setTransferListener(UploadListener(fragment, payload))
        }
        return false
    }

    /**
     * Runs off the main thread. It syncs the voyage's expenses, zips any receipt images and
     * returns an HttpResponse whose body is the payload and whose code encodes the outcome.
     */
    override fun doInBackground(): Any? {
        val response = HttpResponse()
        val fragment = target as ExpenseReportFragment
        val context: Context? = fragment.context
        val appSettings: AppSettings = AppSettings.getInstance(context)

        // -1 means no voyage was chosen, so the current voyage is looked up and stored back on the
        // fragment.
        if (fragment.voyageId == -1) {
            fragment.voyageId = TripQueries.getCurrentVoyageId(fragment.getDatabase())
        }
        val httpCode: Int
        val voyageId: Int = fragment.voyageId
        val fetched: HttpResponse = HttpClient.fetchExpenses(voyageId, context)

        val safeUserId: Int = AuthHelper.getUserId(context)
        val payload = ExpenseReportPayload()

        if (HttpResponse.isSuccess(fetched)) {

            // ok starts as the sync result and can later be cleared by a failed lookup or zip.
            var ok: Boolean = ExpenseSync.syncExpenses(
                safeUserId,
                voyageId,
                StringUtils.parse(fetched.body as String?),
                ExpenseSyncCallback(this, 0),
                context,
            )

            // The fetch time is saved after a successful fetch and also after a failed one.
            AppSettings.getInstance(context).put(
                TimeUtils.currentEpochMillis(),
                "LAST_EXPENSE_FETCH1",
            )
            // A detached fragment ends the task with null, before any file work.
            if (FragmentUtils.isDetached(fragment)) {
                return null
            }

            // For user 7 and voyage 42, the key is user_pictures/7/voyages/42/receipts.zip and the
            // zip is rootPath/receipts_7_42.zip.
            payload.uploadKey = String.format(Formats.locale, "user_pictures/%d/voyages/%d/receipts.zip", safeUserId, voyageId)
            payload.zipPath = FileStorage.get(context).rootPath + "/receipts_" + safeUserId + "_" + voyageId + ".zip"
            val receiptsDir: String? = FileStorage.get(context).getReceiptsDir(safeUserId, voyageId)
            // Any zip left from an earlier run is deleted, so a stale archive cannot be uploaded.
            File(payload.zipPath).delete()
            var hasImages = false
            val database = fragment.getDatabase()
            try {
                // Finds at most one expense of this voyage and user that has both a non-empty
                // image URL and a non-empty file name. Both IDs are Ints, so the concatenated SQL
                // holds only digits.
                val cursor: Cursor? = database.rawQuery(
                    ("select zexpense.z_pk  from zexpense  where " +
                            " (zexpense.ZIMAGEURL not null  and zexpense.ZIMAGEFILENAME not null  " +
                            "and zexpense.ZIMAGEURL !='' " +
                            " and zexpense.ZIMAGEFILENAME !='' ) " +
                            " and zexpense.ZVOYAGEID=" + voyageId + " and zexpense.ZUSERID=" + safeUserId +
                            " limit 1 "),
                    null,
                )
                cursor?.use { c ->
                    if (c.moveToNext()) {
                        // The primary key of a matching row marks that images exist.
                        hasImages = (c.getInt(0) > 0)
                    }
                }
            } catch (e: Throwable) {
                // the receipts could not be looked up: the report fails rather than going without them
                ok = false
            }

            if (hasImages) {
                // Kotlin's and is not short-circuit, so the zip is built even when ok is already
                // false.
                ok = ok and StringUtils.zip(receiptsDir, payload.zipPath)
            }

            payload.reportData = appSettings.getString("KY_EX_T_S_DATA", "")
            payload.voyageId = voyageId
            payload.language = appSettings.locale.language
            response.body = payload
            // ok with images gives 200, ok without images gives 201, and a failed step gives 401.
            httpCode = if (ok) {
                if (hasImages) {
                    HttpURLConnection.HTTP_OK
                } else {
                    HttpURLConnection.HTTP_CREATED
                }
            } else {
                HttpURLConnection.HTTP_UNAUTHORIZED
            }
        } else {
            // A failed fetch returns 401 with an empty body and skips the sync and the zip.
            response.code = HttpURLConnection.HTTP_UNAUTHORIZED
            AppSettings.getInstance(context).put(
                TimeUtils.currentEpochMillis(),
                "LAST_EXPENSE_FETCH1",
            )
            httpCode = response.code
        }

        response.code = httpCode
        return response
    }

    /**
     * The segment count is known, so the index is not a template that grows.
     */
    override fun isExplicit(): Boolean {
        return true
    }

    override fun reset() {
    }

    /**
     * No menu item is handled here, so the event is left to others.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        return false
    }

    override fun onLoadStarted() {
    }

    /**
     * Denial turns the exact-alarm switch off through ExactAlarmHelper. Only type 15 also shows
     * dialog 901.
     */
    override fun onDenied() {
        if (type == 15) {
            val fragment = target as GeneralSettingsFragment
            ExactAlarmHelper.setEnabled(false, fragment.notificationSwitch, fragment)
            ErrorDialogs.show(901, fragment.activity)
            return
        }
        val fragment = target as BadgeNotificationPermissionViewFragment
        ExactAlarmHelper.setEnabled(false, fragment.permissionSwitch, fragment)
    }

    /**
     * One WebVTT cue block ("00:00.000 --> 00:00.000 <settings>" then the cue text) parsed by
     * media3's public WebvttCueParser.parseCue: the cue carries the settings and the styled text.
     */
    private fun parseCueBlock(settings: String, cueText: String): WebvttCueInfo? {
        // The header needs timings, but parse keeps only the cue's settings and text, so the zero
        // times are never read. The trailing blank line ends the cue block.
        val block = "00:00.000 --> 00:00.000 " + settings + "\n" + cueText + "\n\n"
        return WebvttCueParser.parseCue(ParsableByteArray(block.toByteArray(StandardCharsets.UTF_8)), Collections.emptyList())
    }
}
