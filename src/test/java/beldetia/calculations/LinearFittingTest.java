package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearFittingTest {

    /** Rows that fit y = 2 x1 + 3 x2 exactly give the parameters back with zero variance. */
    @Test
    public void exactFit() {
        int[][] x = {{1, 0}, {0, 1}, {1, 1}, {2, 1}};
        LinearFitting f = new LinearFitting();
        f.setMultyXYSize(4, 2);
        for (int k = 0; k < 4; k++) {
            f.setYValue(k, 2 * x[k][0] + 3 * x[k][1]);
            f.setMultyXValue(k, x[k]);
        }
        f.runMultyRegression();
        assertEquals(2.0, f.getFittedParameters()[0], 1e-9);
        assertEquals(3.0, f.getFittedParameters()[1], 1e-9);
        assertEquals(0.0, f.getCovij(0, 0), 1e-9);
    }
}
