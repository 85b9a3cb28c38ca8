/*
 * Holds the views of the general settings layout, handed in ready-made through the constructor, so
 * a screen reaches each view by a field instead of a lookup. The fields are final and set once;
 * the constructor stores each reference as given and does no lookup or check of its own.
 */
package databinding;

import android.widget.ScrollView;

import androidx.constraintlayout.widget.Group;

import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.police.ButtonBaseStyle;
import com.velbevik.view.component.police.TextViewStyleBase;

/** Views of settings_general_layout that the general settings screen uses (written by hand as a view binding). */
public final class SettingsGeneralBinding {

    public final ScrollView rootView;
    /**
     * ConstraintLayout Group fields: setting a group's visibility shows or hides all the views it
     * references at once.
     */
    public final Group allowBackgroundLocationGroup;
    public final Group allowExactAlarmGroup;
    public final Group allowExactNotificationGroup;
    /**
     * The switch fields pair with the groups above by name only; the binding itself does not tie
     * them together.
     */
    public final SwitchButton bkgLocationSwitchBtn;
    public final SwitchButton descriptionAllowExactAlarmSwitchBtn;
    public final SwitchButton descriptionAllowExactNotificationSwitchBtn;
    public final TextViewStyleBase enableBackgroundLocationDescriptionTV;
    public final TextViewStyleBase enableLocationTrackingDescriptionTV;
    /**
     * homeCurrencyTV and languageTV are button-styled views, each next to its title text view.
     */
    public final ButtonBaseStyle homeCurrencyTV;
    public final TextViewStyleBase homeCurrencyTitleTV;
    public final ButtonBaseStyle languageTV;
    public final TextViewStyleBase languageTitleTV;
    /**
     * Binding of the included two-button toggle, reached through its own fields firstTB and
     * secondTB.
     */
    public final ToggleGroupBinding toggleGroup;
    public final SwitchButton trackSwitchBtn;
    public final Group trackingGroup;

    public SettingsGeneralBinding(ScrollView rootView, Group allowBackgroundLocationGroup, Group allowExactAlarmGroup,
                                  Group allowExactNotificationGroup, SwitchButton bkgLocationSwitchBtn,
                                  SwitchButton descriptionAllowExactAlarmSwitchBtn,
                                  SwitchButton descriptionAllowExactNotificationSwitchBtn,
                                  TextViewStyleBase enableBackgroundLocationDescriptionTV,
                                  TextViewStyleBase enableLocationTrackingDescriptionTV, ButtonBaseStyle homeCurrencyTV,
                                  TextViewStyleBase homeCurrencyTitleTV, ButtonBaseStyle languageTV,
                                  TextViewStyleBase languageTitleTV, ToggleGroupBinding toggleGroup,
                                  SwitchButton trackSwitchBtn, Group trackingGroup) {
        this.rootView = rootView;
        this.allowBackgroundLocationGroup = allowBackgroundLocationGroup;
        this.allowExactAlarmGroup = allowExactAlarmGroup;
        this.allowExactNotificationGroup = allowExactNotificationGroup;
        this.bkgLocationSwitchBtn = bkgLocationSwitchBtn;
        this.descriptionAllowExactAlarmSwitchBtn = descriptionAllowExactAlarmSwitchBtn;
        this.descriptionAllowExactNotificationSwitchBtn = descriptionAllowExactNotificationSwitchBtn;
        this.enableBackgroundLocationDescriptionTV = enableBackgroundLocationDescriptionTV;
        this.enableLocationTrackingDescriptionTV = enableLocationTrackingDescriptionTV;
        this.homeCurrencyTV = homeCurrencyTV;
        this.homeCurrencyTitleTV = homeCurrencyTitleTV;
        this.languageTV = languageTV;
        this.languageTitleTV = languageTitleTV;
        this.toggleGroup = toggleGroup;
        this.trackSwitchBtn = trackSwitchBtn;
        this.trackingGroup = trackingGroup;
    }

    /**
     * Returns the layout's top-level ScrollView, the same object as rootView.
     */
    public ScrollView getRoot() {
        return rootView;
    }
}
