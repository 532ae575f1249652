package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DIISInterpolationTest {

    @Test
    public void pointBeyondTheDirectionsIsExtrapolated() {
        DIISInterpolation d = new DIISInterpolation(new double[][]{{0, 0}, {1, 0}, {0, 1}});
        assertArrayEquals(new double[]{-5, 3, 3}, d.getCoefficients(new double[]{3, 3}), 1e-9);
    }
}
