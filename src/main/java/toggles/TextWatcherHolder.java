/*
 * Holds two toggle buttons and the mode that decides which one is checked. setMode writes both
 * buttons each time.
 */
package toggles;

import com.velbevik.view.component.police.ToggleButtonBase;

/** Keeps exactly one of two toggle buttons checked: mode 0 checks the first, mode 1 the second. */
public class TextWatcherHolder {

    public final ToggleButtonBase firstButton;
    public final ToggleButtonBase secondButton;
    public int mode;

    public TextWatcherHolder(ToggleButtonBase firstButton, ToggleButtonBase secondButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    public void setMode(int mode) {
        // Any value other than 1 becomes 0, so setMode(5) checks the first button.
        this.mode = mode == 1 ? 1 : 0;
        firstButton.setChecked(this.mode == 0);
        secondButton.setChecked(this.mode == 1);
    }

    /** The button of the index (0 first, 1 second). */
    public ToggleButtonBase buttonAt(int index) {
        // Likewise, any index other than 1 gives the first button.
        return index == 1 ? secondButton : firstButton;
    }
}
