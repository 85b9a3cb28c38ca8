package prompts;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog asking for one line of text (title, pre-filled text, hint). OK hands the text to the
 * parent fragment, else the activity, when it is a {@link Listener}, with the dialog id.
 */
public class TextInputDialog extends DialogFragment {

    /** Hears the text entered in a TextInputDialog. */
    public interface Listener {
        void onTextEntered(int dialogId, String text);
    }

    static final String KEY_ID = "text_input_id";
    static final String KEY_TITLE = "text_input_title";
    static final String KEY_TEXT = "text_input_text";
    static final String KEY_HINT = "text_input_hint";

    public TextInputDialog() {
    }

    /** Shows the dialog in the fragment manager (nothing once its state is saved). */
    public static void show(int dialogId, FragmentManager fragmentManager, String title, String text, String hint) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt(KEY_ID, dialogId);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_TEXT, text);
        args.putString(KEY_HINT, hint);
        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "text_input_" + dialogId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int dialogId = args.getInt(KEY_ID);
        final EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(args.getString(KEY_HINT));
        if (savedInstanceState == null) {
            input.setText(args.getString(KEY_TEXT));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(KEY_TITLE))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> deliver(dialogId, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void deliver(int dialogId, String text) {
        Fragment parent = getParentFragment();
        if (parent instanceof Listener) {
            ((Listener) parent).onTextEntered(dialogId, text);
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onTextEntered(dialogId, text);
        }
    }
}
