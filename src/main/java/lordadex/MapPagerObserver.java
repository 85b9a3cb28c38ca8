/*
 * Reacts to lifecycle Observer updates for the cruise explorer map. Type 0 receives a pager
 * position and moves the ViewPager2 to it, while other types receive a CruiseMapState and submit
 * its items to the activity's adapter. Both branches take pageCallback off the pager first, so the
 * changes they cause are not reported through it.
 */
package lordadex;

import actions.ActivityAction;

import androidx.lifecycle.Observer;
import androidx.viewpager2.widget.ViewPager2;

import com.velbevik.view.travel.destination.map.TripCruiseExplorerMapActivity;

import cruise.CruiseMapState;

import holders.ActivityHolder;

import state.ListState;

public final class MapPagerObserver implements Observer {
    public final int type;
    public final TripCruiseExplorerMapActivity activity;

    public MapPagerObserver(TripCruiseExplorerMapActivity tripCruiseExplorerMapActivity, int type) {
        this.type = type;
        this.activity = tripCruiseExplorerMapActivity;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.type) {
            case 0:
                Integer pagerPosition = (Integer) obj;
                TripCruiseExplorerMapActivity tripCruiseExplorerMapActivity = this.activity;
                // Positions are ignored until the activity has a pager.
                if (tripCruiseExplorerMapActivity.viewPager != null) {
                    ActivityHolder pagerHelper = tripCruiseExplorerMapActivity.pagerHelper;
                    int intValue = pagerPosition.intValue();
                    // The pager that is moved belongs to pagerHelper's owner, which is cast back
                    // to TripCruiseExplorerMapActivity and checked for null again.
                    TripCruiseExplorerMapActivity owner = (TripCruiseExplorerMapActivity) pagerHelper.owner;
                    ViewPager2 viewPager = owner.viewPager;
                    if (viewPager != null) {
                        // Unregistering around setCurrentItem keeps this programmatic move from
                        // reaching pageCallback. A position of -1 is clamped to item 0.
                        viewPager.unregisterOnPageChangeCallback(owner.pageCallback);
                        owner.viewPager.setCurrentItem(Math.max(intValue, 0));
                        owner.viewPager.registerOnPageChangeCallback(owner.pageCallback);
                    }
                    return;
                }
                return;
            default:
                ListState listState = (CruiseMapState) obj;
                TripCruiseExplorerMapActivity tripCruiseExplorerMapActivity2 = this.activity;
                ViewPager2 viewPager2 = tripCruiseExplorerMapActivity2.viewPager;
                // Unlike type 0, this branch has no null check, so viewPager must already exist.
                // The callback is not registered again here; the ActivityAction built with 19 is
                // handed to submitList as its second argument.
                viewPager2.unregisterOnPageChangeCallback(tripCruiseExplorerMapActivity2.pageCallback);
                tripCruiseExplorerMapActivity2.adapter.submitList(listState.items, new ActivityAction(tripCruiseExplorerMapActivity2, 19));
                return;
        }
    }
}
