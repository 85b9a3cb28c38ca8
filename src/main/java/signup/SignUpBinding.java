/*
 * Holds the views of sign_up_fragment that SignUpFragment reads, built once in its onCreateView.
 * All fields are final, so every new view needs a new binding.
 */
package signup;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.EditTextViewOnly;

import topbar.TopBarBinding;

/** Views of sign_up_fragment. */
public final class SignUpBinding {

    /**
     * SignUpFragment casts the inflated root to this type, so the layout's root must be a
     * LinearLayout.
     */
    public final LinearLayout rootView;
    public final EditTextFrameLayout firstNameInput;
    public final EditTextFrameLayout lastNameInput;
    public final EditTextFrameLayout passwordInput;
    public final EditTextFrameLayout nicknameInput;
    public final EditTextFrameLayout emailInput;
    public final CheckBox optInCheckBox;
    /**
     * Shows the display name of the stored country; tapping it opens the country list.
     */
    public final EditTextViewOnly pickerView;
    /**
     * Groups the back, validate and waiting buttons of the form's top bar.
     */
    public final TopBarBinding topBar;

    public SignUpBinding(LinearLayout rootView, EditTextFrameLayout firstNameInput, EditTextFrameLayout lastNameInput,
                         EditTextFrameLayout passwordInput, EditTextFrameLayout nicknameInput,
                         EditTextFrameLayout emailInput, CheckBox optInCheckBox, EditTextViewOnly pickerView,
                         TopBarBinding topBar) {
        this.rootView = rootView;
        this.firstNameInput = firstNameInput;
        this.lastNameInput = lastNameInput;
        this.passwordInput = passwordInput;
        this.nicknameInput = nicknameInput;
        this.emailInput = emailInput;
        this.optInCheckBox = optInCheckBox;
        this.pickerView = pickerView;
        this.topBar = topBar;
    }
}
