package tripdialog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/** Full-screen view of one trip item (its id in KY_DATA; MODE_KEY tells how it was opened). */
public class TripDialogFragment extends DialogFragment {

    public TripDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        Bundle args = getArguments();
        TextView title = new TextView(requireContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setText(String.format(Locale.getDefault(), "#%s", args == null ? "" : args.getString("KY_DATA", "")));
        root.addView(title);
        Button close = new Button(requireContext());
        close.setText(android.R.string.ok);
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        root.addView(close);
        return root;
    }
}
