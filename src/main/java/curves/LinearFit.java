/*
 * Every query finds the segment holding t and then interpolates each dimension separately. times
 * must be ascending, and values needs one row per time.
 */
package curves;

import app.trip.data.TripQueries;

/** Straight segments between the points; before the first and after the last point the end segments go on. */
public class LinearFit extends TripQueries {

    /** Scratch space of one slope per dimension. */
    public double[] slopeBuffer;
    public double[] times;
    public double[][] values;

    /** Index of the segment that holds t (the first or last one outside the range). */
    private int segment(double t) {
        int last = times.length - 2;
        if (last < 0) {
            return 0;
        }
        for (int i = 0; i < last; i++) {
            if (t <= times[i + 1]) {
                return i;
            }
        }
        // With times {0,10,20}, t=15 skips i=0 and returns last=1, while t=-5 returns 0, so
        // extrapolation uses the end segments.
        return last;
    }

    private double at(int dimension, double t) {
        if (times.length == 1) {
            return values[0][dimension];
        }
        int i = segment(t);
        double span = times[i + 1] - times[i];
        // A zero span from repeated times gives x = 0 and returns the left value instead of
        // dividing by zero. For example, with values {{0},{5},{25}} at t=15, x is 0.5 and the
        // result is 5 + 0.5*20 = 15.
        double x = span == 0 ? 0 : (t - times[i]) / span;
        return values[i][dimension] + x * (values[i + 1][dimension] - values[i][dimension]);
    }

    private double slope(int dimension, double t) {
        if (times.length == 1) {
            return 0.0;
        }
        int i = segment(t);
        double span = times[i + 1] - times[i];
        return span == 0 ? 0 : (values[i + 1][dimension] - values[i][dimension]) / span;
    }

    @Override
    public double valueAt(double t) {
        return at(0, t);
    }

    @Override
    public void fillPositionFloats(double t, float[] out) {
        for (int j = 0; j < values[0].length; j++) {
            out[j] = (float) at(j, t);
        }
    }

    @Override
    public void fillPosition(double[] out, double t) {
        for (int j = 0; j < values[0].length; j++) {
            out[j] = at(j, t);
        }
    }

    @Override
    public double slopeAt(double t) {
        return slope(0, t);
    }

    @Override
    public void fillSlope(double[] out, double t) {
        for (int j = 0; j < values[0].length; j++) {
            // slopeBuffer is never allocated in this class, so it must hold at least
            // values[0].length entries before fillSlope is called.
            slopeBuffer[j] = slope(j, t);
        }
        System.arraycopy(slopeBuffer, 0, out, 0, values[0].length);
    }

    @Override
    public double[] timePoints() {
        return times;
    }
}
