/*
 * Holds one EditText, fixed when the helper is constructed.
 */
package app.textinput;

import android.widget.EditText;

/** Helper state of an edit text. */
public class EditTextHelper {

    public final EditText editText;

    public EditTextHelper(EditText editText) {
        this.editText = editText;
    }
}
