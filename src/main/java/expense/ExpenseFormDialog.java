/*
 * A full-screen dialog that hosts the expense form fragment in a container it creates itself; show
 * is its entry point. On dismissal it asks a parent ExpenseDialog to rebuild its list, so a newly
 * added expense appears there.
 */
package expense;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.expenseform.ExpenseFormFragment;
import dialogs.FragmentHelper;

/** The expense form (ExpenseFormFragment) in a full-screen dialog; once it closes, the expense list shows again. */
public class ExpenseFormDialog extends FragmentHelper {

    public static void show(FragmentManager fragmentManager) {
        showFullScreen(new ExpenseFormDialog(), fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout host = new FrameLayout(requireContext());
        host.setId(R.id.expenseFormContainer);
        return host;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The check keeps a second form from being added when the child fragment manager has
        // restored one after recreation. commitNow attaches the form before this method returns.
        if (getChildFragmentManager().findFragmentById(R.id.expenseFormContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.expenseFormContainer, new ExpenseFormFragment())
                    .commitNow();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The refresh happens only when this dialog is a child of ExpenseDialog, as it is from
        // that dialog's add button; shown anywhere else, nothing is refreshed.
        if (getParentFragment() instanceof ExpenseDialog) {
            ((ExpenseDialog) getParentFragment()).showExpenses();
        }
    }
}
