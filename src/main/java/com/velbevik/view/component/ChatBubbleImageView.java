/*
 * An image view based on RemoteImageView whose drawing is clipped to a rounded rectangle of 12 dp
 * radius. Every constructor sets this up, since they don't chain to one another.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import core.RemoteImageView;

/** A picture sent in a chat message, drawn with rounded corners like a bubble. */
public class ChatBubbleImageView extends RemoteImageView {

    public ChatBubbleImageView(Context context) {
        super(context);
        round();
    }

    public ChatBubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        round();
    }

    public ChatBubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        round();
    }

    private void round() {
        // The radius is density-scaled: at a density of 2 it is 24 px.
        final float radius = 12 * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is taken from the view's size each time it is asked for, so the
                // rounding follows resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this, the outline would only shape the shadow, not the drawn picture.
        setClipToOutline(true);
    }
}
