package importtrip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import org.json.JSONObject;

import java.util.Locale;

import app.common.AuthHelper;
import config.ApiConfig;
import dialogs.FragmentHelper;
import network.HttpClient;
import network.HttpResponse;
import screens.SimpleViews;
import tasks.EventBus;

/**
 * Imports a trip by its booking code: POST /v1/travelers/&lt;user&gt;/guides/import/&lt;code&gt;. On success the
 * result (request key = the request code) is sent to the parent and the dialog closes.
 */
public class ImportTripDialog extends FragmentHelper {

    static final String KEY_REQUEST_CODE = "request_code";

    public static void show(int requestCode, FragmentManager fragmentManager) {
        String tag = ImportTripDialog.class.toString();
        dismissByTag(fragmentManager, tag);
        ImportTripDialog dialog = new ImportTripDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Import_a_trip));
        SimpleViews.text(column, getString(R.string.Enter_your_booking_code));
        EditText codeInput = new EditText(requireContext());
        codeInput.setSingleLine(true);
        column.addView(codeInput);
        TextView status = SimpleViews.text(column, "");
        SimpleViews.button(column, getString(R.string.Import), v -> {
            String code = codeInput.getText().toString().trim();
            if (code.isEmpty()) {
                status.setText(R.string.Enter_your_booking_code);
                return;
            }
            v.setEnabled(false);
            status.setText(R.string.Loading);
            Context context = requireContext().getApplicationContext();
            EventBus.executeInBackground(() -> {
                HttpResponse response = importBooking(context, code);
                EventBus.runOnMain(() -> onImported(response, status, v));
            });
        });
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }

    static HttpResponse importBooking(Context context, String code) {
        JSONObject headers = new JSONObject();
        try {
            headers.put("Authorization", com.bumptech.glide.e_2.G(context));
        } catch (Exception e) {
            common.Utilities.logException(e, false);
        }
        String url = String.format(Locale.US, "%s://%s/v1/travelers/%d/guides/import/%s", ApiConfig.scheme,
                ApiConfig.host, AuthHelper.getUserId(context), android.net.Uri.encode(code));
        return HttpClient.request("POST", url, headers, "", true, context);
    }

    private void onImported(HttpResponse response, TextView status, View button) {
        if (!isAdded()) {
            return;
        }
        button.setEnabled(true);
        if (response.isSuccessful()) {
            Bundle result = new Bundle();
            result.putString("body", response.getBodyText());
            getParentFragmentManager().setFragmentResult(
                    String.valueOf(requireArguments().getInt(KEY_REQUEST_CODE)), result);
            dismiss();
        } else {
            status.setText(getString(R.string.Import_failed) + " (" + response.code + ")");
        }
    }
}
