/*
 * Keeps the two toggle buttons of a two-choice include as final fields, set once by the
 * constructor.
 */
package databinding;

import com.velbevik.view.component.police.ToggleButtonBase;

/** The two buttons of a two-choice toggle include (e.g. kilometres / miles). */
public final class ToggleGroupBinding {

    public final ToggleButtonBase firstTB;
    public final ToggleButtonBase secondTB;

    public ToggleGroupBinding(ToggleButtonBase firstTB, ToggleButtonBase secondTB) {
        this.firstTB = firstTB;
        this.secondTB = secondTB;
    }
}
