package beldetia.marvin.space.render;

import static org.junit.Assert.assertEquals;

import java.nio.FloatBuffer;

import org.junit.Test;

public class CylindersTest {

    @Test
    public void coneNarrowsToAPointAtUnitHeight() {
        Cylinder c = new Cylinders().getCone(8, 1.0);
        FloatBuffer v = c.getVertices();
        int n = c.getVertexCount();
        assertEquals(18, n);
        assertEquals(1.0, v.get(0 * 3 + 1), 1e-6);  // base ring: radius 1 at z 0
        assertEquals(0.0, v.get(0 * 3 + 2), 1e-6);
        assertEquals(0.0, v.get(1 * 3 + 1), 1e-6);  // tip: on the axis at z 1
        assertEquals(1.0, v.get(1 * 3 + 2), 1e-6);
    }
}
