/*
 * Shows a rating as a row of five filled or empty star characters, and keeps the clamped value for
 * getRating and accessibility.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A rating out of five, shown as stars. */
public class RatingTextView extends AppCompatTextView {

    public static final int MAX_RATING = 5;

    private float rating;

    public RatingTextView(Context context) {
        super(context);
    }

    public RatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRating(float rating) {
        // The rating is clamped to 0..5 and rounded to whole stars: 3.5 gives four filled and one
        // empty, 7 gives five, and -1 gives none.
        this.rating = Math.max(0f, Math.min(MAX_RATING, rating));
        int full = Math.round(this.rating);
        StringBuilder stars = new StringBuilder(MAX_RATING);
        for (int i = 0; i < MAX_RATING; i++) {
            stars.append(i < full ? '\u2605' : '\u2606');
        }
        setText(stars);
        // Screen readers hear the clamped number, e.g. 3.5, not the stars.
        setContentDescription(String.valueOf(this.rating));
    }

    public float getRating() {
        return rating;
    }
}
