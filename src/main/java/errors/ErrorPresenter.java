/*
 * A static helper that turns an error message and a title into an error dialog, using default
 * texts for empty values.
 */
package errors;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import app.util.MapAppUtils;
import app.util4.AppHelper;
import common.StringUtils;
import fragments.FragmentUtils;

/** Shows a failed request's error on a screen. */
public final class ErrorPresenter {

    private ErrorPresenter() {
    }

    /**
     * Shows the server's message in an error dialog titled with title ("An error has occurred" when
     * empty); without a message, the generic server error text.
     */
    public static void showError(Fragment fragment, String message, String title) {
        // Returns early when FragmentUtils reports the fragment invalid, so nothing is shown and
        // the string lookups below never run on that fragment.
        if (FragmentUtils.isFragmentInvalid(fragment)) {
            return;
        }
        String text = StringUtils.isEmpty(message) ? MapAppUtils.getServerErrorMessage(fragment.getContext()) : message;
        String heading = StringUtils.isEmpty(title) ? fragment.getString(R.string.An_error_has_occurred) : title;
        AppHelper.showErrorMessage(heading, text, fragment);
    }
}
