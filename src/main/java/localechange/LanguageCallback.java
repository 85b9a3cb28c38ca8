/*
 * Runs once the content sync for a new language is queued, and recreates the settings screen's
 * activity so its views load in that language.
 */
package localechange;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.view.settings.app.GeneralSettingsFragment;

import java.util.Locale;

import fragments.FragmentUtils;

/** Kind 3: once the content sync for the new language is queued, the screen is rebuilt in that language. */
public class LanguageCallback implements Runnable {

    public final GeneralSettingsFragment fragment;
    public final Locale locale;
    public final int kind;

    public LanguageCallback(GeneralSettingsFragment fragment, Locale locale, int kind) {
        this.fragment = fragment;
        this.locale = locale;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A detached fragment, or one without an activity, leaves the screen unchanged. The kind
        // and locale fields are not read.
        if (FragmentUtils.isDetached(fragment)) {
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.recreate();
        }
    }
}
