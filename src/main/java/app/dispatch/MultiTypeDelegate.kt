/*
 * Routes callbacks from many unrelated libraries and screens through one adapter object that holds
 * a target and a numeric kind. Each interface method casts target to the one type it serves, and
 * the methods shared by several screens (the image load results and the background task steps)
 * choose a branch by kind, so the pair given at construction decides which branch runs. For the
 * form screens the task methods fit one sequence: canRun checks input and connectivity, beforeRun
 * disables inputs, runInBackground makes the network request, and onResult casts that return value
 * to HttpResponse, re-enables controls and reacts to its code. The remaining methods adapt
 * futures, fonts, bitmap transcoding, floating action button sizing, window insets and OkHttp
 * callbacks to the object they wrap.
 */
package app.dispatch

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.FragmentActivity
import androidx.work.impl.WorkDatabase
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import com.acis.guides.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.internal.ScrimInsetsFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.velbevik.view.account.login.ImportLoginFragment
import com.velbevik.view.browse.map.BaseGuideBrowserMapActivity
import com.velbevik.view.component.EditTextFrameLayout
import com.velbevik.view.component.police.WaitingButton
import com.velbevik.view.travel.menu.floating.TripMenuActivity
import com.velbevik.view.travel.segment.item.AddTripItemFragment
import com.velbevik.view.travel.segment.transport.AddTransportFragment
import com.velbevik.view.travel.trip.activity.TripActivity
import config.ApiConfig
import config.Formats
import auth.LoginErrors
import callbacks.CallbackDelegate
import common.Analytics
import app.common.AuthHelper
import common.StringUtils
import app.util5.SqlDatabase
import core.RemoteImageView
import app.util4.AppHelper
import errors.ErrorPresenter
import fragments.FragmentUtils
import gallery.GalleryPage
import holders.BackgroundHolder
import holders.BannerHolder
import holders.DestinationHolder
import holders.GuideHolder
import holders.LoadingImageHolder
import holders.PhotoHolder
import imageload.ImageLoadCallback
import listeners.TaskCompleteDelegate
import login.CoilLoader
import login.LoginFragment
import app.util.MapAppUtils
import app.trip.model.TripInfo
import dialogs.ErrorDialogs
import network.HttpClient
import network.HttpResponse
import observers.EventObserver
import profile.ProfileSettings
import app.trip.query.TripQueries
import responses.ResponseReader
import sync.TripSyncUtils
import app.util2.GuideUtils
import tasks.BackgroundTask
import threading.RequestGuard
import transport.TransportApi
import trips.CoilTrip
import ui.ActionCallback
import app.util6.AppUtils
import viewer.ImageViewerFragment
import viewer.ZoomViewerFragment
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.lang.reflect.Field
import kotlin.math.max

/**
 * Implements many interfaces at once so one instance can be handed to whichever API needs a
 * callback; only the methods matching target's real type do useful work. Casting target to a type
 * it does not have throws ClassCastException, and most casts are followed by !!, so a null target
 * throws NullPointerException on first use.
 */
class MultiTypeDelegate(target: Any?, kind: Int) :
    ImageLoadCallback,
    com.google.common.util.concurrent.AsyncFunction<Any?, Any?>,
    CallbackToFutureAdapter.Resolver<List<Any?>>,
    com.bumptech.glide.load.resource.transcode.ResourceTranscoder<Bitmap, BitmapDrawable>,
    ActionCallback,
    com.google.android.material.resources.CancelableFontCallback.ApplyFont,
    okhttp3.Callback,
    fab.FabSize,
    com.google.android.datatransport.runtime.dagger.internal.Factory<Any>,
    BackgroundTask,
    androidx.core.view.OnApplyWindowInsetsListener {
    /**
     * The object every callback acts on; each method casts it to its own expected type. Both
     * target and kind are assigned once in the init block and never change afterwards.
     */
    val target: Any?
    val kind: Int

    /**
     * Tags a reflective Field with kind 3; the init block has already stored it when the body
     * runs, and isAccessible lets reflective access through it skip Java access checks.
     */
    constructor(field: Field) : this(field, 3) {
        field.isAccessible = true
    }

    constructor(workDatabase: WorkDatabase) : this(workDatabase, 2)

    init {
        this.target = target
        this.kind = kind
    }

    /**
     * Success side of image loading: each kind reveals the view it owns. Kinds 14, 16 and 17, and
     * any kind not listed, change nothing here; their views are only adjusted in onImageFailed.
     */
    override fun onImageLoaded() {
        when (kind) {
            // Marks the page loaded and shows its overlay; onImageFailed sets the flag false and
            // hides the overlay, so the flag and the overlay visibility move together.
            11 -> {
                val page = target as GalleryPage?
                page!!.imageLoaded = true
                page.overlay.setOverlayVisibility(View.VISIBLE)
            }

            // A closing viewer fragment is left alone, and onImageReady runs only once both the
            // image view and the content view exist.
            12 -> {
                val fragment = target as ImageViewerFragment?
                if (fragment!!.isClosing()) return
                if (fragment.imageView != null && fragment.contentView != null) fragment.onImageReady()
            }
            // The zoom viewer checks only its closing state before onImageReady; unlike kind 12 it
            // does not test its views first.
            13 -> {
                val fragment = target as ZoomViewerFragment?
                if (fragment!!.isClosing()) return
                fragment.onImageReady()
            }

            // Loading-image holder shows its image view here; failure hides it with GONE.
            15 -> (target as LoadingImageHolder)
                .imageView
                .setVisibility(View.VISIBLE)

            // Swaps the placeholder out for the image; failure does the reverse but uses INVISIBLE
            // for the image, so it keeps its layout space.
            18 -> {
                val holder = target as PhotoHolder?
                holder!!.placeholder.setVisibility(View.GONE)
                holder.image.setVisibility(View.VISIBLE)
            }
            // The banner's whole item view appears only after its image loads, and onImageFailed
            // hides it again.
            19 -> (target as BannerHolder).itemView.setVisibility(View.VISIBLE)

            16 -> return
            17 -> return
        }
    }

    override fun onRetry() {
    }

    /**
     * Adapts a plain Function into an AsyncFunction: the function runs synchronously on the
     * calling thread and its result is wrapped in an already completed future, so nothing here
     * waits. An exception thrown by the function leaves apply uncaught.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> {
        val future = (target as androidx.arch.core.util.Function<Any?, Any?>).apply(input)
        return Futures.immediateFuture(future)
    }

    /**
     * Font-loaded callback that hands the loaded typeface to the collapsing text helper held in
     * target.
     */
    override fun apply(typeface: Typeface?) {
        val callback = target as com.google.android.material.internal.CollapsingTextHelper
        // setCollapsedTypeface recalculates only when the typeface changed.
        callback.setCollapsedTypeface(typeface)
    }

    /**
     * Bitmap to BitmapDrawable transcoder. A null decoded resource yields null; otherwise
     * LazyBitmapDrawableResource defers building the drawable from target's Resources until it is
     * first requested.
     */
    override fun transcode(decoded: Resource<Bitmap>?, options: Options?): Resource<BitmapDrawable>? {
        return if (decoded == null) null else LazyBitmapDrawableResource.obtain(target as Resources, decoded)
    }

    /**
     * Square layout params sized to the button's collapsed size; getWidth and getHeight return the
     * same value and both paddings share one value, so the collapsed button is symmetric.
     */
    override fun getLayoutParams(): ViewGroup.LayoutParams {
        val button = target as ExtendedFloatingActionButton?
        val size = fab.CollapsedSize.of(button!!)
        return ViewGroup.LayoutParams(size, size)
    }

    override fun onAction() {
        (target as CoilTrip).onActionConfirmed()
    }

    /**
     * Completer hookup for CallbackToFutureAdapter. The state check throws IllegalStateException
     * when target already holds a completer, so a ListFuture can be attached only once.
     */
    override fun attachCompleter(future: CallbackToFutureAdapter.Completer<List<Any?>>): Any {
        val future2 = target as futures.ListFuture<Any?>?
        androidx.core.util.Preconditions.checkState(
            future2!!.completer == null, "The result can only set once!"
        )
        future2.completer = future
        // The list future completes with the futures' results in order, or fails with the first failure.
        Futures.addCallback(Futures.allAsList(future2.futures), object : FutureCallback<List<Any?>> {
            // The ordered result list passes straight to the completer. With directExecutor these
            // callbacks run on the thread that completes the last input future, or inside this
            // call if every input is already done.
            override fun onSuccess(result: List<Any?>?) { future.set(result) }
            override fun onFailure(t: Throwable) { future.setException(t) }
        }, MoreExecutors.directExecutor())
        // The returned string only labels the adapter's future in its debug output.
        return "ListFuture[$this]"
    }

    /**
     * Each call takes the Context from the wrapped InstanceFactory and builds a new schema manager
     * for the named event store at the current schema version; nothing is cached between calls.
     */
    override fun get(): Any {
        val context = (target as com.google.android.datatransport.runtime.dagger.internal.InstanceFactory<*>).get() as Context
        val intValue = com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory.schemaVersion()
        return persistence.SchemaManagers.create(context, intValue, "com.google.android.datatransport.events")
    }

    /**
     * Width and height both report the collapsed size, matching getLayoutParams.
     */
    override fun getHeight(): Int {
        return fab.CollapsedSize.of((target as ExtendedFloatingActionButton?)!!)
    }

    override fun getPaddingEnd(): Int {
        return fab.CollapsedSize.padding((target as ExtendedFloatingActionButton?)!!)
    }

    override fun getPaddingStart(): Int {
        return fab.CollapsedSize.padding((target as ExtendedFloatingActionButton?)!!)
    }

    override fun getWidth(): Int {
        return fab.CollapsedSize.of((target as ExtendedFloatingActionButton?)!!)
    }

    /**
     * Failure side of image loading. Returns true only for the two viewer fragments (kinds 12 and
     * 13), even when they are closing; every other kind puts a fallback in place and returns
     * false.
     */
    override fun onImageFailed(): Boolean {
        when (kind) {
            // Clears the loaded flag and hides the overlay, undoing what onImageLoaded set.
            11 -> {
                val page = target as GalleryPage?
                page!!.imageLoaded = false
                page.overlay.setOverlayVisibility(View.GONE)
                return false
            }

            12 -> {
                val fragment = target as ImageViewerFragment?
                if (fragment!!.isClosing()) return true
                if (fragment.imageView != null && fragment.contentView != null) fragment.onImageError()
                return true
            }
            13 -> {
                val fragment = target as ZoomViewerFragment?
                if (fragment!!.isClosing()) return true
                fragment.onImageError()
                return true
            }

            // Destination and guide holders (kinds 14 and 16) recover the same way: reset the
            // image, keep it visible and show the default destination background instead.
            14 -> {
                val holder = target as DestinationHolder?
                holder!!.image.reset()
                val image = holder.image
                image.setVisibilityState(View.VISIBLE)
                image.setBackgroundResourceId(R.drawable.default_destination_bkg)
                return false
            }
            15 -> {
                (target as LoadingImageHolder).imageView.setVisibility(View.GONE)
                return false
            }
            16 -> {
                val holder = target as GuideHolder?
                holder!!.image.reset()
                val image = holder.image
                image.setVisibilityState(View.VISIBLE)
                image.setBackgroundResourceId(R.drawable.default_destination_bkg)
                return false
            }
            // The background holder puts the same default drawable directly on its view.
            17 -> {
                val holder = target as BackgroundHolder?
                holder!!.background.setVisibility(View.VISIBLE)
                holder.background
                    .setBackgroundResource(R.drawable.default_destination_bkg)
                return false
            }
            18 -> {
                val holder = target as PhotoHolder?
                holder!!.placeholder.setVisibility(View.VISIBLE)
                holder.image.setVisibility(View.INVISIBLE)
                return false
            }
            19 -> {
                (target as BannerHolder).itemView.setVisibility(View.GONE)
                return false
            }

            else -> {
                // Any kind not matched above is handled as the trip menu activity: its logo stays
                // visible with the client icon as background. This branch has no kind test of its
                // own, so it relies on target being a TripMenuActivity.
                val logo = (target as TripMenuActivity?)!!.binding.logo as RemoteImageView
                logo.setVisibilityState(View.VISIBLE)
                logo.setBackgroundResourceId(R.drawable.medium_client_icon)
                return false
            }
        }
    }

    /**
     * Moves the pager without letting the page change count as a user swipe. pageChangedByCode is
     * raised first, and pageChangeCallback is unregistered before the move and registered after
     * it. The flag is not reset here. A null pager makes the call do nothing.
     */
    fun selectPage(page: Int) {
        val activity = target as BaseGuideBrowserMapActivity?
        if (activity!!.pager == null) return
        activity.pageChangedByCode = true
        activity.pager!!.unregisterOnPageChangeCallback(activity.pageChangeCallback)
        // Negative indexes are clamped before the move: page -3 becomes max(-3.0, 0.0) = 0.0, then
        // 0, while non-negative values pass through the double round trip unchanged.
        activity.pager!!
            .setCurrentItem(max(page.toDouble(), 0.0).toInt())
        activity.pager!!.registerOnPageChangeCallback(activity.pageChangeCallback)
    }

    /**
     * Pre-flight check run per form kind; the input values and network state decide whether the
     * work may start, and most rejections show a message or field error here.
     */
    override fun canRun(): Boolean {
        when (kind) {
            // Import form: all three fields must exist and be non-empty; one message covers
            // whichever field is missing.
            4 -> {
                val fragment = target as ImportLoginFragment?
                val form = fragment!!.form
                val first = form.first as EditTextFrameLayout?
                val second = form.second as EditTextFrameLayout?
                val third = form.third as EditTextFrameLayout?
                val valid = first != null && !first.isEmpty() && second != null && !second.isEmpty() &&
                    third != null && !third.isEmpty()
                if (!valid) {
                    AppHelper.showMissingInfoError(
                        R.string.Please_fill_every_fields, fragment
                    )
                }
                return valid
            }
            // Password reset: the analytics event is logged before validation, so rejected
            // attempts are counted too. An empty field and a badly formed address show the same
            // error text.
            5 -> {
                val params = Bundle()
                params.putString("action", "forgot_password")
                val fragment = target as CoilLoader?
                Analytics.logEvent(
                    fragment!!.context, "login", params
                )
                if (!fragment.emailInput.isFilled()) {
                    fragment.emailInput.setError(
                        fragment.getString(R.string.Please_enter_a_valid_email)
                    )
                    return false
                }
                if (!StringUtils.isValidEmail(fragment.emailInput.getText().toString())) {
                    fragment.emailInput.setError(
                        fragment.getString(R.string.Please_enter_a_valid_email)
                    )
                    return false
                } else {
                    return true
                }
            }
            // Login: when the button carries an Okta token the form is skipped and only
            // connectivity is checked. Otherwise the form must validate and the login field must
            // be filled before connectivity is checked.
            6 -> {
                val fragment = target as LoginFragment?
                if (LoginFragment.hasOktaToken(fragment!!.loginButton)) return AppHelper.checkNetworkOrShowError(
                    R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in,
                    fragment
                )
                val form = fragment.form
                if (!form!!.validate(fragment.activity)) return false
                if ((form.loginInput as EditTextFrameLayout).isFilled()) {
                    return AppHelper.checkNetworkOrShowError(
                        R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in,
                        fragment
                    )
                } else {
                    AppHelper.showMissingInfoError(
                        R.string.You_must_provide_a_valid_email_address_or_username, fragment
                    )
                    return false
                }
            }
            // Trip item form: a name and both dates are required, and the start may equal the end
            // but not follow it, so a start one day after the end is rejected while equal days
            // pass.
            7 -> {
                val fragment = target as AddTripItemFragment?
                if (StringUtils.isEmpty(fragment!!.nameInput!!.getText().toString())) {
                    AppUtils.showSnackbar(
                        fragment.rootView, R.string.Please_fill_every_fields
                    )
                    return false
                }
                val startDate = fragment.dateRange.start
                val endDate = fragment.dateRange.end
                if (startDate == null || endDate == null) {
                    AppUtils.showSnackbar(
                        fragment.rootView,
                        R.string.Please_select_your_trip_start_date_and_end_date
                    )
                    return false
                }
                if (startDate.isAfter(endDate)) {
                    AppUtils.showSnackbar(
                        fragment.rootView,
                        R.string.Your_departure_date_must_be_after_your_arrival_date
                    )
                    return false
                }
                // This check uses the show-later variant, unlike the login branches which use the
                // show-error one.
                return AppHelper.checkNetworkOrShowLater(
                    R.string.You_are_not_connected_to_the_Internet,
                    fragment
                )
            }
        }
        // Any other kind is treated as the transport screen, which only needs connectivity.
        val fragment = target as AddTransportFragment?
        return AppHelper.checkNetworkOrShowLater(
            R.string.You_are_not_connected_to_the_Internet, fragment!!
        )
    }

    override fun onCancelled() {
    }

    /**
     * Insets listener for a ScrimInsetsFrameLayout, reaching its internal state through
     * ScrimInsetsAccess. The insets rectangle is created on first use and then overwritten in
     * place with the current system window insets.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val scrimInsetsFrameLayout = target as ScrimInsetsFrameLayout?
        if (com.google.android.material.internal.ScrimInsetsAccess.getInsets(scrimInsetsFrameLayout!!) == null) {
            com.google.android.material.internal.ScrimInsetsAccess.setInsets(scrimInsetsFrameLayout, Rect())
        }
        com.google.android.material.internal.ScrimInsetsAccess.getInsets(scrimInsetsFrameLayout)!!.set(
            insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom
        )
        // The layout is notified only after its rectangle holds the new values.
        com.google.android.material.internal.ScrimInsetsAccess.onInsetsChanged(scrimInsetsFrameLayout, insets)
        // Drawing is switched off when there are no system window insets or no foreground to paint
        // into them; otherwise the view draws its scrim.
        scrimInsetsFrameLayout.setWillNotDraw(
            insets.systemWindowInsets.equals(androidx.core.graphics.Insets.NONE) || com.google.android.material.internal.ScrimInsetsAccess.getForeground(scrimInsetsFrameLayout) == null
        )
        // The redraw is posted for the next animation frame rather than done at once.
        scrimInsetsFrameLayout.postInvalidateOnAnimation()
        // Returns the insets with system window insets consumed, so views further down the tree do
        // not apply them again.
        return insets.consumeSystemWindowInsets()
    }

    /**
     * OkHttp failure callback: a finishing activity gets no dialog, any other shows the exception.
     */
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        val activity = target as FragmentActivity?
        if (FragmentUtils.isActivityFinishing(activity)) return
        AppHelper.showExceptionDialog(e, activity!!)
    }

    /**
     * Success callback: the raw response body is used as a Firebase custom token. An empty body
     * means no sign-in is attempted; the sign-in outcome goes to a TaskCompleteDelegate of kind 9
     * bound to the activity.
     */
    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val resString = ResponseReader.readBody(response)
        val listener = TaskCompleteDelegate(
            9,
            (target as FragmentActivity?)!!
        )
        if (!StringUtils.isEmpty(resString)) {
            FirebaseAuth.getInstance().signInWithCustomToken(resString)
                .addOnCompleteListener(listener)
        }
    }

    /**
     * Handles the value runInBackground returned for the same kind. Every branch returns false.
     */
    override fun onResult(taskResult: Any?): Boolean {
        when (kind) {
            // The three fields disabled in beforeRun are enabled again first, whatever the
            // outcome.
            4 -> {
                val response = taskResult as HttpResponse?
                val fragment = target as ImportLoginFragment?
                val form = fragment!!.form
                (form.first as EditTextFrameLayout).setEnabled(true)
                (form.second as EditTextFrameLayout).setEnabled(true)
                (form.third as EditTextFrameLayout).setEnabled(true)
                // Code 220 is the one runInBackground sets after an import returns a positive
                // voyage_id, so it counts as success alongside ordinary success codes.
                if (HttpResponse.isSuccess(response) || HttpResponse.hasCode(
                        220,
                        response
                    )
                ) {
                    // Inside a TripActivity the trips are refreshed for the current trip;
                    // elsewhere the activity is finished with result 855. In both cases the
                    // fragment then closes.
                    val activity = fragment.getActivity()
                    if (activity is TripActivity) {
                        TripSyncUtils.refreshTrips(
                            false,
                            activity,
                            activity.currentTrip,
                            activity.applicationContext
                        )
                    } else {
                        ErrorDialogs.finishWithResult(
                            855,
                            fragment.getActivity()
                        )
                    }
                    fragment.close()
                } else {
                    ErrorPresenter.showError(
                        fragment, response!!.getMessage(), ""
                    )
                }
                return false
            }
            // The send button disabled in beforeRun is enabled again first.
            5 -> {
                val response = taskResult as HttpResponse?
                val fragment = target as CoilLoader?
                (fragment!!.binding.sendButton as WaitingButton).setEnabled(true)
                // Code -1000 is handled on its own: its body, when non-empty, is shown as the
                // error, and no analytics event is logged.
                if (HttpResponse.hasCode(-1000, response)) {
                    if (!StringUtils.isEmpty(response!!.body as String?)) {
                        AppHelper.showErrorMessage(
                            fragment.activity!!.getString(
                                R.string.An_error_has_occurred
                            ),
                            response.body as String?,
                            fragment
                        )
                    }
                } else {
                    // Otherwise the user sees success text naming the typed address, the server's
                    // error body, or a generic server error, in that order of preference; then one
                    // analytics event records success or failure.
                    val logIn = fragment.emailInput.getText().toString()
                    if (HttpResponse.isSuccess(response)) {
                        AppHelper.showOkMessageText(
                            fragment.getString(
                                R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING,
                                logIn
                            ), fragment
                        )
                    } else if (HttpResponse.hasErrorMessage(response)) {
                        AppHelper.showErrorMessage(
                            fragment.activity!!.getString(
                                R.string.An_error_has_occurred
                            ),
                            response!!.body as String?,
                            fragment
                        )
                    } else {
                        AppHelper.showOkMessageText(
                            MapAppUtils.getServerErrorMessage(
                                fragment.context
                            ), fragment
                        )
                    }
                    val params = com.google.firebase.analytics.ktx.ParametersBuilder()
                    params.param("action", "forgot_password")
                    if (HttpResponse.isSuccess(response)) params.param(
                        "result",
                        "success"
                    )
                    else params.param("result", "failed")
                    Analytics.logEvent(
                        fragment.context, "login", params.bundle
                    )
                }
                return false
            }
            // Login result. Codes 30550 and 30552 come from runInBackground's login-mode lookup:
            // 30550 when the server reports okta mode, 30552 otherwise, including when the lookup
            // fails. A code of 202 or a completed response logs the user in; anything else shows
            // the login error for the typed login.
            6 -> {
                val result = taskResult as HttpResponse?
                val fragment = target as LoginFragment?
                if (FragmentUtils.isFragmentInvalid(fragment!!) || result == null) return false
                // Okta mode keeps the button loading by turning auto end off, then hands over to
                // the Okta sign-in.
                if (HttpResponse.hasCode(30550, result)) {
                    fragment.loginButton.setAutoEndLoading(false)
                    fragment.loginButton.startLoading()
                    fragment.startOktaSignIn()
                } else if (HttpResponse.hasCode(30552, result)) {
                    // Password mode: reveal the password options and field; focus and keyboard go
                    // to the password only when a login is already typed, and the button returns
                    // to its normal log-in state.
                    val form = fragment.form
                    form!!.passwordMode = true
                    (form.passwordOptions as View).setVisibility(View.VISIBLE)
                    (form.passwordContainer as View).setVisibility(View.VISIBLE)
                    if (!StringUtils.isEmpty(form.getLogin())) {
                        (form.passwordInput as EditTextFrameLayout).requestFocus()
                        (form.passwordInput as EditTextFrameLayout).requestFocusFromTouch()
                        StringUtils.showKeyboard((form.passwordInput as EditTextFrameLayout).getEditText())
                    }
                    LoginErrors.onPasswordRequired(fragment.activity)
                    fragment.loginButton.resetLoading()
                    fragment.loginButton.setText(R.string.Log_in)
                } else if (result.code == 202 || result.isCompleted()) fragment.onLoggedIn()
                else LoginErrors.showLoginError(
                    result, fragment.form!!.getLogin(), fragment.activity
                )
                return false
            }
            7 -> {
                val response = taskResult as HttpResponse?
                val fragment = target as AddTripItemFragment?
                if (FragmentUtils.isFragmentInvalid(fragment!!)) return false
                try {
                    // An accepted response keeps the save button loading and waits for trip
                    // manager updates. Observing with viewLifecycleOwner ties the observation to
                    // the fragment's view, and the updates reach a CallbackDelegate of kind 17
                    // wrapping this object.
                    if (HttpResponse.isAccepted(response)) {
                        fragment.saveButton.setAutoEndLoading(false)
                        fragment.saveButton.startLoading()
                        run {
                            val tripManager = TripSyncUtils.getTripManager(
                                fragment.context, false
                            )
                            tripManager.getUpdates()
                                .observe(fragment.viewLifecycleOwner, EventObserver(CallbackDelegate(this, 17)))
                        }
                    } else {
                        // A response that is not accepted and any exception in the block above
                        // both show the same server error dialog.
                        AppHelper.showCancelDialogText(
                            MapAppUtils.getServerErrorMessage(
                                fragment.context
                            ), fragment
                        )
                    }
                } catch (e: Exception) {
                    AppHelper.showCancelDialogText(
                        MapAppUtils.getServerErrorMessage(
                            fragment.context
                        ), fragment
                    )
                } finally {
                    // Runs on every path and re-enables the six controls beforeRun disabled; each
                    // is null-checked first.
                    if (fragment.datePicker != null) fragment.datePicker!!.setPickerEnabled(true)
                    if (fragment.nameInput != null) fragment.nameInput!!.setEnabled(true)
                    if (fragment.notesInput != null) fragment.notesInput!!.setEnabled(true)
                    if (fragment.phoneInput != null) fragment.phoneInput!!.setEnabled(true)
                    if (fragment.websiteInput != null) fragment.websiteInput!!.setEnabled(true)
                    if (fragment.emailInput != null) fragment.emailInput!!.setEnabled(true)
                }
                return false
            }
        }
        // The default kind is the transport screen's delete result. Any non-null response counts
        // as done: a toast for trains, car rentals or a generic done is chosen by transportType,
        // then the activity finishes with result 816 and the fragment closes; null shows the
        // server error dialog.
        val response = taskResult as HttpResponse?
        val fragment = target as AddTransportFragment?
        if (FragmentUtils.isFragmentInvalid(fragment!!)) return false
        if (response != null) {
            TripSyncUtils.getTripManager(fragment.context, false)
            if ("Train" == fragment.transportType) AppUtils.showToastResource(R.string.The_train_has_been_deleted, fragment.activity, Toast.LENGTH_SHORT)
            else if ("Car" == fragment.transportType) AppUtils.showToastResource(R.string.The_car_rental_has_been_deleted, fragment.activity, Toast.LENGTH_SHORT)
            else AppUtils.showToastResource(R.string.Done, fragment.activity, Toast.LENGTH_SHORT)
            ErrorDialogs.finishWithResult(816, fragment.activity)
            fragment.close()
        } else AppHelper.showCancelDialogText(MapAppUtils.getServerErrorMessage(fragment.context), fragment)
        return false
    }

    /**
     * Runs the network work for each form and returns an HttpResponse, a JSON result or null,
     * which onResult then receives. Each branch reads its inputs from the target fragment's views.
     */
    override fun runInBackground(): Any? {
        when (kind) {
            // Import flow: when a merge_user profile setting exists, a direct import by booking
            // code is tried first; without it, or when the import does not succeed, a booking
            // login follows.
            4 -> {
                val fragment = target as ImportLoginFragment?
                val form = fragment!!.form
                val context = fragment.context
                val response = HttpResponse()
                if (ProfileSettings.find("merge_user", false, SqlDatabase.getInstance(context)) != null) {
                    val profile = AuthHelper.getInstance(context).loadProfile(context)
                    var importResponse: HttpResponse? = null
                    val primaryName = StringUtils.valueOrDefault(profile.primaryName, "")
                    val secondaryName = StringUtils.valueOrDefault(profile.secondaryName, "")
                    // The import is attempted only when the profile has at least one name, all
                    // three fields are filled, and the first two match the profile's names
                    // ignoring case; profile names Ann and Lee with fields ann, LEE and a booking
                    // code qualify.
                    if ((!StringUtils.isEmpty(primaryName) || !StringUtils.isEmpty(secondaryName)) &&
                        !(form.first as EditTextFrameLayout).isEmpty() &&
                        !(form.second as EditTextFrameLayout).isEmpty() &&
                        !(form.third as EditTextFrameLayout).isEmpty() &&
                        primaryName.equals((form.first as EditTextFrameLayout).getText().toString(), ignoreCase = true) &&
                        secondaryName.equals((form.second as EditTextFrameLayout).getText().toString(), ignoreCase = true)
                    ) {
                        val bookingCode = (form.third as EditTextFrameLayout).getText().toString()
                        try {
                            val currentProfile = AuthHelper.getInstance(context).loadProfile(context)
                            importResponse = HttpClient.request(
                                "POST",
                                String.format(
                                    Formats.LOCALE,
                                    "%s://%s/v1/travelers/%d/guides/import/%s",
                                    "https",
                                    "backend.example",
                                    currentProfile.travelerId,
                                    bookingCode
                                ),
                                network.RequestHeaders.of(context, false), "", true, context
                            )
                        } catch (e: Throwable) {
                            // a failed import falls back to the booking import below
                        }
                    }
                    // The import's status code is copied even when it failed, but the booking
                    // login below then overwrites it.
                    if (importResponse != null) {
                        response.code = importResponse.code
                    }
                    // A successful import always returns here and skips the login: a voyage_id
                    // above zero sets a TripInfo body and code 220, while a missing voyage_id
                    // (optInt gives 0) or unparsable JSON returns the import's own code with no
                    // body.
                    if (importResponse != null && importResponse.isSuccessful()) {
                        try {
                            val voyageId = JSONObject(importResponse.body as String).optInt("voyage_id")
                            if (voyageId > 0 && importResponse.isSuccessful()) {
                                val details = TripInfo()
                                details.voyageId = voyageId
                                response.body = details
                                response.code = 220
                            }
                            return response
                        } catch (e: JSONException) {
                            return response
                        }
                    }
                }
                // Booking login with the three field values; only its returned code is stored and
                // the body stays unset.
                response.code = GuideUtils.login(
                    "", "",
                    (form.first as EditTextFrameLayout).getText().toString(),
                    (form.second as EditTextFrameLayout).getText().toString(),
                    (form.third as EditTextFrameLayout).getText().toString(),
                    "", "", "booking_id", null, null, "",
                    SqlDatabase.getInstance(context), context
                )
                return response
            }
            // Password reset request: the email is posted as JSON after RequestGuard.ensureReady.
            // Any throwable is logged and turned into a null result.
            5 -> {
                val fragment = target as CoilLoader?
                val email = fragment!!.emailInput.getText().toString()
                val context = fragment.context
                try {
                    RequestGuard.ensureReady()
                    val body = JSONObject()
                    body.put("email", email)
                    val headers = JSONObject()
                    headers.put("X-API-KEY", "")
                    return HttpClient.requestJson(
                        "POST",
                        "/user/request_user_password_reset",
                        headers,
                        body,
                        true,
                        context
                    )
                } catch (e: Throwable) {
                    StringUtils.logException(e, true)
                    return null
                }
            }
            // A stored Okta token on the button short-circuits to an Okta login whose code becomes
            // the response.
            6 -> {
                val fragment = target as LoginFragment?
                if (LoginFragment.hasOktaToken(fragment!!.loginButton)) {
                    val response = HttpResponse()
                    response.code = GuideUtils.loginWithOkta(
                        StringUtils.toStringOrEmpty(
                            fragment.loginButton.getTag(R.string.com_okta_key_token)
                        ),
                        fragment.getVoyage(),
                        fragment.activity
                    )
                    return response
                }
                val form = fragment.form
                // checkEmail ends true only when both the login and the password are non-empty,
                // and only then is the full login request executed.
                var checkEmail = !StringUtils.isEmpty(form!!.getLogin())
                if (checkEmail) {
                    val passwordInput = form.passwordInput as EditTextFrameLayout?
                    checkEmail = !StringUtils.isEmpty(
                        if (passwordInput == null) "" else passwordInput.getText().toString()
                    )
                }
                return if (checkEmail) {
                    fragment.form!!
                        .buildLoginRequest(
                            fragment.context
                        )
                        .execute()
                } else {
                    // Without a password the server is asked which login mode the address uses;
                    // the URL is filled from these four format arguments.
                    val args = arrayOfNulls<Any>(4)
                    args[0] = "https"
                    args[1] = "backend.example"
                    // encoded, so a "+", "&" or space in the e-mail reaches the server as typed
                    args[2] = java.net.URLEncoder.encode(fragment.form!!.getLogin(), "UTF-8")
                    val context = fragment.context
                    var modeResponse: HttpResponse?
                    try {
                        val locale = Formats.LOCALE
                        args[3] = 51
                        val url = String.format(
                            locale,
                            "%s://%s/v1/travelers/get_user_login_mode?email=%s&client_id=%d",
                            *args
                        )
                        val headers = JSONObject()
                        headers.put("Content-Type", "application/json")
                        modeResponse = HttpClient.request("GET", url, headers, "", true, context)
                    } catch (e: Exception) {
                        StringUtils.logError(e, AppUtils.isLoggingEnabled(context), "getConfiguration list ")
                        modeResponse = null
                    }
                    // The answer becomes a synthetic code for onResult: 30550 when login_mode
                    // equals okta ignoring case, otherwise 30552, which also covers a failed or
                    // unsuccessful request.
                    val response = HttpResponse()
                    if (HttpResponse.isSuccess(modeResponse) &&
                        "okta".equals(
                            StringUtils.toJson(modeResponse!!.body as String?).optString("login_mode"),
                            ignoreCase = true
                        )
                    ) {
                        response.code = 30550
                    } else {
                        response.code = 30552
                    }
                    response
                }
            }
            7 -> {
                // The point-of-interest input's tag, when present, is read as a Double; the
                // request body is built from every form field and the date range.
                val fragment = target as AddTripItemFragment?
                val poiLatitude = if (fragment!!.poiInput!!.getTag() == null) null else fragment.poiInput!!.getTag() as Double
                val content = app.time.DateUtils.activityBody(
                    fragment.itemType,
                    StringUtils.toStringOrEmpty(fragment.nameInput!!.getText()),
                    fragment.addressInput!!.getTag() as LatLng?,
                    poiLatitude,
                    fragment.dateRange.start,
                    fragment.dateRange.end,
                    StringUtils.toStringOrEmpty(fragment.addressInput!!.getText()),
                    StringUtils.toStringOrEmpty(fragment.phoneInput!!.getText()),
                    StringUtils.toStringOrEmpty(fragment.emailInput!!.getText()),
                    StringUtils.toStringOrEmpty(fragment.websiteInput!!.getText()),
                    StringUtils.toStringOrEmpty(fragment.notesInput!!.getText()),
                    StringUtils.toStringOrEmpty(fragment.poiInput!!.getText()),
                    false,
                    fragment.category,
                    StringUtils.toStringOrEmpty(fragment.addressInput!!.getTag(R.string.place_city))
                )
                // Without a stored item in the KY_DATA argument a new activity is posted under the
                // trip's main voyage id; with one, the stored JSON's voyage_id and activities.id
                // select the activity to update, and a missing activities object or id gives 0.
                // Either request yields null on any exception.
                val itemJson = FragmentUtils.getStringArgument(fragment.arguments, "KY_DATA")
                return if (StringUtils.isEmpty(itemJson)) {
                    val id = TripQueries.getMainVoyageId(fragment.getVoyage())
                    try {
                        HttpClient.requestJson(
                            "POST",
                            String.format(
                                Formats.LOCALE,
                                "%s://%s/%d/activities",
                                "https",
                                ApiConfig.HOST,
                                id
                            ),
                            network.RequestHeaders.of(fragment.context, true), content, true, fragment.context
                        )
                    } catch (e: Throwable) {
                        null
                    }
                } else {
                    val root = StringUtils.toJson(itemJson)
                    val tripId = root.optInt("voyage_id")
                    val activities = root.optJSONObject("activities")
                    val actId = activities?.optInt("id") ?: 0
                    try {
                        HttpClient.requestJson(
                            "PUT",
                            String.format(
                                Formats.LOCALE,
                                "%s://%s/%d/activities/%d",
                                "https",
                                ApiConfig.HOST,
                                tripId,
                                actId
                            ),
                            network.RequestHeaders.of(fragment.context, true), content, true, fragment.context
                        )
                    } catch (e: Throwable) {
                        null
                    }
                }
            }
        }
        // The default kind deletes the transport item: the trip id comes from the voyage and the
        // item id from the KY_DATA JSON's id field, which optInt turns into 0 when absent.
        val fragment = target as AddTransportFragment?
        val tripId = TripQueries.getMainVoyageId(fragment!!.getVoyage())
        val itemJson = FragmentUtils.getStringArgument(fragment.arguments, "KY_DATA")
        val generalId = StringUtils.toJson(itemJson).optInt("id")
        return TransportApi.delete(tripId, fragment.context, generalId)
    }

    /**
     * Disables each form's inputs before the work starts; onResult enables them again for kinds 4,
     * 5 and 7. Kinds not listed, including the transport screen, disable nothing.
     */
    override fun beforeRun() {
        when (kind) {
            4 -> {
                val fragment = target as ImportLoginFragment?
                val form = fragment!!.form
                (form.first as EditTextFrameLayout).setEnabled(false)
                (form.second as EditTextFrameLayout).setEnabled(false)
                (form.third as EditTextFrameLayout).setEnabled(false)
                return
            }
            5 -> {
                val fragment = target as CoilLoader?
                (fragment!!.binding.sendButton as WaitingButton).setEnabled(false)
                return
            }
            6 -> {
                (target as LoginFragment)
                    .form.disableInputs()
                return
            }
            7 -> {
                // Unlike the null-checked re-enabling in onResult, these calls use !!, so all six
                // controls must exist here.
                val fragment = target as AddTripItemFragment?
                fragment!!.datePicker!!.setPickerEnabled(false)
                fragment.nameInput!!.setEnabled(false)
                fragment.emailInput!!.setEnabled(false)
                fragment.notesInput!!.setEnabled(false)
                fragment.phoneInput!!.setEnabled(false)
                fragment.websiteInput!!.setEnabled(false)
                return
            }
        }
    }

    /**
     * Progress and finish need no handling here; results are processed in onResult.
     */
    override fun onProgress() {
    }

    override fun onFinished() {
    }
}
