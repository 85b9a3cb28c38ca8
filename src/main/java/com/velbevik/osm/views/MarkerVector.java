/*
 * Custom view that draws a map pin: a filled circle with a triangular point reaching the bottom
 * edge, plus optional text centred in the circle. The colour comes from a fixed table chosen by
 * marker type, or is set directly by subclasses. Setters store the state and call invalidate so
 * onDraw repaints. onMeasure sizes the view from the text width, and onDraw derives all geometry
 * from the current width and height.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** A map pin drawn in a colour, with a short text (a number or an icon letter) in its head. */
public class MarkerVector extends View {

    /** Pin colours by marker type; a type past the end wraps around. */
    private static final int[] TYPE_COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFF4E342E, 0xFF546E7A};

    /**
     * Its colour is set from pinColor on every draw, so changing pinColor alone is enough.
     */
    protected final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pinPath = new Path();
    /**
     * Holds the first table colour until a setter runs.
     */
    protected int pinColor = TYPE_COLORS[0];
    /**
     * Null or empty means no text is drawn and onMeasure uses the base size.
     */
    protected String label;

    public MarkerVector(Context context) {
        this(context, null);
    }

    public MarkerVector(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // White text at 14sp converted to pixels; the centre alignment makes the x passed to
        // drawText the middle of the text.
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                context.getResources().getDisplayMetrics()));
    }

    /** Sets the pin colour from the marker type, and its text. */
    public void setMarker(int markerType, String text) {
        // floorMod keeps the index within 0..7 even for negative types: type 9 picks entry 1 and
        // type -1 picks entry 7.
        pinColor = TYPE_COLORS[Math.floorMod(markerType, TYPE_COLORS.length)];
        label = text;
        invalidate();
    }

    public void setValues(int markerType, String text) {
        setMarker(markerType, text);
    }

    /** Text size in pixels. */
    public void setTextSize(float size) {
        // Only redraws; a change in text width reaches the measured size at the next measure pass.
        labelPaint.setTextSize(size);
        invalidate();
    }

    public void setTypeFace(Typeface typeface) {
        labelPaint.setTypeface(typeface);
        invalidate();
    }

    public String getText() {
        return label;
    }

    public Paint getPaint() {
        return labelPaint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 32dp rounded to whole pixels, for example 64 at density 2.0.
        int wanted = (int) (32 * density + 0.5f);
        if (label != null && !label.isEmpty()) {
            // Wide text raises the size to its width plus 12dp; 100px of text at density 2 gives
            // 124. The same value is wanted for both sides.
            wanted = Math.max(wanted, (int) (labelPaint.measureText(label) + 12 * density + 0.5f));
        }
        // resolveSize lets an exact or at-most limit from the parent override the wanted size.
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn before layout gives the view a size.
        if (w <= 0 || h <= 0) {
            return;
        }
        // A round head over a point at the bottom centre.
        float radius = Math.min(w, h) * 0.38f;
        float cx = w / 2f;
        // The head's top sits 1px below the view's top. The radius is 38% of the smaller side, so
        // a 64x64 view gets radius 24.32 and a head centre at y 25.32.
        float cy = radius + 1f;
        // The path object is reused between draws, so it must be reset or the new shape would be
        // added to the old one.
        pinPath.reset();
        pinPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The point's base joins the circle 0.6 radius either side of centre and 0.8 radius below
        // it; its tip touches the bottom edge.
        pinPath.moveTo(cx - radius * 0.6f, cy + radius * 0.8f);
        pinPath.lineTo(cx, h);
        pinPath.lineTo(cx + radius * 0.6f, cy + radius * 0.8f);
        pinPath.close();
        pinPaint.setColor(pinColor);
        canvas.drawPath(pinPath, pinPaint);
        if (label != null && !label.isEmpty()) {
            Paint.FontMetrics metrics = labelPaint.getFontMetrics();
            // Subtracting half of ascent plus descent moves the baseline down, because ascent is
            // negative, so the glyphs are centred on the circle's centre.
            canvas.drawText(label, cx, cy - (metrics.ascent + metrics.descent) / 2f, labelPaint);
        }
    }
}
