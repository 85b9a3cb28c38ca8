/*
 * Covers the activity with an opaque screen holding a spinner and a skip button. Skip, ready and
 * data-ready events all go to one TaggedHandler, which decides when to call proceed. proceed
 * removes the fragment and announces DONE to listeners on the same fragment manager. launchData is
 * read from the activity's intent before the ready events fire, so the handler can use it.
 */
package com.velbevik.view.splashscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import app.util5.TaggedHandler;

/**
 * The start screen shown over the activity: a loading indicator until the app is ready and a skip
 * button. Its events go to a TaggedHandler (ready hides the indicator; data ready runs the alarm
 * check, which goes on; skip goes on at once); {@link #proceed} removes it.
 */
public class SplashScreenFragment extends Fragment {

    /** Fragment result key set on the activity's manager once the start screen is gone. */
    public static final String DONE = "splash_done";

    public View loadingView;
    /** The link the app was opened with, or null. */
    public Uri launchData;
    private TaggedHandler events;
    private boolean proceeded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        events = new TaggedHandler(this, 0);
        FrameLayout root = new FrameLayout(requireContext());
        // Taking clicks keeps taps from reaching the activity below while the start screen shows.
        root.setClickable(true);
        root.setBackgroundColor(0xFFFFFFFF);
        ProgressBar progress = new ProgressBar(requireContext());
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingView = progress;
        Button skip = new Button(requireContext());
        skip.setText(R.string.splash_skip);
        skip.setOnClickListener(v -> events.onSkipped());
        root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = requireActivity().getIntent();
        // A missing intent leaves launchData null rather than failing.
        launchData = intent != null ? intent.getData() : null;
        // Ready once the first frame is laid out; then the launch data is known.
        view.post(() -> {
            // The posted step can run after the fragment is gone, for example once skip has
            // already removed it, and then it does nothing.
            if (isAdded()) {
                events.onReady();
                events.onDataReady();
            }
        });
    }

    /** Ends the start screen (once): it is removed and the activity below shows. */
    public static void proceed(SplashScreenFragment fragment) {
        // Skip and the data-ready path may both reach here; the flag lets only the first call
        // through, and a fragment that is not attached has no manager to remove it from.
        if (fragment.proceeded || !fragment.isAdded()) {
            return;
        }
        FragmentManager manager = fragment.getParentFragmentManager();
        // Set before the transaction, so any call made during the removal also returns early.
        fragment.proceeded = true;
        // Allowing state loss lets the removal go through even after the activity has saved its
        // state.
        manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        manager.setFragmentResult(DONE, new Bundle());
    }
}
