package com.velbevik.view.more.search;

import com.velbevik.view.BaseActivity;

/** Search among the guide's places. */
public class MoreSearchPoiListActivity extends BaseActivity {

    public static final int SEARCH_REQUEST_CODE = 4501;
}
