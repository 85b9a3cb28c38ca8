package com.velbevik.view.browse.map;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.acis.guides.R;

/**
 * A map with a pager of the places shown on it. The pager can be moved from code (selectPage of
 * MultiTypeDelegate raises pageChangedByCode first) or by the user; only a user's swipe counts as
 * a choice of place.
 */
public class BaseGuideBrowserMapActivity extends AppCompatActivity {

    public ViewPager2 pager;
    /** True while a page change made by code is under way; the page callback clears it. */
    public boolean pageChangedByCode;
    /** Position last chosen by the user's swipe, -1 before any. */
    public int swipedPage = -1;

    public final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            if (pageChangedByCode) {
                pageChangedByCode = false;
                return;
            }
            swipedPage = position;
            onPageSwiped(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_browser_map);
        pager = findViewById(R.id.guide_browser_pager);
        pager.registerOnPageChangeCallback(pageChangeCallback);
    }

    /** The user swiped to the page: subclasses centre the map on its place. */
    protected void onPageSwiped(int position) {
        setTitle(String.valueOf(position + 1));
    }
}
