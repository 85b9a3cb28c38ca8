/*
 * Serves as one callback object for many unrelated callers, where the int kind fixed at
 * construction picks which branch of each method runs and target holds the object that branch
 * works on, cast to the type that branch expects. The kinds cover several jobs: finishing OkHttp
 * calls, completing futures through a CallbackToFutureAdapter completer, switching load-progress
 * views in list holders, and running login and trip-editing forms. In those forms, validateInput,
 * disableInput, computeResult and handleResult share one target, and computeResult returns the
 * value that handleResult casts for the same kind. Other methods read ID3 tags into a scratch
 * buffer, size an extended floating action button, forward window insets and react to toolbar menu
 * changes. kind and target must match, since a mismatched target makes the cast in the called
 * method fail.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import actions.ResultAction;

import network.HttpResponse;

import appbar.ToolbarActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.WindowCallbackWrapper;

import androidx.core.util.Preconditions;

import com.acis.guides.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.view.travel.segment.item.AddTripItemFragment;
import com.velbevik.view.travel.segment.transport.AddTransportFragment;

import app.util5.SqlDatabase;
import app.util5.TaggedHandler;

import androidx.core.content.ContextCompat;

import androidx.media3.extractor.metadata.id3.Id3Decoder.FramePredicate;

import app.util4.AppHelper;

import com.google.common.io.BaseEncoding;

import androidx.media3.extractor.ExtractorInput;

import fab.FabSize;

import app.util6.AppUtils;

import fragments.FragmentUtils;

import futures.FutureCallback;
import futures.FutureChain;

import holders.ActivityHolder;
import holders.DestinationHolder;
import holders.EmptyHolder;
import holders.GuideHolder;
import holders.HeaderHolder;
import holders.LodgingHolder;
import holders.SheetHolder;

import androidx.media3.extractor.metadata.id3.Id3Decoder;

import java.io.EOFException;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import keys.TripIds;

import lists.ReloadableFragment;

import listeners.TaskCompleteDelegate;

import loading.LoadListener;

import login.AuthResultHandler;

import androidx.media3.common.Metadata;

import androidx.appcompat.view.menu.MenuBuilder;

import app.util.MapAppUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import dialogs.ErrorDialogs;

import observers.EventObserver;

import org.json.JSONArray;
import org.json.JSONObject;

import params.ParamOptions;
import params.ParamSource;
import params.RequestParams;

import androidx.media3.common.util.ParsableByteArray;

import progress.ProgressHolder;

import responses.ResponseReader;

import rpc.RpcMetadata;

import settings.AppSettings;

import signin.EmailLoginFragment;
import signin.SsoLoginFragment;

import sso.SsoClient;

import storage.ResponseStore;

import app.store.TripSync;

import tasks.BackgroundTask;

import tracing.Tracing;

import transport.DispatchConnection;
import transport.RequestDispatcher;

import trips.TripRemoteApi;

import ui.RefreshListener;

import util.AnalyticsUtils;
import util.DateFormats;
import common.StringUtils;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

/**
 * Each interface method either branches on kind or assumes the one target type its single use
 * needs. Methods that do not branch on kind work for whatever kind was used, as long as target has
 * the right type.
 */
public final class MultiCallback implements Callback, LoadListener, CallbackToFutureAdapter.Resolver, FutureCallback, OnApplyWindowInsetsListener, BackgroundTask, RefreshListener, MenuBuilder.Callback, FabSize {
    /**
     * Chooses the branch in every switch. The values tested are 0, 7, 8, 9, 14, 16 to 22 and 27,
     * and each switch sends all other values to its default branch, so the same default kind means
     * different targets in different methods.
     */
    public final int kind;
    /**
     * The object each branch casts and works on. It is not final and is public, so it can be set
     * after construction.
     */
    public Object target;

    /**
     * Callers give the target themselves, so no scratch buffer is made here, unlike in the
     * one-argument constructor.
     */
    public MultiCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only valid when target is a CallbackToFutureAdapter completer. The failure completes the
     * future exceptionally instead of being thrown here.
     */
    @Override
    public void onFailure(Throwable th) {
        ((CallbackToFutureAdapter.Completer) this.target).setException(th);
    }

    /**
     * Used when the target is created here or needs none.
     */
    public MultiCallback(int kind) {
        this.kind = kind;
        switch (kind) {
            // Kind 14 sets target to null on purpose.
            case 14:
                this.target = null;
                return;
            // Kind 27 leaves target at the field default, which is also null.
            case 27:
                return;
            // Every other kind gets a scratch array sized to one ID3 header. readId3Tag reuses it
            // for every call, so one instance should read only one input at a time.
            default:
                this.target = new ParsableByteArray(Id3Decoder.ID3_HEADER_LENGTH);
                return;
        }
    }

    /**
     * OkHttp delivers this on its own worker thread when the call fails before a response arrives.
     */
    @Override
    public void onFailure(Call call, IOException iOException) {
        switch (this.kind) {
            // Kind 0 caches responses and drops failures without any report.
            case 0:
                return;
            default:
                FragmentActivity fragmentActivity = (FragmentActivity) this.target;
                // No dialog is shown over an activity that is already finishing.
                if (FragmentUtils.isActivityFinishing(fragmentActivity)) {
                    return;
                }
                AppHelper.showExceptionDialog(iOException, fragmentActivity);
                return;
        }
    }

    private final void onStartLoad() {
    }

    private final void onStopLoad() {
    }

    private final void onReset() {
    }

    private final void onHide() {
    }

    private final void onRetry(Call call, IOException iOException) {
    }

    private final void onClear() {
    }

    /**
     * Switches a holder into its loading state. updateView switches the same holder back, branch
     * by branch.
     */
    @Override
    public void showProgress() {
        switch (this.kind) {
            // Kind 16 shows the progress bar, which updateView makes INVISIBLE again so the layout
            // keeps its size.
            case 16:
                ((ProgressHolder) this.target).progressBar.setVisibility(View.VISIBLE);
                return;
            // Kind 17 shows the header's loading view. updateView removes it with GONE.
            case 17:
                ((HeaderHolder) this.target).loadingView.setVisibility(View.VISIBLE);
                return;
            case 18:
                SheetHolder sheetHolder = (SheetHolder) this.target;
                sheetHolder.contentView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the status view keeps its space.
                sheetHolder.statusView.setVisibilityValue(View.INVISIBLE);
                // Uses the same colour arguments that updateView applies for this kind, so the
                // sheet keeps one colour scheme before and after loading.
                sheetHolder.applyColors(ContextCompat.getColor(sheetHolder.itemView.getContext(), R.color.darkGreyColor), -1, false);
                return;
            // The image holders of kinds 19 to 22 show nothing while loading. Only updateView
            // changes them.
            case 19:
            case 20:
            case 21:
            case 22:
                return;
            // For the default kind, the initials text is hidden while the progress view takes its
            // place.
            default:
                EmptyHolder emptyHolder = (EmptyHolder) this.target;
                emptyHolder.initialsView.setVisibility(View.GONE);
                emptyHolder.progressView.setVisibility(View.VISIBLE);
                return;
        }
    }

    @Override
    public void onLoadCleared() {
    }

    /**
     * Wraps the source's map, which must hold entries, together with default options.
     */
    public RequestParams buildParams() {
        ParamSource paramSource = (ParamSource) this.target;
        Map map = paramSource.toMap();
        ParamOptions paramOptions = new ParamOptions();
        RequestParams requestParams = new RequestParams();
        // The check runs after both objects are made but before any field is set, so an empty map
        // stops the method before a half-filled RequestParams exists.
        AppHelper.checkArgument(!map.isEmpty());
        requestParams.values = map;
        requestParams.options = paramOptions;
        return requestParams;
    }

    /**
     * Asks for wrap-content size in both directions, whatever the kind.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Target must be a ReloadableFragment. The refresh request is passed straight to its reload.
     */
    @Override
    public void refresh() {
        ((ReloadableFragment) this.target).reload();
    }

    /**
     * CallbackToFutureAdapter calls this once while building the future. The completer is stored
     * on the FutureChain so later results can be set through it.
     */
    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        FutureChain futureChain = (FutureChain) this.target;
        // A second attach to the same chain fails this check with an IllegalStateException,
        // because a completed result cannot be replaced.
        Preconditions.checkState(futureChain.completer == null, "The result can only set once!");
        futureChain.completer = completer;
        // The returned string only labels the future in its toString output.
        return "FutureChain[" + futureChain + "]";
    }

    /**
     * Measured values are used, so they are only meaningful after the button has gone through a
     * measure pass.
     */
    @Override
    public int getHeight() {
        return ((ExtendedFloatingActionButton) this.target).getMeasuredHeight();
    }

    @Override
    public int getPaddingEnd() {
        return ((ExtendedFloatingActionButton) this.target).getPaddingEnd();
    }

    /**
     * Start and end paddings are reported as they are now. getWidth uses the same getters.
     */
    @Override
    public int getPaddingStart() {
        return ((ExtendedFloatingActionButton) this.target).getPaddingStart();
    }

    /**
     * Swaps the collapsed padding, counted on both sides, for the extended start and end paddings.
     * The collapsed padding is the smaller of the button's start and end paddings (its default
     * collapsed size is that padding on both sides of the icon).
     * Measured width 200, collapsed padding 16, extended paddings 20 and 24 give 200 - 32 + 44 =
     * 212.
     */
    @Override
    public int getWidth() {
        ExtendedFloatingActionButton extendedFloatingActionButton = (ExtendedFloatingActionButton) this.target;
        return (extendedFloatingActionButton.getMeasuredWidth() - (Math.min(extendedFloatingActionButton.getPaddingStart(), extendedFloatingActionButton.getPaddingEnd()) * 2)) + extendedFloatingActionButton.getPaddingStart() + extendedFloatingActionButton.getPaddingEnd();
    }

    /**
     * Ends the loading state that showProgress started. Every branch returns false.
     */
    @Override
    public boolean updateView() {
        switch (this.kind) {
            case 16:
                ((ProgressHolder) this.target).progressBar.setVisibility(View.INVISIBLE);
                return false;
            // GONE rather than INVISIBLE, so the header collapses the space the loading view took.
            case 17:
                ((HeaderHolder) this.target).loadingView.setVisibility(View.GONE);
                return false;
            // Only the content view and colours are restored. The status view that showProgress
            // set INVISIBLE is not touched here.
            case 18:
                SheetHolder sheetHolder = (SheetHolder) this.target;
                sheetHolder.contentView.setVisibility(View.VISIBLE);
                sheetHolder.applyColors(ContextCompat.getColor(sheetHolder.itemView.getContext(), R.color.darkGreyColor), -1, false);
                return false;
            // Kind 19 shows the default background without resetting the image handler first,
            // unlike kinds 20 to 22.
            case 19:
                DestinationHolder destinationHolder = (DestinationHolder) this.target;
                destinationHolder.imageHandler.setVisibilityValue(View.VISIBLE);
                destinationHolder.imageHandler.setBackgroundResourceId(R.drawable.default_destination_bkg);
                return false;
            // Kinds 20, 21 and 22 reset the handler before showing the default destination
            // background, so no image from an earlier bind stays behind it.
            case 20:
                LodgingHolder lodgingHolder = (LodgingHolder) this.target;
                lodgingHolder.imageHandler.reset();
                TaggedHandler taggedHandler = lodgingHolder.imageHandler;
                taggedHandler.setVisibilityValue(View.VISIBLE);
                taggedHandler.setBackgroundResourceId(R.drawable.default_destination_bkg);
                return false;
            case 21:
                GuideHolder guideHolder = (GuideHolder) this.target;
                guideHolder.imageHandler.reset();
                TaggedHandler taggedHandler2 = guideHolder.imageHandler;
                taggedHandler2.setVisibilityValue(View.VISIBLE);
                taggedHandler2.setBackgroundResourceId(R.drawable.default_destination_bkg);
                return false;
            case 22:
                ActivityHolder activityHolder = (ActivityHolder) this.target;
                activityHolder.imageHandler.reset();
                TaggedHandler taggedHandler3 = activityHolder.imageHandler;
                taggedHandler3.setVisibilityValue(View.VISIBLE);
                taggedHandler3.setBackgroundResourceId(R.drawable.default_destination_bkg);
                return false;
            // Reverses the default showProgress branch: the initials come back with text built
            // from the item's name, and the progress view is removed.
            default:
                EmptyHolder emptyHolder = (EmptyHolder) this.target;
                TextView textView = emptyHolder.initialsView;
                textView.setVisibility(View.VISIBLE);
                textView.setText(StringUtils.toDisplayName(emptyHolder.item.name));
                emptyHolder.progressView.setVisibility(View.GONE);
                return false;
        }
    }

    /**
     * Returns true only when the form may be submitted. Each failed check reports its own message
     * and stops the checks that follow.
     */
    @Override
    public boolean validateInput() {
        switch (this.kind) {
            // Kind 7 checks in this order: email present, email format, password present, password
            // length, and finally network.
            case 7:
                EmailLoginFragment emailLoginFragment = (EmailLoginFragment) this.target;
                if (!emailLoginFragment.emailField.isFilled()) {
                    emailLoginFragment.emailField.setError(emailLoginFragment.getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!StringUtils.isValidEmail(emailLoginFragment.emailField.getText().toString())) {
                    emailLoginFragment.emailField.setError(emailLoginFragment.getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!emailLoginFragment.passwordField.isFilled()) {
                    emailLoginFragment.passwordField.setError(emailLoginFragment.getString(R.string.Please_fill_every_fields));
                    return false;
                }
                // The minimum length is 8 characters. For example, a 7-character password such as
                // "abc1234" is rejected here, while "abcd1234" passes on to the network check.
                if (emailLoginFragment.passwordField.getText().toString().length() < 8) {
                    emailLoginFragment.passwordField.setError(emailLoginFragment.getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                }
                // The network check runs last, so the user sees form errors before connection
                // errors.
                return AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in, emailLoginFragment.getActivity());
            case 8:
                SsoLoginFragment ssoLoginFragment = (SsoLoginFragment) this.target;
                // Because of the short-circuit &&, the network check and its error only happen
                // when the SSO client reports that it can sign in.
                return ssoLoginFragment.ssoClient.canSignIn(ssoLoginFragment.getActivity()) && AppHelper.checkNetworkOrShowError(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in, ssoLoginFragment);
            // Kind 9 has no form fields to check, so connectivity alone decides.
            case 9:
                return AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, (AddTripItemFragment) this.target);
            default:
                AddTransportFragment addTransportFragment = (AddTransportFragment) this.target;
                // Transport forms need a departure place text before anything else is checked.
                if (StringUtils.isEmpty(addTransportFragment.departurePlaceField.getText().toString())) {
                    AppUtils.showSnackbar(addTransportFragment.formView, R.string.Please_fill_every_fields);
                    return false;
                }
                OffsetDateTime startDate = addTransportFragment.dateRange.start;
                OffsetDateTime endDate = addTransportFragment.dateRange.end;
                // A start date is required, but the end date may stay null.
                if (startDate == null) {
                    AppUtils.showSnackbar(addTransportFragment.formView, R.string.Please_select_your_trip_start_date_and_end_date);
                    return false;
                }
                // isAfter is strict, so a start equal to the end passes, and only a start later
                // than the end is rejected.
                if (endDate != null && startDate.isAfter(endDate)) {
                    AppUtils.showSnackbar(addTransportFragment.formView, R.string.Your_departure_date_must_be_after_your_arrival_date);
                    return false;
                }
                // Network is checked only after all field checks pass.
                return AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, addTransportFragment);
        }
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Forwards the insets to the target coordinator layout and returns whatever that dispatch
     * returns.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // The last insets and the status-bar flag are private to CoordinatorLayout; its own insets
        // listener (set while it fits system windows) stores them, hands them to the behaviors of
        // the fitting children and lays out again when the insets are dispatched to it.
        return ViewCompat.dispatchApplyWindowInsets(coordinatorLayout, insets);
    }

    /**
     * Called when the toolbar's menu changes mode. It reports a closed panel if the overflow is
     * open, and otherwise an opened menu if the window callback agrees to prepare it.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        ToolbarActionBar toolbarActionBar = (ToolbarActionBar) this.target;
        // Reads the overflow state before any callback runs, so the callbacks cannot change which
        // branch is taken.
        boolean overflowShowing = toolbarActionBar.decorToolbar.toolbar.isOverflowMenuShowing();
        WindowCallbackWrapper windowCallback = toolbarActionBar.windowCallback;
        if (overflowShowing) {
            windowCallback.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menuBuilder);
        } else if (windowCallback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menuBuilder)) {
            // Opening is reported only when onPreparePanel returns true for the options panel. A
            // false result leaves the menu unreported.
            windowCallback.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menuBuilder);
        }
    }

    /**
     * OkHttp calls this on its worker thread once a response arrives.
     */
    @Override
    public void onResponse(Call call, Response response) {
        switch (this.kind) {
            case 0:
                PendingRequest pendingRequest = (PendingRequest) this.target;
                // Kind 0 takes the URL and database from the PendingRequest target and stores the
                // response body under that URL.
                ResponseStore.save((String) pendingRequest.url, response.body(), (SqlDatabase) pendingRequest.database);
                return;
            default:
                // Other kinds read the body as a custom sign-in token.
                String customToken = ResponseReader.readBody(response);
                TaskCompleteDelegate completionHandler = new TaskCompleteDelegate(8, (FragmentActivity) this.target);
                // An empty body ends the call without trying to sign in.
                if (StringUtils.isEmpty(customToken)) {
                    return;
                }
                // The completion handler is made with kind 8 and the same activity, and it
                // receives the result of signing in with the token.
                FirebaseAuth.getInstance().signInWithCustomToken(customToken).addOnCompleteListener(completionHandler);
                return;
        }
    }

    /**
     * Target must be a completer. The value given here becomes the future's result.
     */
    @Override
    public void onSuccess(Object value) {
        CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.target;
        try {
            // Any throwable from set is routed to setException, so the caller does not see it and
            // the future still ends in a failed state.
            completer.set(value);
        } catch (Throwable th) {
            completer.setException(th);
        }
    }

    /**
     * Reads ID3 tags stacked at the start of the input by peeking only. The first tag is decoded
     * with the given frame predicate, and any following tags are only measured. Returns null when
     * no tag is present.
     */
    public Metadata readId3Tag(ExtractorInput input, FramePredicate framePredicate) throws IOException {
        ParsableByteArray scratch = (ParsableByteArray) this.target;
        Metadata metadata = null;
        int totalTagSize = 0;
        // Each pass handles one tag. The loop ends at end of input or when the next bytes are not
        // a tag.
        while (true) {
            try {
                // An EOFException here means fewer bytes than one header remain, which is treated
                // as the end of the tag run rather than as an error.
                input.peekFully(scratch.getData(), 0, Id3Decoder.ID3_HEADER_LENGTH, false);
            } catch (EOFException unused) {
                break;
            }
            // The scratch buffer is rewound before each header is parsed, because the earlier pass
            // left its position past the size field.
            scratch.setPosition(0);
            // The first three header bytes must equal the tag marker constant. Anything else means
            // the audio data begins here.
            if (scratch.readUnsignedInt24() != Id3Decoder.ID3_TAG) {
                break;
            }
            // Skips the two version bytes and the flags byte of the ID3v2 header.
            scratch.skipBytes(3);
            // The size field is synchsafe: 4 bytes with 7 usable bits each. For example, bytes 00
            // 00 02 01 give 2*128+1 = 257. The size does not include the header.
            int framesSize = scratch.readSynchSafeInt();
            int tagSize = framesSize + Id3Decoder.ID3_HEADER_LENGTH;
            // Only the first tag is decoded. Later tags are skipped, though their sizes still
            // count toward the total.
            if (metadata == null) {
                // The buffer holds the whole tag. Its first header-length bytes come from scratch,
                // and the frames after them are peeked straight into it.
                byte[] tagBytes = new byte[tagSize];
                System.arraycopy(scratch.getData(), 0, tagBytes, 0, Id3Decoder.ID3_HEADER_LENGTH);
                // An end of input inside the frames is not caught here, so it leaves the method as
                // an IOException.
                input.peekFully(tagBytes, Id3Decoder.ID3_HEADER_LENGTH, framesSize, false);
                metadata = new Id3Decoder(framePredicate).decode(tagBytes, tagSize);
            } else {
                input.advancePeekPosition(framesSize, false);
            }
            // For example, tags whose frames are 257 and 1024 bytes add 267 and 1034 bytes, for a
            // total of 1301.
            totalTagSize += tagSize;
        }
        // The peek position returns to the read position and is then moved past all tags, so the
        // caller's next peek starts right after them while the read position stays unchanged.
        input.resetPeekPosition();
        input.advancePeekPosition(totalTagSize, false);
        return metadata;
    }

    /**
     * Receives what computeResult returned for the same kind. It updates the target UI only while
     * the target fragment is still attached.
     */
    @Override
    public boolean handleResult(Object result) {
        switch (this.kind) {
            case 7:
                HttpResponse loginResponse = (HttpResponse) result;
                EmailLoginFragment emailLoginFragment = (EmailLoginFragment) this.target;
                // When the fragment is gone, nothing is shown and the form is left as it is.
                if (!FragmentUtils.isGone(emailLoginFragment)) {
                    try {
                        // A null response, which computeResult returns after any exception, counts
                        // as a failure.
                        if (loginResponse != null && loginResponse.isSuccessful()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("result", "success");
                            AnalyticsUtils.logEvent(emailLoginFragment.getContext(), "login", bundle);
                            FragmentActivity activity = emailLoginFragment.getActivity();
                            FragmentUtils.openGuides(activity);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("result", "failed");
                            AnalyticsUtils.logEvent(emailLoginFragment.getContext(), "login", bundle);
                            // A non-empty body on failure is the server message that computeResult
                            // moved into the body, so it is shown as the error text.
                            if (loginResponse != null && !StringUtils.isEmpty((String) loginResponse.body)) {
                                AppHelper.showErrorMessage(emailLoginFragment.getActivity().getString(R.string.An_error_has_occurred), (String) loginResponse.body, emailLoginFragment.getActivity());
                            } else if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, emailLoginFragment.getActivity())) {
                                // The generic toast appears only when the network check passes.
                                // Otherwise the network message is reported instead.
                                AppUtils.showToastResource(R.string.An_error_has_occured__please_try_later, emailLoginFragment.getActivity(), 1);
                                // computeResult sets -504 when the guides request after a
                                // successful login returns no body, and in that case the login
                                // screen closes.
                                if (loginResponse != null && loginResponse.code == -504) {
                                    emailLoginFragment.close();
                                }
                            }
                        }
                    } catch (Exception unused) {
                        // The form is re-enabled below even when reporting the result fails
                    } finally {
                        // Attachment is checked again because the branches above may have closed
                        // or detached the fragment.
                        if (!FragmentUtils.isGone(emailLoginFragment)) {
                            emailLoginFragment.setFormEnabled(true);
                        }
                    }
                }
                return false;
            // Kind 8 passes the normalized response and the client's provider to the shared auth
            // handler, then re-enables what disableInput turned off.
            case 8:
                HttpResponse ssoResponse = ((HttpResponse) result).normalized();
                SsoLoginFragment ssoLoginFragment = (SsoLoginFragment) this.target;
                AuthResultHandler.handle(ssoResponse, ssoLoginFragment.ssoClient.getProvider(), ssoLoginFragment.getActivity());
                SsoClient ssoClient = ssoLoginFragment.ssoClient;
                // The extra primary and secondary buttons are re-enabled only when the client has
                // them.
                if (ssoClient.hasButtons) {
                    ((View) ssoClient.primaryButton).setEnabled(true);
                    ((View) ssoClient.secondaryButton).setEnabled(true);
                }
                // The sign-in button is re-enabled whatever the outcome.
                ssoLoginFragment.signInButton.setEnabled(true);
                return false;
            // Kind 9 expects the Boolean that computeResult produces.
            case 9:
                Boolean added = (Boolean) result;
                AddTripItemFragment addTripItemFragment = (AddTripItemFragment) this.target;
                if (!FragmentUtils.isGone(addTripItemFragment)) {
                    // On success the trip data is fetched through TripSync, the dialog with id 821
                    // is shown, and the fragment closes. Any other value shows the error text.
                    if (added != null && added.booleanValue()) {
                        TripSync.get(addTripItemFragment.getContext(), false);
                        ErrorDialogs.show(821, addTripItemFragment.getActivity());
                        addTripItemFragment.close();
                    } else {
                        AppHelper.showCancelDialogText(MapAppUtils.getErrorText(addTripItemFragment.getContext()), addTripItemFragment.getActivity());
                    }
                    // When the fragment is attached, it returns the added flag instead of false.
                    return added;
                }
                return false;
            default:
                // The default kind expects the HttpResponse from creating or updating a transport.
                HttpResponse transportResponse = (HttpResponse) result;
                AddTransportFragment addTransportFragment = (AddTransportFragment) this.target;
                if (FragmentUtils.isGone(addTransportFragment)) {
                    return false;
                }
                // The form is re-enabled before the outcome is checked, so it becomes usable again
                // after both success and failure.
                AddTransportFragment.setFormEnabled(addTransportFragment, true);
                // The static success check is used because the response may be null.
                if (HttpResponse.isSuccessful(transportResponse)) {
                    addTransportFragment.saveButton.setAutoEndLoading(false);
                    addTransportFragment.saveButton.resetLoading();
                    // A positive ID_POI_KEY argument means the trip list is observed through this
                    // object with kind 20. Otherwise the trip data is fetched, the dialog with id
                    // 814 is shown and the fragment closes.
                    if (FragmentUtils.getInt(addTransportFragment.getArguments(), "ID_POI_KEY") > 0) {
                        TripSync.get(addTransportFragment.getContext(), false).getTrips().observe(addTransportFragment.getViewLifecycleOwner(), new EventObserver(new ResultAction(this, 20)));
                    } else {
                        TripSync.get(addTransportFragment.getContext(), false);
                        ErrorDialogs.show(814, addTransportFragment.getActivity());
                        addTransportFragment.close();
                    }
                } else {
                    // Any failed response shows the map helper's error text in a cancel dialog.
                    AppHelper.showCancelDialogText(MapAppUtils.getErrorText(addTransportFragment.getContext()), addTransportFragment.getActivity());
                }
                return false;
        }
    }

    /**
     * Does the blocking work for each form kind and returns the value its handleResult branch
     * casts. JSON errors outside the kind 7 try block are thrown to the caller.
     */
    @Override
    public Object computeResult() throws org.json.JSONException {
        switch (this.kind) {
            case 7:
                EmailLoginFragment emailLoginFragment = (EmailLoginFragment) this.target;
                HttpResponse loginResponse;
                // Login first, then the guides fetch with the returned token and uuid. Any
                // exception, including a missing auth_data object, turns the whole
                // result into null, which handleResult reports as a failure.
                try {
                    // The four stored keys are removed before the new login, so earlier session
                    // values do not survive a failed attempt.
                    AppSettings store = AppSettings.get(emailLoginFragment.getContext());
                    String[] storedKeys = {"MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
                            "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest"};
                    ((app.security.SecureStoreOrDownload) store.secureStore).remove(true, true, storedKeys);
                    Context context = emailLoginFragment.getContext();
                    // Sends the raw field texts. validateInput has already checked their presence,
                    // format and length.
                    loginResponse = app.trip.data.TripQueries.signIn(context, emailLoginFragment.emailField.getText().toString(), emailLoginFragment.passwordField.getText().toString());
                    if (HttpResponse.hasBody(loginResponse)) {
                        if (loginResponse.isSuccessful()) {
                            // The full successful login body is stored before it is parsed.
                            store.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", (String) loginResponse.body);
                            // A missing auth_data object makes authData null, and the following
                            // optString throws, which the outer catch turns into a null result.
                            JSONObject authData = StringUtils.toJson((String) loginResponse.body).optJSONObject("auth_data");
                            String uuid = authData.optString("uuid");
                            try {
                                if (!StringUtils.isEmpty(uuid)) {
                                    AnalyticsUtils.setUserId(emailLoginFragment.getContext(), uuid);
                                }
                            } catch (Exception ignored) {
                                // Analytics failures must not block the login
                            }
                            // The uuid is stored even when it is empty. Only the analytics call
                            // above is skipped for an empty uuid.
                            store.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uuid);
                            String authToken = authData.optString("user_auth_token");
                            store.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", authToken);
                            // kept where the rest of the program reads the signed-in user
                            app.util2.GuideUtils.saveUserSession(loginResponse, SqlDatabase.getInstance(context), context);
                            // The login response is replaced by the guides response, so
                            // handleResult judges the two steps together by the second reply.
                            loginResponse = app.trip.data.TripQueries.fetchUserGuides(context, authToken, uuid);
                            if (HttpResponse.hasBody(loginResponse)) {
                                JSONObject guidesJson = StringUtils.toJson((String) loginResponse.body);
                                // the guides list itself reaches ZGUIDE by the next start's download
                                if (!loginResponse.isSuccessful()) {
                                    JSONObject guidesError = guidesJson.optJSONObject("result");
                                    if (guidesError != null) {
                                        loginResponse.body = guidesError.optString("message");
                                    }
                                    // -500 marks a failed guides request after a successful login.
                                    // When the reply has a result object, its message becomes the
                                    // body.
                                    loginResponse.code = -500;
                                }
                            } else if (loginResponse != null) {
                                // -504 marks a guides reply without a body. handleResult closes
                                // the login screen for this code.
                                loginResponse.code = -504;
                            }
                        } else {
                            // For a failed login, the body is replaced by result.message when it
                            // exists, so handleResult shows that text instead of raw JSON.
                            JSONObject loginError = StringUtils.toJson((String) loginResponse.body).optJSONObject("result");
                            if (loginError != null) {
                                loginResponse.body = loginError.optString("message");
                            }
                        }
                    }
                } catch (Exception e) {
                    loginResponse = null;
                }
                return loginResponse;
            case 8:
                SsoLoginFragment ssoLoginFragment = (SsoLoginFragment) this.target;
                // The SSO client does the sign-in with the fragment's context. handleResult
                // normalizes what it returns.
                return ssoLoginFragment.ssoClient.signIn(ssoLoginFragment.getContext());
            case 9:
                androidx.fragment.app.Fragment tripItemFragment = (AddTripItemFragment) this.target;
                // KY_DATA holds the item as JSON text. An empty argument gives FALSE without any
                // request.
                String itemData = FragmentUtils.getStringArg(tripItemFragment.getArguments(), "KY_DATA");
                Boolean added;
                if (StringUtils.isEmpty(itemData)) {
                    added = Boolean.FALSE;
                } else {
                    // Invalid JSON throws JSONException to the caller here, because this kind has
                    // no catch.
                    JSONObject itemJson = new JSONObject(itemData);
                    int voyageId = itemJson.optInt("voyage_id");
                    int activityId = itemJson.optJSONObject("activities").optInt("id");
                    // The activity counts as added when addActivity returns any non-null value.
                    added = TripRemoteApi.addActivity(voyageId, tripItemFragment.getContext(), activityId) != null;
                }
                return added;
            // The default kind builds the transport JSON from the form fields, then creates or
            // updates the transport on the server.
            default:
                JSONObject transportJson = new JSONObject();
                // The flag for every traveler is always sent as false.
                transportJson.put("active_for_every_traveler", false);
                AddTransportFragment transportFragment = (AddTransportFragment) this.target;
                transportJson.put("transport_type", transportFragment.transportType);
                transportJson.put("airline_company", StringUtils.toText(transportFragment.departurePlaceField.getText()));
                // The place name is stored as a tag on the departure field, separately from its
                // text.
                String departureAirport = StringUtils.toText(transportFragment.departurePlaceField.getTag(R.string.place_name));
                transportJson.put("departure_airport", departureAirport);
                transportJson.put("comments", StringUtils.toText(transportFragment.commentsField.getText()));
                // Type names are compared ignoring case, so "car" and "CAR" also add the craft
                // field.
                if ("Car".equalsIgnoreCase(transportFragment.transportType)) {
                    transportJson.put("transport_craft", StringUtils.toText(transportFragment.craftField.getText()));
                }
                String transportNumber = StringUtils.toText(transportFragment.numberField.getText());
                // The transport number is sent only for Train or Bus, though it is read from the
                // field for every type.
                if ("Train".equalsIgnoreCase(transportFragment.transportType) || "Bus".equalsIgnoreCase(transportFragment.transportType)) {
                    transportJson.put("transport_number", transportNumber);
                }
                CompoundButton sameAddressSwitch = transportFragment.sameAddressSwitch;
                // A missing switch counts as unchecked.
                boolean sameAddress = sameAddressSwitch != null && sameAddressSwitch.isChecked();
                // When the same address is used, both address keys take the departure address
                // text.
                if (sameAddress) {
                    String sharedAddress = StringUtils.toText(transportFragment.departureAddressField.getText());
                    transportJson.put("arrival_address", sharedAddress);
                    transportJson.put("departure_address", sharedAddress);
                } else {
                    // Otherwise each address falls back to an empty string.
                    transportJson.put("arrival_address", StringUtils.orDefault(transportFragment.arrivalPlaceField.getText().toString(), ""));
                    transportJson.put("departure_address", StringUtils.orDefault(transportFragment.departureAddressField.getText().toString(), ""));
                }
                String departureCity = StringUtils.toText(transportFragment.departurePlaceField.getTag(R.string.place_city));
                // The untagged view tag holds the picked coordinates. When there are none, no
                // location is sent and no city lookup is made.
                LatLng departureTag = (LatLng) transportFragment.departurePlaceField.getTag();
                if (departureTag != null) {
                    JSONObject departureLocation = new JSONObject();
                    departureLocation.put("latitude", departureTag.latitude);
                    departureLocation.put("longitude", departureTag.longitude);
                    transportJson.put("departure_location", departureLocation);
                    // The same address also copies the departure location and airport to the
                    // arrival keys.
                    if (sameAddress) {
                        transportJson.put("arrival_location", departureLocation);
                        transportJson.put("arrival_airport", departureAirport);
                    }
                    // The city comes from the place tag first. The geocoder lookup from the
                    // coordinates is only tried when that tag is empty.
                    if (StringUtils.isEmpty(departureCity)) {
                        departureCity = StringUtils.findCity(departureTag.latitude, departureTag.longitude, transportFragment.geocoder);
                    }
                }
                if (!StringUtils.isEmpty(departureCity)) {
                    transportJson.put("departure_city", departureCity);
                    if (sameAddress) {
                        transportJson.put("arrival_city", departureCity);
                    }
                }
                // The arrival side is filled from its own field only when the address is not
                // shared. It follows the same tag, location and geocoder steps.
                if (!sameAddress) {
                    transportJson.put("arrival_airport", StringUtils.toText(transportFragment.arrivalPlaceField.getTag(R.string.place_name)));
                    String arrivalCity = StringUtils.toText(transportFragment.arrivalPlaceField.getTag(R.string.place_city));
                    LatLng arrivalTag = (LatLng) transportFragment.arrivalPlaceField.getTag();
                    if (arrivalTag != null) {
                        JSONObject arrivalLocation = new JSONObject();
                        arrivalLocation.put("latitude", arrivalTag.latitude);
                        arrivalLocation.put("longitude", arrivalTag.longitude);
                        transportJson.put("arrival_location", arrivalLocation);
                        if (StringUtils.isEmpty(arrivalCity)) {
                            arrivalCity = StringUtils.findCity(arrivalTag.latitude, arrivalTag.longitude, transportFragment.geocoder);
                        }
                    }
                    if (!StringUtils.isEmpty(arrivalCity)) {
                        transportJson.put("arrival_city", arrivalCity);
                    }
                }
                // Dates are formatted as ISO text, and each one is left out when it is null.
                OffsetDateTime departureDate = transportFragment.dateRange.start;
                if (departureDate != null) {
                    transportJson.put("departure_date", departureDate.format(DateFormats.isoFormatter()));
                }
                OffsetDateTime arrivalDate = transportFragment.dateRange.end;
                if (arrivalDate != null) {
                    transportJson.put("arrival_date", arrivalDate.format(DateFormats.isoFormatter()));
                }
                // UTC offsets are sent as the stored tag objects, without conversion.
                Object departureOffset = transportFragment.departurePlaceField.getTag(R.string.utc_offset);
                if (departureOffset != null) {
                    transportJson.put("departure_utc_offset", departureOffset);
                }
                Object arrivalOffset = transportFragment.arrivalPlaceField.getTag(R.string.utc_offset);
                if (arrivalOffset != null) {
                    transportJson.put("arrival_utc_offset", arrivalOffset);
                }
                // Exactly one traveler entry is always sent, even when it holds no fields.
                JSONArray travelers = new JSONArray();
                JSONObject travelerDetails = new JSONObject();
                // Seat and class are filled only for Train or Bus, compared ignoring case.
                if ("Train".equalsIgnoreCase(transportFragment.transportType) || "Bus".equalsIgnoreCase(transportFragment.transportType)) {
                    travelerDetails.put("seat_number", StringUtils.toText(transportFragment.seatField.getText()));
                    travelerDetails.put("class", StringUtils.toText(transportFragment.classField.getText()));
                }
                String reservation = StringUtils.toText(transportFragment.reservationField.getText());
                // An empty reservation reference is left out rather than sent empty.
                if (!StringUtils.isEmpty(reservation)) {
                    travelerDetails.put("reservation_reference", reservation);
                }
                travelers.put(travelerDetails);
                transportJson.put("travelers_details", travelers);
                String transportData = FragmentUtils.getStringArg(transportFragment.getArguments(), "KY_DATA");
                HttpResponse transportResult;
                // Without KY_DATA a new transport is created in the fragment's trip. Otherwise the
                // existing transport is updated using the voyage_id and id from that JSON.
                if (StringUtils.isEmpty(transportData)) {
                    transportResult = TripRemoteApi.createTransport(TripIds.toId(transportFragment.getTripKey()), transportFragment.getContext(), transportJson);
                } else {
                    JSONObject existingJson = StringUtils.toJson(transportData);
                    transportResult = TripRemoteApi.updateTransport(existingJson.optInt("voyage_id"), existingJson.optInt("id"), transportJson, transportFragment.getContext());
                }
                return transportResult;
        }
    }

    /**
     * Builds the request path from the method's full name and hands it with the headers to the
     * dispatcher. Any throwable is rethrown after the tracing step.
     */
    public void sendRequest(RpcMetadata headers, byte[] payload) {
        Tracing.startTask();
        try {
            String path = "/" + ((DispatchConnection) this.target).method.fullName;
            // A payload switches the connection to GET and travels in the query string. For
            // example, bytes 01 02 03 give "/name?AQID" with standard base64.
            if (payload != null) {
                ((DispatchConnection) this.target).useGet = true;
                path = path + "?" + BaseEncoding.base64().encode(payload);
            }
            // The dispatcher is called while holding the state's lock, so it does not interleave
            // with other code that holds the same lock.
            synchronized (((DispatchConnection) this.target).state.lock) {
                RequestDispatcher.streamReady(((DispatchConnection) this.target).state, headers, path);
            }
        } catch (Throwable th) {
            try {
                Tracing.IMPL.getClass();
            } catch (Throwable suppressed) {
                th.addSuppressed(suppressed);
            }
            throw th;
        }
        Tracing.IMPL.getClass();
    }

    /**
     * Locks the form while computeResult runs. The matching handleResult branch unlocks it again.
     */
    @Override
    public void disableInput() {
        switch (this.kind) {
            // Kind 7 disables the whole email form, and the finally block in handleResult
            // re-enables it.
            case 7:
                ((EmailLoginFragment) this.target).setFormEnabled(false);
                return;
            // Kind 8 disables only the sign-in button and tells the client that sign-in started.
            // handleResult re-enables the buttons.
            case 8:
                SsoLoginFragment ssoLoginFragment = (SsoLoginFragment) this.target;
                ssoLoginFragment.signInButton.setEnabled(false);
                ssoLoginFragment.ssoClient.onSignInStarted();
                return;
            case 9:
                return;
            default:
                // Kind 9 changes nothing. The default kind disables the transport form until
                // handleResult runs.
                AddTransportFragment.setFormEnabled((AddTransportFragment) this.target, false);
                return;
        }
    }

    /**
     * Returning false leaves every menu item selection unhandled here.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onOpened() {
    }
}
