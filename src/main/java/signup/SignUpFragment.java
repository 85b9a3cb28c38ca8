/*
 * Builds the sign-up form from sign_up_fragment and wires the back button, the validate label, the
 * waiting button's FormTaskCallback and the country picker. The country code is kept in
 * AppSettings under country_c_sp. The picker writes it, and every view creation reads it,
 * defaulting to the device locale's country. The binding exists only between onCreateView and
 * onDestroyView, so later callbacks check it first.
 */
package signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.EditTextViewOnly;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.velbevik.view.component.police.WaitingButton;

import java.util.Arrays;
import java.util.Locale;

import accommodation.FormTaskCallback;

import base.BaseFragment;

import settings.AppSettings;

import topbar.TopBarBinding;

/**
 * Account creation form: names, password, home city, e-mail, country (picked; stored as
 * "country_c_sp") and the newsletter opt-in. Validate runs the sign-up task (FormTaskCallback,
 * sign-up kind).
 */
public class SignUpFragment extends Fragment {

    /** The kind of FormTaskCallback that signs up (any kind without its own case). */
    public static final int SIGN_UP_TASK = 1;

    /**
     * Null before onCreateView and after onDestroyView.
     */
    public SignUpBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sign_up_fragment, container, false);
        binding = new SignUpBinding((LinearLayout) root,
                root.findViewById(R.id.firstNameInput), root.findViewById(R.id.lastNameInput),
                root.findViewById(R.id.passwordInput), root.findViewById(R.id.nicknameInput),
                root.findViewById(R.id.emailInput), (CheckBox) root.findViewById(R.id.optInCheckBox),
                (EditTextViewOnly) root.findViewById(R.id.pickerView),
                new TopBarBinding((IconTextView) root.findViewById(R.id.backBtn),
                        (TextViewStyleBase) root.findViewById(R.id.validateBtn),
                        (WaitingButton) root.findViewById(R.id.waitingValidationBtn), TopBarBinding.DEFAULT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.topBar.backBtn.setOnClickListener(v -> BaseFragment.close(this));
        binding.topBar.validateBtn.setText(R.string.Sign_up);
        // The form is submitted through this waiting button's task, not through the validate text
        // set above.
        binding.topBar.waitingValidationBtn.setWaitingTask(new FormTaskCallback(this, SIGN_UP_TASK));
        // Nothing is written here; the locale default is only displayed until the user picks a
        // country.
        showCountry(AppSettings.getInstance(requireContext()).getString("country_c_sp", Locale.getDefault().getCountry()));
        binding.pickerView.setOnClickListener(v -> pickCountry());
    }

    private void showCountry(String code) {
        // The name is in the default locale; for example "FR" shows as "France" under an English
        // locale.
        binding.pickerView.setText(new Locale("", code).getDisplayCountry());
    }

    private void pickCountry() {
        final String[] codes = Locale.getISOCountries();
        final String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = new Locale("", codes[i]).getDisplayCountry();
        }
        // An index array is sorted instead of the names, so codes and labels stay aligned and
        // order[which] maps a tapped row back to its code.
        final Integer[] order = new Integer[codes.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // String.compareTo orders by character values, not by locale rules, so accented names can
        // sort after plain ones.
        Arrays.sort(order, (a, b) -> names[a].compareTo(names[b]));
        CharSequence[] labels = new CharSequence[order.length];
        for (int i = 0; i < order.length; i++) {
            labels[i] = names[order[i]];
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setItems(labels, (d, which) -> {
                    String code = codes[order[which]];
                    // The choice is stored even if the view is already gone. Only the display
                    // update needs the binding.
                    AppSettings.getInstance(requireContext()).putString("country_c_sp", code);
                    if (binding != null) {
                        showCountry(code);
                    }
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binding != null) {
            // Stopping the waiting button here keeps its task from running on into a destroyed
            // view.
            binding.topBar.waitingValidationBtn.stopWaiting();
        }
        binding = null;
    }
}
