/*
 * Compares TripQueries.createCurveFit with ConstraintLayout's CurveFit.get for the spline, linear
 * and constant types on the same two-column data. Time points must agree, along with position and
 * slope of the first column and both columns filled into arrays, all to within 1e-9.
 */
package app.trip.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.constraintlayout.core.motion.utils.CurveFit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** createCurveFit gives ConstraintLayout's CurveFit results (monotonic, linear, constant). */
@RunWith(RobolectricTestRunner.class)
public class CurveFitShimTest {

    @Test
    public void fitsMatchConstraintLayout() {
        double[] times = {0, 0.3, 0.7, 1};
        double[][] values = {{0, 10}, {2, 5}, {3, 8}, {7, 1}};
        // The type codes are ConstraintLayout's own constants, passed unchanged to both sides.
        for (int type : new int[]{CurveFit.SPLINE, CurveFit.LINEAR, CurveFit.CONSTANT}) {
            CurveFit lib = CurveFit.get(type, times, values);
            TripQueries fit = TripQueries.createCurveFit(type, times, values);
            assertArrayEquals(lib.getTimePoints(), fit.timePoints(), 0);
            // Sample times include the knots, points between them, and -0.5 and 1.4 outside the
            // [0, 1] range, so extrapolation is compared too.
            for (double t : new double[]{-0.5, 0, 0.1, 0.3, 0.55, 0.9, 1, 1.4}) {
                String at = "type " + type + " t " + t;
                assertEquals(at, lib.getPos(t, 0), fit.valueAt(t), 1e-9);
                assertEquals(at, lib.getSlope(t, 0), fit.slopeAt(t), 1e-9);
                double[] libPos = new double[2];
                double[] pos = new double[2];
                lib.getPos(t, libPos);
                fit.fillPosition(pos, t);
                assertArrayEquals(at, libPos, pos, 1e-9);
                double[] libSlope = new double[2];
                double[] slope = new double[2];
                lib.getSlope(t, libSlope);
                fit.fillSlope(slope, t);
                assertArrayEquals(at, libSlope, slope, 1e-9);
            }
        }
        // a single point is a constant fit whatever the type
        TripQueries single = TripQueries.createCurveFit(0, new double[]{0.5}, new double[][]{{4}});
        assertEquals(4, single.valueAt(9), 0);
        assertEquals(0, single.slopeAt(9), 0);
    }
}
