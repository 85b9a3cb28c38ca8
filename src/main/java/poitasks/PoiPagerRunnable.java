package poitasks;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.view.poi.items.pager.PoiPagerFragment;

import fragments.FragmentUtils;
import poidetail.PoiDetailFragment;

/**
 * Pager actions on a place: (poiId, activity, pager) moves the pager to the place;
 * (activity, poiId, pager) opens the place's details.
 */
public class PoiPagerRunnable implements Runnable {

    private final FragmentActivity activity;
    private final int poiId;
    private final PoiPagerFragment pager;
    private final boolean openDetails;

    /** Moves the pager to the place. */
    public PoiPagerRunnable(int poiId, FragmentActivity activity, PoiPagerFragment pager) {
        this.activity = activity;
        this.poiId = poiId;
        this.pager = pager;
        this.openDetails = false;
    }

    /** Opens the place's details. */
    public PoiPagerRunnable(FragmentActivity activity, int poiId, PoiPagerFragment pager) {
        this.activity = activity;
        this.poiId = poiId;
        this.pager = pager;
        this.openDetails = true;
    }

    @Override
    public void run() {
        if (FragmentUtils.isActivityInvalid(activity) || FragmentUtils.isFragmentInvalid(pager)) {
            return;
        }
        if (openDetails) {
            PoiDetailFragment.show(poiId, pager.getChildFragmentManager());
        } else {
            pager.showPoi(poiId);
        }
    }
}
