package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JLinAlgTest {

    @Test
    public void symmetrizeAveragesWithTheTranspose() {
        JLinAlg.Matrix m = new JLinAlg.Matrix(new double[]{1, 3, 1, 2}, 2);
        m.Symmetrize(0);
        assertEquals(1.0, m.getElement(0, 0), 1e-12);
        assertEquals(2.0, m.getElement(0, 1), 1e-12);
        assertEquals(2.0, m.getElement(1, 0), 1e-12);
        assertEquals(2.0, m.getElement(1, 1), 1e-12);
    }
}
