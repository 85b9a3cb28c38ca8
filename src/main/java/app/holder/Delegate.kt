/*
 * One object adapts many callback interfaces: the role each instance plays comes from `kind` and
 * the object stored in `target`. Methods such as onLoadStarted, onLoadFailed, canStart,
 * doInBackground, onStart and onResult branch on kind. The remaining methods cast target straight
 * to the type they need, so calling one on an instance built for another role throws
 * ClassCastException. In the task roles, onStart disables the dialog's inputs, canStart validates
 * them, doInBackground runs the network call and returns a response or status code, and onResult
 * re-enables the inputs and shows the outcome. Other roles fill a metadata Bundle, convert between
 * map coordinates and view pixels, or parse caption descriptors.
 */
package app.holder

import app.util2.GuideUtils
import alarms.AlarmPermissionDialog
import app.util4.AppHelper
import android.app.Application
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Typeface
import android.media.Rating
import android.media.browse.MediaBrowser
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.service.media.MediaBrowserService
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.MenuItemHoverListener
import androidx.fragment.app.Fragment
import audio.AudioRenderer
import audio.DispatchTask
import auth.LoginDialog
import auth.LoginHost
import callbacks.ResetCallback
import camera.ImageHandle
import camera.SessionState
import charsets.CharsetConstants
import choices.ChoiceListener
import com.acis.guides.R
import com.velbevik.view.component.ChatBubbleImageView
import com.velbevik.view.travel.trip.activity.TripActivity
import app.storage.FileStorage
import fragments.FragmentUtils
import config.ApiConfig
import config.Formats
import core.ChatMessageHolder
import app.trip.query.TripQueries
import covers.CoverLoader
import datastore.CorruptionError
import datastore.CorruptionHandler
import trips.DeepLinkMessage
import holders.DestinationHolder
import dialogs.ErrorDialogs
import documents.DocumentLinkDialog
import downloads.DownloadRequest
import app.util.MapAppUtils
import events.PairRunnable
import executors.CloseRunnable
import fonts.TextStyleUpdater
import fonts.TypefaceCallback
import format.FormatBuilder
import format.ImageTypes
import format.MediaFormat
import futures.FutureListener
import app.geo.GeoPoint
import guides.GuideCard
import images.ImageLoadListener
import immutable.ImmutableSequence
import itinerary.ItineraryItem
import app.actions.ActivityLauncher
import listeners.ForwardingListener
import mediautil.ByteReader
import mediautil.Logger
import menu.MenuCallback
import menu.PopupMenuEntry
import menu.SubmenuPopup
import menus.MenuHost
import mercator.TileMath
import metadata.MediaMetadataKeys
import metadata.RatingValue
import network.HttpClient
import network.HttpHeader
import network.HttpResponse
import org.json.JSONObject
import org.mapsforge.android.maps.MapView
import org.mapsforge.android.maps.Projection
import photos.PhotoLoader
import pickers.ItemPickerDialog
import requests.DocumentRequests
import alarms.ExactAlarmHelper
import settings.AppSettings
import sync.ActivitiesSyncDialog
import tasks.BackgroundTask
import app.util3.AppUtils
import trip.TripMessageListener
import tsreader.StreamInfo
import utils.AppComponents
import app.common.AuthHelper
import app.common.CryptoUtils
import utils.Base64Utils
import app.common.DeviceInfo
import common.StringUtils
import utils.UserIdStore
import core.RemoteImageView
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.regex.Pattern

/**
 * Each interface method is meaningful only for the kinds whose target type it casts to, so the
 * constructor used decides which callbacks may be routed here.
 */
class Delegate : ImageLoadListener, TypefaceCallback, ChoiceListener, BackgroundTask, FutureListener, MenuItemHoverListener,
    MenuCallback, CorruptionHandler, TripMessageListener, Projection, ResetCallback {

    // Selects which role this instance plays and how target is interpreted.
    @JvmField
    val kind: Int

    /**
     * Its runtime type depends on kind, for example a Bundle for 26, a Function1 for 17 or a
     * MapView for the projection methods, and every cast below relies on that pairing.
     */
    @JvmField
    var target: Any? = null

    /**
     * Generic form: the caller supplies both the role and the matching target, and nothing checks
     * that they agree.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 2 stores the DownloadRequest built by createStaticMapRequest, which is null when the
     * path is empty, so target may be null for this role.
     */
    constructor(id: Int, path: String?, application: Application) {
        kind = 2
        target = createStaticMapRequest(id, path, application)
    }

    /**
     * Kind 6 keeps the group's overlay rather than the group itself.
     */
    constructor(group: ViewGroup) {
        kind = 6
        target = group.overlay
    }

    /**
     * Kind 0 targets a ForwardingListener that calls back into this instance, and hides the given
     * view as soon as the object is built.
     */
    constructor(flag: Boolean, view: View, fragment: Fragment) {
        kind = 0
        target = ForwardingListener(this, 21)
        AppComponents.getInstance(view.context.applicationContext)
        view.visibility = View.GONE
    }

    /**
     * Kind 17 wraps a function, which handleCorruption later invokes with the corruption error.
     */
    constructor(function: Function1<*, *>) {
        kind = 17
        target = function
    }

    constructor(notification: Notification) {
        kind = 20
        target = notification
    }

    /**
     * Only kind 26 gets a fresh empty Bundle for the put methods; any other kind leaves target
     * null until it is assigned through the public var.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            26 -> target = Bundle()
        }
    }

    private fun noOpStart() {}

    private fun noOpStop() {}

    private fun noOpPause() {}

    private fun noOpResume() {}

    /**
     * Kinds 14 and 16 mark their loader busy, and onLoadFailed clears the same flag; kinds 8 and 9
     * and all others do nothing at start.
     */
    override fun onLoadStarted() {
        when (kind) {
            8, 9 -> {
            }
            14 -> (target as PhotoLoader).isLoading = true
            16 -> (target as CoverLoader).isLoading = true
            else -> {
            }
        }
    }

    /**
     * A key missing from keyTypes is accepted for any value, and only a key registered with a type
     * other than 0 is rejected; for example, a key registered as 1 (text) throws
     * IllegalArgumentException here.
     */
    fun putLong(value: Long, key: String) {
        val type = MediaMetadataKeys.keyTypes[key]
        if (type != null && type != 0) {
            throw IllegalArgumentException(
                app.common.StringBuilders.concat("The ", key, " key cannot be used to put a long")
            )
        }
        (target as Bundle).putLong(key, value)
    }

    /**
     * Builds a platform Rating from the RatingValue and caches it in rating.platformRating, so
     * later calls with the same object reuse the cached instance and skip the style switch.
     */
    fun putRating(key: String, rating: RatingValue) {
        val type = MediaMetadataKeys.keyTypes[key]
        if (type != null && type != 3) {
            throw IllegalArgumentException(
                app.common.StringBuilders.concat("The ", key, " key cannot be used to put a Rating")
            )
        }
        val platformRating: Any?
        if (rating.platformRating == null) {
            // Style 1 yields a heart rating, 2 a thumb rating, 3 to 5 a star rating with the style
            // as its scale, and 6 a percentage rating; any other style with a rated value stores
            // null under the key.
            val style = rating.style
            if (rating.isRated()) {
                val value = rating.value
                when (style) {
                    1 -> {
                        // Heart and thumb ratings are true only when the value is exactly 1.0f, so
                        // a value of 0.0f gives an unhearted or thumbs-down rating.
                        rating.platformRating = Rating.newHeartRating(style == 1 && value == 1.0f)
                        platformRating = rating.platformRating
                    }
                    2 -> {
                        rating.platformRating = Rating.newThumbRating(style == 2 && value == 1.0f)
                        platformRating = rating.platformRating
                    }
                    3, 4, 5 -> {
                        rating.platformRating = Rating.newStarRating(style, rating.getStarRating())
                        platformRating = rating.platformRating
                    }
                    6 -> {
                        rating.platformRating =
                            Rating.newPercentageRating(if (style != 6 || !rating.isRated()) -1.0f else value)
                        platformRating = rating.platformRating
                    }
                    else -> platformRating = null
                }
            } else {
                // An unrated value still gets a platform object that carries its style.
                rating.platformRating = Rating.newUnratedRating(style)
                platformRating = rating.platformRating
            }
        } else {
            platformRating = rating.platformRating
        }
        (target as Bundle).putParcelable(key, platformRating as Parcelable?)
    }

    /**
     * Type 1 is the text type, shared with putText; both store the value as a CharSequence, so
     * putString does not keep the String type in the Bundle.
     */
    fun putString(key: String, value: String?) {
        val type = MediaMetadataKeys.keyTypes[key]
        if (type != null && type != 1) {
            throw IllegalArgumentException(
                app.common.StringBuilders.concat("The ", key, " key cannot be used to put a String")
            )
        }
        (target as Bundle).putCharSequence(key, value)
    }

    fun putText(value: CharSequence?, key: String) {
        val type = MediaMetadataKeys.keyTypes[key]
        if (type != null && type != 1) {
            throw IllegalArgumentException(
                app.common.StringBuilders.concat("The ", key, " key cannot be used to put a CharSequence")
            )
        }
        (target as Bundle).putCharSequence(key, value)
    }

    /**
     * Parcels arrive with their position at the end of what was written, so each is rewound to 0
     * before MediaItem.CREATOR reads it, and then recycled, which means the caller must not touch
     * them afterwards.
     */
    fun deliverResult(result: Any?) {
        var items: ArrayList<MediaBrowser.MediaItem>? = null
        val callback = target as MediaBrowserService.Result<Any?>
        if (result is List<*>) {
            items = ArrayList(result.size)
            for (entry in result) {
                val parcel = entry as Parcel
                parcel.setDataPosition(0)
                items.add(MediaBrowser.MediaItem.CREATOR.createFromParcel(parcel))
                parcel.recycle()
            }
            callback.sendResult(items)
        } else if (result is Parcel) {
            result.setDataPosition(0)
            callback.sendResult(MediaBrowser.MediaItem.CREATOR.createFromParcel(result))
            result.recycle()
        } else {
            callback.sendResult(null)
        }
    }

    override fun onCancelled() {
        (target as AlarmPermissionDialog).close()
    }

    /**
     * Finds the world pixel of the map centre at the current zoom and subtracts half the view size
     * to get the top-left world pixel, then subtracts that from the point's world pixel. Example:
     * an 800x600 view centred on world x 10000 gives left 9600, so a point at world x 10050 lands
     * at x 450.
     */
    fun toScreenPoint(point: GeoPoint?, out: Point?): Point? {
        val mapView = target as MapView
        // Returns null before layout, when width or height is 0, and for a null point.
        if (mapView.width > 0 && mapView.height > 0 && point != null) {
            val position = mapView.mapViewPosition.mapPosition
            val center = position.geoPoint
            val zoom = position.zoomLevel
            val centerX = TileMath.longitudeToPixelX(center.longitude, zoom)
            val centerY = TileMath.latitudeToPixelY(center.latitude, zoom)
            val left = centerX - (mapView.width shr 1)
            val top = centerY - (mapView.height shr 1)
            // When out is given it is filled and returned, which lets callers reuse one Point
            // instead of allocating a new one.
            if (out == null) {
                return Point(
                    (TileMath.longitudeToPixelX(point.longitude, zoom) - left).toInt(),
                    (TileMath.latitudeToPixelY(point.latitude, zoom) - top).toInt()
                )
            }
            out.x = (TileMath.longitudeToPixelX(point.longitude, zoom) - left).toInt()
            out.y = (TileMath.latitudeToPixelY(point.latitude, zoom) - top).toInt()
            return out
        }
        return null
    }

    /**
     * Absolute world pixel at the given zoom, with no view offset; fractional pixels are truncated
     * toward zero by toInt.
     */
    fun toWorldPoint(point: GeoPoint, zoom: Byte): Point {
        return Point(
            TileMath.longitudeToPixelX(point.longitude, zoom).toInt(),
            TileMath.latitudeToPixelY(point.latitude, zoom).toInt()
        )
    }

    /**
     * Clears every pending callback (a null token matches all), finds the hovered menu among the
     * showing menus and, after 200 ms, runs a QuadRunnable for the entry after it. The runnable is
     * posted with the menu as its token so onItemHoverExit can cancel it.
     */
    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuItem) {
        val popup = target as SubmenuPopup
        popup.handler.removeCallbacksAndMessages(null)
        val menus = popup.showingMenus
        val size = menus.size
        var index = -1
        for (i in 0 until size) {
            if (menu === (menus[i] as PopupMenuEntry).menu) {
                index = i
                break
            }
        }
        // A menu that is not currently showing posts nothing; earlier callbacks are still cleared.
        if (index == -1) {
            return
        }
        index++
        val next = if (index < menus.size) menus[index] as PopupMenuEntry else null
        val task = QuadRunnable(this, next, item, menu, 7)
        val time = SystemClock.uptimeMillis() + 200L
        popup.handler.postAtTime(task, menu, time)
    }

    /**
     * Messages that arrive while the activity is finishing are dropped rather than handled on a
     * closing screen.
     */
    override fun onMessage(message: DeepLinkMessage) {
        val activity = target as TripActivity
        if (activity.isFinishing) {
            return
        }
        DeepLinkHandler.handle(false, message, activity)
    }

    override fun onTypefaceReady(typeface: Typeface) {
        val updater = target as TextStyleUpdater
        // The text is refreshed only when applyTypeface reports a change.
        if (updater.applyTypeface(typeface)) {
            updater.refresh(false)
        }
    }

    /**
     * The same finishing guard as onMessage keeps a fragment transaction off an activity that is
     * going away.
     */
    override fun onItemsReceived(index: Int, items: ArrayList<*>?) {
        val activity = target as TripActivity
        if (activity.isFinishing) {
            return
        }
        ItemPickerDialog.show(index, items, false, activity.supportFragmentManager)
    }

    /**
     * Reverses toScreenPoint: view coordinates plus the top-left world pixel give a world pixel,
     * which is converted back to latitude and longitude at the current zoom.
     */
    fun fromScreenPoint(x: Int, y: Int): GeoPoint? {
        val mapView = target as MapView
        if (mapView.width > 0 && mapView.height > 0) {
            val position = mapView.mapViewPosition.mapPosition
            val center = position.geoPoint
            val zoom = position.zoomLevel
            val centerX = TileMath.longitudeToPixelX(center.longitude, zoom)
            val centerY = TileMath.latitudeToPixelY(center.latitude, zoom)
            val left = centerX - (mapView.width shr 1)
            val top = centerY - (mapView.height shr 1)
            try {
                val pixelX = left + x
                val point = GeoPoint(
                    TileMath.pixelYToLatitude(top + y, zoom),
                    TileMath.pixelXToLongitude(pixelX, zoom)
                )
                // The edge flags mark x pixels outside 0 to mapSize; for example, left -100 and x
                // 50 give pixelX -50, which sets pastWestEdge.
                point.pastEastEdge = pixelX > TileMath.mapSize(zoom)
                point.pastWestEdge = pixelX < 0.0
                return point
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    /**
     * Declining closes the dialog and then shows message 901 on its activity.
     */
    override fun onDeclined() {
        val dialog = target as AlarmPermissionDialog
        dialog.close()
        ErrorDialogs.show(901, dialog.activity)
    }

    // Reads the caption service descriptor (tag 134) into CEA-608/708 formats.
    fun readCaptionFormats(info: StreamInfo): List<*> {
        // The target sequence is the default result, so it is returned unchanged when no caption
        // descriptor is present.
        val reader = ByteReader(info.descriptorBytes)
        var formats: List<*> = target as ImmutableSequence
        while (reader.bytesLeft() > 0) {
            val tag = reader.readUnsignedByte()
            val length = reader.readUnsignedByte()
            // The end of the descriptor is computed before its body is read, and setPosition(next)
            // below jumps there, so unknown tags and unread trailing bytes are skipped. A later
            // caption descriptor replaces the list built from an earlier one.
            val next = reader.position + length
            if (tag == 134) {
                val list = ArrayList<MediaFormat>()
                formats = list
                // Only the low 5 bits hold the service count, so at most 31 services are read.
                // Each service takes 6 bytes: 3 for language, then flags, options and one skipped
                // byte.
                val count = reader.readUnsignedByte() and 0x1f
                for (n in 0 until count) {
                    val language = reader.readString(3, CharsetConstants.defaultCharset)
                    val flags = reader.readUnsignedByte()
                    // Bit 7 selects CEA-708 with the channel in the low 6 bits; for example, flags
                    // 0x85 give channel 5. Otherwise CEA-608 is used with channel fixed at 1.
                    val isDigital = (flags and 0x80) != 0
                    val channel: Int
                    val mimeType: String
                    if (isDigital) {
                        channel = flags and 0x3f
                        mimeType = "application/cea-708"
                    } else {
                        mimeType = "application/cea-608"
                        channel = 1
                    }
                    val options = reader.readUnsignedByte().toByte()
                    reader.skipBytes(1)
                    // Only 708 services get initialization data: a single byte, 1 when bit 6 of
                    // the options byte is set and 0 otherwise.
                    val initializationData = if (isDigital) {
                        Collections.singletonList(
                            if ((options.toInt() and 0x40) != 0) byteArrayOf(1) else byteArrayOf(0)
                        )
                    } else {
                        null
                    }
                    val builder = FormatBuilder()
                    builder.sampleMimeType = ImageTypes.normalize(mimeType)
                    builder.language = language
                    builder.accessibilityChannel = channel
                    builder.initializationData = initializationData
                    list.add(MediaFormat(builder))
                }
            }
            reader.setPosition(next)
        }
        return formats
    }

    /**
     * Hands the error to the function stored by the kind 17 constructor and returns whatever it
     * returns.
     */
    override fun handleCorruption(error: CorruptionError): Any? {
        return (target as Function1<CorruptionError, Any?>).invoke(error)
    }

    /**
     * Every branch returns false. Kinds 8 and 9 show the default destination background, 14 and 16
     * clear the loading flag set in onLoadStarted, and any other kind treats target as a
     * GuideCard.
     */
    override fun onLoadFailed(): Boolean {
        when (kind) {
            8 -> {
                val holder = target as DestinationHolder
                (holder.imageView as RemoteImageView).setOverlayColor(0)
                (holder.imageView as RemoteImageView).setPlaceholder(R.drawable.default_destination_bkg)
                return false
            }
            9 -> {
                val holder = target as ChatMessageHolder
                (holder.binding.imageView as ChatBubbleImageView).setImageBitmap(null)
                (holder.binding.imageView as ChatBubbleImageView).visibility = View.VISIBLE
                (holder.binding.imageView as ChatBubbleImageView)
                    .setBackgroundResource(R.drawable.default_destination_bkg)
                return false
            }
            14 -> {
                (target as PhotoLoader).isLoading = false
                return false
            }
            16 -> {
                (target as CoverLoader).isLoading = false
                return false
            }
            else -> {
                // The pending cover request is cancelled before the placeholder is set.
                val card = target as GuideCard
                card.coverView.cancelRequest()
                val coverView = card.coverView
                coverView.setOverlayColor(0)
                coverView.setPlaceholder(R.drawable.default_destination_bkg)
                return false
            }
        }
    }

    /**
     * Kind 18 needs a non-empty activities list, and because of the short-circuit the network
     * check, which may show a message, runs only then. Kind 23 checks only the network, and any
     * other kind validates the login dialog.
     */
    override fun canStart(): Boolean {
        when (kind) {
            18 -> {
                val dialog = target as ActivitiesSyncDialog
                val items = dialog.activities
                return items != null && items.size > 0 &&
                    AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, dialog)
            }
            23 -> return AppHelper.checkNetworkOrShowLater(
                R.string.You_are_not_connected_to_the_Internet,
                (target as DocumentLinkDialog)
            )
            else -> {
                val dialog = target as LoginDialog
                val password = dialog.passwordField.text.toString()
                val confirmation = dialog.confirmPasswordField.text.toString()
                val mode = dialog.mode
                // Modes 51 and 54, which doInBackground sends to GuideUtils.login, need a valid
                // email and password; every other mode needs a non-empty username and a valid
                // email instead. The first failing field gets the error, and the method stops
                // there.
                if (mode != 54 && mode != 51) {
                    if (StringUtils.isEmpty(dialog.usernameField.text.toString())) {
                        dialog.usernameField.setError(
                            dialog.getString(
                                R.string.Please_enter_a_valid_username_of_at_least_decimalValue__characters,
                                1
                            )
                        )
                        return false
                    }
                    if (!StringUtils.isValidEmail(dialog.emailField.text.toString())) {
                        dialog.emailField.setError(dialog.getString(R.string.Please_enter_a_valid_email))
                        return false
                    }
                } else {
                    if (!StringUtils.isValidEmail(dialog.emailField.text.toString())) {
                        dialog.emailField.setError(dialog.getString(R.string.Please_enter_a_valid_email))
                        return false
                    }
                    if (!LoginDialog.validatePassword(dialog, dialog.passwordField)) {
                        return false
                    }
                }
                val currentMode = dialog.mode
                // Modes 52 and 55 also need the password to pass validation and a confirmation
                // longer than 5 characters that equals it; for example, a matching "abc12" is
                // rejected for its length.
                if (currentMode == 55 || currentMode == 52) {
                    if (!LoginDialog.validatePassword(dialog, dialog.passwordField)) {
                        return false
                    }
                    if (password == null || confirmation == null || confirmation.length <= 5 || password != confirmation) {
                        dialog.confirmPasswordField.setError(dialog.getString(R.string.The_passwords_do_not_match))
                        return false
                    }
                }
                // The network check comes last, so field errors are shown before any connectivity
                // message.
                return AppHelper.checkNetworkOrShowLater(
                    R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in,
                    dialog
                )
            }
        }
    }

    /**
     * Closing is handled the same way as cancelling.
     */
    override fun onClosed() {
        (target as AlarmPermissionDialog).close()
    }

    /**
     * Removes only callbacks posted with this menu as token, that is, the delayed runnable queued
     * by onItemHoverEnter for it.
     */
    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) {
        (target as SubmenuPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * The error is always logged; it is forwarded as a DispatchTask only when the dispatcher has a
     * handler.
     */
    fun onAudioSinkError(error: Exception) {
        Logger.error("Audio sink error", error)
        val dispatcher = (target as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(DispatchTask(dispatcher, error, 4))
        }
    }

    override fun onMenuModeChange(menu: MenuBuilder) {}

    override fun onFailure(error: Throwable) {
    }

    /**
     * If the session state is already closed, the image is closed at once so it is not left open.
     * Otherwise it goes to state.execute together with a CloseRunnable for the same image.
     */
    override fun onSuccess(result: Any?) {
        val image = result as ImageHandle
        val state = (target as app.security.SecureStoreOrDownload).preferences as SessionState
        if (state.closed.get()) {
            image.close()
        } else {
            state.execute(PairRunnable(state, image, 15), CloseRunnable(image, 5))
        }
    }

    /**
     * Every path returns false. Each branch first checks FragmentUtils.isUnavailable so that a
     * dialog that has gone away is not updated.
     */
    override fun onResult(result: Any?): Boolean {
        when (kind) {
            18 -> {
                val response = result as HttpResponse?
                val dialog = target as ActivitiesSyncDialog
                // The list disabled in onStart is re-enabled before the outcome is shown.
                if (!FragmentUtils.isUnavailable(dialog)) {
                    val listView = dialog.listView
                    if (listView != null) {
                        listView.isEnabled = true
                    }
                    // On success a trip sync is scheduled, message 813 is shown and the dialog is
                    // dismissed; any failure, a null response included, shows the server error
                    // text.
                    if (HttpResponse.isSuccessful(response)) {
                        GuideUtils.scheduleTripSync(dialog.context, false)
                        ErrorDialogs.show(813, dialog.activity)
                        dialog.dismiss()
                    } else {
                        AppHelper.showCancelDialogText(
                            MapAppUtils.getServerErrorMessage(dialog.context),
                            dialog
                        )
                    }
                }
                return false
            }
            23 -> {
                val response = result as HttpResponse?
                val dialog = target as DocumentLinkDialog
                // A null response, for example when the fetch failed, opens nothing.
                if (!FragmentUtils.isUnavailable(dialog) && response != null) {
                    val link = response.body as String?
                    ActivityLauncher.open(dialog.activity, link)
                }
                return false
            }
            else -> {
                // The result is the status code from doInBackground, and a failed request gives
                // -1, which falls through to the generic "Authentication failed" dialog.
                val code = result as Int
                val dialog = target as LoginDialog
                if (!FragmentUtils.isUnavailable(dialog)) {
                    dialog.usernameField.isEnabled = true
                    dialog.emailField.isEnabled = true
                    dialog.passwordField.isEnabled = true
                    dialog.confirmPasswordField.isEnabled = true
                    // A 200 in mode 55 asks the user to confirm the account and returns; a 200 in
                    // other modes reaches the success branch below.
                    if (code == 200) {
                        if (dialog.mode == 55) {
                            AppHelper.showConfirmDialog(
                                R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__,
                                dialog.getString(R.string.Resend), dialog.getString(R.string.OK),
                                dialog.getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__),
                                null, dialog
                            )
                            return false
                        }
                    } else {
                        // For 201, mode 54 shows an invalid email and password error, mode 51
                        // reports that the typed email matches no account, and any other mode says
                        // the account is not yet validated.
                        if (code == 201) {
                            val mode = dialog.mode
                            if (mode == 54) {
                                if (dialog.emailField != null) {
                                    AppHelper.showErrorStringRes(
                                        R.string.Please_provide_a_valid_email_and_password,
                                        dialog
                                    )
                                }
                                return false
                            }
                            if (mode == 51) {
                                val emailField = dialog.emailField
                                if (emailField != null) {
                                    AppHelper.showCancelDialogText(
                                        dialog.getString(
                                            R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account,
                                            emailField.text.toString()
                                        ),
                                        dialog
                                    )
                                }
                                return false
                            }
                            AppHelper.showCancelDialogText(
                                dialog.getString(R.string.The_account_exists_but_has_not_been_validated__) + "\n" +
                                    dialog.getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account),
                                dialog
                            )
                            return false
                        }
                        if (code == 202) {
                            AppHelper.showConfirmDialog(
                                R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__,
                                dialog.getString(R.string.Resend), dialog.getString(R.string.OK),
                                dialog.getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__),
                                null, dialog
                            )
                            return false
                        }
                        // For 203, mode 54 asks for a valid email; otherwise an email of at least
                        // 2 characters offers a password reset and anything shorter shows the
                        // missing information dialog.
                        if (code == 203) {
                            if (dialog.mode == 54) {
                                AppHelper.showMissingInfoError(
                                    R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information,
                                    dialog
                                )
                                return false
                            }
                            val email = dialog.emailField.text.toString()
                            if (!StringUtils.isEmpty(email) && email.length >= 2) {
                                // Without a context the method returns without showing anything.
                                val context = FragmentUtils.getContextOrNull(dialog) ?: return false
                                AppHelper.showConfirmDialog(
                                    56900, context.getString(R.string.Forgot_password),
                                    context.getString(R.string.Cancel),
                                    context.getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect) +
                                        "\n\n" +
                                        context.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password),
                                    email, dialog
                                )
                                return false
                            }
                            AppHelper.showErrorDialog(
                                R.string.Missing_informations,
                                R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information,
                                dialog
                            )
                            return false
                        }
                    }
                    // Only 208 and 200 count as success. 205 reports a duplicate email, and any
                    // other code shows the generic retry dialog.
                    if (code != 208 && code != 200) {
                        if (code == 203) {
                            AppHelper.showErrorDialog(
                                R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect,
                                R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password,
                                dialog
                            )
                        } else if (code == 205) {
                            AppHelper.showErrorDialog(
                                R.string.Please_provide_another_email_address,
                                R.string.An_account_with_the_same_email_address_already_exists, dialog
                            )
                        } else {
                            AppHelper.showErrorDialog(R.string.Authentication_failed, R.string.Please_retry, dialog)
                        }
                    } else {
                        // A parent implementing LoginHost is told the mode that succeeded before
                        // the dialog is dismissed.
                        if (dialog.parentFragment is LoginHost) {
                            (dialog.parentFragment as LoginHost).onLoginCompleted(dialog.mode)
                        }
                        dialog.dismiss()
                    }
                }
                return false
            }
        }
    }

    /**
     * Runs the blocking work for the task roles, and its return value becomes the result passed to
     * onResult.
     */
    override fun doInBackground(): Any? {
        when (kind) {
            18 -> {
                val dialog = target as ActivitiesSyncDialog
                val items = dialog.activities
                val geocoder = dialog.geocoder
                val payload = org.json.JSONArray()
                // An item whose JSON cannot be built is skipped, and the rest are still sent.
                for (entry in items) {
                    val item = entry as ItineraryItem
                    try {
                        val start = item.startTime
                        val end = item.endTime
                        val timeZone = item.timeZone
                        var offsetHours: Double? = null
                        // The offset is only computed for a non-empty zone and a positive start.
                        // Partial hours are kept: +05:30 gives 19800 s, which becomes 5.5.
                        if (!StringUtils.isEmpty(timeZone) && start > 0L) {
                            offsetHours =
                                AppUtils.toOffsetDateTime2(start, timeZone)!!.offset.totalSeconds / 3600.0
                        }
                        payload.put(
                            app.time.DateUtils.activityItem(
                                item.serverId, item.title, null, offsetHours,
                                AppUtils.epochToOffsetDateTime(start), AppUtils.epochToOffsetDateTime(end),
                                item.notes, null, item.address, null, null, null, item.location, geocoder, null
                            )
                        )
                    } catch (ignored: org.json.JSONException) {
                    }
                }
                val voyageId = TripQueries.getMainVoyageId(dialog.getDataSource())
                val context = dialog.context
                // Any failure leaves the response null, and onResult then treats it as
                // unsuccessful.
                var response: Any? = null
                try {
                    response = HttpClient.request(
                        "POST",
                        String.format(Formats.locale, "%s://%s/%d/activities", "https", ApiConfig.host, voyageId),
                        network.RequestHeaders.of(context, true), payload.toString(), true, context
                    )
                } catch (ignored: Throwable) {
                }
                return response
            }
            // Kind 23 returns whatever the document fetch returns, and onResult reads its body as
            // the link to open.
            23 -> {
                val dialog = target as DocumentLinkDialog
                return DocumentRequests.fetch(dialog.itemId, dialog.context)
            }
            else -> {
                val dialog = target as LoginDialog
                val password = dialog.passwordField.text.toString()
                val username = dialog.usernameField.text.toString()
                val email = dialog.emailField.text.toString()
                val context = dialog.context
                val mode = dialog.mode
                var result: Any? = null
                // Modes 51 and 54 log in with email and password, modes 52 and 55 create an
                // account, and any other mode returns null.
                when (mode) {
                    51, 54 -> result = GuideUtils.login(
                        email, password, "", "", "", "", "", "email_password", null, null, "",
                        dialog.getDataSource(), context
                    )
                    52, 55 -> {
                        // The code stays -1 unless the request completes, because every exception
                        // below is caught and ignored.
                        var code = -1
                        try {
                            val url = ApiConfig.baseUrl + "/create_new_user_account"
                            val body = JSONObject()
                            body.put("device_type", DeviceInfo.get(context).deviceType)
                            body.put("username", username)
                            body.put("guide_id", 651)
                            body.put("udid", DeviceInfo.getUdid(context))
                            body.put("language", AppSettings.toLanguageCode(AppSettings.getLocale(context).language))
                            // The request is sent only when both email and password are non-empty;
                            // otherwise no call is made and -1 is returned.
                            if (email != null && email.length >= 1 && password != null && password.length >= 1) {
                                body.put("email", email)
                                body.put("password", password)
                                // The JSON body is encoded as UTF-8, encrypted with a key built
                                // from three string resources and sent Base64-encoded in a request
                                // header; the post itself has no body.
                                val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
                                val encrypted = CryptoUtils.encryptBytes(
                                    CryptoUtils.buildKey(
                                        context!!.getString(R.string.GNVBOAKREWQGTEQO_sk),
                                        context.getString(R.string.GNVBOAKREWQGTEQO_em),
                                        context.getString(R.string.GNVBOAKREWQGTEQO_ss)
                                    ),
                                    bytes
                                )
                                val response = HttpClient.post(
                                    url, HttpHeader("X-mTrip-Dict", Base64Utils.encode(encrypted)), null, true,
                                    context
                                )
                                val status = response.code
                                // 208 and 202 always store the account; 200, 201 and 203 only outside mode 55.
                                val storeProfile = when (status) {
                                    208, 202 -> true
                                    200, 201, 203 -> mode != 55
                                    else -> false
                                }
                                if (storeProfile) {
                                    // A missing "id" makes getInt throw, and the outer catch then
                                    // leaves the code at -1 even though the server answered.
                                    val profile = AuthHelper.getInstance(context).loadProfile(context)
                                    val json = JSONObject(response.body as String)
                                    profile.authToken = json.optString("authentication_token")
                                    profile.phone = json.optString("phone")
                                    profile.firstName = json.optString("first_name")
                                    profile.lastName = json.optString("last_name")
                                    profile.setUsername(context, json.optString("username"))
                                    profile.email = json.optString("email")
                                    profile.urlName = json.optString("urlname")
                                    profile.avatarUrl = json.optString("avatar")
                                    profile.id = json.getInt("id")
                                    profile.identifier = json.optString("identifier")
                                    // The id is also stored on its own through UserIdStore before
                                    // the full profile is saved.
                                    UserIdStore.save(context, profile.id.toString())
                                    AuthHelper.getInstance(context).saveProfile(profile, context)
                                }
                                code = status
                            }
                        } catch (ignored: Throwable) {
                        }
                        // A 201 is replaced by the result of resending the confirmation email; any
                        // other status is returned as is.
                        result = if (code == 201) GuideUtils.resendUserConfirmation(dialog.context, email) else code
                    }
                    else -> {
                    }
                }
                return result
            }
        }
    }

    /**
     * Disables input while the task runs; onResult re-enables the same views. Kind 23 has nothing
     * to lock.
     */
    override fun onStart() {
        when (kind) {
            18 -> (target as ActivitiesSyncDialog).listView.isEnabled = false
            23 -> {
            }
            else -> {
                val dialog = target as LoginDialog
                dialog.usernameField.isEnabled = false
                dialog.emailField.isEnabled = false
                dialog.passwordField.isEnabled = false
                dialog.confirmPasswordField.isEnabled = false
            }
        }
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        target as MenuHost
        // The tapped entry goes to the menu dispatcher with its title and link.
        onMessage(DeepLinkMessage(-1, item.title?.toString(), item.intent?.dataString ?: ""))
        return false
    }

    override fun onReset() {}

    /**
     * Accepting starts the exact-alarm permission request through the dialog's launcher and then
     * shows the same message 901 as declining.
     */
    override fun onAccepted() {
        val dialog = target as AlarmPermissionDialog
        ExactAlarmHelper.requestPermission(false, dialog.permissionLauncher, dialog)
        ErrorDialogs.show(901, dialog.activity)
    }

    /**
     * Type 2 is the bitmap type; unknown keys are accepted, as in the other put methods.
     */
    fun putBitmap(key: String, bitmap: Bitmap?) {
        val type = MediaMetadataKeys.keyTypes[key]
        if (type != null && type != 2) {
            throw IllegalArgumentException(
                app.common.StringBuilders.concat("The ", key, " key cannot be used to put a Bitmap")
            )
        }
        (target as Bundle).putParcelable(key, bitmap)
    }

    companion object {
        @JvmStatic
        fun createStaticMapRequest(id: Int, path: String?, application: Application): DownloadRequest? {
            if (StringUtils.isEmpty(path)) {
                return null
            }
            // The separator is quoted because "|" means alternation in a regex; unquoted, it would
            // split between every character.
            val parts = Pattern.compile(Pattern.quote("|")).split(path)
            if (StringUtils.isEmpty(parts[0])) {
                return null
            }
            // When the path has exactly two equal segments (for example "a|A" ignoring case), the
            // start and end coincide, so a fixed zoom of 15 is added to the URL.
            val zoom = if (parts.size == 2 && parts[0].equals(parts[1], ignoreCase = true)) "&zoom=15" else ""
            val storage = FileStorage.getInstance(application)
            // String.format fills the first %s with the path and the second with the key read from
            // resources, and the file lives under the storage directory.
            return DownloadRequest(
                storage.fileFor(id.toString()),
                String.format(
                    app.common.StringBuilders.concat(
                        "https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s",
                        zoom, "&key=%s"
                    ),
                    path, StringUtils.readKey(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, application)
                ),
                storage.directory()
            )
        }
    }

    /** Screen position of a map point, relative to the map view (used by TripQueries.renderBubbleBitmap). */
    fun mapToScreen(point: app.region.MapPoint?, out: Point): Point? =
        toScreenPoint(point?.let { GeoPoint(it.latitude, it.longitude) }, out)
}
