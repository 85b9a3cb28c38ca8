/*
 * The screen for sending one trip's expense report. The send button runs a FormSubmitTask whose
 * validate, execute and onResult all forward to the report task. When the address dialog later
 * delivers a valid e-mail, onTextEntered stores it, sets addressConfirmed and restarts the button,
 * and validate then passes straight through once. The voyage id comes from the arguments that
 * newInstance sets.
 */
package expenses;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.component.police.WaitingButton;

import app.dispatch2.ActionDispatcher;
import app.forms.FormSubmitTask;
import app.util5.SqlDatabase;
import app.util6.AppUtils;
import prompts.TextInputDialog;
import settings.AppSettings;

/**
 * The expense report screen: its send button asks for the e-mail address (dialog 32, pre-filled
 * with the last one), then the report task (ActionDispatcher) syncs the trip's expenses, uploads
 * the receipts and has the report e-mailed.
 */
public class ExpenseReportFragment extends Fragment implements TextInputDialog.Listener {

    /**
     * This argument key is written by newInstance and read back in onCreate.
     */
    public static final String ARG_VOYAGE_ID = "voyage_id";
    /** Key of the last e-mail address the report went to. */
    public static final String KEY_REPORT_ADDRESS = "KY_EX_T_S_DATA";

    public WaitingButton sendButton;
    public View contentView;
    /** The trip reported on; -1 for the current trip. */
    public int voyageId = -1;

    /**
     * The report task is created with this fragment as its target and kind 0; the same instance
     * serves every press of the send button.
     */
    private final ActionDispatcher reportTask = new ActionDispatcher(this, 0);
    /**
     * Only a valid address in onTextEntered sets this flag, and the next validate clears it, so
     * one confirmation lets exactly one run skip onPreExecute.
     */
    private boolean addressConfirmed;

    public ExpenseReportFragment() {
    }

    public static ExpenseReportFragment newInstance(int voyageId) {
        ExpenseReportFragment fragment = new ExpenseReportFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VOYAGE_ID, voyageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, voyageId keeps -1.
            voyageId = getArguments().getInt(ARG_VOYAGE_ID, -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_expense_report, container, false);
        sendButton = contentView.findViewById(R.id.expense_report_send);
        // The button's task answers three calls: validate decides whether a run starts, execute
        // produces the result and onResult receives it. Each one forwards to the report task.
        sendButton.setWaitingTask(new FormSubmitTask() {
            @Override
            public boolean validate() {
                // The first click asks for the address; the run starts once it is entered.
                if (addressConfirmed) {
                    addressConfirmed = false;
                    return true;
                }
                return reportTask.onPreExecute();
            }

            @Override
            public Object execute() {
                return reportTask.doInBackground();
            }

            @Override
            public boolean onResult(Object result) {
                return reportTask.onPostExecute(result);
            }
        });
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the wait and dropping the button make onTextEntered see a null button once the
        // view is gone, so late input is ignored.
        if (sendButton != null) {
            sendButton.stopWaiting();
        }
        sendButton = null;
    }

    /** The address entered in dialog 32: kept for the report, then the report is sent. */
    @Override
    public void onTextEntered(int dialogId, String text) {
        // Results from other dialogs, and results that arrive after the view was destroyed, are
        // ignored.
        if (dialogId != 32 || sendButton == null) {
            return;
        }
        String address = text == null ? "" : text.trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            AppUtils.showSnackbar(contentView, R.string.email_address);
            return;
        }
        // The address is saved under KEY_REPORT_ADDRESS before the run starts, so it stays
        // available as the last address used.
        AppSettings.getInstance(requireContext()).putString(KEY_REPORT_ADDRESS, address);
        addressConfirmed = true;
        // Restarting the button goes through validate again, which now sees addressConfirmed and
        // lets the run start.
        sendButton.start();
    }

    /** The app's database. */
    public SqlDatabase getDatabase() {
        // requireContext throws when the fragment is not attached, so call this only while it is
        // attached.
        return SqlDatabase.getInstance(requireContext());
    }
}
