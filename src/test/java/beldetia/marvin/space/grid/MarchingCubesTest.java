package beldetia.marvin.space.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.space.SurfaceComponent;

import org.junit.Test;

public class MarchingCubesTest {

    @Test
    public void isoSurfaceOfABallLiesOnItsSphere() {
        int n = 21;
        Grid g = new Grid(n, n, n);
        g.setStart(-5, -5, -5);
        g.setStep(0.5f, 0.5f, 0.5f);
        for (int z = 0; z < n; z++)
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++) {
                    float[] c = g.getCoordinates(x, y, z);
                    g.set(x, y, z, 10 - (float) Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]));
                }
        SurfaceComponent s = new MarchingCubes(g, 7f).generate(); // radius 3
        assertTrue(s.getVertexCount() > 100);
        for (int i = 0; i < s.getVertexCount(); i++) {
            float x = s.getVertexX(i), y = s.getVertexY(i), z = s.getVertexZ(i);
            assertEquals(3, Math.sqrt(x * x + y * y + z * z), 0.05);
        }
        int before = s.getVertexCount();
        SurfaceComponent r = new MarchingCubes(s).reduceTriangleCount(1f);
        assertTrue(r.getVertexCount() < before);
    }
}
