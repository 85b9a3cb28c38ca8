/*
 * Inflates the e-mail login layout, looks up its two fields and sign-in button, and gives the
 * button a MultiCallback of kind 7 as its task. The view fields are only assigned in
 * onViewCreated, so setFormEnabled must not be called before the view exists.
 */
package signin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;

import app.ui.MultiCallback;
import fragments.TaskFragment;
import widgets.LoadingButton;

/** Sign-in with e-mail and password (the work is app.ui.MultiCallback kind 7). */
public class EmailLoginFragment extends TaskFragment {

    public EditTextFrameLayout emailField;
    public EditTextFrameLayout passwordField;
    public LoadingButton signInButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailField = view.findViewById(R.id.email_login_email);
        passwordField = view.findViewById(R.id.email_login_password);
        signInButton = view.findViewById(R.id.email_login_button);
        // The second argument of setTask is always null here.
        signInButton.setTask(new MultiCallback(this, 7), null);
    }

    /** Locks or unlocks the fields while a sign-in runs. */
    public void setFormEnabled(boolean enabled) {
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        // Only unlocking resets the button's loading state. Locking leaves the button untouched,
        // so a running load keeps showing.
        if (enabled) {
            signInButton.resetLoading();
        }
    }
}
