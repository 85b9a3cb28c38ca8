/*
 * Carries the top bar's views to the screen that built them. The constructor only stores
 * references and attaches no listeners.
 */
package topbar;

import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.velbevik.view.component.police.WaitingButton;

/** Binding of the top bar include: back button, validate button and its waiting wrapper. */
public final class TopBarBinding {

    /** The layout variant of the form screens' top bar. */
    public static final Integer DEFAULT = 7;

    public final IconTextView backBtn;
    public final TextViewStyleBase validateBtn;
    public final WaitingButton waitingValidationBtn;
    /**
     * Stored as passed; nothing in this class compares it with DEFAULT.
     */
    public final int kind;

    public TopBarBinding(IconTextView backBtn, TextViewStyleBase validateBtn, WaitingButton waitingValidationBtn, int kind) {
        this.backBtn = backBtn;
        this.validateBtn = validateBtn;
        this.waitingValidationBtn = waitingValidationBtn;
        this.kind = kind;
    }
}
