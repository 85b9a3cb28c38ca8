/*
 * Checks how GuideUtils.bindMenu fills a bar with one child per menu entry, up to the slots
 * available, and puts a More item in the last slot when the entries overflow. Normal screens get
 * five slots and sw600dp screens get three; an empty list hides the bar. The entries are built
 * from JSON so that only the second one carries the trip-booking url, and the test expects that
 * entry to be drawn in a different text color.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.acis.guides.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import menuitems.MenuEntry;

/** The bottom voyage menu bar (GuideUtils.bindMenu). */
@RunWith(RobolectricTestRunner.class)
public class GuideUtilsMenuTest {

    /**
     * Entry 1 gets the booking url and every other entry gets the contact url; every entry has the
     * same icon.
     */
    private static ArrayList<MenuEntry> entries(int n) throws Exception {
        ArrayList<MenuEntry> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new MenuEntry(new JSONObject().put("title", "Item " + i).put("icon", "a")
                    .put("url", i == 1 ? "mtrip://book_new_trip" : "mtrip://contact")));
        }
        return list;
    }

    private static String label(LinearLayout bar, int i) {
        return ((TextView) bar.getChildAt(i).findViewById(R.id.itemText1)).getText().toString();
    }

    @Test
    public void moreEntriesThanSlotsEndWithMore() throws Exception {
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        GuideUtils.bindMenu(entries(7), null, bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Seven entries overflow five slots, so four entries are shown, Item 0 to Item 3, and the
        // fifth child is More, tagged with its string resource id.
        assertEquals(5, bar.getChildCount());
        assertEquals("Item 3", label(bar, 3));
        assertEquals(bar.getContext().getString(R.string.More), label(bar, 4));
        assertEquals(R.string.More, bar.getChildAt(4).getTag());
        int highlighted = ((TextView) bar.getChildAt(1).findViewById(R.id.itemText1)).getCurrentTextColor();
        int plain = ((TextView) bar.getChildAt(0).findViewById(R.id.itemText1)).getCurrentTextColor();
        assertEquals(false, highlighted == plain);
    }

    @Test
    public void entriesThatFitAreAllShownAndNoneHidesTheBar() throws Exception {
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        GuideUtils.bindMenu(entries(5), null, bar);
        // Exactly five entries fit, so no More slot appears and the last child is Item 4; binding
        // an empty list afterwards hides the bar.
        assertEquals(5, bar.getChildCount());
        assertEquals("Item 4", label(bar, 4));
        GuideUtils.bindMenu(new ArrayList<>(), null, bar);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void largeScreensShowThreeSlots() throws Exception {
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        GuideUtils.bindMenu(entries(5), null, bar);
        // With three slots, five entries show Item 0 and Item 1 followed by More.
        assertEquals(3, bar.getChildCount());
        assertEquals(bar.getContext().getString(R.string.More), label(bar, 2));
    }
}
