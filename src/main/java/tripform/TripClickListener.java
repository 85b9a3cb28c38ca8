/*
 * Routes clicks on the trip creation screen by the kind fixed at construction. 0 closes the
 * screen, 1 clears the trip name field, and any other value focuses that field and asks for the
 * soft keyboard.
 */
package tripform;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velbevik.view.travel.segment.TripCreateFragment;

/** Trip screen clicks: 0 back (closes the screen), 1 clears the trip name, 2 edits the name (focus and keyboard). */
public class TripClickListener implements View.OnClickListener {

    public final TripCreateFragment fragment;
    public final int kind;

    public TripClickListener(TripCreateFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                fragment.closeScreen();
                return;
            case 1:
                // The name field may be null, in which case clearing and editing do nothing.
                if (fragment.travelNameET != null) {
                    fragment.travelNameET.clear();
                }
                return;
            default:
                if (fragment.travelNameET == null) {
                    return;
                }
                View field = fragment.travelNameET.getEditText();
                // Focus comes first, because showSoftInput only shows the keyboard for the focused
                // view.
                field.requestFocus();
                InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, and then only the focus changes.
                if (manager != null) {
                    manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
        }
    }
}
