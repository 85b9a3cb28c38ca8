/*
 * Bundles many unrelated callbacks into one class. The integer kind picks which branch of each
 * switch-based method runs, and target holds the object that branch casts and works on: image
 * views after a load, an expense or trip form being checked and saved, camera characteristics for
 * zoom and dynamic-range lookups, a content-info builder, a pager, a keyboard host view, or a
 * reflective constructor. Some constructors take kind and target directly; others build the target
 * themselves and fix the kind (19, 9, 21 or 26). Methods without a switch ignore kind and cast
 * target straight away, so the cast throws if target holds another type. For the form flows,
 * execute does the saving, onResult reacts to its outcome, and validate checks the inputs; the
 * static instance is the only shared state.
 */
package app.dispatch3;

import android.animation.Animator;
import android.content.ClipData;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.acis.guides.R;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.velbevik.dao.model.container.travel.ContainerErrors;
import com.velbevik.view.component.AirLineImageView;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.travel.segment.TripCreateFragment;

import app.accessibility.ViewCommand;
import app.api.ApiResult;
import app.capture.RequestOptionsBuilder;
import app.channel.ConnectionParts;
import app.check.Checks;
import app.common.AuthHelper;
import common.StringUtils;
import app.compat.CharacteristicsCompat;
import app.compat.ContentInfoWrapper;
import app.compat.SessionCompatApi28;
import app.construct.ObjectFactory;
import app.destination.ViewHolderRef;
import dialogs.ErrorDialogs;
import app.dismiss.DismissListener;
import app.download.ImageDownloadTask;
import app.dynamicrange.DynamicRangeDefaults;
import app.dynamicrange.ProfilesWrapper;
import app.events.EventHook;
import app.expense.Expense;
import app.expense.ExpenseSync;
import app.expense.ExpenseType;
import app.expenseform.ExpenseFormFragment;
import app.expense.NamedItem;
import app.forms.FormSubmitTask;
import app.holder.PairHolder;
import app.imageholder.ImageLoadHolder;
import app.imageload.ImageLoadListener;
import app.insets.InsetsListener;
import app.io.ImageSource;
import app.json.JsonTypeException;
import app.loading.LoadingViews;
import config.Formats;
import app.mediaformat.MimeTypeUtils;
import app.mediaformat.TrackFormat;
import app.mediarender.Capabilities;
import app.mediautil.Platform;
import app.padding.PaddingState;
import app.pager.PagerHolder;
import app.reflect.ReflectionUtils;
import app.sessionparams.SessionParams;
import app.state.CounterHolder;
import app.supply.InstanceSupplier;
import app.support.ContentInfoHelper;
import app.support.PendingTask;
import app.support.ResultCallback;
import app.sync.SyncCallback;
import app.tasks.TaskRunner;
import app.textinput.EditTextHelper;
import app.transport.SourceConnection;
import app.trip.query.TripQueries;
import app.tripdetails.TripDetails;
import app.tripsync.TripSaver;
import app.ui.ActionCallback;
import app.storage.FileStorage;
import fragments.FragmentUtils;
import app.util5.SqlDatabase;
import app.util5.TaggedHandler;
import app.util6.AppUtils;
import app.viewcompat.ClickableCallback;
import app.viewcompat.ViewPostRunnable;
import app.viewcore.ContentBuilder;
import app.viewcore.ContentPayload;
import app.viewcore.InsetsSnapshot;
import app.widget.FlagHolder;
import app.zoom.ZoomControl;
import app.zoomview.ZoomableImageHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Multi-purpose callback whose behaviour is selected by {@code kind}.
 */
public class MultiTypeHandler implements ClickableCallback, ImageLoadListener, FormSubmitTask, ZoomControl, InstanceSupplier, ViewCommand, InsetsListener, ResultCallback, EventHook, ObjectFactory, ContentBuilder {
    /**
     * Created with kind 3 on the first call to getInstance; being public, other code can also
     * assign or clear it.
     */
    public static MultiTypeHandler instance;
    /**
     * Chooses the branch in every switch-based method and stays fixed after construction; kinds
     * not listed in a switch take its default branch.
     */
    public final int kind;
    /**
     * Object the chosen branch acts on. Its expected type depends on both the kind and the method
     * called, and each method casts it without checking.
     */
    public Object target;

    public MultiTypeHandler(int kind) {
        this.kind = kind;
    }

    public MultiTypeHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 19 wraps a capture session. From API 28 the session goes into SessionCompatApi28 with a
     * null second argument. Below 28 the session is paired with a SessionParams that carries the
     * given handler.
     */
    public MultiTypeHandler(CameraCaptureSession session, Handler handler) {
        this.kind = 19;
        if (Build.VERSION.SDK_INT >= 28) {
            this.target = new SessionCompatApi28(session, null);
        } else {
            SessionParams params = new SessionParams();
            params.handler = handler;
            this.target = new PairHolder(session, params);
        }
    }

    /**
     * Kind 9, whose target is a CounterHolder constructed with 15.
     */
    public MultiTypeHandler() {
        this.kind = 9;
        this.target = new CounterHolder(15);
    }

    /**
     * Kind 21, whose target is an EditTextHelper around the given text field.
     */
    public MultiTypeHandler(EditText text) {
        this.kind = 21;
        this.target = new EditTextHelper(text);
    }

    /**
     * Kind 26. The target built here is what setLinkUri, setExtras, setFlags and build later cast
     * to ContentInfo.Builder, so those setters must run before build for their values to appear in
     * the payload.
     */
    public MultiTypeHandler(ClipData data, int source) {
        this.kind = 26;
        this.target = ContentInfoHelper.newBuilder(data, source);
    }

    /**
     * Returns quietly for an empty list. Otherwise hasNext has not advanced the iterator, so
     * ContainerErrors receives it with every element still ahead, and whatever it returns is
     * thrown.
     */
    public static void throwIfNotEmpty(List list) {
        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            throw ContainerErrors.fromIterator(iterator);
        }
    }

    /**
     * Returns a kind-25 handler wrapping the camera's dynamic range profiles only on API 33 or
     * later, and only when the characteristics report a non-null value for that key. In every
     * other case, including older releases, it returns DynamicRangeDefaults.DEFAULT.
     */
    public static MultiTypeHandler fromCharacteristics(CharacteristicsCompat characteristics) {
        int sdkInt = Build.VERSION.SDK_INT;
        MultiTypeHandler handler = null;
        if (sdkInt >= 33) {
            DynamicRangeProfiles profiles = (DynamicRangeProfiles) characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (profiles != null) {
                // Repeats the version test already passed on entry, so on this path the state
                // check holds.
                Checks.checkState(sdkInt >= 33,
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.");
                handler = new MultiTypeHandler(new ProfilesWrapper(profiles), 25);
            }
        }
        return handler == null ? DynamicRangeDefaults.DEFAULT : handler;
    }

    /**
     * Lazy creation without locking; the first caller creates the kind-3 instance and later
     * callers get that same object back.
     */
    public static MultiTypeHandler getInstance() {
        if (instance == null) {
            instance = new MultiTypeHandler(3);
        }
        return instance;
    }

    private void noop() {
    }

    private void skip() {
    }

    private void idle() {
    }

    private void pass() {
    }

    private void ignore() {
    }

    @Override
    public void onImageLoaded() {
        // A successful load does nothing for kinds 5, 8 and unlisted kinds. For kinds 6, 14 and 15
        // it reverses what onImageFailed sets for the same kind.
        switch (this.kind) {
            case 5:
                return;
            case 6:
                ((FlagHolder) this.target).active = true;
                return;
            case 8:
                return;
            case 14:
                AirLineImageView airLineImageView = (AirLineImageView) this.target;
                // Clearing the failure mark before the redraw lets the view paint the loaded image
                // rather than its failed state.
                airLineImageView.loadFailed = false;
                // postInvalidate queues the redraw, so this also works when the load callback
                // arrives off the UI thread.
                airLineImageView.postInvalidate();
                return;
            case 15:
                LoadingViews loadingViews = (LoadingViews) this.target;
                loadingViews.contentView.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the fallback's layout space, whereas the failure path uses GONE
                // for the content view.
                loadingViews.fallbackView.setVisibility(View.INVISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Picks the view that should get the keyboard. If target edits text, or is shown in the layout
     * editor, target itself is chosen after requesting focus. Otherwise the chosen view is
     * whatever holds focus in target's window, falling back to the root's content view. A null
     * target does nothing.
     */
    public void showKeyboard() {
        View view = (View) this.target;
        if (view == null) {
            return;
        }
        View focused;
        if (!view.isInEditMode() && !view.onCheckIsTextEditor()) {
            focused = view.getRootView().findFocus();
        } else {
            view.requestFocus();
            focused = view;
        }
        if (focused == null) {
            focused = view.getRootView().findViewById(android.R.id.content);
        }
        // The show request is posted as ViewPostRunnable kind 2, and only when the chosen view has
        // window focus; without window focus nothing is posted.
        if (focused != null && focused.hasWindowFocus()) {
            focused.post(new ViewPostRunnable(focused, 2));
        }
    }

    /**
     * Returns Capabilities with first value 0 when the MIME type is missing or not an image. Known
     * image types give 4 when the running API level allows them: image/avif from 34, image/heic
     * and image/heif from 26, and JPEG, WebP, BMP and PNG at any level. Every other image type
     * gives 1. For example, image/avif on API 33 breaks out of the switch and returns 1.
     */
    public int supportsFormat(TrackFormat format) {
        String mimeType = format.sampleMimeType;
        if (mimeType != null && MimeTypeUtils.isImage(mimeType)) {
            int sdkInt = Platform.SDK_INT;
            switch (mimeType) {
                case "image/avif":
                    if (sdkInt >= 34) {
                        return Capabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/heic":
                case "image/heif":
                    if (sdkInt >= 26) {
                        return Capabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/jpeg":
                case "image/webp":
                case "image/bmp":
                case "image/png":
                    return Capabilities.create(4, 0, 0, 0);
                default:
                    break;
            }
            return Capabilities.create(1, 0, 0, 0);
        }
        return Capabilities.create(0, 0, 0, 0);
    }

    @Override
    public Object provide() {
        // Each call builds a new connection. The casts require the parts' source to be an
        // ImageSource and its spec to be a SecureStoreOrDownload.
        ConnectionParts parts = (ConnectionParts) this.target;
        return new SourceConnection((ImageSource) parts.source, (app.security.SecureStoreOrDownload) parts.spec);
    }

    @Override
    public void onCaptureResult(TotalCaptureResult result) {
    }

    @Override
    public ContentPayload build() {
        // Builds the platform ContentInfo from everything set on the builder so far and wraps it
        // twice for callers.
        return new ContentPayload(new ContentInfoWrapper(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public float getMaxZoom() {
        // Reads the camera's reported maximum digital zoom.
        Float maxZoom = (Float) ((CharacteristicsCompat) this.target).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing key counts as no zoom, so the maximum is 1.0.
        if (maxZoom == null) {
            return 1.0F;
        }
        // Values below 1.0 are raised to 1.0, keeping the maximum no lower than getMinZoom's fixed
        // 1.0. For example, 0.8 becomes 1.0, while 4.0 is returned unchanged.
        if (maxZoom < 1.0F) {
            return 1.0F;
        }
        return maxZoom;
    }

    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot windowInsets, PaddingState paddingState) {
        // Only the four system-window values are copied over; paddingState is not consulted, and
        // the snapshot goes back to the caller as received.
        BottomAppBar bottomAppBar = (BottomAppBar) this.target;
        // The bar keeps its system-window insets in private fields (as its padding flags allow) and
        // re-positions its cutout and menu from them; its own insets listener does that when the
        // insets are dispatched to it.
        ViewCompat.dispatchApplyWindowInsets(bottomAppBar, new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(
                windowInsets.leftInset(), windowInsets.topInset(), windowInsets.rightInset(), windowInsets.bottomInset())).build());
        return windowInsets;
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    /**
     * Moves the held pager one page past the current item of the view passed in, with smooth
     * scrolling. The move happens only when the pager takes user input. It always reports the
     * action as handled.
     */
    @Override
    public boolean perform(View view) {
        // The new index is read from the view argument rather than from the held pager. With the
        // argument on page 2, the held pager is asked for page 3 whatever page it currently shows.
        int currentItem = ((ViewPager2) view).getCurrentItem() + 1;
        ViewPager2 viewPager2 = (ViewPager2) ((PagerHolder) this.target).pager;
        if (viewPager2.isUserInputEnabled()) {
            viewPager2.setCurrentItem(currentItem, true);
        }
        return true;
    }

    @Override
    public float getMinZoom() {
        return 1.0F;
    }

    @Override
    public void addRequestOption(RequestOptionsBuilder builder) {
    }

    @Override
    public boolean onImageFailed() {
        // Every branch returns false. Each branch replaces or hides the image its view would have
        // shown.
        switch (this.kind) {
            case 5:
                ImageLoadHolder imageLoadHolder = (ImageLoadHolder) this.target;
                AppCompatImageView appCompatImageView = imageLoadHolder.imageView;
                // The image view may be absent; when it is present, its bitmap is cleared but the
                // view is kept visible.
                if (appCompatImageView != null) {
                    appCompatImageView.setImageBitmap(null);
                    imageLoadHolder.imageView.setVisibility(View.VISIBLE);
                }
                return false;
            case 6:
                ((FlagHolder) this.target).active = false;
                return false;
            case 8:
                TripDetails tripDetails = (TripDetails) this.target;
                // The tag records which item and variant this view already has a download for;
                // itemId 12 with variant 3 gives "loaded_12_3".
                String tag = "loaded_" + tripDetails.itemId + "_" + tripDetails.variant;
                PairHolder imageViews = tripDetails.imageViews;
                // The tag is compared case-insensitively. It is set before the task starts, so a
                // repeated failure for the same item and variant does not start a second
                // ImageDownloadTask.
                if (!tag.equalsIgnoreCase(StringUtils.asString(((ImageViewWithCallBack) ((TaggedHandler) imageViews.second).view).getTag()))) {
                    ((ImageViewWithCallBack) ((TaggedHandler) imageViews.second).view).setTag(tag);
                    TaskRunner.run(new ImageDownloadTask(tripDetails, tag, 8));
                }
                return false;
            case 14:
                AirLineImageView airLineImageView = (AirLineImageView) this.target;
                airLineImageView.loadFailed = true;
                airLineImageView.setImageBitmap(null);
                // A background color of 0 is fully transparent, so nothing is drawn behind the
                // cleared bitmap.
                airLineImageView.setBackgroundColor(0);
                airLineImageView.postInvalidate();
                return false;
            case 15:
                LoadingViews loadingViews = (LoadingViews) this.target;
                loadingViews.contentView.setVisibility(View.GONE);
                loadingViews.fallbackView.setVisibility(View.VISIBLE);
                return false;
            default:
                // The default branch expects a ViewHolderRef and shows the default destination
                // background after resetting its holder.
                TaggedHandler holder = ((ViewHolderRef) this.target).holder;
                holder.reset();
                holder.setVisibilityValue(View.VISIBLE);
                holder.setBackgroundResourceId(R.drawable.default_destination_bkg);
                return false;
        }
    }

    @Override
    public boolean validate() {
        // Kind 7 checks the expense form in a fixed order: amount, date, type, payment method,
        // then currency. It stops at the first failure and marks only that input. Every other kind
        // passes.
        switch (this.kind) {
            case 7:
                ExpenseFormFragment expenseFormFragment = (ExpenseFormFragment) this.target;
                // The type and payment error views are hidden up front, because the checks below
                // show them only when their own check fails.
                expenseFormFragment.typeInput.clearError();
                expenseFormFragment.typeErrorView.setVisibility(View.GONE);
                expenseFormFragment.paymentInput.clearError();
                expenseFormFragment.paymentErrorView.setVisibility(View.GONE);
                // Empty or non-numeric text parses as 0.0, so it fails the amount check. "0.5" is
                // also rejected, while "1" passes.
                double amount = StringUtils.parseDouble(expenseFormFragment.amountInput.getText().toString(), 0.0d);
                boolean valid = false;
                if (amount < 1.0d) {
                    expenseFormFragment.amountInput.setError(expenseFormFragment.getString(R.string.The_amount_cannot_be_empty));
                } else if (expenseFormFragment.selectedDate == null) {
                    expenseFormFragment.dateInput.setError(expenseFormFragment.getString(R.string.You_must_specify_a_date));
                } else {
                    Expense expense = expenseFormFragment.expense;
                    NamedItem type = expense.category;
                    // A type counts as chosen only when its id is positive.
                    if (type == null || type.id <= 0) {
                        expenseFormFragment.typeInput.setError(expenseFormFragment.getString(R.string.You_must_specify_a_type));
                        expenseFormFragment.typeErrorView.setVisibility(View.VISIBLE);
                    } else if (expense.paymentMode == null) {
                        expenseFormFragment.paymentInput.setError(expenseFormFragment.getString(R.string.You_must_specify_a_payment_method));
                        expenseFormFragment.paymentErrorView.setVisibility(View.VISIBLE);
                    } else {
                        NamedItem currency = expense.currency;
                        // The currency needs a positive id and a non-empty name; valid becomes
                        // true only here.
                        if (currency != null && currency.id > 0 && !StringUtils.isEmpty(currency.name)) {
                            valid = true;
                        } else {
                            expenseFormFragment.currencyInput.setError(expenseFormFragment.getString(R.string.Please_fill_every_fields));
                        }
                    }
                }
                return valid;
            default:
                return true;
        }
    }

    @Override
    public void resetZoom() {
    }

    /**
     * Uses target's window token, so the keyboard is hidden only for the window target belongs to;
     * a null target does nothing.
     */
    public void hideKeyboard() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onFailure(Throwable th) {
        // The failed task is released first.
        PendingTask task = (PendingTask) this.target;
        task.release();
        camera.CaptureSessionRepository registry = task.registry;
        // Then every task registered before it is released, in the order the registry gives,
        // stopping at the failed task so that later ones stay untouched. If the failed task is not
        // in that list, every listed task is released.
        Iterator it = ((ArrayList<PendingTask>) registry.getSessionsInOrder()).iterator();
        while (it.hasNext()) {
            PendingTask pendingTask = (PendingTask) it.next();
            if (pendingTask == task) {
                break;
            }
            pendingTask.release();
        }
        // The removal from the set of sessions being created happens under the registry's lock.
        synchronized (registry.lock) {
            ((LinkedHashSet) registry.creatingSessions).remove(task);
        }
    }

    @Override
    public void onSuccess(Object result) {
    }

    public void dismiss(View view) {
        // Only a view that is still attached to a parent is hidden, but the listener is notified
        // with 0 either way.
        if (view.getParent() != null) {
            view.setVisibility(View.GONE);
        }
        ((DismissListener) this.target).onDismiss(0);
    }

    @Override
    public boolean onResult(Object obj) {
        // Kind 7 handles the outcome of the expense save and returns false whether the save
        // succeeded or not. The default branch handles trip creation.
        switch (this.kind) {
            case 7:
                Boolean success = (Boolean) obj;
                ExpenseFormFragment expenseFormFragment = (ExpenseFormFragment) this.target;
                // A result that arrives after the fragment has detached is dropped, so no UI is
                // touched.
                if (!FragmentUtils.isDetached(expenseFormFragment)) {
                    if (StringUtils.isTrue(success)) {
                        Expense expense = expenseFormFragment.expense;
                        // Without an image file name and an in-memory bitmap there is nothing to
                        // upload, so the save finishes at once.
                        if (expense == null || StringUtils.isEmpty(expense.imageFileName) || expenseFormFragment.pictureBitmap == null) {
                            ExpenseFormFragment.finishSave(expenseFormFragment);
                        } else if (!AppUtils.hasInternetConnection(expenseFormFragment.getContext())) {
                            ExpenseFormFragment.finishSave(expenseFormFragment);
                        } else {
                            Expense current = expenseFormFragment.expense;
                            // The upload gets ActionCallback kind 1 on this handler as its
                            // continuation.
                            ExpenseFormFragment.uploadPicture(current.userId, current.voyageId, current.imageFileName, new ActionCallback(this, 1), expenseFormFragment.getContext());
                        }
                    } else {
                        AppUtils.showSnackbar(expenseFormFragment.rootView, R.string.An_error_has_occured__please_try_later);
                    }
                }
                return false;
            default:
                ApiResult apiResult = (ApiResult) obj;
                TripCreateFragment tripCreateFragment = (TripCreateFragment) this.target;
                boolean created;
                // A null result, or a detached fragment, counts as not created and returns false.
                // Otherwise dialog 824 is shown, creation finishes and true is returned.
                if (!FragmentUtils.isDetached(tripCreateFragment) && apiResult != null) {
                    ErrorDialogs.show(824, tripCreateFragment.getActivity());
                    tripCreateFragment.finishCreation();
                    created = true;
                } else {
                    created = false;
                }
                return created;
        }
    }

    @Override
    public Object execute() {
        // Kind 7 copies the form into the expense and saves it. The default branch prepares and
        // saves the trip state held by TripCreateFragment.
        switch (this.kind) {
            case 7:
                ExpenseFormFragment expenseFormFragment = (ExpenseFormFragment) this.target;
                // The amount uses the same parse as validate, so text that passed validation gives
                // the same value here.
                expenseFormFragment.expense.amount = StringUtils.parseDouble(expenseFormFragment.amountInput.getText().toString(), 0.0d);
                Expense expense = expenseFormFragment.expense;
                expense.date = expenseFormFragment.selectedDate;
                expense.updatedAt = OffsetDateTime.now();
                expenseFormFragment.expense.vendor = expenseFormFragment.descriptionInput.getText().toString();
                expenseFormFragment.expense.note = expenseFormFragment.commentsInput.getText().toString();
                SqlDatabase database = SqlDatabase.getInstance(expenseFormFragment.getContext());
                // Trip and user ids below 1 are filled from the current trip and the signed-in
                // user. This must happen before the picture block, because the file path and image
                // URL embed both ids.
                if (expenseFormFragment.expense.voyageId < 1) {
                    expenseFormFragment.expense.voyageId = TripQueries.getCurrentTripId(database);
                }
                Context context = expenseFormFragment.getContext();
                if (expenseFormFragment.expense.userId < 1) {
                    expenseFormFragment.expense.userId = AuthHelper.getUserId(expenseFormFragment.getContext());
                }
                if (expenseFormFragment.pictureBitmap != null) {
                    // An existing file name is kept; otherwise a name of the form local_ followed
                    // by a random UUID and .jpg is generated.
                    if (StringUtils.isEmpty(expenseFormFragment.expense.imageFileName)) {
                        expenseFormFragment.expense.imageFileName = "local_" + UUID.randomUUID().toString() + ".jpg";
                    }
                    Expense current = expenseFormFragment.expense;
                    File file = new File(FileStorage.getInstance(context).getTripDirectory(current.userId, current.voyageId) + "/" + current.imageFileName);
                    // The bitmap is written only if no file exists at that path yet, so an
                    // existing file is never overwritten.
                    if (!file.exists()) {
                        TripQueries.saveImage(file.getAbsolutePath(), expenseFormFragment.pictureBitmap, expenseFormFragment.getActivity());
                    }
                    // The URL is formatted with the fixed Formats.LOCALE and built from user id,
                    // trip id and file name.
                    current.imageUrl = String.format(Formats.LOCALE, "https://cdn.example/user_pictures/%d/voyages/%d/%s", current.userId, current.voyageId, current.imageFileName);
                }
                return ExpenseSync.save(expenseFormFragment.expense, false, database);
            default:
                TripCreateFragment tripCreateFragment = (TripCreateFragment) this.target;
                Context context2 = tripCreateFragment.getContext();
                // Preparation runs with SyncCallback kind 3 on this handler before the state is
                // saved.
                TripQueries.prepareTrip(tripCreateFragment.state, true, new SyncCallback(this, 3), SqlDatabase.getInstance(context2));
                return TripSaver.save(tripCreateFragment.state, context2);
        }
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoHelper.setFlags((ContentInfo.Builder) this.target, flags);
    }

    @Override
    public void onEvent() {
    }

    @Override
    public Object construct() {
        // Kind 12 makes an empty EnumSet from a generic type. The default branch calls a stored
        // no-argument constructor.
        switch (this.kind) {
            case 12:
                Type type = (Type) this.target;
                // A raw EnumSet type has no element type, so it is rejected.
                if (!(type instanceof ParameterizedType)) {
                    throw new JsonTypeException("Invalid EnumSet type: " + type.toString());
                }
                Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                // The element type must be a concrete class. For example, EnumSet<Color> yields an
                // empty set of Color, while a type-variable argument throws.
                if (!(elementType instanceof Class)) {
                    throw new JsonTypeException("Invalid EnumSet type: " + type.toString());
                }
                return EnumSet.noneOf((Class) elementType);
            default:
                Constructor constructor = (Constructor) this.target;
                try {
                    return constructor.newInstance();
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor) + "' with no args", e);
                } catch (InvocationTargetException e) {
                    // The constructor's own exception is unwrapped, so the rethrown error carries
                    // its real cause rather than the reflective wrapper.
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(constructor) + "' with no args", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
                }
        }
    }

    public void zoomBy(float scale, float focusX, float focusY) {
        ZoomableImageHelper helper = (ZoomableImageHelper) this.target;
        // Only zoom in while below the maximum scale; zooming out is always allowed.
        if (helper.getScale() < helper.maxScale || scale < 1.0F) {
            // postScale applies the factor around the focus point on top of the current transform,
            // and applyMatrix then applies the updated matrix.
            helper.matrix.postScale(scale, scale, focusX, focusY);
            helper.applyMatrix();
        }
    }
}
