package beldetia.marvin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeomCalcTest {

    @Test
    public void anglesAndDihedralSign() {
        double[] a = {1, 0, 0};
        double[] b = {0, 0, 0};
        double[] c = {0, 1, 0};
        assertEquals(90, GeomCalc.angle(a, b, c), 1e-9);
        assertEquals(-90, GeomCalc.dihedral(a, b, c, new double[] {0, 1, 1}), 1e-9);
        assertEquals(90, GeomCalc.dihedral(a, b, c, new double[] {0, 1, -1}), 1e-9);
        assertEquals(180, Math.abs(GeomCalc.dihedral(a, b, c, new double[] {-1, 1, 0})), 1e-9);
    }

    @Test
    public void inverseMatrixUndoesTransform() {
        float[] m = new float[16];
        GeomCalc.setIdentity(m);
        m[12] = 3;                                      // translation x (OpenGL order)
        m[0] = 0; m[1] = 1; m[4] = -1; m[5] = 0;        // 90 degrees around z
        int rm = GeomCalc.newMatrix(m);
        int irm = GeomCalc.invertMatrix(rm);
        int v = GeomCalc.newVector(1, 2, 3);
        GeomCalc.multVectorWithMatrix(v, rm);
        assertEquals(3 - 2, GeomCalc.getX(v), 1e-6);
        assertEquals(1, GeomCalc.getY(v), 1e-6);
        GeomCalc.multVectorWithMatrix(v, irm);
        assertEquals(1, GeomCalc.getX(v), 1e-5);
        assertEquals(2, GeomCalc.getY(v), 1e-5);
        assertEquals(3, GeomCalc.getZ(v), 1e-5);
        GeomCalc.deleteVector(v);
        GeomCalc.deleteMatrix(rm);
        GeomCalc.deleteMatrix(irm);
    }

    @Test
    public void perpendicularInPlanePointsToThirdPoint() {
        int p1 = GeomCalc.newVector(0, 0, 0);
        int p2 = GeomCalc.newVector(2, 0, 0);
        int p3 = GeomCalc.newVector(5, 4, 0);
        int d = GeomCalc.GeomTransformations.linePerpendicularToLineInPlane(p1, p2, p3);
        assertEquals(0, GeomCalc.getX(d), 1e-6);
        assertEquals(1, GeomCalc.getY(d), 1e-6);
    }
}
