/*
 * Click handler for a "view more" button under a LinearLayoutListView. Each click grows the
 * adapter's items by one page taken from the front of allItems and lays the list out again. The
 * button comes back only while items remain. The adapter's current count is the only record of how
 * far paging has got.
 */
package viewmore;

import android.view.View;
import android.widget.TextView;

import com.velbevik.view.component.list.LinearLayoutListView;
import com.velbevik.view.component.waiting.StaticDotProgressView;

import java.util.ArrayList;
import java.util.List;

import adapters.LinearListAdapter;

/** "View more": shows the next page of items (kind 1: pages of 10) and hides itself at the end. */
public class ViewMoreClickListener implements View.OnClickListener {

    private static final int PAGE_SIZE = 10;

    private final StaticDotProgressView progressView;
    private final TextView button;
    private final LinearListAdapter adapter;
    private final ArrayList<?> allItems;
    private final LinearLayoutListView listView;
    private final int kind;

    public ViewMoreClickListener(StaticDotProgressView progressView, TextView button, LinearListAdapter adapter,
                                 ArrayList<?> allItems, LinearLayoutListView listView, int kind) {
        this.progressView = progressView;
        this.button = button;
        this.adapter = adapter;
        this.allItems = allItems;
        this.listView = listView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        progressView.startAnimation();
        button.setVisibility(View.GONE);
        // Kind 1 pages by 10 items. Any other kind shows everything in one click.
        int pageSize = kind == 1 ? PAGE_SIZE : allItems.size();
        // Example: with 25 items and 10 shown, kind 1 gives min(25, 20) = 20. The next click gives
        // min(25, 30) = 25, and the button stays hidden.
        int shown = Math.min(allItems.size(), adapter.getCount() + pageSize);
        // The copy keeps the adapter from holding a subList view that is backed by allItems.
        List<?> next = new ArrayList<>(allItems.subList(0, shown));
        adapter.setItems(next);
        listView.requestLayout();
        progressView.stopAnimation();
        if (shown < allItems.size()) {
            button.setVisibility(View.VISIBLE);
        }
    }
}
