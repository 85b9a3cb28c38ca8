/*
 * A text view holding an integer score; setScore only stores it and getScore returns it, leaving
 * the text and colour unchanged.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A score badge: a text view on the score's colour. */
public class ScoreColorTextView extends AppCompatTextView {

    private int score;

    public ScoreColorTextView(Context context) {
        super(context);
    }

    public ScoreColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }
}
