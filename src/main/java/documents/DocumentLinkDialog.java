/*
 * Shows an "opening" message for a trip item's document while a background task fetches and opens
 * its link. The dialog closes when the task ends or cannot be started. The item id is read from
 * the arguments in onCreate and kept in the public itemId field, and onStart starts the task only
 * once per instance.
 */
package documents;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.holder.Delegate;
import tasks.BackgroundTaskRunner;

/** Fetches the link of a trip item's document (argument "item_id"), opens it and closes. */
public class DocumentLinkDialog extends DialogFragment {

    public static final String ARG_ITEM_ID = "item_id";
    public static final String TAG = "document_link";

    public int itemId;

    public static void show(int itemId, FragmentManager fragmentManager) {
        DocumentLinkDialog dialog = new DocumentLinkDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing id give -1.
        itemId = getArguments() == null ? -1 : getArguments().getInt(ARG_ITEM_ID, -1);
    }

    /** The message shown while the link is fetched; the task's answer needs the view to open the link. */
    @Override
    public android.view.View onCreateView(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup container,
                                          @Nullable Bundle savedInstanceState) {
        android.widget.TextView message = new android.widget.TextView(requireContext());
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText(R.string.Opening_the_document);
        return message;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the screen comes back to the front, for example after the
        // opened document is closed; this flag keeps the task from starting twice.
        if (savedTaskStarted) {
            return;
        }
        savedTaskStarted = true;
        Delegate task = new Delegate(this, 23);
        // The task's end dismisses the dialog, and if the runner refuses the task the dialog
        // closes at once. Allowing state loss keeps a dismiss after the activity has saved its
        // state from throwing.
        if (!BackgroundTaskRunner.execute(task, this::dismissAllowingStateLoss)) {
            dismissAllowingStateLoss();
        }
    }

    private boolean savedTaskStarted;
}
