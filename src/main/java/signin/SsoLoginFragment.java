/*
 * Builds an SsoClient from the PROVIDERS argument and lets it wire the two provider buttons. Every
 * e-mail edit is fed into the client, and the sign-in button gets a MultiCallback of kind 8. The
 * client is public and rebuilt with each view, so the provider and e-mail it holds last only as
 * long as that view.
 */
package signin;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;

import app.ui.MultiCallback;
import fragments.TaskFragment;
import sso.SsoClient;
import widgets.LoadingButton;

/**
 * Sign-in through single sign-on (the work is app.ui.MultiCallback kind 8). Argument PROVIDERS
 * lists the providers offered (one, or two to choose from).
 */
public class SsoLoginFragment extends TaskFragment {

    public static final String ARG_PROVIDERS = "PROVIDERS";

    public SsoClient ssoClient;
    public LoadingButton signInButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sso_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or a missing provider list pass null, and SsoClient then falls back to
        // its single default provider.
        ssoClient = new SsoClient(args == null ? null : args.getStringArray(ARG_PROVIDERS));
        // Either provider view may be absent from the layout. bindButtons accepts nulls and then
        // hides whatever view it did get.
        ssoClient.bindButtons(view.findViewById(R.id.sso_provider_primary), view.findViewById(R.id.sso_provider_secondary));
        EditTextFrameLayout emailField = view.findViewById(R.id.sso_email);
        // Only afterTextChanged does work: each edit replaces the client's e-mail with the whole
        // current text.
        emailField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ssoClient.setEmail(s.toString());
            }
        });
        signInButton = view.findViewById(R.id.sso_sign_in_button);
        // MultiCallback kind 8 is the sign-in-by-provider work, as opposed to kind 7 used by the
        // e-mail login.
        signInButton.setTask(new MultiCallback(this, 8), null);
    }
}
