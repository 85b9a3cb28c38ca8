/*
 * Calls dispatch classes (MultiTypeDelegate, MultiTypeHandler, MultiCallback, ActionDispatcher)
 * through the library interfaces they implement for a given kind, and checks that each effect
 * reaches the wrapped library object. The views are built on a context wrapped in the app theme,
 * because Material views need a Material theme to inflate. The checks cover combining futures,
 * window-insets handling in BottomAppBar, CoordinatorLayout and NavigationRailView, and a
 * Glide-style transcoder given null input.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.acis.guides.R;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.dispatch2.ActionDispatcher;
import app.dispatch3.MultiTypeHandler;
import app.ui.MultiCallback;
import app.viewcore.InsetsSnapshot;

/** Dispatch branches that stand for library classes, called as their library calls them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBranchesTest {

    /**
     * Material components throw when built without a Material theme, so the application context is
     * wrapped in Theme_Mtrip.
     */
    private final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Mtrip);

    private static WindowInsetsCompat systemBars(int left, int top, int right, int bottom) {
        // Only the system-window insets are set. For example, systemBars(0, 40, 0, 0) describes a
        // 40 px top bar.
        return new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(left, top, right, bottom)).build();
    }

    @Test
    public void listFutureCompletesWithTheResultsInOrder() throws Exception {
        SettableFuture<Object> first = SettableFuture.create();
        SettableFuture<Object> second = SettableFuture.create();
        ListenableFuture<?> list = CallbackToFutureAdapter.getFuture(
                (CallbackToFutureAdapter.Resolver<?>) new MultiTypeDelegate(new futures.ListFuture<>(Arrays.asList(first, second)), 0));
        second.set("b");
        // Completing the second input first must not complete the list, and the results keep input
        // order, not completion order.
        assertFalse(list.isDone());
        first.set("a");
        assertEquals(Arrays.asList("a", "b"), list.get());
    }

    @Test
    public void bottomAppBarStoresItsInsets() throws Exception {
        BottomAppBar bar = new BottomAppBar(themed);
        new MultiTypeHandler(bar, 0).onApplyWindowInsets(bar, new InsetsSnapshot(3, 0, 4, 24), null);
        // bottomInset is private, so it is read by reflection. The expected 24 is the fourth
        // InsetsSnapshot value.
        Field bottom = BottomAppBar.class.getDeclaredField("bottomInset");
        bottom.setAccessible(true);
        assertEquals(24, bottom.getInt(bar));
    }

    @Test
    public void coordinatorLayoutKeepsTheLastInsets() {
        CoordinatorLayout layout = new CoordinatorLayout(themed);
        layout.setFitsSystemWindows(true);
        WindowInsetsCompat insets = systemBars(0, 40, 0, 0);
        new MultiCallback(layout, 0).onApplyWindowInsets(layout, insets);
        // The exact insets object passed in must be the one stored as the layout's last insets.
        assertEquals(insets, layout.getLastWindowInsets());
    }

    @Test
    public void navigationRailFollowsItsPaddingFlags() {
        // The bottom-padding attribute is off, so only the top changes: 30 is added to the top
        // padding, while the 20 px bottom inset leaves the bottom padding as it was.
        NavigationRailView rail = new NavigationRailView(themed, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.paddingBottomSystemWindowInsets, "false").build());
        int top = rail.getPaddingTop();
        int bottom = rail.getPaddingBottom();
        new ActionDispatcher(rail, 0).onApplyWindowInsets(rail, systemBars(0, 30, 0, 20), new ViewUtils.RelativePadding(0, 0, 0, 0));
        assertEquals(top + 30, rail.getPaddingTop());
        assertEquals(bottom, rail.getPaddingBottom());
    }

    @Test
    public void glideTranscoderGivesNullForNullInput() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // transcode returns null for a null resource.
        assertNull(new MultiTypeDelegate(resources, 0).transcode(null, null));
    }
}
