/*
 * Keeps the pinch-zoom matrix of an image view and reads the current scale from it.
 */
package app.zoomview;

import android.graphics.Matrix;
import android.widget.ImageView;

/** Pinch-zoom state of an image view: its matrix and maximum scale. */
public class ZoomableImageHelper {

    public final ImageView imageView;
    public final Matrix matrix = new Matrix();
    public float maxScale = 3.0F;

    public ZoomableImageHelper(ImageView imageView) {
        this.imageView = imageView;
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The scale is the length of the matrix's first column, so rotation does not change it;
        // for example, scaleX 2 and skewY 0 give 2.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public void applyMatrix() {
        // The image matrix only takes effect in MATRIX scale type, so the type is set before the
        // matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }
}
