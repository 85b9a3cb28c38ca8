/*
 * Bridges many callback interfaces to a single wrapped object: each callback casts `target` to the
 * type it needs and forwards to it, and `kind` picks the branch where one callback serves several
 * target types. The callbacks form separate groups: image-view helpers, a camera image-reader
 * proxy over FormBinding, a byte reader over an InputStream for header parsing, a sign-in form
 * task for BPlusFragment, menu and toolbar hooks, splash steps and SNTP loader results. The form
 * task runs onPreExecute, doInBackground and onPostExecute in that order; the first disables the
 * form and the last re-enables it. A handler must be built with a target matching the callbacks it
 * will receive, since any other call fails its cast with ClassCastException. The companion holds
 * SQLite helpers for moving a table's rows from a "_old" copy into a rebuilt table.
 */
package app.util5

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import android.view.Surface
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.view.menu.BaseMenuPresenter
import androidx.appcompat.widget.AppCompatMenuAccess
import androidx.appcompat.view.menu.BaseMenuPresenterAccess
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import app.account.AccountRepository
import app.account.AccountViewModel
import alarms.ExactAlarmHelper
import app.binding.FormBinding
import app.callbacks.ProgressListener
import app.common.AuthHelper
import app.common.DeviceInfo
import common.StringUtils
import tasks.EventBus
import app.destination.DestinationHeader
import dialogs.LoadingDialog
import app.dialogs.TokenRequest
import app.entries.EntryCardView
import app.entries.EntryView
import fragments.FragmentUtils
import app.gallery.GalleryItemView
import responses.ResponseReader
import listeners.TaskCompleteDelegate
import app.loading.LoadingIndicator
import app.logging.LogConfig
import app.media.VideoListener
import network.HttpClient
import network.HttpResponse
import app.pager.PageListener
import app.player.PlayerListener
import app.player.PlayerScreen
import app.progress.ProgressFragment
import settings.AppSettings
import app.settings.TaggedRunnable
import app.splash.SplashListener
import app.sync.AccountSync
import app.tasks.AsyncCallback
import app.text.PathBuilder
import app.tripdetails.TripDetails
import app.util.MapAppUtils
import app.util4.AppHelper
import app.util6.AppUtils
import app.viewmodel.ModelHolder
import app.ui.ViewUtils
import camera.ImageProxy
import camera.ImageReaderProxy
import camera.OnImageAvailableListener
import imageparse.HeaderReader
import com.acis.guides.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarInsetsAccess
import com.google.firebase.auth.FirebaseAuth
import com.velbevik.view.account.bplus.BPlusFragment
import com.velbevik.view.component.ImageViewWithCallBack
import com.velbevik.view.splashscreen.SplashScreenFragment
import androidx.appcompat.view.menu.SubMenuBuilder
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.util.SntpClient
import org.json.JSONObject
import ui.ImageCallback
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.OnApplyWindowInsetsListener
import java.io.IOException
import java.io.InputStream
import java.util.ConcurrentModificationException
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Multi-purpose callback; [kind] tells which type of [target] this instance wraps.
 */
class TaggedHandler(
    @JvmField var target: Any?,
    @JvmField val kind: Int
) : VideoListener, AsyncCallback, MenuPresenter.Callback,
    MenuBuilder.Callback, ProgressListener,
    HeaderReader, PageListener, com.google.common.util.concurrent.FutureCallback<Any?>,
    ImageCallback, OnApplyWindowInsetsListener, ImageReaderProxy,
    Loader.Callback<Loader.Loadable>, SplashListener, PlayerListener, okhttp3.Callback {

    /**
     * Secondary constructor: target starts null. Kind 1 gets a new ViewUtils, and any other kind
     * keeps null until the mutable field is assigned.
     */
    constructor(kind: Int) : this(null, kind) {
        when (kind) {
            1 -> target = ViewUtils()
        }
    }

    // Limits the image view to the given fractions of the screen size.
    constructor(widthFraction: Float, heightFraction: Float, imageView: ImageViewWithCallBack) : this(imageView, 11) {
        // A fraction of zero or less leaves that limit untouched. With a screen 1080 wide and
        // widthFraction 0.333, the product 359.64 is truncated by toInt to a max width of 359.
        val deviceInfo = DeviceInfo.get(imageView.getContext())
        if (widthFraction > 0.0f) {
            imageView.setMaxWidth((deviceInfo.screenWidth * widthFraction).toInt())
        }
        if (heightFraction > 0.0f) {
            imageView.setMaxHeight((deviceInfo.screenHeight * heightFraction).toInt())
        }
    }

    constructor(owner: Any?) : this(owner, 14) {
        AppHelper.checkNotNull(HandlerStatus.e, "status")
    }

    /**
     * The ModelHolder gets the activity's own store, factory and creation extras, so getViewModel
     * resolves ViewModels in that activity's scope.
     */
    constructor(activity: FragmentActivity) : this(null, 6) {
        val viewModelStore = activity.getViewModelStore()
        val defaultViewModelProviderFactory = activity.getDefaultViewModelProviderFactory()
        val defaultViewModelCreationExtras = activity.getDefaultViewModelCreationExtras()
        this.target = ModelHolder(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)
    }

    /**
     * Failures of the future and of the HTTP call are ignored, so neither the token sign-in nor
     * the account sync in onResponse runs then.
     */
    override fun onFailure(e: Throwable) {}

    override fun onFailure(call: okhttp3.Call, e: IOException) {}

    /**
     * Kinds 17, 23, 27 and 28 only set their view's imageLoaded flag. Every other kind must wrap a
     * ModelHolder, and the image is then shown or hidden following TripDetails.shouldHideImage.
     */
    override fun onImageLoaded() {
        when (kind) {
            17 -> (target as GalleryItemView).imageLoaded = true
            23 -> (target as DestinationHeader).imageLoaded = true
            27 -> (target as EntryView).imageLoaded = true
            28 -> (target as EntryCardView).imageLoaded = true
            else -> {
                val holder = target as ModelHolder
                // Without trip details nothing changes, so the image keeps its current visibility.
                val details = holder.details as TripDetails?
                if (details != null) {
                    // imageHandler must itself wrap an ImageViewWithCallBack, because
                    // setVisibilityValue casts its own target to that type.
                    val handler = holder.imageHandler as TaggedHandler
                    if (details.shouldHideImage()) {
                        handler.setVisibilityValue(View.GONE)
                    } else {
                        handler.setVisibilityValue(View.VISIBLE)
                    }
                }
            }
        }
    }

    override fun onPageSelected(position: Int) {}

    /**
     * The camera image-reader methods pass straight through to the wrapped FormBinding.
     */
    override fun getMaxImages(): Int = (target as FormBinding).getMaxImages()

    override fun acquireLatestImage(): ImageProxy? {
        if ((target as FormBinding).acquireLatestImage() != null) {
            androidx.core.util.Preconditions.checkState(false, "Pending request should not be null")
            throw NullPointerException()
        }
        return null
    }

    /**
     * Counterpart of onTaskStarted. Kind 7 dismisses the LoadingDialog; any other kind hides the
     * fragment's progress view if it exists and then closes the fragment.
     */
    override fun onTaskFinished() {
        when (kind) {
            7 -> (target as LoadingDialog).dismiss()
            else -> {
                val fragment = target as ProgressFragment
                val progressView = fragment.progressView
                progressView?.setVisibility(View.GONE)
                fragment.close()
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float) {}

    /**
     * onCompleted, onFailed and onSkipped all end in SplashScreenFragment.proceed, so the splash
     * moves on whatever the outcome.
     */
    override fun onCompleted() {
        SplashScreenFragment.proceed(target as SplashScreenFragment)
    }

    /**
     * The binding receives a ForwardingImageListener built from this proxy and the caller's
     * listener, not the caller's listener itself.
     */
    override fun setOnImageAvailableListener(listener: OnImageAvailableListener, executor: Executor) {
        val wrapped = camera.ForwardingImageListener(this, listener, 12)
        (target as FormBinding).setOnImageAvailableListener(wrapped, executor)
    }

    /**
     * The key repeats the default-key form of androidx ViewModelProvider, so the same instance is
     * found as through a default provider on that store. For example, app.account.AccountViewModel
     * maps to "androidx.lifecycle.ViewModelProvider.DefaultKey:app.account.AccountViewModel".
     */
    fun getViewModel(modelClass: Class<*>): ViewModel {
        val reference = modelClass.kotlin
        // Local and anonymous classes have no qualified name, so they are rejected here before any
        // lookup.
        val name = reference.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + name
        return (target as ModelHolder).getViewModel(reference, key)
    }

    /**
     * A bitmap is recycled only when the drawable is a BitmapDrawable that still holds one.
     * Clearing the image afterwards keeps the view from drawing a recycled bitmap, and clearing
     * the callback stops late load events from reaching the old owner.
     */
    fun release() {
        val imageView = target as ImageViewWithCallBack
        val drawable = imageView.getDrawable()
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.getBitmap()
            if (bitmap != null) {
                bitmap.recycle()
            }
        }
        imageView.setImageBitmap(null)
        imageView.setImageCallBack(null)
    }

    /**
     * Does nothing when the view has no callback set.
     */
    fun notifyImageFailed() {
        val callback = (target as ImageViewWithCallBack).callback
        callback?.onImageFailed()
    }

    @JvmName("setBackgroundResourceId")
    fun setBackgroundResourceId(resId: Int) {
        (target as ImageViewWithCallBack).setBackgroundResource(resId)
    }

    fun clearImage() {
        (target as ImageViewWithCallBack).setImageBitmap(null)
    }

    @JvmName("setImageCallback")
    fun setImageCallback(callback: ImageCallback?) {
        (target as ImageViewWithCallBack).setImageCallBack(callback)
    }

    /**
     * Used by onImageLoaded and onImageFailed on the handlers that the header and the model holder
     * keep.
     */
    @JvmName("setVisibilityValue")
    fun setVisibilityValue(visibility: Int) {
        (target as ImageViewWithCallBack).setVisibility(visibility)
    }

    /**
     * Passes the screen's itemId, so the presenter changes updates only for that item.
     */
    @JvmName("setUpdatesEnabled")
    fun setUpdatesEnabled(enabled: Boolean) {
        val screen = target as PlayerScreen
        screen.presenter.setUpdatesEnabled(screen.itemId, enabled)
    }

    /**
     * Closing a submenu also closes its root menu with close(false). The presenter's own callback
     * is told afterwards, when one is set.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        if (menu is SubMenuBuilder) {
            menu.getRootMenu().close(false)
        }
        val callback = (target as BaseMenuPresenter).getCallback()
        callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    override fun acquireNextImage(): ImageProxy? {
        if ((target as FormBinding).acquireNextImage() != null) {
            androidx.core.util.Preconditions.checkState(false, "Pending request should not be null")
            throw NullPointerException()
        }
        return null
    }

    /**
     * Cancellation is ignored, so the SNTP callback hears neither success nor failure for that
     * load.
     */
    override fun onLoadCanceled(loadable: Loader.Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {}

    override fun close() {
        (target as FormBinding).close()
    }

    /**
     * The IOException goes to the SNTP callback as a failure. DONT_RETRY stops the Loader after
     * the first error whatever errorCount is.
     */
    override fun onLoadError(loadable: Loader.Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): Loader.LoadErrorAction {
        (target as SntpClient.InitializationCallback).onInitializationFailed(error)
        return Loader.DONT_RETRY
    }

    override fun getImageFormat(): Int = (target as FormBinding).getImageFormat()

    override fun onFailed() {
        SplashScreenFragment.proceed(target as SplashScreenFragment)
    }

    override fun clearOnImageAvailableListener() {
        (target as FormBinding).clearOnImageAvailableListener()
    }

    override fun getHeight(): Int = (target as FormBinding).getHeight()

    override fun getWidth(): Int = (target as FormBinding).getWidth()

    /**
     * Big-endian: the first byte read is the high byte, so bytes 0x01 then 0x02 give 0x0102 = 258.
     * An EndOfFileException from either getUInt8 call propagates.
     */
    override fun getUInt16(): Int {
        val b1 = getUInt8().toInt()
        val b2 = getUInt8().toInt()
        return b2 or (b1 shl 8)
    }

    /**
     * Every branch returns false. Kind 23 also shows the header's image view with the default
     * destination background, so a failed header is not left blank, and the model-holder branch
     * hides the image when trip details exist.
     */
    override fun onImageFailed(): Boolean {
        when (kind) {
            17 -> {
                (target as GalleryItemView).imageLoaded = false
                return false
            }
            23 -> {
                val header = target as DestinationHeader
                header.imageLoaded = false
                val handler = header.imageHandler
                handler.setVisibilityValue(View.VISIBLE)
                handler.setBackgroundResourceId(R.drawable.default_destination_bkg)
                return false
            }
            27 -> {
                (target as EntryView).imageLoaded = false
                return false
            }
            28 -> {
                (target as EntryCardView).imageLoaded = false
                return false
            }
            else -> {
                val holder = target as ModelHolder
                if (holder.details as TripDetails? != null) {
                    (holder.imageHandler as TaggedHandler).setVisibilityValue(View.GONE)
                }
                return false
            }
        }
    }

    /**
     * The username is checked first. When it is empty, only it gets the error and the password is
     * not checked. Only when both fields are filled does the result come from the network check,
     * which may show the given message instead of allowing the request.
     */
    override fun canExecute(): Boolean {
        val fragment = target as BPlusFragment
        val binding = fragment.binding
        fragment.getActivity()
        if (!binding.usernameField.isFilled()) {
            val usernameField = binding.usernameField
            usernameField.setError(usernameField.getContext().getString(R.string.Please_fill_every_fields))
        } else {
            if (binding.passwordField.isFilled()) {
                return AppHelper.checkNetworkOrShowLater(
                    R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in,
                    fragment
                )
            }
            val passwordField = binding.passwordField
            passwordField.setError(passwordField.getContext().getString(R.string.Please_fill_every_fields))
        }
        return false
    }

    override fun onSkipped() {
        SplashScreenFragment.proceed(target as SplashScreenFragment)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val appBar = target as AppBarLayout
        // Insets are kept only when the bar fits system windows. Layout is requested only when the
        // kept value changes. Drawing stays enabled only while the status-bar foreground is set and
        // the top inset is positive. The bar keeps these fields to itself, so its own handler
        // (AppBarLayout.onWindowInsetChanged) applies them.
        return AppBarInsetsAccess.onWindowInsetChanged(appBar, insets)
    }

    /**
     * The presenter's root menu is never reported as a submenu opening. Any other menu is taken to
     * be a SubMenuBuilder, and its item id is stored on the presenter before the callback is
     * asked; with no callback the answer is false.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        val presenter = target as BaseMenuPresenter
        val rootMenu = BaseMenuPresenterAccess.getMenu(presenter)
        if (menu === rootMenu) return false
        AppCompatMenuAccess.setOpenSubMenuId(presenter, (menu as SubMenuBuilder).getItem().getItemId())
        val callback = presenter.getCallback()
        return callback?.onOpenSubMenu(menu) ?: false
    }

    override fun getSurface(): Surface? {
        return (target as FormBinding).getSurface()
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        val toolbar = target as Toolbar
        // Menu providers are asked to prepare the menu only while the overflow menu is not
        // showing. The toolbar's own menu callback is notified in every case.
        if (!toolbar.isOverflowMenuShowing()) {
            AppCompatMenuAccess.getMenuHostHelper(toolbar).onPrepareMenu(menu)
        }
        val callback = AppCompatMenuAccess.getMenuBuilderCallback(toolbar)
        callback?.onMenuModeChange(menu)
    }

    /**
     * The body is read as a custom token and used for Firebase sign-in only when it is not empty.
     * The account sync below runs in both cases, using the context held by the TokenRequest.
     */
    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val token = ResponseReader.readBody(response)
        val listener = TaskCompleteDelegate(27)
        if (!StringUtils.isEmpty(token)) {
            FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(listener)
        }
        val context = (target as TokenRequest).context as Context
        AccountSync.update(AuthHelper.getInstance(context), context)
    }

    /**
     * The future's result is ignored; success only runs the wrapped Runnable.
     */
    override fun onSuccess(result: Any?) {
        (target as Runnable).run()
    }

    /**
     * Kind 7 shows the LoadingDialog; any other kind reveals the ProgressFragment's progress view
     * if it exists.
     */
    override fun onTaskStarted() {
        when (kind) {
            7 -> LoadingIndicator.show(target as LoadingDialog)
            else -> {
                val progressView = (target as ProgressFragment).progressView
                progressView?.setVisibility(View.VISIBLE)
            }
        }
    }

    override fun onPostExecute(result: Any?): Boolean {
        // A failed request gives null; the form is still enabled again below.
        val response = result as HttpResponse?
        val fragment = target as BPlusFragment
        // A detached fragment gets no dialogs or settings changes, but the form is still
        // re-enabled at the end.
        if (!FragmentUtils.isDetached(fragment)) {
            if (HttpResponse.isSuccessful(response)) {
                try {
                    val json = StringUtils.parseJson(response!!.body as String)
                    val resultType = json.optString("result_type")
                    // A valid activation resets the ask flag, stores activate_bplus as 1 when the
                    // fragment was not yet activated and 0 otherwise, refreshes the account
                    // repository in the background and closes the fragment.
                    if ("valid".equals(resultType, ignoreCase = true)) {
                        AppSettings.getInstance(fragment.getContext()).putInt(0, "should_ask_bplus_activation")
                        val activate = if (!fragment.activated) 1 else 0
                        AppSettings.getInstance(fragment.getContext()).putInt(activate, "activate_bplus")
                        val repository = (FragmentUtils.obtain(AccountViewModel::class.java, fragment.getActivity())
                                as AccountViewModel).repository as AccountRepository
                        EventBus.executeInBackground(TaggedRunnable(repository, "", 23))
                        fragment.close()
                    } else if ("invalid".equals(resultType, ignoreCase = true)) {
                        val errorCode = json.optString("error_code")
                        val context = FragmentUtils.getContext(fragment)
                        if (context != null) {
                            // The error code is turned into a string resource name. getIdentifier
                            // returns 0 when no such resource exists, and that case, like an empty
                            // message, falls back to AppUtils.showError with the raw code.
                            val resourceName = PathBuilder.concat("JTB", errorCode)
                            val stringRes = context.getResources()
                                .getIdentifier(resourceName, "string", context.getPackageName())
                            if (stringRes == 0) {
                                AppUtils.showError(errorCode, fragment)
                            } else {
                                val message = context.getString(stringRes)
                                if (StringUtils.isEmpty(message)) {
                                    AppUtils.showError(errorCode, fragment)
                                } else {
                                    AppHelper.showErrorMessage(context.getString(R.string.An_error_has_occurred), message, fragment)
                                }
                            }
                        }
                    } else {
                        // Any other result_type shows the response's "message", or the generic
                        // error text when it is missing.
                        AppHelper.showCancelDialogText(
                            StringUtils.orDefault(
                                StringUtils.parseJson(response.body as String).optString("message"),
                                MapAppUtils.getErrorMessage(fragment.getContext())
                            ),
                            fragment.requireActivity()
                        )
                    }
                } catch (e: Exception) {
                }
            } else if (response != null && !StringUtils.isEmptyValue(response.body)) {
                // An unsuccessful response shows its message only when it has a body. A null
                // response or an empty body shows nothing.
                AppHelper.showCancelDialogText(
                    StringUtils.orDefault(
                        StringUtils.parseJson(response.body as String).optString("message"),
                        MapAppUtils.getErrorMessage(fragment.getContext())
                    ),
                    fragment.requireActivity()
                )
            }
        }
        // Undoes onPreExecute. It runs on every path, because exceptions thrown while parsing are
        // caught above and produce no dialog.
        val binding = fragment.binding
        binding.usernameField.setEnabled(true)
        binding.passwordField.setEnabled(true)
        fragment.submitButton.setEnabled(true)
        return false
    }

    /**
     * Runs between onPreExecute and onPostExecute. It reads the credentials and the binding's
     * activate flag, sends them as a JSON body, and hands the request result to onPostExecute.
     */
    override fun doInBackground(): Any? {
        val fragment = target as BPlusFragment
        val binding = fragment.binding
        val context = fragment.getContext()
        var result: Any? = context
        val username = binding.usernameField.getText().toString()
        val password = binding.passwordField.getText().toString()
        val activate = binding.activate
        try {
            val json = JSONObject()
            json.put("username", username)
            json.put("password", password)
            json.put("activate", activate)
            result = HttpClient.request(
                "POST",
                "https://api.service.example/v1/travelers/activate_bplus",
                network.RequestHeaders.of(context, true),
                json,
                true,
                context
            )
        } catch (e: Exception) {
            // After logging, the result is replaced with null, so onPostExecute takes its
            // failed-request path.
            StringUtils.logException(e, LogConfig.forContext(context), "setActivation ")
            result = null
        }
        return result
    }

    override fun onLoadCompleted(loadable: Loader.Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val callback = target as SntpClient.InitializationCallback
        // The flag is read under the same lock object that guards it (inside isInitialized).
        // When it is false the callback gets an IOException instead of onInitialized().
        val initialized = SntpClient.isInitialized()
        if (!initialized) {
            val ex = IOException(ConcurrentModificationException())
            callback.onInitializationFailed(ex)
        } else {
            callback.onInitialized()
        }
    }

    /**
     * Returns the number of bytes actually skipped, and 0 for a negative count. InputStream.skip
     * may return 0 without being at the end, so a single read() decides: -1 ends the loop and a
     * byte counts as one skipped. With total 10, a skip of 6 and then an end of stream, the result
     * is 6.
     */
    override fun skip(total: Long): Long {
        if (total < 0) return 0L
        var remaining = total
        do {
            if (remaining <= 0) break
            val stream = target as InputStream
            val skipped = stream.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
                continue
            }
            if (stream.read() == -1) break
            remaining--
        } while (true)
        return total - remaining
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Disables the submit button and both fields so they cannot be edited or resubmitted until
     * onPostExecute re-enables them.
     */
    override fun onPreExecute() {
        val fragment = target as BPlusFragment
        fragment.submitButton.setEnabled(false)
        val binding = fragment.binding
        binding.usernameField.setEnabled(false)
        binding.passwordField.setEnabled(false)
    }

    /**
     * InputStream.read gives 0..255 or -1. The end of stream becomes an EndOfFileException, and
     * any real byte fits a Short unchanged.
     */
    override fun getUInt8(): Short {
        val read = (target as InputStream).read()
        if (read == -1) throw imageparse.EndOfFileException()
        return read.toShort()
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        val callback = AppCompatMenuAccess.getMenuBuilderCallback(target as Toolbar)
        return false
    }

    /**
     * INVISIBLE hides the loading view but keeps its layout space.
     */
    override fun onReady() {
        val loadingView = (target as SplashScreenFragment).loadingView
        loadingView?.setVisibility(View.INVISIBLE)
    }

    /**
     * Hands the fragment's launchData to ExactAlarmHelper.check, with the fragment as the last
     * argument.
     */
    override fun onDataReady() {
        val fragment = target as SplashScreenFragment
        ExactAlarmHelper.check(true, fragment.launchData, fragment)
    }

    /**
     * Keeps reading until byteCount bytes arrive or the stream ends, since one read may return
     * fewer. With byteCount 8 and 5 bytes left it returns 5, and an already-ended stream throws. A
     * byteCount of 0 skips the loop and returns 0 without throwing.
     */
    override fun read(byteCount: Int, buffer: ByteArray): Int {
        var offset = 0
        var read = 0
        while (offset < byteCount) {
            read = (target as InputStream).read(buffer, offset, byteCount - offset)
            if (read == -1) break
            offset += read
        }
        if (offset == 0 && read == -1) throw imageparse.EndOfFileException()
        return offset
    }

    companion object {
        @JvmField
        var instance: TaggedHandler? = null

        /**
         * Any exception is swallowed, so a failing statement does not abort the caller.
         */
        @JvmStatic
        fun execSqlQuietly(database: SQLiteDatabase, sql: String) {
            try {
                database.execSQL(sql)
            } catch (_: Exception) {
            }
        }

        /**
         * Each statement is trimmed of leading and trailing characters up to and including space.
         * The first failure silently stops the rest, and the statements before it stay applied
         * because no transaction is opened here.
         */
        @JvmStatic
        fun execSqlAllQuietly(statements: Array<String>, database: SQLiteDatabase) {
            try {
                for (statement in statements) {
                    database.execSQL(statement.trim { it <= ' ' })
                }
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun getColumnNames(database: SQLiteDatabase, tableName: String): ArrayList<String> {
            val arrayList = ArrayList<String>()
            val cursor = database.rawQuery("PRAGMA table_info('" + tableName + "') ", null as Array<String>?)
            try {
                while (cursor != null && cursor.moveToNext()) {
                    arrayList.add(MapAppUtils.getStringColumn("name", cursor))
                }
            } catch (th: Throwable) {
                if (cursor != null) {
                    try {
                        cursor.close()
                    } catch (th2: Throwable) {
                        th.addSuppressed(th2)
                    }
                }
                throw th
            }
            if (cursor != null) cursor.close()
            return arrayList
        }

        /**
         * On the rows matching whereClause, sets ZUSERUPDATE and ZTIMESTAMP to -1, ZSHOULDUPDATE
         * to 1 and ZISMAIN to 0.
         */
        @JvmStatic
        fun markRoleRelationForUpdate(database: SQLiteDatabase, whereClause: String) {
            val contentValues = ContentValues()
            val intValue = -1
            contentValues.put("ZUSERUPDATE", intValue)
            contentValues.put("ZTIMESTAMP", intValue)
            contentValues.put("ZSHOULDUPDATE", 1)
            contentValues.put("ZISMAIN", 0)
            database.update("ZTI_TRIPROLE_RELATION", contentValues, whereClause, null as Array<String>?)
        }

        // Copies the rows of "<table>_old" into "<table>" for the columns both share, then drops the old table.
        @JvmStatic
        fun copyTableFromOld(database: SQLiteDatabase, tableName: String) {
            // The copy runs inside one transaction. If an exception escapes, endTransaction runs
            // without the success mark, so the copied rows roll back and the old table stays.
            database.beginTransaction()
            try {
                database.rawQuery("SELECT * FROM " + tableName + "_old; ", null).use { cursor ->
                    if (cursor != null) {
                        val columnNames = cursor.getColumnNames()
                        // Only columns present in both the old and the new table are copied;
                        // columns dropped from the schema are skipped.
                        val newColumnNames = getColumnNames(database, tableName)
                        val contentValues = ContentValues()
                        while (cursor.moveToNext()) {
                            contentValues.clear()
                            for (column in columnNames) {
                                if (newColumnNames.contains(column)) {
                                    val columnIndex = cursor.getColumnIndex(column.uppercase(Locale.getDefault()))
                                    val type = cursor.getType(columnIndex)
                                    // These are the Cursor field-type values for string (3), float
                                    // (2) and integer (1). NULL and blob values are not put, so
                                    // that column takes the new table's default.
                                    when (type) {
                                        3 -> contentValues.put(column, cursor.getString(columnIndex))
                                        2 -> contentValues.put(column, cursor.getDouble(columnIndex))
                                        else -> if (type == 1) {
                                            contentValues.put(column, cursor.getLong(columnIndex))
                                        }
                                    }
                                }
                            }
                            // SQLiteDatabase.insert reports failure by returning -1 rather than
                            // throwing, so one bad row does not stop the copy.
                            database.insert(tableName, null, contentValues)
                        }
                    }
                    // The copy is committed before the old table is dropped, and the drop runs
                    // quietly outside the transaction.
                    database.setTransactionSuccessful()
                    database.endTransaction()
                    execSqlQuietly(database, " drop table " + tableName + "_old ")
                }
            } catch (e: Exception) {
                database.endTransaction()
            } catch (th: Throwable) {
                throw th
            }
        }
    }

    /** The wrapped image view (kinds 0 and 11), as the holders read it. */
    @JvmField
    val view: Any? = target

    /** Same as [release]: the holders reset their image view this way before reuse. */
    fun reset() {
        release()
    }

    /** Shows the drawable in the image view in place of a picture. */
    fun setPlaceholder(resId: Int) {
        (target as ImageViewWithCallBack).setImageResource(resId)
    }
}
