/*
 * Implements TripQueries' curve methods for a single point. Every position query returns the
 * stored values and every slope is zero, whatever t is.
 */
package curves;

import app.trip.data.TripQueries;

/** A curve through a single point: the same value at every time, slope zero. */
public class ConstantFit extends TripQueries {

    public double time;
    public double[] value;

    @Override
    public double valueAt(double t) {
        // Only the first dimension is read here.
        return value[0];
    }

    @Override
    public void fillPositionFloats(double t, float[] out) {
        // out must have at least value.length entries; time only feeds timePoints.
        for (int i = 0; i < value.length; i++) {
            out[i] = (float) value[i];
        }
    }

    @Override
    public void fillPosition(double[] out, double t) {
        System.arraycopy(value, 0, out, 0, value.length);
    }

    @Override
    public double slopeAt(double t) {
        return 0.0;
    }

    @Override
    public void fillSlope(double[] out, double t) {
        for (int i = 0; i < value.length; i++) {
            out[i] = 0.0;
        }
    }

    @Override
    public double[] timePoints() {
        return new double[]{time};
    }
}
