/*
 * Builds a piecewise cubic Hermite curve. The constructor computes one tangent per point and
 * dimension once; every query then evaluates the segment holding t, or a straight line along an
 * end tangent outside the range. It needs at least two points and strictly rising times, because a
 * zero dt makes the secant slopes infinite or NaN.
 */
package curves;

import app.trip.data.TripQueries;

/**
 * A monotone cubic (Hermite) curve through the points (Fritsch-Carlson tangents), so it never
 * overshoots between two points; outside the range it goes on along the end tangents.
 */
public class MonotonicFit extends TripQueries {

    private final double[] times;
    private final double[][] values;
    private final double[][] tangents;

    public MonotonicFit(double[] times, double[][] values) {
        this.times = times;
        this.values = values;
        int n = times.length;
        int dimensions = values[0].length;
        double[][] slopes = new double[n - 1][dimensions];
        tangents = new double[n][dimensions];
        for (int j = 0; j < dimensions; j++) {
            for (int i = 0; i < n - 1; i++) {
                double dt = times[i + 1] - times[i];
                slopes[i][j] = (values[i + 1][j] - values[i][j]) / dt;
                // The first tangent starts as its own secant, and each interior tangent as the
                // mean of its two neighbouring secants; slopes[i - 1] was already set by the
                // previous iteration.
                tangents[i][j] = i == 0 ? slopes[i][j] : (slopes[i - 1][j] + slopes[i][j]) * 0.5;
            }
            tangents[n - 1][j] = slopes[n - 2][j];
        }
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < dimensions; j++) {
                // A flat segment zeroes both of its end tangents. For example, with times {0,1,2}
                // and values {0,1,1}, the tangents start as {1, 0.5, 0}, and the flat second
                // segment turns them into {1, 0, 0}.
                if (slopes[i][j] == 0.0) {
                    tangents[i][j] = 0.0;
                    tangents[i + 1][j] = 0.0;
                } else {
                    double a = tangents[i][j] / slopes[i][j];
                    double b = tangents[i + 1][j] / slopes[i][j];
                    double h = Math.hypot(a, b);
                    // Both tangents are rescaled to a hypot of 3 only when hypot(a, b) exceeds 9.
                    // Segments are handled left to right, so a rescaled tangents[i + 1] is what
                    // the next segment reads as its left tangent.
                    if (h > 9.0) {
                        double scale = 3.0 / h;
                        tangents[i][j] = scale * a * slopes[i][j];
                        tangents[i + 1][j] = scale * b * slopes[i][j];
                    }
                }
            }
        }
    }

    private static double hermite(double h, double x, double y1, double y2, double t1, double t2) {
        double x2 = x * x;
        double x3 = x2 * x;
        // The cubic Hermite basis with x in [0, 1]. The tangents are multiplied by h to turn
        // per-time slopes into per-unit-x slopes, so the result is y1 at x=0 and y2 at x=1.
        return -2 * x3 * y2 + 3 * x2 * y2 + 2 * x3 * y1 - 3 * x2 * y1 + y1
                + h * t2 * x3 + h * t1 * x3 - h * t2 * x2 - 2 * h * t1 * x2 + h * t1 * x;
    }

    private static double hermiteSlope(double h, double x, double y1, double y2, double t1, double t2) {
        double x2 = x * x;
        // The derivative of hermite in x, divided by h so the slope is per unit of time; it equals
        // t1 at x=0 and t2 at x=1.
        return (-6 * x2 * y2 + 6 * x * y2 + 6 * x2 * y1 - 6 * x * y1
                + 3 * h * t2 * x2 + 3 * h * t1 * x2 - 2 * h * t2 * x - 4 * h * t1 * x + h * t1) / h;
    }

    private double at(int j, double t) {
        int n = times.length;
        if (t <= times[0]) {
            return values[0][j] + (t - times[0]) * tangents[0][j];
        }
        if (t >= times[n - 1]) {
            return values[n - 1][j] + (t - times[n - 1]) * tangents[n - 1][j];
        }
        for (int i = 0; i < n - 1; i++) {
            if (t <= times[i + 1]) {
                double h = times[i + 1] - times[i];
                return hermite(h, (t - times[i]) / h, values[i][j], values[i + 1][j], tangents[i][j], tangents[i + 1][j]);
            }
        }
        // Reached only when no comparison holds, for example when t is NaN, which then yields the
        // last value.
        return values[n - 1][j];
    }

    private double slope(int j, double t) {
        int n = times.length;
        if (t <= times[0]) {
            return tangents[0][j];
        }
        if (t >= times[n - 1]) {
            return tangents[n - 1][j];
        }
        for (int i = 0; i < n - 1; i++) {
            if (t <= times[i + 1]) {
                double h = times[i + 1] - times[i];
                return hermiteSlope(h, (t - times[i]) / h, values[i][j], values[i + 1][j], tangents[i][j],
                        tangents[i + 1][j]);
            }
        }
        return tangents[n - 1][j];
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
            out[j] = slope(j, t);
        }
    }

    @Override
    public double[] timePoints() {
        return times;
    }
}
