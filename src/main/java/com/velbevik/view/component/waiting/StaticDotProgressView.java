/*
 * Draws three dots and keeps one of them bright. startAnimation shows the view and posts a
 * runnable that advances the bright index every 300 ms, redraws, and reposts itself while the
 * running flag is set. stopAnimation clears the flag, drops any pending step and hides the view.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Three dots that light up in turn while something loads. */
public class StaticDotProgressView extends View {

    private static final long STEP_MS = 300L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeDot;
    private boolean running;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Cycles 0, 1, 2, 0. onDraw paints this index fully opaque and the other two at alpha
            // 90.
            activeDot = (activeDot + 1) % 3;
            invalidate();
            if (running) {
                postDelayed(this, STEP_MS);
            }
        }
    };

    public StaticDotProgressView(Context context) {
        this(context, null);
    }

    public StaticDotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF888888);
    }

    public void startAnimation() {
        // A second call would otherwise post a second chain of steps, and the dots would advance
        // twice as fast.
        if (!running) {
            running = true;
            setVisibility(VISIBLE);
            postDelayed(step, STEP_MS);
        }
    }

    public void stopAnimation() {
        running = false;
        removeCallbacks(step);
        setVisibility(GONE);
    }

    public boolean isAnimating() {
        return running;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 200 by 40 view gives a radius of min(20, 20) = 20, and the dot centres fall
        // at x = 50, 100 and 150.
        float radius = Math.min(getHeight() / 2f, getWidth() / 10f);
        float gap = getWidth() / 4f;
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(i == activeDot ? 255 : 90);
            canvas.drawCircle(gap * (i + 1), getHeight() / 2f, radius, paint);
        }
    }
}
