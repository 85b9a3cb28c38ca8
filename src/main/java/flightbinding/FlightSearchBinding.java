/*
 * Holds the views of the flight search layout; the constructor passes in every one and none is
 * reassigned. airlineInput and flightNumberInput are second references to airlineET and
 * flightNumberET, so both names reach the same views.
 */
package flightbinding;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.police.TextViewStyleBase;

import listbinding.RecyclerBinding;

import topbar.TopBarBinding;

/** Views of search_flight_fragment (written by hand as a view binding). */
public final class FlightSearchBinding {

    /**
     * The root of the layout.
     */
    public final ConstraintLayout rootView;
    public final EditTextFrameLayout airlineET;
    public final IconTextView airlineIconITV;
    public final ImageViewWithCallBack airlineIconIV;
    public final TextViewStyleBase dateET;
    /**
     * These ConstraintLayout groups let the date row and the flight-number row be shown or hidden
     * as a unit.
     */
    public final Group dateGroup;
    public final EditTextFrameLayout flightNumberET;
    public final Group flightNumberGroup;
    /**
     * The bindings of the included list layout and top bar layout.
     */
    public final RecyclerBinding recyclerViewInclude;
    public final TopBarBinding topBarInc;
    /** The airline and flight-number inputs under the names the search task uses. */
    public final EditTextFrameLayout airlineInput;
    public final EditTextFrameLayout flightNumberInput;

    public FlightSearchBinding(ConstraintLayout rootView, EditTextFrameLayout airlineET, IconTextView airlineIconITV,
                               ImageViewWithCallBack airlineIconIV, TextViewStyleBase dateET, Group dateGroup,
                               EditTextFrameLayout flightNumberET, Group flightNumberGroup,
                               RecyclerBinding recyclerViewInclude, TopBarBinding topBarInc) {
        this.rootView = rootView;
        this.airlineET = airlineET;
        this.airlineIconITV = airlineIconITV;
        this.airlineIconIV = airlineIconIV;
        this.dateET = dateET;
        this.dateGroup = dateGroup;
        this.flightNumberET = flightNumberET;
        this.flightNumberGroup = flightNumberGroup;
        this.recyclerViewInclude = recyclerViewInclude;
        this.topBarInc = topBarInc;
        // These are aliases, not copies: a change made through either name affects the same view.
        this.airlineInput = airlineET;
        this.flightNumberInput = flightNumberET;
    }
}
