/*
 * Pairs a content view with its fallback; both fields are mutable and may be null, and nothing
 * here switches between the two views.
 */
package app.loading;

import android.view.View;

/** A content view and the view shown in its place when the content can't load. */
public class LoadingViews {

    public View contentView;
    public View fallbackView;

    public LoadingViews(View contentView, View fallbackView) {
        this.contentView = contentView;
        this.fallbackView = fallbackView;
    }
}
