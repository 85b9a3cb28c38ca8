/*
 * Builds a vertical form in code, with username and password fields, a submit button and a hidden
 * progress bar. It first reads the stored activate_bplus flag to decide whether the button
 * activates or deactivates. A click runs a TaggedHandler built with this fragment and tag 0
 * through AsyncCallback. The progress bar is handed over in the inherited progressView field.
 */
package com.velbevik.view.account.bplus;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;

import app.progress.ProgressFragment;
import app.tasks.AsyncCallback;
import app.util5.TaggedHandler;
import settings.AppSettings;

/**
 * Activates (or deactivates) the B+ account with its username and password; the request and its
 * answer are handled by a TaggedHandler form task.
 */
public class BPlusFragment extends ProgressFragment {

    /** The form fields, and whether the request activates (true) or deactivates. */
    public static class Binding {
        public EditTextFrameLayout usernameField;
        public EditTextFrameLayout passwordField;
        /**
         * Set to the opposite of the current state when the view is built.
         */
        public boolean activate;
    }

    public static final String KEY_ACTIVATED = "activate_bplus";

    public final Binding binding = new Binding();
    public Button submitButton;
    /** Whether B+ is active now (stored under "activate_bplus" as 1). */
    public boolean activated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No stored value (default 0), or any value other than 1, counts as inactive.
        activated = AppSettings.prefs(requireContext()).getInt(KEY_ACTIVATED, 0) == 1;
        // The request goes the other way from the current state: when inactive, the next submit
        // activates.
        binding.activate = !activated;
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels and rounded, for example 32 at density 2.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        binding.usernameField = new EditTextFrameLayout(requireContext());
        binding.usernameField.getEditText().setHint(R.string.bplus_username_hint);
        binding.usernameField.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(binding.usernameField);
        binding.passwordField = new EditTextFrameLayout(requireContext());
        binding.passwordField.getEditText().setHint(R.string.bplus_password_hint);
        // The text class and the password variation together give a masked single-line text field.
        binding.passwordField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(binding.passwordField);
        submitButton = new Button(requireContext());
        // The label is fixed when the view is built and does not change after a submit.
        submitButton.setText(activated ? R.string.bplus_deactivate : R.string.bplus_activate);
        // Every click starts a new task, built with this fragment and tag 0.
        submitButton.setOnClickListener(v -> AsyncCallback.execute(new TaggedHandler(this, 0)));
        root.addView(submitButton);
        ProgressBar progress = new ProgressBar(requireContext());
        progress.setVisibility(View.GONE);
        // The bar starts hidden and is kept only in the inherited progressView field, not locally.
        progressView = progress;
        root.addView(progress);
        return root;
    }
}
