/*
 * Fragment that edits one Expense through tap-to-pick inputs. Currency, type and payment mode come
 * from local SQL tables through dialogs, and the date comes from the picker via onDateSelected.
 * The picture is decoded into pictureBitmap from the gallery or from the camera file. The validate
 * button runs MultiTypeHandler kind 7 on this fragment, which reads these public fields. When the
 * save is done, finishSave queues the expense sync and closes the form, while uploadPicture sends
 * the stored picture file on a background thread.
 */
package app.expenseform;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import com.acis.guides.R;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.expense.workers.ExpenseWorker;
import com.velbevik.workers.BaseWorker;

import java.io.File;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import app.datepicker.DateCallback;
import app.datepicker.DateLoadTask;
import app.dispatch3.MultiTypeHandler;
import app.expense.Expense;
import app.expense.NamedItem;
import app.storage.FileStorage;
import app.ui.ActionCallback;
import app.util3.AppUtils;
import app.util5.SqlDatabase;
import base.BaseFragment;
import common.S3ClientFactory;
import common.StringUtils;
import currency.Currency;
import fragments.FragmentUtils;
import launcher.ResultLauncher;
import settings.AppSettings;
import tasks.EventBus;

/**
 * The expense form: amount, currency, date, type, payment mode, vendor, comments and an optional
 * picture. Validate runs MultiTypeHandler kind 7 (checks, saves the expense and its picture
 * file, uploads the picture), then the form closes.
 */
public class ExpenseFormFragment extends Fragment implements DateCallback {

    public View rootView;
    public EditTextFrameLayout amountInput;
    public EditTextFrameLayout currencyInput;
    public EditTextFrameLayout dateInput;
    public EditTextFrameLayout typeInput;
    public EditTextFrameLayout paymentInput;
    public EditTextFrameLayout descriptionInput;
    public EditTextFrameLayout commentsInput;
    public TextView typeErrorView;
    public TextView paymentErrorView;
    public OffsetDateTime selectedDate;
    /**
     * The choices made in the pickers are written straight into this object, so it holds currency,
     * category and payment mode before validation runs.
     */
    public Expense expense = new Expense();
    /**
     * Holds the last decoded picture; it is null when none was chosen or decoding failed.
     */
    public Bitmap pictureBitmap;
    private WaitingButton waitingValidationBtn;
    private ResultLauncher pictureLauncher;
    private ResultLauncher cameraLauncher;
    private ResultLauncher permissionLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Result launchers must be registered while the fragment is being created; registering
        // them later, on a click, would throw.
        pictureLauncher = new ResultLauncher(registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onPicturePicked(result.getData() == null ? null : result.getData().getData())));
        cameraLauncher = new ResultLauncher(registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onPhotoTaken(result.getResultCode())));
        // openCamera shows the denied prompt itself when CAMERA was refused
        permissionLauncher = new ResultLauncher(registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> AppUtils.openCamera(cameraLauncher, this)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expense_form_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        amountInput = view.findViewById(R.id.amountInput);
        currencyInput = view.findViewById(R.id.currencyInput);
        dateInput = view.findViewById(R.id.dateInput);
        typeInput = view.findViewById(R.id.typeInput);
        paymentInput = view.findViewById(R.id.paymentInput);
        descriptionInput = view.findViewById(R.id.descriptionInput);
        commentsInput = view.findViewById(R.id.commentsInput);
        typeErrorView = view.findViewById(R.id.typeErrorView);
        paymentErrorView = view.findViewById(R.id.paymentErrorView);
        // Back closes the form without saving anything.
        view.findViewById(R.id.backBtn).setOnClickListener(v -> BaseFragment.close(this));
        ((TextViewStyleBase) view.findViewById(R.id.validateBtn)).setText(R.string.Save);
        waitingValidationBtn = view.findViewById(R.id.waitingValidationBtn);
        // The button runs the kind 7 task holding this fragment, which does the checks, the save
        // and the upload.
        waitingValidationBtn.setWaitingTask(new MultiTypeHandler(this, 7));
        // pick reads column 0 as the id and column 1 as the name; currencies also need column 2
        // for the long name, so the select order matters.
        currencyInput.setEditTextOnClickListener(v -> pick("SELECT ZIDMTRIP, ZNAME, ZLONGNAME FROM ZCURRENCY ORDER BY ZNAME", 0));
        typeInput.setEditTextOnClickListener(v -> pick("SELECT ZIDMTRIP, ZNAME FROM ZEXPENSECATEGORIES ORDER BY ZNAME", 1));
        paymentInput.setEditTextOnClickListener(v -> pick("SELECT ZIDMTRIP, ZNAME FROM ZPAYMENTMODES ORDER BY ZNAME", 2));
        // The date picker is started through a DateLoadTask posted on the event bus, preset to the
        // current selectedDate, with this fragment as the callback.
        dateInput.setEditTextOnClickListener(v -> EventBus.post(new DateLoadTask(getActivity(), null, null, selectedDate,
                true, this, getChildFragmentManager())));
        // a photo (the CAMERA permission asked first) or a picture from the device
        view.findViewById(R.id.pictureBtn).setOnClickListener(v -> new MaterialAlertDialogBuilder(requireContext())
                .setItems(new CharSequence[]{getString(R.string.Take_a_picture), getString(R.string.Choose_a_picture)},
                        (d, which) -> AppUtils.handlePermissionResult(which == 0 ? 4510000 : 4500000,
                                pictureLauncher, permissionLauncher, this)).show());
    }

    /** A list of the device's currencies (0), expense types (1) or payment modes (2). */
    private void pick(final String sql, final int list) {
        // The whole list is read before the dialog opens, so an empty table gives a dialog with no
        // entries.
        final List<NamedItem> items = new ArrayList<>();
        try (Cursor cursor = SqlDatabase.getInstance(requireContext()).rawQuery(sql, null)) {
            // The loop guards against a null cursor, and try-with-resources closes the cursor on
            // every path.
            while (cursor != null && cursor.moveToNext()) {
                NamedItem item;
                if (list == 0) {
                    // Currencies are built as Currency objects so that the currency field can hold
                    // them without a failing cast.
                    Currency currency = new Currency(cursor.getString(1), cursor.getString(2));
                    currency.id = cursor.getInt(0);
                    item = currency;
                } else {
                    item = new NamedItem(cursor.getInt(0), cursor.getString(1));
                }
                items.add(item);
            }
        }
        // Labels use toString, so each row shows its display name or name, in the same order as
        // items.
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).toString();
        }
        // which indexes both labels and items, so the chosen entry is stored in the expense and
        // shown in its input.
        new MaterialAlertDialogBuilder(requireContext()).setItems(labels, (d, which) -> {
            NamedItem item = items.get(which);
            if (list == 0) {
                expense.currency = (Currency) item;
                currencyInput.setTextValue(item.toString());
            } else if (list == 1) {
                expense.category = item;
                typeInput.setTextValue(item.toString());
            } else {
                expense.paymentMode = item;
                paymentInput.setTextValue(item.toString());
            }
        }).show();
    }

    @Override
    public void onDateSelected(OffsetDateTime date) {
        // The picker can answer after the view is gone, and then the inputs must not be touched.
        if (FragmentUtils.isUnavailable(this)) {
            return;
        }
        selectedDate = date;
        // The date is shown in the app's date format for this context, while the full date-time is
        // kept in selectedDate.
        dateInput.setTextValue(date.format(StringUtils.dateFormat(getContext())));
    }

    private void onPicturePicked(Uri uri) {
        if (uri == null || getContext() == null) {
            return;
        }
        // The stream is closed on every path. Any read or decode failure clears the bitmap, and
        // decodeStream itself returns null for data it cannot decode.
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            pictureBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            pictureBitmap = null;
        }
    }

    /** The camera wrote the photo to the file openCamera kept (C_IMAGE_FILE_NAME_). */
    private void onPhotoTaken(int resultCode) {
        // Only RESULT_OK reads the file; a cancelled capture keeps any earlier picture.
        if (resultCode == android.app.Activity.RESULT_OK && getContext() != null) {
            pictureBitmap = BitmapFactory.decodeFile(AppSettings.getInstance(getContext()).getString("C_IMAGE_FILE_NAME_", ""));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The button stops waiting when the view goes, so it no longer shows a running save for a
        // view that is gone.
        if (waitingValidationBtn != null) {
            waitingValidationBtn.stopWaiting();
        }
    }

    /**
     * The expense is stored (and its picture uploaded when there was one): the expense sync
     * (ExpenseWorker) is queued to send it, and the form closes.
     */
    public static void finishSave(ExpenseFormFragment fragment) {
        // The sync request is queued before the close, while the fragment still has a context;
        // requireContext would throw once it is detached.
        WorkManager.getInstance(fragment.requireContext()).enqueue(
                BaseWorker.createRequest(ExpenseWorker.WORKER_ID, true, ExpenseWorker.class, null));
        BaseFragment.close(fragment);
    }

    /**
     * Uploads a stored expense picture (user_pictures/<user>/voyages/<trip>/<name>) in the
     * background; the callback hears the outcome on the main thread.
     */
    public static void uploadPicture(final int userId, final int voyageId, final String fileName,
                                     final ActionCallback callback, Context context) {
        // The background work keeps only the application context, so it can outlive the form.
        final Context appContext = context.getApplicationContext();
        EventBus.executeInBackground(() -> {
            boolean uploaded;
            try {
                // The file is looked up in the trip's directory for this user and voyage, under
                // the same name that is used in the upload key.
                File file = new File(FileStorage.getInstance(appContext).getTripDirectory(userId, voyageId), fileName);
                // Any exception, including a missing file, counts as a failed upload instead of
                // reaching the worker thread.
                uploaded = S3ClientFactory.uploadFile("user_pictures/" + userId + "/voyages/" + voyageId + "/" + fileName,
                        file, CannedAccessControlList.PublicRead, appContext);
            } catch (Exception e) {
                uploaded = false;
            }
            final boolean success = uploaded;
            if (callback != null) {
                // The outcome is posted to the main thread only when there is a callback; the
                // upload runs either way.
                EventBus.runOnMain(() -> callback.onComplete(success));
            }
        });
    }

    /** Same upload, for the expense sync (its callback may be null). */
    public static void uploadImage(int userId, int voyageId, String fileName, Object callback, Context context) {
        // Any object that is not an ActionCallback, null included, is treated as no callback, and
        // the upload still runs.
        uploadPicture(userId, voyageId, fileName, callback instanceof ActionCallback ? (ActionCallback) callback : null, context);
    }
}
