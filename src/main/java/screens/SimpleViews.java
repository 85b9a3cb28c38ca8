/*
 * Builds plain menu screens in code. column makes a padded vertical LinearLayout and scroll wraps
 * it in a ScrollView. title, text, row and button append views to the column in the order they are
 * called. All padding goes through dp, so it scales with screen density, while text sizes are in
 * sp. title and row are built on text, so they share its vertical padding.
 */
package screens;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Plain views for the small menu screens: a scrolling column with a title, rows and buttons. */
public final class SimpleViews {

    private SimpleViews() {
    }

    /**
     * Converts density-independent pixels to whole pixels by truncating: 16 dp at density 1.5
     * gives 24 px, and 1 dp at 1.5 gives 1.
     */
    public static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** A vertical column inside a ScrollView; add rows to the returned column. */
    public static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The same 16 dp padding is applied to all four sides.
        int padding = dp(context, 16);
        column.setPadding(padding, padding, padding, padding);
        return column;
    }

    public static ScrollView scroll(LinearLayout column) {
        ScrollView scrollView = new ScrollView(column.getContext());
        // The column matches the scroll view's width and wraps its own height, so it can grow
        // taller than the screen and scroll.
        scrollView.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /**
     * The title is added to the column like any other text, so it appears wherever it falls in the
     * call order.
     */
    public static TextView title(LinearLayout column, CharSequence text) {
        TextView title = text(column, text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        return title;
    }

    public static TextView text(LinearLayout column, CharSequence text) {
        TextView view = new TextView(column.getContext());
        view.setText(text);
        // Only top and bottom padding is set; the side spacing comes from the column's padding.
        int padding = dp(column.getContext(), 6);
        view.setPadding(0, padding, 0, padding);
        column.addView(view);
        return view;
    }

    /** A clickable row. */
    public static TextView row(LinearLayout column, CharSequence text, View.OnClickListener onClick) {
        TextView view = text(column, text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Without a listener the row stays plain text, with no press background.
        if (onClick != null) {
            view.setOnClickListener(onClick);
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background, so the clickable row shows the standard
            // press feedback.
            column.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            view.setBackgroundResource(outValue.resourceId);
        }
        return view;
    }

    /**
     * Unlike row, the listener is set exactly as given, even when it is null.
     */
    public static Button button(LinearLayout column, CharSequence text, View.OnClickListener onClick) {
        Button button = new Button(column.getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        column.addView(button);
        return button;
    }
}
