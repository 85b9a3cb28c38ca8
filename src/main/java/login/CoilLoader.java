/*
 * The forgot-password screen. It inflates its layout, looks up the e-mail input and the send
 * button, and hands the sending to a background task (MultiTypeDelegate kind 5). That task
 * receives this fragment and so can reach its public emailInput and binding fields.
 */
package login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.police.WaitingButton;

import app.dispatch.MultiTypeDelegate;
import fragments.TaskFragment;
import tasks.BackgroundTaskRunner;

/** The forgot-password screen: asks the server to e-mail a password reset link. */
public class CoilLoader extends TaskFragment {

    /** The views of the screen. */
    public static class Binding {
        public final View root;
        public final View sendButton;

        /**
         * The view lookups run once each time the view is created.
         */
        Binding(View root) {
            this.root = root;
            this.sendButton = root.findViewById(R.id.forgot_send_button);
        }
    }

    public EditTextFrameLayout emailInput;
    public Binding binding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = new Binding(view);
        emailInput = view.findViewById(R.id.forgot_email_input);
        WaitingButton sendButton = (WaitingButton) binding.sendButton;
        // The listener goes on the button's first child, or on the button itself when it has no
        // children.
        View label = sendButton.getChildCount() > 0 ? sendButton.getChildAt(0) : sendButton;
        label.setOnClickListener(v -> {
            // Taps on a disabled button start no task.
            if (sendButton.isEnabled()) {
                BackgroundTaskRunner.execute(new MultiTypeDelegate(this, 5));
            }
        });
    }
}
